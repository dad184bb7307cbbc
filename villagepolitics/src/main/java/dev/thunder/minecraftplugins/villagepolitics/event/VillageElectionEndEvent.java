/*
 * Carries a finished election to Bukkit listeners: a view of the election plus the phase it was in
 * before it ended. Both fields are set once in the constructor. All instances share one static
 * handler list, which Bukkit reaches through getHandlerList.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.ElectionPhase;
import dev.thunder.minecraftplugins.villagepolitics.ElectionView;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageElectionEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ElectionView election;
    /**
     * Phase held before the end; it is stored exactly as passed, with no null check.
     */
    private final ElectionPhase previousPhase;

    public VillageElectionEndEvent(ElectionView election, ElectionPhase previousPhase) {
        this.election = election;
        this.previousPhase = previousPhase;
    }

    public ElectionView election() {
        return election;
    }

    public ElectionPhase previousPhase() {
        return previousPhase;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
