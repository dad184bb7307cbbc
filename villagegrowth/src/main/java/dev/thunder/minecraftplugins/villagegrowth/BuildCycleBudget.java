/*
 * Tracks one build cycle's spending against limits on placement checks, placement attempts and
 * wall-clock time, all measured from construction with System.nanoTime. Callers ask it before each
 * check or attempt and stop once it refuses, so a budget object belongs to a single cycle.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class BuildCycleBudget {
    private final int maxPlacementChecks;
    private final int maxPlacementAttempts;
    private final long maxNanos;
    private final long startedNanos;
    private int placementChecks;
    private int placementAttempts;

    BuildCycleBudget(int maxPlacementChecks, int maxPlacementAttempts, long maxNanos) {
        this.maxPlacementChecks = BuildBudgetRules.scanLimit(maxPlacementChecks);
        this.maxPlacementAttempts = BuildBudgetRules.scanLimit(maxPlacementAttempts);
        this.maxNanos = Math.max(1L, maxNanos);
        this.startedNanos = System.nanoTime();
    }

    /**
     * A cycle also ends once attempts run out, even if checks remain, because a check is only
     * granted while attempts are below their limit.
     */
    boolean canContinue() {
        return placementAttempts < maxPlacementAttempts
                && BuildBudgetRules.canUseCheck(
                placementChecks,
                maxPlacementChecks,
                System.nanoTime() - startedNanos,
                maxNanos
        );
    }

    boolean tryUsePlacementCheck() {
        if (!canContinue()) {
            return false;
        }
        placementChecks++;
        return true;
    }

    /**
     * Unlike tryUsePlacementCheck, an attempt ignores the check count, so an attempt can still be
     * taken after every check has been spent.
     */
    boolean tryUsePlacementAttempt() {
        if (placementAttempts >= maxPlacementAttempts
                || System.nanoTime() - startedNanos >= maxNanos) {
            return false;
        }
        placementAttempts++;
        return true;
    }

    int placementChecks() {
        return placementChecks;
    }

    int placementAttempts() {
        return placementAttempts;
    }
}
