/*
 * Bukkit event that delivers one ContractListing to listeners. It uses the no-argument Event
 * constructor, so it is synchronous by default, and it is not Cancellable.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractPostEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;

    public StormContractPostEvent(ContractListing contract) {
        this.contract = contract;
    }

    /**
     * Returns the stored reference itself, not a copy, so any change a listener makes through it
     * reaches the caller's object.
     */
    public ContractListing contract() {
        return contract;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
