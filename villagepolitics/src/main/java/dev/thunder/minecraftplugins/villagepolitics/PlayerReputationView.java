/*
 * Read-only snapshot of one player's score, tier and last change reason in one village.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.UUID;

public record PlayerReputationView(
        UUID playerId,
        String playerName,
        String villageId,
        int score,
        ReputationTier tier,
        long updatedMillis,
        String lastReason
) {
}
