/*
 * Decides, from the blocks around one column, where an NPC may stand or swim, and answers the
 * grounded movement planner's surface queries. surface scans the column downward from one block
 * above the current height and returns the first land spot, or the first water spot when water
 * navigation is enabled. canStandAt checks a single block position. Water settings are read from
 * the supplier on every call, so setting changes apply without rebuilding the resolver, and a null
 * result falls back to defaults.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class BukkitGroundResolver implements GroundedMovementPlanner.GroundResolver {
    private static final int MAX_STEP_UP_BLOCKS = 1;
    private static final int MAX_SAFE_DROP_BLOCKS = 1;
    private static final int MAX_WATER_DROP_BLOCKS = 3;
    private final Supplier<NpcSettings.WaterNavigation> waterNavigation;

    BukkitGroundResolver() {
        this(NpcSettings.WaterNavigation::defaults);
    }

    BukkitGroundResolver(Supplier<NpcSettings.WaterNavigation> waterNavigation) {
        this.waterNavigation = waterNavigation;
    }

    @Override
    public Optional<NpcMovementSurface> surface(Location location, double currentY) {
        World world = location.getWorld();
        if (world == null) {
            return Optional.empty();
        }

        int x = location.getBlockX();
        int z = location.getBlockZ();
        int currentBlockY = (int) Math.floor(currentY);
        // The top of the scan is one block above the current feet level, capped so that feetY + 1
        // stays below the world's maximum height.
        int maxY = Math.min(world.getMaxHeight() - 2, currentBlockY + MAX_STEP_UP_BLOCKS);
        NpcSettings.WaterNavigation settings = settings();
        // Land may drop at most one block. Water may drop up to three, or fewer when
        // maxExitSearchBlocks is smaller, but always at least one. Example: currentY 64.3 gives
        // block 64, so land scans 65 down to 63, and with water enabled and maxExitSearchBlocks 5
        // the scan reaches 61.
        int landMinY = Math.max(world.getMinHeight() + 1, currentBlockY - MAX_SAFE_DROP_BLOCKS);
        int waterDropBlocks = Math.min(MAX_WATER_DROP_BLOCKS, settings.maxExitSearchBlocks());
        int waterMinY = Math.max(world.getMinHeight() + 1, currentBlockY - Math.max(1, waterDropBlocks));
        int minY = settings.enabled()
                ? Math.min(landMinY, waterMinY)
                : landMinY;

        // Scanning top-down returns the highest usable spot. At each height land is tried before
        // water, and land only counts at or above the land floor, so rows below it can only yield
        // water.
        for (int y = maxY; y >= minY; y--) {
            if (y >= landMinY && canStandAt(world, x, y, z)) {
                return Optional.of(new NpcMovementSurface(y, NpcMovementSurfaceType.LAND));
            }
            if (settings.enabled() && canSwimAt(world, x, y, z)) {
                return Optional.of(new NpcMovementSurface(y, waterSurfaceType(world, x, y, z)));
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean canStandAt(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return canStandAt(world, x, y, z) || (settings().enabled() && canSwimAt(world, x, y, z));
    }

    /**
     * Static variant that takes explicit settings; a null location, world or settings, or disabled
     * navigation, all mean not swimming.
     */
    static boolean swimmingAt(Location location, NpcSettings.WaterNavigation settings) {
        World world = location == null ? null : location.getWorld();
        if (world == null || settings == null || !settings.enabled()) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return canSwimAt(world, x, y, z);
    }

    /**
     * Plants and bubble columns that sit in water count as water here, so they do not block
     * swimming.
     */
    static boolean waterLikeMaterial(Material material) {
        return material == Material.WATER
                || material == Material.BUBBLE_COLUMN
                || material == Material.KELP
                || material == Material.KELP_PLANT
                || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS;
    }

    private boolean canStandAt(World world, int x, int feetY, int z) {
        // Rejects feet at the world floor or a head at or above the build limit, so the ground and
        // head blocks read below stay in range.
        if (feetY <= world.getMinHeight() || feetY + 1 >= world.getMaxHeight()) {
            return false;
        }

        Block ground = world.getBlockAt(x, feetY - 1, z);
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        return supportsStanding(ground) && isBodySpace(feet) && isBodySpace(head);
    }

    static boolean canSwimAt(World world, int x, int feetY, int z) {
        if (feetY <= world.getMinHeight() || feetY + 1 >= world.getMaxHeight()) {
            return false;
        }
        // Unloaded chunks are treated as unswimmable; x >> 4 and z >> 4 convert block coordinates
        // to chunk coordinates.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return false;
        }
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        Block below = world.getBlockAt(x, feetY - 1, z);
        // Swimming needs water at the feet, room for the head, no hazard directly below, and no
        // hazard anywhere in the surrounding 3x3x3 cube.
        return waterLikeMaterial(feet.getType())
                && headroomForSwimming(head)
                && !NpcTemporaryPlacementRules.hazardousMaterial(below.getType())
                && !hazardNearColumn(world, x, feetY, z);
    }

    private static boolean headroomForSwimming(Block block) {
        return (block.isPassable() || waterLikeMaterial(block.getType()))
                && !NpcTemporaryPlacementRules.hazardousMaterial(block.getType());
    }

    /**
     * Water above more water is open surface; water above anything else is treated as shallow.
     */
    private NpcMovementSurfaceType waterSurfaceType(World world, int x, int feetY, int z) {
        Block below = world.getBlockAt(x, feetY - 1, z);
        return waterLikeMaterial(below.getType())
                ? NpcMovementSurfaceType.WATER_SURFACE
                : NpcMovementSurfaceType.SHALLOW_WATER;
    }

    /**
     * Checks the 3x3x3 cube centred on the feet block, skipping layers outside the world height,
     * and stops at the first hazardous material.
     */
    static boolean hazardNearColumn(World world, int x, int feetY, int z) {
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                for (int yOffset = -1; yOffset <= 1; yOffset++) {
                    int y = feetY + yOffset;
                    if (y <= world.getMinHeight() || y >= world.getMaxHeight()) {
                        continue;
                    }
                    if (NpcTemporaryPlacementRules.hazardousMaterial(world.getBlockAt(x + xOffset, y, z + zOffset).getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean supportsStanding(Block block) {
        return !block.isPassable() && !block.isLiquid() && !NpcTemporaryPlacementRules.hazardousMaterial(block.getType());
    }

    private boolean isBodySpace(Block block) {
        return block.isPassable() && !block.isLiquid() && !NpcTemporaryPlacementRules.hazardousMaterial(block.getType());
    }

    private NpcSettings.WaterNavigation settings() {
        NpcSettings.WaterNavigation settings = waterNavigation.get();
        return settings == null ? NpcSettings.WaterNavigation.defaults() : settings;
    }
}
