// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack bow;
    private final ItemStack consumable;
    private final Entity projectile;
    private final float force;
    private boolean cancelled;

    /**
     * The projectile is fixed at construction, unlike Bukkit, which also has setProjectile(),
     * getHand() and setConsumeItem().
     */
    public EntityShootBowEvent(LivingEntity entity, ItemStack bow, ItemStack consumable, Entity projectile, float force)
    {
        super(entity);
        this.bow = bow;
        this.consumable = consumable;
        this.projectile = projectile;
        this.force = force;
    }

    public ItemStack getBow()
    {
        return bow;
    }

    public ItemStack getConsumable()
    {
        return consumable;
    }

    public Entity getProjectile()
    {
        return projectile;
    }

    public float getForce()
    {
        return force;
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
