// Stand-in of the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFadeEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private BlockState newState;

    public BlockFadeEvent(Block block)
    {
        super(block);
    }

    public BlockFadeEvent(Block block, BlockState newState)
    {
        super(block);
        this.newState = newState;
    }

    /** The state the block takes; without one given, its present state. */
    public BlockState getNewState()
    {
        // The real event returns its given state, with no fallback to the block's state.
        return newState != null ? newState : getBlock().getState();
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
