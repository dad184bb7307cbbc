/*
 * Bukkit event reporting a punishment record with one of three lifecycle actions: creation, expiry
 * or deactivation. Instances are immutable and carry no cancel flag.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import dev.thunder.minecraftplugins.commandfoundry.PunishmentRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryPunishmentEvent extends Event {
    public enum Action {
        CREATE,
        EXPIRE,
        DEACTIVATE
    }

    /**
     * One static list for all instances, returned by both getHandlerList and getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final PunishmentRecord punishment;

    /**
     * Neither argument is checked, so a null action or record reaches listeners unchanged.
     */
    public CommandFoundryPunishmentEvent(Action action, PunishmentRecord punishment) {
        this.action = action;
        this.punishment = punishment;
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

    public PunishmentRecord punishment() {
        return punishment;
    }
}
