/*
 * Bukkit event linking a player UUID to a ContractListing with a boolean. The same event type
 * covers both true and false, so listeners check tracked() to tell the two apart.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractListing;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractTrackEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final ContractListing contract;
    /**
     * Primitive flag fixed at construction. A listener interested in only one value must filter on
     * it itself.
     */
    private final boolean tracked;

    public StormContractTrackEvent(UUID playerId, ContractListing contract, boolean tracked) {
        this.playerId = playerId;
        this.contract = contract;
        this.tracked = tracked;
    }

    public UUID playerId() {
        return playerId;
    }

    public ContractListing contract() {
        return contract;
    }

    public boolean tracked() {
        return tracked;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
