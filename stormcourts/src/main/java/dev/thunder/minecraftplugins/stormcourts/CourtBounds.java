package dev.thunder.minecraftplugins.stormcourts;

import org.bukkit.Location;

/** An inclusive block box in one world. */
public record CourtBounds(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Compares block coordinates, so a player anywhere inside an edge block is inside. */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(worldName)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
