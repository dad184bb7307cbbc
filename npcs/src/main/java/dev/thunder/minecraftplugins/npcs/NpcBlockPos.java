package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * A block position used as a map key. A missing world becomes an empty name.
 */
record NpcBlockPos(String worldName, int x, int y, int z) {

    static NpcBlockPos from(Location location) {
        return new NpcBlockPos(location.getWorld() == null ? "" : location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    static NpcBlockPos from(Block block) {
        return new NpcBlockPos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
