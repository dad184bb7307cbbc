/*
 * Immutable snapshot of one village election. The compact constructor copies the candidate and
 * vote maps, so later changes to the caller's maps don't show here. Map.copyOf throws on null
 * maps, keys or values, and a null winner name or audit reason becomes an empty string.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Map;
import java.util.UUID;

public record ElectionView(
        UUID id,
        String villageId,
        ElectionPhase phase,
        Map<UUID, String> candidates,
        Map<UUID, UUID> votes,
        long nominationStartMillis,
        long nominationEndMillis,
        long votingStartMillis,
        long votingEndMillis,
        long completedMillis,
        UUID winnerId,
        String winnerName,
        String auditReason
) {
    public ElectionView {
        candidates = Map.copyOf(candidates);
        votes = Map.copyOf(votes);
        winnerName = winnerName == null ? "" : winnerName;
        auditReason = auditReason == null ? "" : auditReason;
    }
}
