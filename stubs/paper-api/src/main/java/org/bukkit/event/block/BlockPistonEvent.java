// Stand-in of the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable
{
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonEvent(Block block, BlockFace direction)
    {
        super(block);
        this.direction = direction;
    }

    /** The way the moved blocks go: the piston's facing when it pushes, the opposite when a sticky piston pulls them back. */
    public BlockFace getDirection()
    {
        return direction;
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
}
