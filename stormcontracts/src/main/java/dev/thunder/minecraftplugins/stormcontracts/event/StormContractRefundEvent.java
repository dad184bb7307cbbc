/*
 * Bukkit event carrying one ContractListing and a free-text reason. It is not Cancellable, so
 * listeners can only react to it.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractRefundEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;
    /**
     * Plain String with no validation here. It may be null or empty, so listeners should not
     * assume a fixed set of values.
     */
    private final String reason;

    public StormContractRefundEvent(ContractListing contract, String reason) {
        this.contract = contract;
        this.reason = reason;
    }

    public ContractListing contract() {
        return contract;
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
