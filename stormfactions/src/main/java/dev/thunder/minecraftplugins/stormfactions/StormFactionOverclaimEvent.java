/*
 * Bukkit event carrying the claim being replaced and the claim replacing it, both as immutable
 * FactionClaim objects.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionOverclaimEvent extends Event {
    /**
     * Shared static list; Bukkit requires the static getHandlerList alongside getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final FactionClaim oldClaim;
    private final FactionClaim newClaim;

    public StormFactionOverclaimEvent(FactionClaim oldClaim, FactionClaim newClaim) {
        this.oldClaim = oldClaim;
        this.newClaim = newClaim;
    }

    public FactionClaim oldClaim() { return oldClaim; }
    public FactionClaim newClaim() { return newClaim; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
