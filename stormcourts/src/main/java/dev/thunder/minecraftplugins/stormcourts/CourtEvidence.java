/*
 * One piece of evidence filed for a case; a null type becomes STATEMENT, a blank submitter
 * "unknown", null text or reference empty, and caseId is kept as given.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public record CourtEvidence(UUID id, String caseId, EvidenceType type, UUID submitterId,
                            String submitterName, String text, String reference, long createdMillis) {
    public CourtEvidence {
        type = type == null ? EvidenceType.STATEMENT : type;
        submitterName = submitterName == null || submitterName.isBlank() ? "unknown" : submitterName.trim();
        text = text == null ? "" : text.trim();
        reference = reference == null ? "" : reference.trim();
    }
}
