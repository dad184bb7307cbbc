/*
 * Static yes/no rules for NPC movement: whether to drop toward a lower target, and whether an
 * archer should hold a raised perch instead of closing in.
 */
package dev.thunder.minecraftplugins.npcs;

final class TraversalAssistRules {
    static final double DEFAULT_BOW_PERCH_MIN_HEIGHT_BLOCKS = 3.0D;
    static final double DEFAULT_BOW_PERCH_MAX_DISTANCE_BLOCKS = 24.0D;
    private static final double RANGED_STOP_DISTANCE_BLOCKS = 4.0D;
    private static final double BOW_STOP_DISTANCE_RATIO = 0.75D;

    private TraversalAssistRules() {
    }

    /**
     * Negative safe-drop values count as zero. Example: current Y 70, target Y 64, safe drop 3
     * gives 6 > 3, so true.
     */
    static boolean shouldPreferDescent(double currentY, double targetY, int safeDropBlocks) {
        return currentY - targetY > Math.max(0, safeDropBlocks);
    }

    static boolean shouldHoldBowPerch(boolean hasBow, boolean clearShot, double verticalDelta,
            double horizontalDistance, double stopDistance, double minHeight, double maxDistance) {
        if (!hasBow || !clearShot || stopDistance < RANGED_STOP_DISTANCE_BLOCKS) {
            return false;
        }
        if (verticalDelta < Math.max(0.0D, minHeight)) {
            return false;
        }
        // Because the ratio is below one, a positive stop distance always widens here. For
        // example, a stop distance of 6 gives 8. The allowed distance is then capped by
        // maxDistance, so with 24 it stays 8, and a target 7 blocks away holds the perch.
        double derivedBowRange = Math.max(stopDistance, stopDistance / BOW_STOP_DISTANCE_RATIO);
        double allowedDistance = Math.min(Math.max(0.0D, maxDistance), derivedBowRange);
        return horizontalDistance <= allowedDistance;
    }
}
