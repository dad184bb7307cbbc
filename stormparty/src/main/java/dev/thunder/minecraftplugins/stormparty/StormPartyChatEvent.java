/*
 * A custom Bukkit event that carries a party chat message with its party and sending player; it
 * does not implement Cancellable and only exposes the three values.
 */
package dev.thunder.minecraftplugins.stormparty;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormPartyChatEvent extends Event {
    /**
     * Bukkit needs the instance getHandlers and the static getHandlerList to return this same
     * shared list, because that is where listeners for this event type are registered.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final Player sender;
    private final String message;

    public StormPartyChatEvent(final Party party, final Player sender, final String message) {
        this.party = party;
        this.sender = sender;
        this.message = message;
    }

    public Party party() {
        return party;
    }

    public Player sender() {
        return sender;
    }

    public String message() {
        return message;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
