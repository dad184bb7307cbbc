/*
 * Immutable snapshot of a PoliticsEvent, built by PoliticsEvent.view() with the same fields in the
 * same order.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.UUID;

public record PoliticsEventView(
        UUID id,
        PoliticsEventType type,
        PoliticsEventStatus status,
        String villageId,
        String otherVillageId,
        double progress,
        double target,
        long startedMillis,
        long expiresMillis,
        String generatedQuestId
) {
}
