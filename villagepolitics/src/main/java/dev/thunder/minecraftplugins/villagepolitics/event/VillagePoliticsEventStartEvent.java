/*
 * Tells Bukkit listeners that a politics event has started and carries only its view. It keeps one
 * static handler list, shared by all instances and returned by both getHandlers and
 * getHandlerList.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.PoliticsEventView;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillagePoliticsEventStartEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PoliticsEventView eventView;

    public VillagePoliticsEventStartEvent(PoliticsEventView eventView) {
        this.eventView = eventView;
    }

    public PoliticsEventView eventView() {
        return eventView;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
