/*
 * Immutable audit entry recording who did which action to which village and when.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.UUID;

public record VillageAuditRecord(UUID id, String villageId, UUID actorId, String actorName, String action,
        String detail, long timestampMillis) {
}
