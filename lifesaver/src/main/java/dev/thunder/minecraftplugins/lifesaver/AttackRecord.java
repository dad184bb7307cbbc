/*
 * Immutable record of one attack: victim and attacker ids and names, attacker type, a save flag
 * and a millisecond timestamp.
 */
package dev.thunder.minecraftplugins.lifesaver;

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
