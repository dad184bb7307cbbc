/*
 * Reports how many entries of each kind one worksite blockage cleanup cleared, whether the run was
 * hard, and the reason recorded afterwards.
 */
package dev.thunder.minecraftplugins.villagememory;

/**
 * Summary of bounded blockage cleanup run for one village worksite.
 */
public record RecoveryResult(
        String villageId,
        boolean hard,
        int clearedWorkerJobs,
        int clearedWorkerLocks,
        int clearedDangerCooldowns,
        int clearedRouteCooldowns,
        int clearedHandoffCooldowns,
        int clearedBlockers,
        String afterReason) {
    /**
     * Plain int sum of the six cleared counters; the hard flag and afterReason do not contribute.
     */
    public int totalCleared() {
        return clearedWorkerJobs + clearedWorkerLocks + clearedDangerCooldowns + clearedRouteCooldowns
                + clearedHandoffCooldowns + clearedBlockers;
    }
}
