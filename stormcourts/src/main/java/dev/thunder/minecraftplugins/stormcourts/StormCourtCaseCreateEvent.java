/*
 * Bukkit event fired with a read-only view of a court case, carrying one shared handler list as
 * Bukkit's event system requires.
 */
package dev.thunder.minecraftplugins.stormcourts;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StormCourtCaseCreateEvent extends Event {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so getHandlers must return this
     * same static instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CourtCaseView courtCase;

    public StormCourtCaseCreateEvent(CourtCaseView courtCase) {
        this.courtCase = courtCase;
    }

    public CourtCaseView courtCase() {
        return courtCase;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
