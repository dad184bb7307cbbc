/*
 * Hands each recorded TransactionRecord to Bukkit listeners, who read its success flag to tell
 * failed attempts apart; like the other events it returns one static HandlerList from both
 * required methods.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired for every recorded transaction, failed ones included.
 */
public final class StormEconomyTransactionEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final TransactionRecord transaction;

    public StormEconomyTransactionEvent(TransactionRecord transaction) {
        this.transaction = transaction;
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
