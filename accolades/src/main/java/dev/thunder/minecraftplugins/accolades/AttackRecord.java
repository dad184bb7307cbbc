/*
 * Immutable record of one attack: victim, attacker, attacker type, save flag and timestamp.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.UUID;

public record AttackRecord(
        UUID victimId,
        String victimName,
        UUID attackerId,
        String attackerName,
        String attackerType,
        boolean save,
        long timestampMillis
) {
}
