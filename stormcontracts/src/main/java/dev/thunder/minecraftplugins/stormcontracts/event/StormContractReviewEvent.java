/*
 * Bukkit event carrying a ContractListing, one ContractClaim and a ClaimStatus. The status travels
 * separately from the claim object, so listeners read it from status() rather than from the claim.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ClaimStatus;
import dev.thunder.minecraftplugins.stormcontracts.ContractClaim;
import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractReviewEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractListing contract;
    private final ContractClaim claim;
    /**
     * Captured at construction and final, so it stays fixed even if the claim object's own state
     * changes later.
     */
    private final ClaimStatus status;

    public StormContractReviewEvent(ContractListing contract, ContractClaim claim, ClaimStatus status) {
        this.contract = contract;
        this.claim = claim;
        this.status = status;
    }

    public ContractListing contract() {
        return contract;
    }

    public ContractClaim claim() {
        return claim;
    }

    public ClaimStatus status() {
        return status;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
