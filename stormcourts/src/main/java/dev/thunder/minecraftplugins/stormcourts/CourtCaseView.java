/*
 * Flat, read-only snapshot of a CourtCase built by from(): enum values become their names, a
 * missing verdict becomes an empty string, and the juror and vote maps shrink to their sizes.
 * Prosecutor, defence, juror identities and the trial deadline are not carried over, and later
 * changes to the case do not reach a view already made.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public record CourtCaseView(String id, UUID accuserId, String accuserName, UUID accusedId, String accusedName,
                            String status, String reason, UUID judgeId, String judgeName, int jurorCount,
                            int voteCount, String verdict, long createdMillis, long updatedMillis) {
    static CourtCaseView from(CourtCase courtCase) {
        return new CourtCaseView(
                courtCase.id(),
                courtCase.accuserId(),
                courtCase.accuserName(),
                courtCase.accusedId(),
                courtCase.accusedName(),
                courtCase.status().name(),
                courtCase.reason(),
                courtCase.judgeId(),
                courtCase.judgeName(),
                courtCase.jurors().size(),
                courtCase.juryVotes().size(),
                courtCase.verdict() == null ? "" : courtCase.verdict().name(),
                courtCase.createdMillis(),
                courtCase.updatedMillis()
        );
    }
}
