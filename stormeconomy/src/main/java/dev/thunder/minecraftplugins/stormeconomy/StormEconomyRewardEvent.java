/*
 * Reports a paid reward to Bukkit listeners with the player, display name, reward key, amount in
 * minor units and the history entry, through the one static HandlerList that getHandlers() and
 * getHandlerList() both return.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a reward was paid. The transaction is null when the history keeps no entries.
 */
public final class StormEconomyRewardEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;

    private final String playerName;

    private final String rewardKey;

    private final long amountMinor;

    /**
     * Listeners must null-check it before use; when present, its reason is "reward:" plus the key,
     * as "reward:test" in the tests.
     */
    private final TransactionRecord transaction;

    public StormEconomyRewardEvent(UUID playerId, String playerName, String rewardKey, long amountMinor, TransactionRecord transaction) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.rewardKey = rewardKey;
        this.amountMinor = amountMinor;
        this.transaction = transaction;
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public String rewardKey() {
        return rewardKey;
    }

    public long amountMinor() {
        return amountMinor;
    }

    public TransactionRecord transaction() {
        return transaction;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
