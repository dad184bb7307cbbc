/*
 * Flat, read-only snapshot of a CourtWarrant built by from(), with the status turned into its enum
 * name and every other field copied as is; later changes to the warrant do not reach a view
 * already made.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public record CourtWarrantView(UUID id, String caseId, UUID targetId, String targetName, UUID issuerId,
                               String issuerName, String status, String reason, long createdMillis,
                               long expiresMillis, long capturedMillis) {
    static CourtWarrantView from(CourtWarrant warrant) {
        return new CourtWarrantView(
                warrant.id(),
                warrant.caseId(),
                warrant.targetId(),
                warrant.targetName(),
                warrant.issuerId(),
                warrant.issuerName(),
                warrant.status().name(),
                warrant.reason(),
                warrant.createdMillis(),
                warrant.expiresMillis(),
                warrant.capturedMillis()
        );
    }
}
