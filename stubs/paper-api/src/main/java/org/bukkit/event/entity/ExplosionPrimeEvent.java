// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ExplosionPrimeEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * Paper's event also carries an explosion radius and a fire flag; this stub keeps neither.
     */
    public ExplosionPrimeEvent(Entity entity)
    {
        super(entity);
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
