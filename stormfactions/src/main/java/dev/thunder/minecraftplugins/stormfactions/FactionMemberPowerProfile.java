/*
 * Power bookkeeping for one player within one faction: current power, last regeneration time and
 * last activity time, along with a display name that is never blank.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public final class FactionMemberPowerProfile {
    private final UUID factionId;
    private final UUID playerId;
    private String playerName;
    /**
     * No bounds are applied; setPower stores any double as given.
     */
    private double power;
    /**
     * Both timestamps are plain epoch milliseconds stored as passed; this class does not compute
     * regeneration itself.
     */
    private long lastRegenMillis;
    private long lastActiveMillis;

    public FactionMemberPowerProfile(UUID factionId, UUID playerId, String playerName, double power, long lastRegenMillis, long lastActiveMillis) {
        this.factionId = factionId;
        this.playerId = playerId;
        // A null or blank name is stored as "Unknown", so the name is never empty.
        this.playerName = cleanName(playerName);
        this.power = power;
        this.lastRegenMillis = lastRegenMillis;
        this.lastActiveMillis = lastActiveMillis;
    }

    public UUID factionId() { return factionId; }
    public UUID playerId() { return playerId; }
    public String playerName() { return playerName; }
    /**
     * Ignores null or blank input instead of resetting to "Unknown", and trims anything else, so "
     * Ann " becomes "Ann".
     */
    public void updateName(String playerName) {
        if (playerName != null && !playerName.isBlank()) {
            this.playerName = playerName.trim();
        }
    }
    public double power() { return power; }
    public void setPower(double power) { this.power = power; }
    public long lastRegenMillis() { return lastRegenMillis; }
    public void setLastRegenMillis(long lastRegenMillis) { this.lastRegenMillis = lastRegenMillis; }
    public long lastActiveMillis() { return lastActiveMillis; }
    public void setLastActiveMillis(long lastActiveMillis) { this.lastActiveMillis = lastActiveMillis; }

    private static String cleanName(String playerName) {
        return playerName == null || playerName.isBlank() ? "Unknown" : playerName.trim();
    }
}
