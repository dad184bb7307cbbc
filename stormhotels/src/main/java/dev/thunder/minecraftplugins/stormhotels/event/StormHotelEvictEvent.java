/*
 * Notifies Bukkit listeners of an eviction, carrying the hotel, room and booking records. It has
 * the same shape as the checkout event, so listeners tell the two apart only by the class they
 * subscribe to.
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.BookingRecord;
import dev.thunder.minecraftplugins.stormhotels.HotelRecord;
import dev.thunder.minecraftplugins.stormhotels.RoomRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelEvictEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelRecord hotel;
    private final RoomRecord room;
    private final BookingRecord booking;

    /**
     * The constructor makes no null checks, so a caller that passes null gets a getter that
     * returns null.
     */
    public StormHotelEvictEvent(HotelRecord hotel, RoomRecord room, BookingRecord booking) {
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
