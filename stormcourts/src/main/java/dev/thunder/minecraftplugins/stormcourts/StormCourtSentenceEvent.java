/*
 * Bukkit event fired with a read-only view of a court sentence, carrying one shared handler list
 * as Bukkit's event system requires.
 */
package dev.thunder.minecraftplugins.stormcourts;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormCourtSentenceEvent extends Event {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so getHandlers must return this
     * same static instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CourtSentenceView sentence;

    public StormCourtSentenceEvent(CourtSentenceView sentence) {
        this.sentence = sentence;
    }

    public CourtSentenceView sentence() {
        return sentence;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
