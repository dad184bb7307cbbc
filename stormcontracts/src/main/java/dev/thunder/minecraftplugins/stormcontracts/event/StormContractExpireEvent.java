/*
 * Bukkit event that notifies listeners with one ContractListing. It has no cancel state, so
 * handlers can react to it but not prevent it.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractExpireEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;

    public StormContractExpireEvent(ContractListing contract) {
        // No validation is done; the listing reference is held as passed for the life of the
        // event.
        this.contract = contract;
    }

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
