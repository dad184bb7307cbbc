package dev.thunder.minecraftplugins.blockledger;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

/**
 * The reconstruction world: void, with no ground (the service builds the platforms), and a fixed
 * spawn above the spawn platform.
 */
final class ReconstructionChunkGenerator extends ChunkGenerator {
    private final int baseY;
    private final int spawnX;
    private final int spawnZ;

    ReconstructionChunkGenerator(int baseY, int spawnX, int spawnZ) {
        this.baseY = baseY;
        this.spawnX = spawnX;
        this.spawnZ = spawnZ;
    }

    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        return new Location(world, spawnX + 0.5D, baseY + 2, spawnZ + 0.5D);
    }
}
