/*
 * Bukkit event carrying a player's id and two payment preferences: whether payments are received
 * and whether confirmation is required. A single static handler list backs both getHandlers and
 * getHandlerList, as Bukkit needs for every event class to register listeners.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormEconomyPayToggleEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;

    private final boolean receivingPayments;

    private final boolean requireConfirmation;

    /**
     * Uses Event's implicit no-argument constructor, which marks the event as synchronous. All
     * three values are fixed once set.
     */
    public StormEconomyPayToggleEvent(UUID playerId, boolean receivingPayments, boolean requireConfirmation) {
        this.playerId = playerId;
        this.receivingPayments = receivingPayments;
        this.requireConfirmation = requireConfirmation;
    }

    public UUID playerId() {
        return playerId;
    }

    public boolean receivingPayments() {
        return receivingPayments;
    }

    public boolean requireConfirmation() {
        return requireConfirmation;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
