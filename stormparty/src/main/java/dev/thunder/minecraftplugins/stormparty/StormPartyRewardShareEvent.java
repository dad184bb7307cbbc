/*
 * Describes, for Bukkit listeners, one recipient's share of a reward that another member earned.
 * It holds both the earner and the recipient, so one gain can produce one event per recipient. The
 * kind string decides which amount field matters.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired for each party member who receives a share of a reward; the kind is xp or money. */
public final class StormPartyRewardShareEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final UUID earnerId;
    private final UUID recipientId;
    private final String kind;
    /**
     * Read for "xp" shares; the test expects 50.0 for Bob when Alice earns 200 mining XP and he is
     * in range.
     */
    private final double xpAmount;
    /**
     * Money in whole minor units, read for "money" shares; 63 here appears to players as 0.63
     * coins.
     */
    private final long moneyMinor;

    public StormPartyRewardShareEvent(Party party, UUID earnerId, UUID recipientId, String kind, double xpAmount, long moneyMinor) {
        this.party = party;
        this.earnerId = earnerId;
        this.recipientId = recipientId;
        this.kind = kind;
        this.xpAmount = xpAmount;
        this.moneyMinor = moneyMinor;
    }

    public Party party() {
        return party;
    }

    public UUID earnerId() {
        return earnerId;
    }

    public UUID recipientId() {
        return recipientId;
    }

    public String kind() {
        return kind;
    }

    public double xpAmount() {
        return xpAmount;
    }

    public long moneyMinor() {
        return moneyMinor;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
