package dev.thunder.minecraftplugins.stormcourts;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

/**
 * Generates nothing (no terrain, structures or mobs), so the jail and court worlds are void until
 * their layouts build at the base Y.
 */
final class EmptyChunkGenerator extends ChunkGenerator {
    private final int baseY;

    EmptyChunkGenerator(int baseY) {
        this.baseY = baseY;
    }

    /** Above the floor at the world's centre, where the jail layout puts its spawn too. */
    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        return new Location(world, 0.5D, baseY + 1.0D, 0.5D);
    }
}
