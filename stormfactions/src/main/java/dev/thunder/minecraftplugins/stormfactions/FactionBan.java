/*
 * Immutable record of a banned player, the actor who banned them, the reason and the time.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public record FactionBan(
        UUID playerId,
        String playerName,
        UUID actorId,
        String reason,
        long createdMillis
) {
}
