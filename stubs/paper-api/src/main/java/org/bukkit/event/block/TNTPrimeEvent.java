// Stand-in of the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class TNTPrimeEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity primingEntity;
    private boolean cancelled;

    /**
     * Keeps only a priming entity, unlike Bukkit, which also has getCause() and getPrimingBlock().
     */
    public TNTPrimeEvent(Block block, Entity primingEntity)
    {
        super(block);
        this.primingEntity = primingEntity;
    }

    public Entity getPrimingEntity()
    {
        return primingEntity;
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
