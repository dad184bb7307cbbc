/*
 * Hands one review object to Bukkit listeners, which read it through review(); the event adds no
 * data of its own and cannot be cancelled.
 */
package dev.thunder.minecraftplugins.stormhotels.event;

import dev.thunder.minecraftplugins.stormhotels.HotelReview;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormHotelReviewEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HotelReview review;

    public StormHotelReviewEvent(HotelReview review) {
        this.review = review;
    }

    public HotelReview review() {
        return review;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit calls this static method when registering listeners, so a listenable event class must
     * declare it.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
