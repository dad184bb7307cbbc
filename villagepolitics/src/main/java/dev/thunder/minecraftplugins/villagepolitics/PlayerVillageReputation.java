/*
 * Mutable reputation record for one player in one village. It holds the score, the last update
 * time and reason, and per-action cooldown and count maps. The name and reason setters turn null
 * into an empty string, and view() produces an immutable snapshot whose tier is computed from the
 * current score. key() joins a player id and a village id into one string.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerVillageReputation {
    private final UUID playerId;
    private String playerName;
    private final String villageId;
    private int score;
    private long updatedMillis;
    private String lastReason;
    private final Map<PoliticsAction, Long> cooldowns = new EnumMap<>(PoliticsAction.class);
    private final Map<PoliticsAction, Integer> recentActionCounts = new EnumMap<>(PoliticsAction.class);

    public PlayerVillageReputation(UUID playerId, String playerName, String villageId, int score, long updatedMillis,
                                   String lastReason) {
        this.playerId = playerId;
        this.playerName = safe(playerName);
        this.villageId = villageId;
        this.score = score;
        this.updatedMillis = updatedMillis;
        this.lastReason = safe(lastReason);
    }

    /**
     * Copy constructor. Both maps are copied entry by entry, so changes to the copy's maps don't
     * reach the original.
     */
    public PlayerVillageReputation(PlayerVillageReputation other) {
        this.playerId = other.playerId;
        this.playerName = other.playerName;
        this.villageId = other.villageId;
        this.score = other.score;
        this.updatedMillis = other.updatedMillis;
        this.lastReason = other.lastReason;
        this.cooldowns.putAll(other.cooldowns);
        this.recentActionCounts.putAll(other.recentActionCounts);
    }

    public UUID playerId() { return playerId; }
    public String playerName() { return playerName; }
    public void setPlayerName(String playerName) { this.playerName = safe(playerName); }
    public String villageId() { return villageId; }
    public int score() { return score; }
    public void setScore(int score) { this.score = score; }
    public long updatedMillis() { return updatedMillis; }
    public void setUpdatedMillis(long updatedMillis) { this.updatedMillis = updatedMillis; }
    public String lastReason() { return lastReason; }
    public void setLastReason(String lastReason) { this.lastReason = safe(lastReason); }
    /**
     * These return the live maps rather than copies, so callers change the stored cooldowns and
     * counts through them.
     */
    public Map<PoliticsAction, Long> cooldowns() { return cooldowns; }
    public Map<PoliticsAction, Integer> recentActionCounts() { return recentActionCounts; }

    public PlayerReputationView view() {
        return new PlayerReputationView(playerId, playerName, villageId, score, ReputationTier.fromScore(score),
                updatedMillis, lastReason);
    }

    public static String key(UUID playerId, String villageId) {
        // UUID text never contains a NUL character, so this separator keeps each pair's key
        // distinct unless a village id itself contains NUL.
        return playerId + "\0" + villageId;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
