/*
 * Announces a newly created hotel to Bukkit listeners; it carries only the hotel record and offers
 * no way to cancel.
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.HotelRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelCreateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelRecord hotel;

    public StormHotelCreateEvent(HotelRecord hotel) {
        this.hotel = hotel;
    }

    public HotelRecord hotel() {
        return hotel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Required by Bukkit's listener registration lookup, and it must return the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
