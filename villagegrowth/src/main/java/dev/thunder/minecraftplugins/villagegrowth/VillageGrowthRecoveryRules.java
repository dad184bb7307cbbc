package dev.thunder.minecraftplugins.villagegrowth;

/**
 * When a stalled project is recovered and when logistics or repairs come before building.
 */
final class VillageGrowthRecoveryRules {
    private VillageGrowthRecoveryRules() {
    }

    // A project stalled for a minute with villagers loaded, no danger pause and no recovery in the
    // last minute; with workers still on it, only when something blocks them.
    static boolean shouldAutoRecoverProject(int activeWorkers, long sinceProgressMillis, int dangerPausedTargets,
                                            int blockers, int population, int loadedVillagers,
                                            long sinceLastRecoveryMillis) {
        return sinceProgressMillis >= 60_000L
                && dangerPausedTargets <= 0
                && population > 0
                && loadedVillagers > 0
                && (activeWorkers <= 0 || blockers > 0)
                && sinceLastRecoveryMillis >= 60_000L;
    }

    static boolean logisticsPriorityBlocksBuilder(boolean depositing, boolean collecting) {
        return depositing || collecting;
    }

    static boolean shouldContinueAfterRepairPriorityGrace(boolean focused, long focusedAgeMillis, long graceMillis) {
        return focused && focusedAgeMillis >= graceMillis;
    }

    static boolean shouldContinueAfterStaleMemoryRepair(boolean focused, long focusedAgeMillis,
                                                        long repairAgeMillis, long staleMillis) {
        return focused && repairAgeMillis >= staleMillis;
    }
}
