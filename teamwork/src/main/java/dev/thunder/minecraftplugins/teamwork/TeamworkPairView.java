/*
 * An immutable record that pairs the two player ids with the trust score, status flags and derived
 * millisecond durations, such as activity ages and remaining lockout.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.UUID;

public record TeamworkPairView(
        UUID firstPlayerId,
        UUID secondPlayerId,
        int trustScore,
        boolean trustedNearby,
        boolean conflictBlocked,
        long conflictLockoutRemainingMillis,
        boolean recentlyNearby,
        boolean qualifiedNearby,
        long nearbyForMillis,
        long staleForMillis,
        long firstActivityAgeMillis,
        long secondActivityAgeMillis,
        int gainThisWindow
) {
}
