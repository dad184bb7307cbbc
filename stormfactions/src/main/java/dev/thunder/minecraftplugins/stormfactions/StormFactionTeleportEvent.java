/*
 * Event naming a faction, a player and a destination name for a faction teleport. It is not
 * cancellable, so it reports rather than vetoes. As Bukkit requires, the shared static HandlerList
 * is exposed through both the instance accessor and the static one.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionTeleportEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final Player player;
    private final String destinationName;

    public StormFactionTeleportEvent(Faction faction, Player player, String destinationName) {
        this.faction = faction;
        this.player = player;
        this.destinationName = destinationName;
    }

    public Faction faction() {
        return faction;
    }

    public Player player() {
        return player;
    }

    public String destinationName() {
        return destinationName;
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
