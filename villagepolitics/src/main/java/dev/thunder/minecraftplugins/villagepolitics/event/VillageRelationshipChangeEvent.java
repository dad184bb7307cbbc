/*
 * Reports a change in a village relationship to Bukkit listeners, giving the relationship view
 * from before the change and from after it. Both views are kept as given, and working out what
 * changed is left to listeners.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.VillageRelationshipView;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageRelationshipChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final VillageRelationshipView oldRelationship;
    private final VillageRelationshipView newRelationship;

    /**
     * Argument order matters: the first view comes back from oldRelationship and the second from
     * newRelationship. Both have the same type, so swapping them still compiles.
     */
    public VillageRelationshipChangeEvent(
            VillageRelationshipView oldRelationship,
            VillageRelationshipView newRelationship
    ) {
        this.oldRelationship = oldRelationship;
        this.newRelationship = newRelationship;
    }

    public VillageRelationshipView oldRelationship() {
        return oldRelationship;
    }

    public VillageRelationshipView newRelationship() {
        return newRelationship;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
