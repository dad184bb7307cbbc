/*
 * Flat, read-only snapshot of a CourtSentence built by from(), with type and status as enum names;
 * actor, victim and escrow payloads are left out, and later changes to the sentence do not reach a
 * view already made.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public record CourtSentenceView(UUID id, String caseId, UUID targetId, String targetName, String type,
                                String status, long createdMillis, long expiresMillis, long amountMinor,
                                String value, String reason, String assignmentId) {
    static CourtSentenceView from(CourtSentence sentence) {
        return new CourtSentenceView(
                sentence.id(),
                sentence.caseId(),
                sentence.targetId(),
                sentence.targetName(),
                sentence.type().name(),
                sentence.status().name(),
                sentence.createdMillis(),
                sentence.expiresMillis(),
                sentence.amountMinor(),
                sentence.value(),
                sentence.reason(),
                sentence.assignmentId()
        );
    }
}
