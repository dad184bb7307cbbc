/*
 * Keeps mutable per-player court data: the name, the court roles the player opted into, and a
 * conviction count with the time of the last one. Names are trimmed, and null or blank ones become
 * "unknown"; counts and times are clamped at 0. copy gives a separate instance with its own role
 * set.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.EnumSet;
import java.util.UUID;

public final class PlayerCourtProfile {
    private final UUID playerId;
    private String playerName;
    private final EnumSet<CourtRole> optedRoles = EnumSet.noneOf(CourtRole.class);
    private int convictionCount;
    private long lastConvictionMillis;

    public PlayerCourtProfile(UUID playerId, String playerName) {
        this.playerId = playerId;
        this.playerName = playerName == null || playerName.isBlank() ? "unknown" : playerName.trim();
    }

    public UUID playerId() {
        return this.playerId;
    }

    public String playerName() {
        return this.playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName == null || playerName.isBlank() ? "unknown" : playerName.trim();
    }

    /**
     * Returns the live set, so changes made through it alter this profile.
     */
    public EnumSet<CourtRole> optedRoles() {
        return this.optedRoles;
    }

    /**
     * A null role counts as not opted in, and setOpted ignores null.
     */
    public boolean optedInto(CourtRole role) {
        return role != null && this.optedRoles.contains(role);
    }

    public void setOpted(CourtRole role, boolean opted) {
        if (role == null) {
            return;
        }
        if (opted) {
            this.optedRoles.add(role);
        } else {
            this.optedRoles.remove(role);
        }
    }

    public int convictionCount() {
        return this.convictionCount;
    }

    public void setConvictionCount(int convictionCount) {
        this.convictionCount = Math.max(0, convictionCount);
    }

    public long lastConvictionMillis() {
        return this.lastConvictionMillis;
    }

    public void setLastConvictionMillis(long lastConvictionMillis) {
        this.lastConvictionMillis = Math.max(0L, lastConvictionMillis);
    }

    /**
     * Adds one and records the time; a negative time is stored as 0.
     */
    public void recordConviction(long nowMillis) {
        this.convictionCount++;
        this.lastConvictionMillis = Math.max(0L, nowMillis);
    }

    /**
     * The new EnumSet keeps role changes on the copy from reaching the original.
     */
    PlayerCourtProfile copy() {
        PlayerCourtProfile copy = new PlayerCourtProfile(this.playerId, this.playerName);
        copy.optedRoles.addAll(this.optedRoles);
        copy.convictionCount = this.convictionCount;
        copy.lastConvictionMillis = this.lastConvictionMillis;
        return copy;
    }
}
