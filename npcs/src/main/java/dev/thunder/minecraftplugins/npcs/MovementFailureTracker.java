/*
 * Counts how long a mover has been stuck trying to reach one target block. The count resets when
 * the target block changes or, for a moving target, when the mover's own position shows real
 * progress. markBlocked handles fixed targets. markBlockedMovingTarget also records the source
 * block and squared distance, so that the next call can spot progress. Callers poll
 * blockedForAtLeast or blockedTicks, and clear wipes all state.
 */
package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;
import org.bukkit.World;

final class MovementFailureTracker {
    /**
     * This compares squared distances, not distances: if the last value was 9.0 (3 blocks away),
     * the new one must fall below 8.75 to count as progress.
     */
    private static final double PROGRESS_RESET_DISTANCE_SQUARED = 0.25D;

    private long blockedTicks;
    private TargetBlock lastTarget;
    private SourceBlock lastSource;
    private double lastDistanceSquared = Double.NaN;

    void markBlocked(Location target, long tickDelta) {
        TargetBlock targetBlock = TargetBlock.from(target);
        if (!targetBlock.equals(this.lastTarget)) {
            this.blockedTicks = 0L;
            this.lastTarget = targetBlock;
        }
        // Dropping the source state means a later moving-target call starts fresh:
        // sourceProgressed returns false, and a change of target block resets the count.
        this.lastSource = null;
        this.lastDistanceSquared = Double.NaN;
        // The delta is floored at 1, so a zero or negative delta still adds one tick.
        this.blockedTicks += Math.max(1L, tickDelta);
    }

    void markBlockedMovingTarget(Location target, Location source, long tickDelta) {
        TargetBlock targetBlock = TargetBlock.from(target);
        SourceBlock sourceBlock = SourceBlock.from(source);
        double distanceSquared = this.distanceSquared(source, target);
        // Progress means the source moved to another block, or it came closer within the same
        // block by more than the threshold.
        if (this.sourceProgressed(sourceBlock, distanceSquared)) {
            this.blockedTicks = 0L;
        } else if (!targetBlock.equals(this.lastTarget) && this.lastSource == null) {
            this.blockedTicks = 0L;
        }
        this.lastTarget = targetBlock;
        this.lastSource = sourceBlock;
        this.lastDistanceSquared = distanceSquared;
        this.blockedTicks += Math.max(1L, tickDelta);
    }

    boolean blockedForAtLeast(long ticks) {
        // A threshold of zero or below counts as 1, so a freshly cleared tracker never reports
        // being blocked.
        return this.blockedTicks >= Math.max(1L, ticks);
    }

    long blockedTicks() {
        return this.blockedTicks;
    }

    void clear() {
        this.blockedTicks = 0L;
        this.lastTarget = null;
        this.lastSource = null;
        this.lastDistanceSquared = Double.NaN;
    }

    private boolean sourceProgressed(SourceBlock sourceBlock, double distanceSquared) {
        if (this.lastSource == null) {
            return false;
        }
        if (!sourceBlock.equals(this.lastSource)) {
            return true;
        }
        // A NaN distance on either side (missing or different worlds) never counts as progress.
        return Double.isFinite(this.lastDistanceSquared)
                && Double.isFinite(distanceSquared)
                && distanceSquared < this.lastDistanceSquared - PROGRESS_RESET_DISTANCE_SQUARED;
    }

    private double distanceSquared(Location first, Location second) {
        if (first == null || second == null || first.getWorld() == null || !first.getWorld().equals(second.getWorld())) {
            return Double.NaN;
        }
        double x = first.getX() - second.getX();
        double y = first.getY() - second.getY();
        double z = first.getZ() - second.getZ();
        return (x * x) + (y * y) + (z * z);
    }

    /**
     * Locations with no world get an empty world name, so they compare equal to each other by
     * coordinates alone.
     */
    private record TargetBlock(String worldName, int x, int y, int z) {
        private static TargetBlock from(Location location) {
            World world = location.getWorld();
            return new TargetBlock(
                    world == null ? "" : world.getName(),
                    location.getBlockX(),
                    location.getBlockY(),
                    location.getBlockZ()
            );
        }
    }

    private record SourceBlock(String worldName, int x, int y, int z) {
        private static SourceBlock from(Location location) {
            World world = location.getWorld();
            return new SourceBlock(
                    world == null ? "" : world.getName(),
                    location.getBlockX(),
                    location.getBlockY(),
                    location.getBlockZ()
            );
        }
    }
}
