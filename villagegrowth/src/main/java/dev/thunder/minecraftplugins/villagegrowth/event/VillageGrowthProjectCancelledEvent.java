/*
 * Bukkit event reporting that a village growth project was cancelled, with its project id, village
 * id and build reason fixed at construction. It has the same shape as the started and completed
 * events but its own static handler list, so listeners of one never receive the others.
 */
package dev.thunder.minecraftplugins.villagegrowth.event;

import dev.thunder.minecraftplugins.villagegrowth.BuildReason;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageGrowthProjectCancelledEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String projectId;
    private final String villageId;
    private final BuildReason reason;

    public VillageGrowthProjectCancelledEvent(String projectId, String villageId, BuildReason reason) {
        this.projectId = projectId;
        this.villageId = villageId;
        this.reason = reason;
    }

    /**
     * Bukkit looks this static method up when it registers listeners for the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public String projectId() {
        return projectId;
    }

    public String villageId() {
        return villageId;
    }

    public BuildReason reason() {
        return reason;
    }
}
