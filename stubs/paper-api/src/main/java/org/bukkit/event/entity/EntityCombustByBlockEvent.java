// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityCombustByBlockEvent extends EntityCombustEvent
{
    private final Block combuster;

    public EntityCombustByBlockEvent(Block combuster, Entity entity)
    {
        super(entity);
        this.combuster = combuster;
    }

    public Block getCombuster()
    {
        return combuster;
    }
}
