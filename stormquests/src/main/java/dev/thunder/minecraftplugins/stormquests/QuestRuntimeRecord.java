/*
 * Holds one player's runtime state for one quest as an insertion-ordered string map, which
 * QuestRuntimeManager reads and writes directly. The instance and static key methods both build
 * "playerId:normalizedQuestId", so stored records and later lookups agree.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class QuestRuntimeRecord {
    private final UUID playerId;
    private final String questId;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public QuestRuntimeRecord(UUID playerId, String questId) {
        this.playerId = playerId;
        this.questId = QuestValidation.normalizeId(questId);
    }

    public UUID playerId() {
        return playerId;
    }

    public String questId() {
        return questId;
    }

    public Map<String, String> metadata() {
        return metadata;
    }

    public String key() {
        return key(playerId, questId);
    }

    public static String key(UUID playerId, String questId) {
        return playerId + ":" + QuestValidation.normalizeId(questId);
    }
}
