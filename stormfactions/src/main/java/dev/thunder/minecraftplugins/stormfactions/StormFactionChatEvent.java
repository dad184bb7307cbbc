/*
 * Bukkit event for a faction chat message, carrying the faction, the sending player and the text.
 * It is not cancellable, and the message field is final, so listeners cannot change it.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionChatEvent extends Event {
    /**
     * Shared across instances; the static getHandlerList is what Bukkit uses to register listeners
     * for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final Player sender;
    private final String message;

    public StormFactionChatEvent(Faction faction, Player sender, String message) {
        this.faction = faction;
        this.sender = sender;
        this.message = message;
    }

    public Faction faction() { return faction; }
    public Player sender() { return sender; }
    public String message() { return message; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
