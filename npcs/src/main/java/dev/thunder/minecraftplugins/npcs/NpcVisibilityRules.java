package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;

/**
 * An NPC is shown to a player in the same world within the usual player tracking range.
 */
final class NpcVisibilityRules {
    static final double VIEW_RANGE_BLOCKS = 48.0D;

    private NpcVisibilityRules() {
    }

    static String worldName(Location location) {
        return location == null || location.getWorld() == null ? "" : location.getWorld().getName();
    }

    static boolean visible(Location npc, Location viewer) {
        if (npc == null || viewer == null || npc.getWorld() == null || !npc.getWorld().equals(viewer.getWorld())) {
            return false;
        }
        return npc.distanceSquared(viewer) <= VIEW_RANGE_BLOCKS * VIEW_RANGE_BLOCKS;
    }
}
