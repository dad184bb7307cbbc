/*
 * Allows another block while under both the scan limit and the time budget; a budget below one
 * nanosecond counts as one.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class ProjectMaintenanceRules {
    private ProjectMaintenanceRules() {
    }

    static boolean canProcess(int processed, int maxBlocks, long elapsedNanos, long maxNanos) {
        return processed < BuildBudgetRules.scanLimit(maxBlocks)
                && elapsedNanos < Math.max(1L, maxNanos);
    }
}
