// Stand-in of the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event
{
    private final Block block;

    public BlockEvent(Block block)
    {
        super();
        this.block = block;
    }

    public Block getBlock()
    {
        return block;
    }
}
