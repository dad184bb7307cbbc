// Stand-in of the Paper server API.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.item.ItemEntity;

public final class MemoryModuleType<U>
{
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<BlockPosTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<ItemEntity> NEAREST_VISIBLE_WANTED_ITEM = new MemoryModuleType<>("nearest_visible_wanted_item");
    public static final MemoryModuleType<Long> CANT_REACH_WALK_TARGET_SINCE = new MemoryModuleType<>("cant_reach_walk_target_since");
    public static final MemoryModuleType<Boolean> IS_PANICKING = new MemoryModuleType<>("is_panicking");

    private final String name;

    /**
     * Instances are plain objects here; the game registers each memory type in its built-in
     * registry.
     */
    private MemoryModuleType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "minecraft:" + name;
    }
}
