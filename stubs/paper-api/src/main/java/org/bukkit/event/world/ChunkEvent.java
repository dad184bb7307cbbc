// Stand-in of the Paper server API.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;

public abstract class ChunkEvent extends WorldEvent
{
    private final Chunk chunk;

    public ChunkEvent(World world, Chunk chunk)
    {
        // World given separately, unlike Bukkit.
        super(world);
        this.chunk = chunk;
    }

    public Chunk getChunk()
    {
        return chunk;
    }
}
