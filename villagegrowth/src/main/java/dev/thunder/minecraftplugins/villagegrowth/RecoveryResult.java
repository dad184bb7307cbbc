/*
 * Reports the outcome of one village recovery: per-category counts of cleared worker, cooldown,
 * blocker, shelter and logistics entries, the number of projects refreshed, the hard flag and a
 * reason string.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public record RecoveryResult(
        String villageId,
        boolean hard,
        int clearedWorkers,
        int clearedWorkerLocks,
        int clearedDangerCooldowns,
        int clearedRouteCooldowns,
        int clearedHandoffCooldowns,
        int clearedBlockers,
        int clearedShelters,
        int clearedLogistics,
        int refreshedProjects,
        String afterReason
) {
    /**
     * Sums the eight cleared counts; refreshedProjects is left out because nothing is cleared
     * there.
     */
    public int totalCleared() {
        return clearedWorkers
                + clearedWorkerLocks
                + clearedDangerCooldowns
                + clearedRouteCooldowns
                + clearedHandoffCooldowns
                + clearedBlockers
                + clearedShelters
                + clearedLogistics;
    }
}
