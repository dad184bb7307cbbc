/*
 * Mutable progress of one player on one quest: status, progress amounts keyed by string, and
 * accept, completion and cooldown times in milliseconds. A new state starts ACTIVE with its accept
 * time set, while the other times stay zero until set. key() builds the string that identifies the
 * player and quest pair.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerQuestState {
    private final UUID playerId;
    private final String questId;
    private QuestStatus status;
    /**
     * Kept in insertion order and returned directly, so callers update progress in place.
     */
    private final Map<String, Double> progress = new LinkedHashMap<>();
    private long acceptedMillis;
    private long completedMillis;
    private long cooldownUntilMillis;

    public PlayerQuestState(UUID playerId, String questId, long nowMillis) {
        this.playerId = playerId;
        this.questId = QuestValidation.normalizeId(questId);
        this.status = QuestStatus.ACTIVE;
        this.acceptedMillis = nowMillis;
    }

    public UUID playerId() {
        return playerId;
    }

    public String questId() {
        return questId;
    }

    public QuestStatus status() {
        return status;
    }

    public void setStatus(QuestStatus status) {
        this.status = status;
    }

    public Map<String, Double> progress() {
        return progress;
    }

    public long acceptedMillis() {
        return acceptedMillis;
    }

    public void setAcceptedMillis(long acceptedMillis) {
        this.acceptedMillis = acceptedMillis;
    }

    public long completedMillis() {
        return completedMillis;
    }

    public void setCompletedMillis(long completedMillis) {
        this.completedMillis = completedMillis;
    }

    public long cooldownUntilMillis() {
        return cooldownUntilMillis;
    }

    public void setCooldownUntilMillis(long cooldownUntilMillis) {
        this.cooldownUntilMillis = cooldownUntilMillis;
    }

    public String key() {
        return key(playerId, questId);
    }

    /**
     * The static form builds the lookup key before any state exists, as "<player uuid>:<id>"; both
     * forms pass the id through normalizeId.
     */
    public static String key(UUID playerId, String questId) {
        return playerId + ":" + QuestValidation.normalizeId(questId);
    }
}
