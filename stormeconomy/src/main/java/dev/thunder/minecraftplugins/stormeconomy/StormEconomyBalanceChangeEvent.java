/*
 * Carries one player balance change to Bukkit listeners: who, the balance before and after in
 * minor units, and the transaction that caused it. Bukkit needs both getHandlers() and the static
 * getHandlerList(), and both return the one HandlerList all listeners of this event share.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player's balance changes, with old and new balance in minor units.
 */
public final class StormEconomyBalanceChangeEvent extends Event {
    /**
     * Static, so every instance reports the same registered listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;

    private final long oldBalanceMinor;

    private final long newBalanceMinor;

    private final TransactionRecord transaction;

    public StormEconomyBalanceChangeEvent(UUID playerId, long oldBalanceMinor, long newBalanceMinor, TransactionRecord transaction) {
        this.playerId = playerId;
        this.oldBalanceMinor = oldBalanceMinor;
        this.newBalanceMinor = newBalanceMinor;
        this.transaction = transaction;
    }

    public UUID playerId() {
        return playerId;
    }

    public long oldBalanceMinor() {
        return oldBalanceMinor;
    }

    public long newBalanceMinor() {
        return newBalanceMinor;
    }

    public TransactionRecord transaction() {
        return transaction;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
