/*
 * Clamp helpers for per-cycle scan budgets; every limit is raised to at least 1, so a zero or
 * negative setting still allows one check.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class BuildBudgetRules {
    private BuildBudgetRules() {
    }

    static boolean canUseCheck(int usedChecks, int maxChecks, long elapsedNanos, long maxNanos) {
        return usedChecks < Math.max(1, maxChecks)
                && elapsedNanos < Math.max(1L, maxNanos);
    }

    static int scanLimit(int configuredLimit) {
        return Math.max(1, configuredLimit);
    }
}
