/*
 * Bukkit event pairing a home record with whether it was set or deleted; listeners read both
 * through accessors, and the event offers no way to cancel or change them.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import dev.thunder.minecraftplugins.commandfoundry.HomeRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryHomeEvent extends Event {
    public enum Action {
        SET,
        DELETE
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final HomeRecord home;

    /**
     * Both values are stored as given, with no null checks.
     */
    public CommandFoundryHomeEvent(Action action, HomeRecord home) {
        this.action = action;
        this.home = home;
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

    public HomeRecord home() {
        return home;
    }
}
