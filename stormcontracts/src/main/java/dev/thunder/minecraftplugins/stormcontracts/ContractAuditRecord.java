/*
 * Immutable audit entry: actor, action, target, detail text and creation time.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.UUID;

public record ContractAuditRecord(UUID id, UUID actorId, String actorName, String action, String target, String detail, long createdMillis) {
}
