/*
 * Point-in-time copy of a PlayerQuestState, built through fromState. The progress map is copied
 * with Map.copyOf, so later changes to the live state do not reach the snapshot, and that copy
 * throws if the map holds a null key or value.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.Map;
import java.util.UUID;

public record QuestProgressSnapshot(
        UUID playerId,
        String questId,
        QuestStatus status,
        Map<String, Double> progress,
        long acceptedMillis,
        long completedMillis,
        long cooldownUntilMillis
) {
    public static QuestProgressSnapshot fromState(PlayerQuestState state) {
        return new QuestProgressSnapshot(
                state.playerId(),
                state.questId(),
                state.status(),
                Map.copyOf(state.progress()),
                state.acceptedMillis(),
                state.completedMillis(),
                state.cooldownUntilMillis()
        );
    }
}
