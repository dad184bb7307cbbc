/*
 * Immutable entry for one action an actor took on a target; the compact constructor trims each
 * text field, turns null into empty, and names a missing actor "console".
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public record CourtAuditRecord(UUID id, UUID actorId, String actorName, String action, String target,
                               String detail, long createdMillis) {
    public CourtAuditRecord {
        actorName = actorName == null || actorName.isBlank() ? "console" : actorName.trim();
        action = action == null ? "" : action.trim();
        target = target == null ? "" : target.trim();
        detail = detail == null ? "" : detail.trim();
    }
}
