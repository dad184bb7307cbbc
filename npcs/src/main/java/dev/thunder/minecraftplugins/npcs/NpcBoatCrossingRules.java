/*
 * Decides from precomputed measurements whether an NPC should cross water by boat, using default
 * thresholds for the scan and the crossing. A boat is used only when every listed condition passes
 * and enough of the water is deep.
 */
package dev.thunder.minecraftplugins.npcs;

final class NpcBoatCrossingRules {

    static final int DEFAULT_MIN_WATER_BLOCKS = 6;
    static final int DEFAULT_MIN_WATER_DEPTH_BLOCKS = 2;
    static final int DEFAULT_MAX_SCAN_BLOCKS = 64;
    static final double DEFAULT_SPEED_BLOCKS = 0.95D;
    static final int MAX_BOARDING_DISTANCE_BLOCKS = 3;

    private NpcBoatCrossingRules() {
    }

    static boolean shouldUseBoat(boolean enabled,
                                 boolean sameWorld,
                                 boolean blockedWorld,
                                 double horizontalDistance,
                                 int firstWaterStepBlocks,
                                 int waterBlocks,
                                 int deepWaterBlocks,
                                 int deepestWaterDepthBlocks,
                                 int minWaterBlocks,
                                 int minWaterDepthBlocks,
                                 int maxBoardingDistanceBlocks,
                                 boolean landingOrOpenWaterAhead) {
        // Any single failure rejects the boat. A negative firstWaterStepBlocks means no water was
        // found, and the trip must be longer than minWaterBlocks.
        if (!enabled
                || !sameWorld
                || blockedWorld
                || !landingOrOpenWaterAhead
                || horizontalDistance <= minWaterBlocks
                || firstWaterStepBlocks < 0
                || firstWaterStepBlocks > maxBoardingDistanceBlocks
                || waterBlocks < minWaterBlocks
                || deepestWaterDepthBlocks < minWaterDepthBlocks) {
            return false;
        }
        // At least half the minimum water count must be deep, and never fewer than one. Example:
        // minimum 6 needs 3 deep blocks; minimum 1 needs 1.
        return deepWaterBlocks >= Math.max(1, minWaterBlocks / 2);
    }
}
