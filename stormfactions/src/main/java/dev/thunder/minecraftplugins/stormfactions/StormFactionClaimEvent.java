/*
 * Bukkit event handing one FactionClaim to listeners. It has no cancel flag, so listeners can only
 * observe.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionClaimEvent extends Event {
    /**
     * A single static list returned by both handler methods, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final FactionClaim claim;

    public StormFactionClaimEvent(FactionClaim claim) {
        this.claim = claim;
    }

    public FactionClaim claim() { return claim; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
