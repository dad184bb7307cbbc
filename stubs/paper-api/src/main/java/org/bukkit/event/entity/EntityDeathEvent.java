// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Not cancellable in this stub, unlike Paper's EntityDeathEvent, which implements Cancellable.
 */
public class EntityDeathEvent extends EntityEvent
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp)
    {
        super(entity);
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    public List<ItemStack> getDrops()
    {
        return drops;
    }

    public int getDroppedExp()
    {
        return droppedExp;
    }

    public void setDroppedExp(int droppedExp)
    {
        this.droppedExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity()
    {
        return (LivingEntity) entity;
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
