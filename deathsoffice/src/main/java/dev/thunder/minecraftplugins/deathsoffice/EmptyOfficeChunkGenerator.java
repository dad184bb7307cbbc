package dev.thunder.minecraftplugins.deathsoffice;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

/**
 * Generates nothing (no generation stage is enabled), so the office world is void until
 * DeathsOfficeWorld builds the office in it.
 */
public final class EmptyOfficeChunkGenerator extends ChunkGenerator {
    private final int baseY;

    public EmptyOfficeChunkGenerator(int baseY) {
        this.baseY = baseY;
    }

    /** The lobby spawn, as DeathsOfficeWorld.spawnLocation places it. */
    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        return new Location(world, 0.5, baseY + 1.0, 14.5);
    }
}
