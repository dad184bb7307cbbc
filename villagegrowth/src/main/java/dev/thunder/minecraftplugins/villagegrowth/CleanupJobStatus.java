/*
 * Progress snapshot of a cleanup job across three queues (block rollbacks, support removals and
 * item-chunk scans), each with total and remaining counts and tallies of outcomes.
 */
package dev.thunder.minecraftplugins.villagegrowth;

record CleanupJobStatus(
        String type,
        boolean active,
        boolean cancelled,
        int cancelledProjects,
        int totalBlockTargets,
        int remainingBlockTargets,
        int rolledBackBlocks,
        int skippedUnloadedBlocks,
        int totalSupports,
        int remainingSupports,
        int removedSupports,
        int skippedUnloadedSupports,
        int totalItemChunks,
        int remainingItemChunks,
        int scannedItemChunks,
        int removedItems,
        boolean loadUnloadedChunks,
        long startedMillis,
        long updatedMillis
) {
    /**
     * Processed is total minus remaining, floored at 0 so progress is never negative; for example,
     * 10 total with 4 remaining gives 6.
     */
    int processedBlockTargets() {
        return Math.max(0, totalBlockTargets - remainingBlockTargets);
    }

    int processedSupports() {
        return Math.max(0, totalSupports - remainingSupports);
    }

    int processedItemChunks() {
        return Math.max(0, totalItemChunks - remainingItemChunks);
    }
}
