/*
 * Decides whether a block not yet remembered may be captured as trusted structure. It must be a
 * snapshot candidate inside a known village, outside managed worlds, not already remembered and
 * not a stable player-placed candidate.
 */
package dev.thunder.minecraftplugins.villagememory;

final class ObservedDamageCaptureRules {
    private ObservedDamageCaptureRules() {
    }

    static boolean trustedUnrememberedStructure(boolean snapshotCandidate, boolean managedWorld,
            boolean activeRememberedBlock, boolean playerPlacedStableCandidate, boolean insideKnownVillage,
            boolean trustedPartSource, int nearbyRememberedBlocks) {
        if (!snapshotCandidate || managedWorld || activeRememberedBlock || playerPlacedStableCandidate
                || !insideKnownVillage) {
            return false;
        }
        if (trustedPartSource) {
            // A trusted part source needs one nearby remembered block, while any other source
            // needs at least three. With two neighbours, an untrusted part rejects the block.
            return nearbyRememberedBlocks >= 1;
        }
        return nearbyRememberedBlocks >= 3;
    }
}
