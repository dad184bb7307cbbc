package dev.thunder.minecraftplugins.villagememory;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * A block position in a named world; value equality makes it a map and set key.
 */
public record BlockPos(String worldName, int x, int y, int z) {
    public static BlockPos fromBlock(Block block) {
        return new BlockPos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    public static BlockPos fromLocation(Location location) {
        return new BlockPos(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public long distanceSquared(int otherX, int otherY, int otherZ) {
        long dx = (long) x - otherX;
        long dy = (long) y - otherY;
        long dz = (long) z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
