/*
 * Immutable record of one problem met while rolling back a logged entry: where it was, why, and
 * when.
 */
package dev.thunder.minecraftplugins.blockledger;

public record RollbackIssue(
        String batchId,
        long entryId,
        ActionType action,
        String worldName,
        int x,
        int y,
        int z,
        RollbackIssueType type,
        String details,
        boolean skipped,
        long timestampMillis
) {
    /**
     * Null batchId and details become "", and a null worldName becomes "unknown".
     */
    public RollbackIssue {
        batchId = batchId == null ? "" : batchId;
        worldName = worldName == null ? "unknown" : worldName;
        details = details == null ? "" : details;
    }
}
