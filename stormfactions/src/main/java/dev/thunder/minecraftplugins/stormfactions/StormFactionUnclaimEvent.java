/*
 * Event carrying a claim and the UUID of whoever acted on it, for unclaim notifications. It cannot
 * be cancelled. Both accessors return the single static HandlerList that Bukkit uses to route
 * listeners.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionUnclaimEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final FactionClaim claim;
    private final UUID actorId;

    public StormFactionUnclaimEvent(FactionClaim claim, UUID actorId) {
        this.claim = claim;
        this.actorId = actorId;
    }

    public FactionClaim claim() {
        return claim;
    }

    public UUID actorId() {
        return actorId;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
