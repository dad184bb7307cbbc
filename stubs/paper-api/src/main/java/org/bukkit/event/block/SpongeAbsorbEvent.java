// Stand-in of the Paper server API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SpongeAbsorbEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<BlockState> blocks;
    private boolean cancelled;

    public SpongeAbsorbEvent(Block block, List<BlockState> blocks)
    {
        super(block);
        this.blocks = blocks;
    }

    public List<BlockState> getBlocks()
    {
        return blocks;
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
