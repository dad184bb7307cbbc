package dev.thunder.minecraftplugins.common.chunk;

/**
 * A chunk of a named world, in chunk coordinates.
 */
public record ChunkKey(String worldName, int x, int z)
{
    public static ChunkKey fromBlock(String worldName, int blockX, int blockZ)
    {
        return new ChunkKey(worldName, blockX >> 4, blockZ >> 4);
    }
}
