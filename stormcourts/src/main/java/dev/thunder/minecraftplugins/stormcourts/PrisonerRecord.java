/*
 * Keeps mutable data for one jailed player: the case and sentence behind the jailing, whether they
 * sit in a named cell or in holding, a stored return position, and the jail and release times.
 * Inputs are normalized on the way in, so the name is never blank, the assignment and cell id are
 * never null, and times are never negative. JailLayout reads assignmentType and cellId to pick the
 * prisoner's bounds and spawn.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public final class PrisonerRecord {
    private final UUID playerId;
    private String playerName;
    private final String caseId;
    private final UUID sentenceId;
    private JailAssignmentType assignmentType;
    private String cellId;
    /**
     * Stays null until setReturnPosition is called, because the constructor does not take it.
     */
    private StoredPosition returnPosition;
    private long jailedMillis;
    private long releaseMillis;

    public PrisonerRecord(UUID playerId, String playerName, String caseId, UUID sentenceId, JailAssignmentType assignmentType,
            String cellId, long jailedMillis, long releaseMillis) {
        this.playerId = playerId;
        this.playerName = playerName == null || playerName.isBlank() ? "unknown" : playerName.trim();
        // The id passes through CourtCase.normalizeId and cannot be changed afterwards.
        this.caseId = CourtCase.normalizeId(caseId);
        this.sentenceId = sentenceId;
        // A null assignment becomes HOLDING, and a null cell id becomes an empty string, which
        // JailLayout.cell treats as no cell, so such records land in holding.
        this.assignmentType = assignmentType == null ? JailAssignmentType.HOLDING : assignmentType;
        this.cellId = cellId == null ? "" : cellId.trim();
        this.jailedMillis = Math.max(0L, jailedMillis);
        this.releaseMillis = Math.max(0L, releaseMillis);
    }

    public UUID playerId() {
        return this.playerId;
    }

    public String playerName() {
        return this.playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName == null || playerName.isBlank() ? "unknown" : playerName.trim();
    }

    public String caseId() {
        return this.caseId;
    }

    public UUID sentenceId() {
        return this.sentenceId;
    }

    public JailAssignmentType assignmentType() {
        return this.assignmentType;
    }

    public void setAssignmentType(JailAssignmentType assignmentType) {
        this.assignmentType = assignmentType == null ? JailAssignmentType.HOLDING : assignmentType;
    }

    public String cellId() {
        return this.cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId == null ? "" : cellId.trim();
    }

    public StoredPosition returnPosition() {
        return this.returnPosition;
    }

    public void setReturnPosition(StoredPosition returnPosition) {
        this.returnPosition = returnPosition;
    }

    public long jailedMillis() {
        return this.jailedMillis;
    }

    public void setJailedMillis(long jailedMillis) {
        this.jailedMillis = Math.max(0L, jailedMillis);
    }

    public long releaseMillis() {
        return this.releaseMillis;
    }

    public void setReleaseMillis(long releaseMillis) {
        this.releaseMillis = Math.max(0L, releaseMillis);
    }

    /**
     * returnPosition is set by hand because the constructor lacks it; the copy refers to the same
     * StoredPosition object.
     */
    PrisonerRecord copy() {
        PrisonerRecord copy = new PrisonerRecord(this.playerId, this.playerName, this.caseId, this.sentenceId, this.assignmentType,
                this.cellId, this.jailedMillis, this.releaseMillis);
        copy.returnPosition = this.returnPosition;
        return copy;
    }
}
