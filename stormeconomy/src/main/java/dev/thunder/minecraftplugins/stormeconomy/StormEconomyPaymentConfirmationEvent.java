/*
 * Bukkit event carrying a source and a target player id, an amount in minor units and an expiry
 * value in milliseconds, all fixed at construction. Like every Bukkit event, it returns one static
 * handler list from both getHandlers and getHandlerList so listeners can register for it.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormEconomyPaymentConfirmationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID sourceId;

    private final UUID targetId;

    private final long amountMinor;

    private final long expiresMillis;

    public StormEconomyPaymentConfirmationEvent(UUID sourceId, UUID targetId, long amountMinor, long expiresMillis) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.amountMinor = amountMinor;
        this.expiresMillis = expiresMillis;
    }

    public UUID sourceId() {
        return sourceId;
    }

    public UUID targetId() {
        return targetId;
    }

    public long amountMinor() {
        return amountMinor;
    }

    public long expiresMillis() {
        return expiresMillis;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
