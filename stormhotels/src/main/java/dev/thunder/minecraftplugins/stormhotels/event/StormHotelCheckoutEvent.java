/*
 * Announces a checkout to Bukkit listeners, bundling the hotel, room and booking records involved.
 * The event does not implement Cancellable, so listeners can only react and cannot stop the
 * checkout. The three references are stored as given and never reassigned.
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.BookingRecord;
import dev.thunder.minecraftplugins.stormhotels.HotelRecord;
import dev.thunder.minecraftplugins.stormhotels.RoomRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelCheckoutEvent extends Event {
    /**
     * There is one list per event class, shared by every instance, so a listener registers once
     * and receives all checkouts.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelRecord hotel;
    private final RoomRecord room;
    private final BookingRecord booking;

    public StormHotelCheckoutEvent(HotelRecord hotel, RoomRecord room, BookingRecord booking) {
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
