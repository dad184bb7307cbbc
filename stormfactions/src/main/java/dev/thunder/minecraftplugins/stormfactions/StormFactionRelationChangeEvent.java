/*
 * Bukkit event carrying two faction ids with the relation before and after a change. It has no
 * cancel flag, so listeners can only observe it. Both handler accessors return the one static
 * HandlerList that Bukkit needs in order to route listeners to this event class.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionRelationChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID firstFactionId;
    private final UUID secondFactionId;
    /**
     * The two relations are stored as given; nothing here checks that they differ or are non-null.
     */
    private final FactionRelation oldRelation;
    private final FactionRelation newRelation;

    public StormFactionRelationChangeEvent(
            UUID firstFactionId,
            UUID secondFactionId,
            FactionRelation oldRelation,
            FactionRelation newRelation) {
        this.firstFactionId = firstFactionId;
        this.secondFactionId = secondFactionId;
        this.oldRelation = oldRelation;
        this.newRelation = newRelation;
    }

    public UUID firstFactionId() {
        return firstFactionId;
    }

    public UUID secondFactionId() {
        return secondFactionId;
    }

    public FactionRelation oldRelation() {
        return oldRelation;
    }

    public FactionRelation newRelation() {
        return newRelation;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
