/*
 * Announces a started election to Bukkit listeners, carrying the election view it was built with.
 * It does not implement Cancellable, so listeners can react to the start but cannot stop it
 * through this event.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.ElectionView;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageElectionStartEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ElectionView election;

    public VillageElectionStartEvent(ElectionView election) {
        this.election = election;
    }

    public ElectionView election() {
        return election;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method when listeners for this event class are registered.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
