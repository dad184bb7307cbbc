/*
 * Bukkit event announcing a player's vanish state, given as the player's UUID and a boolean flag.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryVanishEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    /**
     * Holds the flag exactly as passed; both true and false are delivered through this one event
     * type, so listeners must read vanished() to tell them apart.
     */
    private final boolean vanished;

    public CommandFoundryVanishEvent(UUID playerId, boolean vanished) {
        this.playerId = playerId;
        this.vanished = vanished;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public UUID playerId() {
        return playerId;
    }

    public boolean vanished() {
        return vanished;
    }
}
