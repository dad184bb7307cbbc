/*
 * Immutable record of one audited action: its actor, action, target, detail and creation time in
 * milliseconds.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.UUID;

public record AuditRecord(
        UUID id,
        UUID actorId,
        String actorName,
        String action,
        String target,
        String detail,
        long createdMillis
) {
}
