/*
 * Returns true only when protection is enabled and the block is a snapshot candidate with a
 * pending snapshot at its position. It must also be inside a known village, outside managed
 * worlds, not already remembered and not a stable player-placed candidate.
 */
package dev.thunder.minecraftplugins.villagememory;

final class VillageBlockProtectionRules {
    private VillageBlockProtectionRules() {
    }

    static boolean protectPendingSnapshotBlock(boolean enabled, boolean managedWorld, boolean activeRememberedBlock,
            boolean playerPlacedStableCandidate, boolean insideKnownVillage, boolean pendingSnapshotAtPosition,
            boolean snapshotCandidate) {
        return enabled && !managedWorld && !activeRememberedBlock && !playerPlacedStableCandidate
                && insideKnownVillage && pendingSnapshotAtPosition && snapshotCandidate;
    }
}
