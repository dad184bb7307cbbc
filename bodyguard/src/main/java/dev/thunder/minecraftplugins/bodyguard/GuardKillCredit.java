/*
 * Links a target to the credited guard and owner, with its recording time.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.UUID;

public record GuardKillCredit(
    UUID targetId, UUID guardId, UUID ownerId, long timestampMillis) {
}
