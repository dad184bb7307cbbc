/*
 * Bukkit event holding a ContractListing and a ContractClaim. Its fields match those of the claim
 * event, but it has its own handler list, so listeners must register for each one separately.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractClaim;
import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractPayoutEvent extends Event {
    /**
     * Separate static list, so a listener registered for this class receives only this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;
    private final ContractClaim claim;

    public StormContractPayoutEvent(ContractListing contract, ContractClaim claim) {
        this.contract = contract;
        this.claim = claim;
    }

    public ContractListing contract() {
        return contract;
    }

    public ContractClaim claim() {
        return claim;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
