/*
 * Event reporting a faction's upkeep outcome: whether it was paid and the amount involved. It is
 * observe-only and follows the static HandlerList pattern Bukkit needs.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionUpkeepEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final boolean paid;
    /**
     * The amount is a whole count of minor currency units, the same unit the economy bridge
     * charges in.
     */
    private final long amountMinor;

    public StormFactionUpkeepEvent(Faction faction, boolean paid, long amountMinor) {
        this.faction = faction;
        this.paid = paid;
        this.amountMinor = amountMinor;
    }

    public Faction faction() {
        return faction;
    }

    public boolean paid() {
        return paid;
    }

    public long amountMinor() {
        return amountMinor;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
