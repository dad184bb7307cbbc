/*
 * Announces a room rental to Bukkit listeners with the hotel, room and booking records involved.
 * It calls the no-argument Event constructor, so it is a synchronous event.
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.BookingRecord;
import dev.thunder.minecraftplugins.stormhotels.HotelRecord;
import dev.thunder.minecraftplugins.stormhotels.RoomRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelRentEvent extends Event {
    /**
     * Static and shared across every rent event, so getHandlers and getHandlerList return this
     * same instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelRecord hotel;
    private final RoomRecord room;
    private final BookingRecord booking;

    public StormHotelRentEvent(HotelRecord hotel, RoomRecord room, BookingRecord booking) {
        this.hotel = hotel;
        this.room = room;
        this.booking = booking;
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

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
