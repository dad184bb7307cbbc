/*
 * Tells Bukkit listeners that a named bank changed, with an action word and the transaction behind
 * it; getHandlers() and getHandlerList() return the same static HandlerList, as Bukkit requires.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a bank changes. The action is create, delete, deposit, credit, withdraw, transfer-out, transfer-in, charge, fine, freeze or unfreeze.
 */
public final class StormEconomyBankChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String bankName;

    /**
     * A plain string rather than an enum, so listeners must match the exact word, such as
     * "create".
     */
    private final String action;

    private final TransactionRecord transaction;

    public StormEconomyBankChangeEvent(String bankName, String action, TransactionRecord transaction) {
        this.bankName = bankName;
        this.action = action;
        this.transaction = transaction;
    }

    public String bankName() {
        return bankName;
    }

    public String action() {
        return action;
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
