/*
 * Bukkit event carrying a faction bank action: the faction, the acting player, an action string
 * and an amount in minor units. It does not implement Cancellable.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionBankEvent extends Event {
    /**
     * One HandlerList is shared by all instances. Bukkit finds listeners through the static
     * getHandlerList, so both methods must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final UUID actorId;
    private final String action;
    /**
     * A whole count of minor currency units; the event neither converts it nor checks its sign.
     */
    private final long amountMinor;

    public StormFactionBankEvent(Faction faction, UUID actorId, String action, long amountMinor) {
        this.faction = faction;
        this.actorId = actorId;
        this.action = action;
        this.amountMinor = amountMinor;
    }

    public Faction faction() { return faction; }
    public UUID actorId() { return actorId; }
    public String action() { return action; }
    public long amountMinor() { return amountMinor; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
