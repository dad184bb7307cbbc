package dev.thunder.minecraftplugins.teamwork;

import org.bukkit.block.Block;

/**
 * A block position by world name and block coordinates, equal for the same block.
 */
public record BlockKey(String worldName, int x, int y, int z) {

    public static BlockKey fromBlock(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
