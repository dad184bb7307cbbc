/*
 * Immutable log entry of one faction action: when, by whom, what, on which target, with a message.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public record FactionAuditRecord(
        long createdMillis,
        UUID actorId,
        String action,
        String target,
        String message
) {
}
