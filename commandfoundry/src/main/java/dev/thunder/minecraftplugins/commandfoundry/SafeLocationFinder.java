/*
 * Searches block columns for a standing spot that passes one shared check, safe, which every
 * finder applies before returning a location. safeNear scans outward in cubic shells around a
 * start block. surfaceNear first lifts the start to just above the highest block in its column and
 * then calls safeNear. random samples columns around the world spawn. Found spots come from
 * centred, which puts x and z at the block centre and copies the source location's world, yaw and
 * pitch.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Optional;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Finds spots where a player can stand: feet and head blocks passable and dry, a solid block
 * below that does not hurt, inside the world height. Found spots keep the given yaw and pitch.
 */
final class SafeLocationFinder {
    private SafeLocationFinder() {
    }

    /**
     * Tries the given spot first, then shells of growing size around it; within a shell the
     * nearest spot wins.
     */
    static Optional<Location> safeNear(Location location, int radius) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        // The start is returned as a clone with its exact coordinates, not re-centred like shell
        // results.
        if (safe(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
            return Optional.of(location.clone());
        }
        // A radius of 0 or less skips this loop, so only the start block is tested.
        for (int shell = 1; shell <= radius; shell++) {
            Location best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int dx = -shell; dx <= shell; dx++) {
                for (int dy = -shell; dy <= shell; dy++) {
                    for (int dz = -shell; dz <= shell; dz++) {
                        // Only cells on the shell's surface are tested; for example, shell 2 skips
                        // (1,0,1), which shell 1 already covered.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != shell) {
                            continue;
                        }
                        int x = location.getBlockX() + dx;
                        int y = location.getBlockY() + dy;
                        int z = location.getBlockZ() + dz;
                        // Squared distance is enough for comparing. Because the test is strict, a
                        // tie keeps the cell found first in dx, dy, dz order. Checking distance
                        // before safe also skips the block lookups for cells that are farther
                        // away.
                        double distance = dx * dx + dy * dy + dz * dz;
                        if (distance < bestDistance && safe(location.getWorld(), x, y, z)) {
                            best = centred(location, x, y, z);
                            bestDistance = distance;
                        }
                    }
                }
            }
            // The search stops at the first shell holding any safe spot, so a nearer shell always
            // wins over a farther one.
            if (best != null) {
                return Optional.of(best);
            }
        }
        return Optional.empty();
    }

    /**
     * Starts on top of the highest block at the given x/z.
     */
    static Optional<Location> surfaceNear(Location location, int radius) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        int top = location.getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
        // The feet go one above the highest block; if that spot fails, safeNear still searches the
        // shells around it.
        return safeNear(centred(location, location.getBlockX(), top + 1, location.getBlockZ()), radius);
    }

    static Optional<Location> random(World world, Random random, int radius, int attempts) {
        Location spawn = world.getSpawnLocation();
        for (int attempt = 0; attempt < attempts; attempt++) {
            // nextInt(2r+1) - r gives an offset from -r to r inclusive, for example -100 to 100
            // for radius 100. A negative radius makes the bound 0 or less, and nextInt throws in
            // that case.
            int x = spawn.getBlockX() + random.nextInt(2 * radius + 1) - radius;
            int z = spawn.getBlockZ() + random.nextInt(2 * radius + 1) - radius;
            int y = world.getHighestBlockYAt(x, z) + 1;
            if (safe(world, x, y, z)) {
                return Optional.of(centred(spawn, x, y, z));
            }
        }
        return Optional.empty();
    }

    private static boolean safe(World world, int x, int y, int z) {
        // Both the block below (y-1) and the head block (y+1) must lie in [minHeight, maxHeight).
        // For example, if maxHeight were 256, y 255 fails because the head would be at 256.
        if (y - 1 < world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Material below = world.getBlockAt(x, y - 1, z).getType();
        // Feet and head must be passable and not liquid, so water counts as blocked. The floor
        // must be solid and must not be one of the hazard materials.
        return feet.isPassable() && !feet.isLiquid() && head.isPassable() && !head.isLiquid()
                && below.isSolid() && !hazard(below);
    }

    private static boolean hazard(Material material) {
        return material == Material.LAVA || material == Material.FIRE || material == Material.SOUL_FIRE
                || material == Material.MAGMA_BLOCK || material == Material.CACTUS;
    }

    private static Location centred(Location from, int x, int y, int z) {
        return new Location(from.getWorld(), x + 0.5, y, z + 0.5, from.getYaw(), from.getPitch());
    }
}
