/*
 * Immutable audit entry holding an actor, action, target, detail and creation time.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.UUID;

public record QuestAuditRecord(UUID id, UUID actorId, String actorName, String action, String target, String detail, long createdMillis) {
}
