/*
 * Player credited against an entity, stamped with the tracker's clock time.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.UUID;

public record KillCredit(UUID playerId, String playerName, long timestampMillis) {
}
