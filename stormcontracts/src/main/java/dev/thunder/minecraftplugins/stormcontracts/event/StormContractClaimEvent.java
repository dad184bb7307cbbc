/*
 * Bukkit event carrying a ContractListing together with a ContractClaim, so listeners get both
 * objects without looking one up from the other. It is not Cancellable.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractClaim;
import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractClaimEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;
    private final ContractClaim claim;

    /**
     * Both references are stored without checks, so either may be null if the caller passes null.
     */
    public StormContractClaimEvent(ContractListing contract, ContractClaim claim) {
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
