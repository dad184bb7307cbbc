// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTransformEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity transformedEntity;
    private final TransformReason transformReason;
    private boolean cancelled;

    public EntityTransformEvent(Entity entity, Entity transformedEntity, TransformReason transformReason)
    {
        super(entity);
        this.transformedEntity = transformedEntity;
        this.transformReason = transformReason;
    }

    public Entity getTransformedEntity()
    {
        return transformedEntity;
    }

    public TransformReason getTransformReason()
    {
        return transformReason;
    }

    /**
     * Only four reasons exist here, fewer than in Bukkit's enum, so valueOf() with a name that
     * only Bukkit has, such as DROWNED, throws IllegalArgumentException.
     */
    public enum TransformReason
    {
        CURED,
        INFECTION,
        LIGHTNING,
        UNKNOWN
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
