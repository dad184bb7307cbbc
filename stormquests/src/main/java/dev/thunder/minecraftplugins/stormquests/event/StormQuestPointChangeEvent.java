/*
 * Reports a change to a player's available points, identified by UUID so no online Player object
 * is needed. The old and new balances travel with the change amount and a reason string. The event
 * is synchronous and not Cancellable.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestPointChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final int previousAvailable;
    private final int newAvailable;
    /**
     * Stored as passed rather than computed from the two balances; for a move from 10 to 7, the
     * caller supplies -3 itself.
     */
    private final int delta;
    private final String reason;

    public StormQuestPointChangeEvent(UUID playerId, int previousAvailable, int newAvailable, int delta, String reason) {
        this.playerId = playerId;
        this.previousAvailable = previousAvailable;
        this.newAvailable = newAvailable;
        this.delta = delta;
        this.reason = reason;
    }

    public UUID playerId() {
        return playerId;
    }

    public int previousAvailable() {
        return previousAvailable;
    }

    public int newAvailable() {
        return newAvailable;
    }

    public int delta() {
        return delta;
    }

    public String reason() {
        return reason;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
