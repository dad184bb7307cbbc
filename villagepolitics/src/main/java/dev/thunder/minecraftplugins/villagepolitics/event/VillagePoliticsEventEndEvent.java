/*
 * Tells Bukkit listeners that a politics event has ended, giving its view and the status it held
 * before ending. Both references are stored as passed and never change afterwards.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.PoliticsEventStatus;
import dev.thunder.minecraftplugins.villagepolitics.PoliticsEventView;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillagePoliticsEventEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PoliticsEventView eventView;
    private final PoliticsEventStatus previousStatus;

    public VillagePoliticsEventEndEvent(PoliticsEventView eventView, PoliticsEventStatus previousStatus) {
        this.eventView = eventView;
        this.previousStatus = previousStatus;
    }

    public PoliticsEventView eventView() {
        return eventView;
    }

    public PoliticsEventStatus previousStatus() {
        return previousStatus;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit uses this static lookup to find the handler list when listeners for this event class
     * are registered. getHandlers returns the same list.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
