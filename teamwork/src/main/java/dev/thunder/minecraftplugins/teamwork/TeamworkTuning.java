/*
 * Holds the thresholds, millisecond durations and score amounts that TeamworkTracker reads on each
 * call; replacing it through setTuning changes behaviour for every tracked pair.
 */
package dev.thunder.minecraftplugins.teamwork;

public record TeamworkTuning(
        long requiredNearbyMillis,
        long separationGraceMillis,
        long staleAfterMillis,
        long pruneAfterMillis,
        int trustThreshold,
        int maxTrustScore,
        int passiveScorePerScan,
        int decayScorePerScan,
        int maxCountedTeammates,
        long pvpLockoutMillis,
        boolean resetTrustOnPvp,
        ContributionMode contributionMode,
        long contributionWindowMillis,
        int maxGainPerPairPerMinute
) {
}
