/*
 * Immutable audit entry: time, acting player, action, target and free-text detail.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.UUID;

public record DeathAuditRecord(long createdMillis, UUID actorId, String actorName, String action, String target, String detail) {}
