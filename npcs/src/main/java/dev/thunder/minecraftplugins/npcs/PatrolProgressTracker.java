package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;

/**
 * Counts how long a patrol has made no progress toward its target. The count restarts when the
 * target block changes or when the NPC gets clearly closer than it has been.
 */
final class PatrolProgressTracker {
    /**
     * Progress needs a drop in squared distance of more than 0.25 below the best so far.
     */
    private static final double PROGRESS_DISTANCE_SQUARED = 0.25D;

    private NpcBlockPos lastTarget;
    private double bestDistanceSquared = Double.NaN;
    private long blockedTicks;

    void markBlocked(Location target, Location current, long tickDelta) {
        NpcBlockPos targetBlock = NpcBlockPos.from(target);
        double distanceSquared = current != null && current.getWorld() != null
                && current.getWorld().equals(target.getWorld())
                ? current.distanceSquared(target) : Double.NaN;
        if (!targetBlock.equals(lastTarget)) {
            lastTarget = targetBlock;
            blockedTicks = 0L;
            bestDistanceSquared = distanceSquared;
        } else if (Double.isFinite(distanceSquared) && (!Double.isFinite(bestDistanceSquared)
                || distanceSquared < bestDistanceSquared - PROGRESS_DISTANCE_SQUARED)) {
            blockedTicks = 0L;
            bestDistanceSquared = distanceSquared;
        }
        // Each call adds at least one tick, even when tickDelta is zero or negative.
        blockedTicks += Math.max(1L, tickDelta);
    }

    boolean blockedForAtLeast(long ticks) {
        return blockedTicks >= Math.max(1L, ticks);
    }
}
