/*
 * Bukkit event carrying a sale's player id, amount in minor units, item count, per-material sold
 * quantities and the transaction record. soldItems is copied with Map.copyOf, so later changes to
 * the caller's map do not affect the event. A null key or value throws at construction, and the
 * stored map cannot be modified.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormEconomySellEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;

    private final long amountMinor;

    private final int itemCount;

    private final Map<Material, Integer> soldItems;

    /**
     * The transaction record is kept as the same reference that was passed in, not a copy.
     */
    private final TransactionRecord transaction;

    public StormEconomySellEvent(
            UUID playerId,
            long amountMinor,
            int itemCount,
            Map<Material, Integer> soldItems,
            TransactionRecord transaction) {
        this.playerId = playerId;
        this.amountMinor = amountMinor;
        this.itemCount = itemCount;
        this.soldItems = Map.copyOf(soldItems);
        this.transaction = transaction;
    }

    public UUID playerId() {
        return playerId;
    }

    public long amountMinor() {
        return amountMinor;
    }

    public int itemCount() {
        return itemCount;
    }

    public Map<Material, Integer> soldItems() {
        return soldItems;
    }

    public TransactionRecord transaction() {
        return transaction;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Returns the same static list as getHandlers, which Bukkit looks up when listeners register
     * for this event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
