/*
 * Bukkit event carrying the disbanded faction and the id of the acting player. Listeners receive
 * the same Faction reference that was passed in, not a copy.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionDisbandEvent extends Event {
    /**
     * One static list shared by every instance and returned by both handler methods.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    /**
     * Stored as given, with no null check.
     */
    private final UUID actorId;

    public StormFactionDisbandEvent(Faction faction, UUID actorId) {
        this.faction = faction;
        this.actorId = actorId;
    }

    public Faction faction() { return faction; }
    public UUID actorId() { return actorId; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
