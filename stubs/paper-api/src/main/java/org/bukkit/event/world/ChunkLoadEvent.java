// Stand-in of the Paper server API.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Paper's event also flags a new chunk; this stub does not.
     */
    public ChunkLoadEvent(World world, Chunk chunk)
    {
        super(world, chunk);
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
