/*
 * Bukkit event reporting a player's power moving from one value to another with a reason,
 * optionally scoped to a faction.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionPowerChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID factionId;
    private final UUID playerId;
    private final double oldPower;
    /**
     * Both values are carried as given, and nothing checks that they differ. A listener gets the
     * change as newPower minus oldPower, so 10.0 to 7.5 gives -2.5.
     */
    private final double newPower;
    private final String reason;

    /**
     * Form for power not tied to a faction; it delegates with a null faction id, so factionId()
     * returns null for these events.
     */
    public StormFactionPowerChangeEvent(UUID playerId, double oldPower, double newPower, String reason) {
        this(null, playerId, oldPower, newPower, reason);
    }

    public StormFactionPowerChangeEvent(UUID factionId, UUID playerId, double oldPower, double newPower, String reason) {
        this.factionId = factionId;
        this.playerId = playerId;
        this.oldPower = oldPower;
        this.newPower = newPower;
        this.reason = reason;
    }

    public UUID factionId() { return factionId; }

    public UUID playerId() { return playerId; }

    public double oldPower() { return oldPower; }

    public double newPower() { return newPower; }

    public String reason() { return reason; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
