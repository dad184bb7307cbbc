// Stand-in of the Paper server API.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private boolean cancelled;

    /**
     * Paper's event also gives the shears item and hand; this stub keeps neither.
     */
    public PlayerShearEntityEvent(Player player, Entity entity)
    {
        super(player);
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return entity;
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
