/*
 * Power state for a single player with no faction id, holding display name, current power and last
 * regeneration time.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public final class PlayerPowerProfile {
    private final UUID playerId;
    private String playerName;
    private double power;
    private long lastRegenMillis;

    public PlayerPowerProfile(UUID playerId, String playerName, double power, long lastRegenMillis) {
        this.playerId = playerId;
        // A null or blank name is stored as "Unknown"; any other name is trimmed.
        this.playerName = playerName == null || playerName.isBlank() ? "Unknown" : playerName.trim();
        this.power = power;
        this.lastRegenMillis = lastRegenMillis;
    }

    public UUID playerId() { return playerId; }
    public String playerName() { return playerName; }
    /**
     * Null or blank input is ignored, so a known name is never overwritten by "Unknown".
     */
    public void updateName(String playerName) { if (playerName != null && !playerName.isBlank()) this.playerName = playerName.trim(); }
    public double power() { return power; }
    public void setPower(double power) { this.power = power; }
    public long lastRegenMillis() { return lastRegenMillis; }
    public void setLastRegenMillis(long lastRegenMillis) { this.lastRegenMillis = lastRegenMillis; }
}
