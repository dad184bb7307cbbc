/*
 * Bukkit event that passes one ContractListing to listeners, holding the reference exactly as
 * given. It is not Cancellable, so listeners cannot veto it.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractCancelEvent extends Event {
    /**
     * Static, so every instance shares one registry, and getHandlers and getHandlerList both
     * return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;

    public StormContractCancelEvent(ContractListing contract) {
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
