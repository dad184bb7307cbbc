// Stand-in of the Paper server API.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * A world's terrain. The server fills a new chunk with its own ground for each stage whose
 * shouldGenerate method answers true, then calls the matching generate method.
 */
public abstract class ChunkGenerator
{
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData)
    {
    }

    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData)
    {
    }

    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData)
    {
    }

    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData)
    {
    }

    public Location getFixedSpawnLocation(World world, Random random)
    {
        return null;
    }

    public boolean shouldGenerateNoise()
    {
        return false;
    }

    public boolean shouldGenerateSurface()
    {
        return false;
    }

    public boolean shouldGenerateCaves()
    {
        return false;
    }

    public boolean shouldGenerateDecorations()
    {
        return false;
    }

    public boolean shouldGenerateMobs()
    {
        return false;
    }

    public boolean shouldGenerateStructures()
    {
        return false;
    }

    /**
     * One chunk's blocks during generation; x and z run from 0 to 15.
     */
    public interface ChunkData
    {
        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);

        void setBlock(int x, int y, int z, BlockData blockData);

        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);

        Material getType(int x, int y, int z);
    }
}
