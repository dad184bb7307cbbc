/*
 * Holds one player's credited amount for a village action on one day key, with the latest name and
 * update time; updates return new copies.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.UUID;

public record ContributionRecord(
        String villageId,
        UUID playerId,
        String playerName,
        String action,
        String dayKey,
        int amount,
        long lastMillis
) {

    public ContributionKey key() {
        return new ContributionKey(villageId, playerId, action, dayKey);
    }

    /**
     * Negative additions count as zero, and a null or blank name keeps the old one; lastMillis
     * always becomes nowMillis.
     */
    public ContributionRecord withAddedAmount(int addedAmount, String newPlayerName, long nowMillis) {
        return new ContributionRecord(
                villageId,
                playerId,
                newPlayerName == null || newPlayerName.isBlank() ? playerName : newPlayerName,
                action,
                dayKey,
                amount + Math.max(0, addedAmount),
                nowMillis
        );
    }
}
