package dev.thunder.minecraftplugins.villagememory;

/**
 * Read-only summary of remembered structure coverage for one village part.
 */
public record CoverageReport(String villageId, int radius, String partId, String partSource, long partSnapshotMillis,
        int rememberedBlocks, int damagedRememberedBlocks, int stableLearnCandidates,
        int eligibleUnrememberedBlocks, int trustedUnrememberedBlocks, int likelyAirGaps) {
}
