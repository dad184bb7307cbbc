/*
 * An immutable record of the same eight timing and score values that TeamworkPairState holds,
 * together with the two player ids of the pair.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.UUID;

public record TeamworkPairSnapshot(
        UUID firstPlayerId,
        UUID secondPlayerId,
        long nearbySinceMillis,
        long lastNearbyMillis,
        long blockedUntilMillis,
        long firstLastActivityMillis,
        long secondLastActivityMillis,
        long gainWindowStartedMillis,
        int gainThisWindow,
        int trustScore
) {
}
