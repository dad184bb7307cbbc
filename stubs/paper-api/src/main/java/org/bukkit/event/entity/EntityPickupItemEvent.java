// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Item item;
    private boolean cancelled;

    /**
     * No remaining count is stored, unlike Bukkit, whose event takes it in the constructor and
     * returns it from getRemaining().
     */
    public EntityPickupItemEvent(LivingEntity entity, Item item)
    {
        super(entity);
        this.item = item;
    }

    public Item getItem()
    {
        return item;
    }

    @Override
    public LivingEntity getEntity()
    {
        return (LivingEntity) entity;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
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
