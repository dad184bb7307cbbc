package dev.thunder.minecraftplugins.stormmmo;

import org.bukkit.block.Block;

/**
 * A block position usable as a map key: world name and block coordinates.
 */
public record BlockKey(String world, int x, int y, int z) {
    public static BlockKey from(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
