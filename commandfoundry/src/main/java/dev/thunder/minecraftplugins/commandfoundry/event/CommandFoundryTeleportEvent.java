/*
 * Bukkit event describing a teleport step for one player: a request, a completion or a
 * cancellation, with the stored destination and a free-text reason. All four values are fixed at
 * construction and read back through accessors, and listeners cannot cancel the event.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import dev.thunder.minecraftplugins.commandfoundry.StoredLocation;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryTeleportEvent extends Event {
    public enum Action {
        REQUEST,
        COMPLETE,
        CANCEL
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final UUID playerId;
    private final StoredLocation destination;
    /**
     * Free text from the caller; nothing here requires or forbids it for any particular action.
     */
    private final String reason;

    public CommandFoundryTeleportEvent(Action action, UUID playerId, StoredLocation destination, String reason) {
        this.action = action;
        this.playerId = playerId;
        this.destination = destination;
        this.reason = reason;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public Action action() {
        return action;
    }

    public UUID playerId() {
        return playerId;
    }

    public StoredLocation destination() {
        return destination;
    }

    public String reason() {
        return reason;
    }
}
