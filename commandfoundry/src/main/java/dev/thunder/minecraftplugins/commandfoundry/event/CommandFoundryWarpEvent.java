/*
 * Bukkit event carrying a warp record together with whether it was created, used or deleted; like
 * the other events here, it is immutable and not cancellable.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import dev.thunder.minecraftplugins.commandfoundry.WarpRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryWarpEvent extends Event {
    public enum Action {
        CREATE,
        USE,
        DELETE
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final WarpRecord warp;

    public CommandFoundryWarpEvent(Action action, WarpRecord warp) {
        this.action = action;
        this.warp = warp;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Returns the same static list as getHandlerList, which lets Bukkit deliver each instance to
     * listeners registered for this class.
     */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public Action action() {
        return action;
    }

    public WarpRecord warp() {
        return warp;
    }
}
