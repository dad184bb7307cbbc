/*
 * Bukkit event giving listeners a player UUID, a listing, one objective and two amounts, so
 * handlers can work out how far the value moved. It is not Cancellable, so handlers cannot reject
 * the new amount.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractListing;
import dev.thunder.minecraftplugins.stormcontracts.ContractObjective;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractProgressEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final ContractListing contract;
    private final ContractObjective objective;
    /**
     * Both amounts are stored unchanged. For example, 3.0 to 5.5 gives a change of newAmount -
     * previousAmount = 2.5; nothing here requires the new value to be larger.
     */
    private final double previousAmount;
    private final double newAmount;

    public StormContractProgressEvent(UUID playerId, ContractListing contract, ContractObjective objective,
                                      double previousAmount, double newAmount) {
        this.playerId = playerId;
        this.contract = contract;
        this.objective = objective;
        this.previousAmount = previousAmount;
        this.newAmount = newAmount;
    }

    /**
     * Only the UUID is held, so a listener that needs a Player object must look it up, and that
     * lookup may find no online player.
     */
    public UUID playerId() {
        return playerId;
    }

    public ContractListing contract() {
        return contract;
    }

    public ContractObjective objective() {
        return objective;
    }

    public double previousAmount() {
        return previousAmount;
    }

    public double newAmount() {
        return newAmount;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
