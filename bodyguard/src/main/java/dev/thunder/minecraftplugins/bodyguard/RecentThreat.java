/*
 * Immutable record of one attacker threatening one owner, with a critical flag and a millisecond
 * timestamp.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.UUID;

public record RecentThreat(
    UUID attackerId,
    String attackerName,
    String attackerType,
    UUID ownerId,
    String ownerName,
    boolean critical,
    long timestampMillis
) {
}
