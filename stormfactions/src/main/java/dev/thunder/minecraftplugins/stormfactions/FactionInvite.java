/*
 * Immutable invitation of one player into a faction, with an expiry time.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public record FactionInvite(
        UUID factionId,
        UUID invitedId,
        String invitedName,
        UUID inviterId,
        String inviterName,
        long expiresMillis
) {
    /**
     * Expiry is inclusive: an invite with expiresMillis 1000 counts as expired when now is 1000.
     */
    public boolean expired(long nowMillis) {
        return expiresMillis <= nowMillis;
    }
}
