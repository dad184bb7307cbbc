/*
 * Chooses how an NPC should handle its next step toward a target, using one block of look-ahead.
 * analyze reduces the heading to a single axis-aligned block step. It then checks, in order: that
 * the chunk ahead is loaded, that no hazard is near the current or next column, and whether water
 * is near either column, which yields swim or boat. Next it checks for hazardous blocks at the
 * next column's support, feet and head. Finally it looks at whether the feet and head space ahead
 * is free: a free space returns BRIDGE when its support may be replaced and NONE otherwise, and a
 * blocked space returns BLOCKED_UNSAFE.
 */
package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Small look-ahead checks. Only the NPC's own block column and the one immediately in front of it
 * are inspected to choose a traversal action.
 */
final class NpcTraversalAnalyzer {

    private NpcTraversalAnalyzer() {
    }

    /**
     * Order matters: the hazard check runs before the water check, so a hazard beside water blocks
     * the step rather than choosing SWIM. A null waterNavigation skips water handling, and a null
     * traversalAssist rules out BOAT.
     */
    static NpcTraversalDecision analyze(
            Location current,
            Location target,
            NpcSettings.WaterNavigation waterNavigation,
            NpcSettings.TraversalAssist traversalAssist) {
        // A missing location, a missing world or two different worlds give NONE rather than an
        // error.
        if (current == null || target == null || current.getWorld() == null || !current.getWorld().equals(target.getWorld())) {
            return NpcTraversalDecision.NONE;
        }
        Direction direction = Direction.from(current, target);
        if (direction.empty()) {
            return NpcTraversalDecision.NONE;
        }
        World world = current.getWorld();
        int nextX = current.getBlockX() + direction.x();
        int nextZ = current.getBlockZ() + direction.z();
        int feetY = current.getBlockY();
        // Shifting right by 4 turns a block coordinate into its chunk coordinate, so 17 >> 4 is 1
        // and -1 >> 4 is -1. Checking first keeps the block reads below from touching an unloaded
        // chunk.
        if (!world.isChunkLoaded(nextX >> 4, nextZ >> 4)) {
            return NpcTraversalDecision.NONE;
        }
        // A hazard near either the current or the next column blocks traversal.
        if (BukkitGroundResolver.hazardNearColumn(world, current.getBlockX(), feetY, current.getBlockZ())
                || BukkitGroundResolver.hazardNearColumn(world, nextX, feetY, nextZ)) {
            return NpcTraversalDecision.BLOCKED_UNSAFE;
        }
        if (waterNavigation != null && waterNavigation.enabled()
                && (waterColumnNear(world, current.getBlockX(), feetY, current.getBlockZ(), waterNavigation.maxExitSearchBlocks())
                || waterColumnNear(world, nextX, feetY, nextZ, waterNavigation.maxExitSearchBlocks()))) {
            // BOAT needs a horizontal distance strictly above preferBoatAfterBlocks, so 20 blocks
            // against a threshold of 16 boats while exactly 16 swims.
            double distance = horizontalDistance(current, target);
            if (traversalAssist != null
                    && traversalAssist.boatCrossingEnabled()
                    && distance > waterNavigation.preferBoatAfterBlocks()) {
                return NpcTraversalDecision.BOAT;
            }
            return NpcTraversalDecision.SWIM;
        }
        Block support = world.getBlockAt(nextX, feetY - 1, nextZ);
        Block feet = world.getBlockAt(nextX, feetY, nextZ);
        Block head = world.getBlockAt(nextX, feetY + 1, nextZ);
        if (NpcTemporaryPlacementRules.hazardousMaterial(support.getType())
                || NpcTemporaryPlacementRules.hazardousMaterial(feet.getType())
                || NpcTemporaryPlacementRules.hazardousMaterial(head.getType())) {
            return NpcTraversalDecision.BLOCKED_UNSAFE;
        }
        // The next column is only usable when both feet and head blocks are passable and not
        // liquid; the support block then decides between BRIDGE and NONE.
        if (feet.isPassable() && !feet.isLiquid() && head.isPassable() && !head.isLiquid()) {
            return NpcTemporaryPlacementRules.replacementAllowed(TemporaryNpcBlockPurpose.BRIDGE, support.getType())
                    ? NpcTraversalDecision.BRIDGE
                    : NpcTraversalDecision.NONE;
        }
        return NpcTraversalDecision.BLOCKED_UNSAFE;
    }

    /**
     * Scans from one block above the feet down by maxDropBlocks, with at least one block of drop,
     * clamped so y - 1 and y + 1 stay inside the world's height. It looks for a water-like block
     * with a non-hazardous block below and a head block that is passable or water-like and not
     * hazardous. For example, feetY 64 with maxDropBlocks 3 checks y 65 down to 61.
     */
    private static boolean waterColumnNear(World world, int x, int feetY, int z, int maxDropBlocks) {
        int maxY = Math.min(world.getMaxHeight() - 2, feetY + 1);
        int minY = Math.max(world.getMinHeight() + 1, feetY - Math.max(1, maxDropBlocks));
        for (int y = maxY; y >= minY; y--) {
            Block feet = world.getBlockAt(x, y, z);
            Block head = world.getBlockAt(x, y + 1, z);
            Block below = world.getBlockAt(x, y - 1, z);
            if (BukkitGroundResolver.waterLikeMaterial(feet.getType())
                    && !NpcTemporaryPlacementRules.hazardousMaterial(below.getType())
                    && (head.isPassable() || BukkitGroundResolver.waterLikeMaterial(head.getType()))
                    && !NpcTemporaryPlacementRules.hazardousMaterial(head.getType())) {
                return true;
            }
        }
        return false;
    }

    private static double horizontalDistance(Location first, Location second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return Math.sqrt((x * x) + (z * z));
    }

    /**
     * Keeps only the dominant axis, and ties go to x: dx 3, dz -3 gives (1, 0), while dx 0.5, dz
     * -2 gives (0, -1). Offsets under 0.001 on both axes count as no movement.
     */
    private record Direction(int x, int z) {

        static Direction from(Location current, Location target) {
            double dx = target.getX() - current.getX();
            double dz = target.getZ() - current.getZ();
            if (Math.abs(dx) < 0.001D && Math.abs(dz) < 0.001D) {
                return new Direction(0, 0);
            }
            if (Math.abs(dx) >= Math.abs(dz)) {
                return new Direction(dx >= 0.0D ? 1 : -1, 0);
            }
            return new Direction(0, dz >= 0.0D ? 1 : -1);
        }

        boolean empty() {
            return x == 0 && z == 0;
        }
    }
}
