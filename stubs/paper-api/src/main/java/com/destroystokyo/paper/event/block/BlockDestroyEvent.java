// Stand-in of the Paper server API.
package com.destroystokyo.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/** A block broken by the game, not by a player (its support gone, for one). */
public class BlockDestroyEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockData newState;
    private boolean cancelled;

    public BlockDestroyEvent(Block block, BlockData newState)
    {
        super(block);
        this.newState = newState;
    }

    public BlockData getNewState()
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
