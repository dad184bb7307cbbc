/*
 * Progress of a village snapshot job: the block counts, whether selection was capped, and how many
 * unloaded chunks were skipped.
 */
package dev.thunder.minecraftplugins.villagememory;

public record VillageSnapshotStatus(
        String villageId,
        SnapshotJobState state,
        String activePartId,
        int scannedBlocks,
        int candidateBlocks,
        int selectedBlocks,
        boolean capped,
        int skippedUnloadedChunks,
        String message
) {
    public static VillageSnapshotStatus idle(String villageId, String message) {
        // Zero counts and active part "-"; the message becomes "none" when null or blank.
        return new VillageSnapshotStatus(villageId, SnapshotJobState.IDLE, "-", 0, 0, 0, false, 0, message == null || message.isBlank() ? "none" : message);
    }
}
