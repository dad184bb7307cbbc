/*
 * Bukkit event that reports one block placed for a village growth project. It carries the project
 * id, the village id, the block position and a material key as a string. All four values are fixed
 * at construction and read through record-style accessors, and listeners register against the one
 * static handler list.
 */
package dev.thunder.minecraftplugins.villagegrowth.event;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageGrowthBlockPlacedEvent extends Event {
    /**
     * Shared by every instance, since Bukkit expects one handler list per event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String projectId;
    private final String villageId;
    private final BlockPos position;
    private final String materialKey;

    public VillageGrowthBlockPlacedEvent(
            String projectId,
            String villageId,
            BlockPos position,
            String materialKey
    ) {
        this.projectId = projectId;
        this.villageId = villageId;
        this.position = position;
        this.materialKey = materialKey;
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

    public BlockPos position() {
        return position;
    }

    public String materialKey() {
        return materialKey;
    }
}
