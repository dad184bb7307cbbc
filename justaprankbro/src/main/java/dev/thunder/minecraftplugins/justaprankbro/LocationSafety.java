package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Finds a spot a returned victim can stand on: a solid block with two passable blocks above and no
 * lava or fire.
 */
final class LocationSafety {
    private LocationSafety() {
    }

    /**
     * The point itself when safe, else the nearest safe spot within searchRadius (0..32) blocks,
     * centred on the block with yaw and pitch kept. Empty when the world is not loaded or no spot
     * is safe.
     */
    static Optional<Location> safeReturnLocation(ReturnPoint point, int searchRadius) {
        World world = Bukkit.getWorld(point.worldName());
        if (world == null) {
            return Optional.empty();
        }
        Location origin = new Location(world, point.x(), point.y(), point.z(), point.yaw(), point.pitch());
        if (safe(world, origin.getBlockX(), origin.getBlockY(), origin.getBlockZ())) {
            return Optional.of(origin);
        }
        int radius = Math.max(0, Math.min(32, searchRadius));
        Location best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = origin.getBlockX() + dx;
                    int y = origin.getBlockY() + dy;
                    int z = origin.getBlockZ() + dz;
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance < bestDistance && safe(world, x, y, z)) {
                        bestDistance = distance;
                        best = new Location(world, x + 0.5, y, z + 0.5, point.yaw(), point.pitch());
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean safe(World world, int x, int y, int z) {
        Block ground = world.getBlockAt(x, y - 1, z);
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        return ground.getType().isSolid() && feet.isPassable() && head.isPassable()
            && !hazard(ground.getType()) && !hazard(feet.getType()) && !hazard(head.getType());
    }

    private static boolean hazard(Material material) {
        return material == Material.LAVA || material == Material.FIRE || material == Material.SOUL_FIRE;
    }
}
