// Stand-in of the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CauldronLevelChangeEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private final BlockState newState;
    private boolean cancelled;

    /**
     * The new state is fixed here and no reason is kept, unlike Bukkit, which also offers
     * setNewState() and getReason().
     */
    public CauldronLevelChangeEvent(Block block, Entity entity, BlockState newState)
    {
        super(block);
        this.entity = entity;
        this.newState = newState;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public BlockState getNewState()
    {
        return newState;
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
