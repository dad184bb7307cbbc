package dev.thunder.minecraftplugins.villagememory;

/**
 * Summary of one conservative structure coverage recovery run.
 */
public record CoverageRecoveryResult(String villageId, int radius, int recoveredBlocks, int trustedPresentBlocks,
        int stableLearnBlocks, int likelyAirGaps) {
}
