/*
 * Pending teleport request between two players. Expiry is inclusive, so the request lapses exactly
 * at expiresMillis.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.UUID;

/** In-memory TPA or TPA here request. */
public record TeleportRequest(UUID requesterId, String requesterName, UUID targetId, String targetName,
                              boolean here, long createdMillis, long expiresMillis) {
    public boolean expired(long nowMillis) { return expiresMillis <= nowMillis; }
}
