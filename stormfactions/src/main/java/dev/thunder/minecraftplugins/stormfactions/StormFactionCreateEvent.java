/*
 * Bukkit event handing a Faction to listeners; the event itself offers no way to cancel.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionCreateEvent extends Event {
    /**
     * Both getHandlers and the static getHandlerList return this one list, which Bukkit needs for
     * listener registration.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;

    public StormFactionCreateEvent(Faction faction) {
        this.faction = faction;
    }

    public Faction faction() { return faction; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
