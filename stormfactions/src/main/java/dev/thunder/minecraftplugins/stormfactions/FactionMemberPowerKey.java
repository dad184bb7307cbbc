/*
 * Composite key pairing a faction with a player. Record equality and hashing cover both ids, and
 * construction throws IllegalArgumentException if either is null.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public record FactionMemberPowerKey(UUID factionId, UUID playerId) {
    public FactionMemberPowerKey {
        if (factionId == null) {
            throw new IllegalArgumentException("factionId cannot be null");
        }
        if (playerId == null) {
            throw new IllegalArgumentException("playerId cannot be null");
        }
    }
}
