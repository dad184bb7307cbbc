/*
 * Reports a lease charge attempt for one booking to Bukkit listeners, and it is built for either
 * outcome rather than only on success. Besides the hotel, room and booking records, it holds the
 * success flag supplied by the caller, which listeners read through success().
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.BookingRecord;
import dev.thunder.minecraftplugins.stormhotels.HotelRecord;
import dev.thunder.minecraftplugins.stormhotels.RoomRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelLeaseChargeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelRecord hotel;
    private final RoomRecord room;
    private final BookingRecord booking;
    /**
     * Primitive, so it is always true or false; a listener that cares about only one outcome must
     * test it itself.
     */
    private final boolean success;

    public StormHotelLeaseChargeEvent(HotelRecord hotel, RoomRecord room, BookingRecord booking, boolean success) {
        this.hotel = hotel;
        this.room = room;
        this.booking = booking;
        this.success = success;
    }

    public HotelRecord hotel() {
        return hotel;
    }

    public RoomRecord room() {
        return room;
    }

    public BookingRecord booking() {
        return booking;
    }

    public boolean success() {
        return success;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
