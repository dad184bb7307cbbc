/*
 * Wraps one audit record as a Bukkit event, so listeners registered for this class receive the
 * record when the event is fired.
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.HotelAuditRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelAuditEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelAuditRecord audit;

    public StormHotelAuditEvent(HotelAuditRecord audit) {
        this.audit = audit;
    }

    public HotelAuditRecord audit() {
        return audit;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method reflectively when registering listeners, so it must
     * return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
