package dev.thunder.minecraftplugins.stormhotels;

import java.util.UUID;

/**
 * One audit log entry. actorId is null for system actions.
 */
public record HotelAuditRecord(UUID id, UUID actorId, String actorName, String action, String target, String detail,
		long createdMillis) {
}
