/*
 * Pure predicates that decide when an idle village with pending growth work should diagnose a
 * blocked target or replan.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class BlockedTargetRecoveryRules {
    private BlockedTargetRecoveryRules() {
    }

    /**
     * Diagnosis is refused once a route block or a blocker is already recorded, so it runs only
     * for a blocked state that has not been diagnosed yet.
     */
    static boolean shouldDiagnose(int activeWorkers,
                                  int growthCandidates,
                                  boolean alreadyRouteBlocked,
                                  boolean alreadyHasBlocker,
                                  boolean blockedTargetAvailable) {
        return activeWorkers <= 0
                && growthCandidates > 0
                && !alreadyRouteBlocked
                && !alreadyHasBlocker
                && blockedTargetAvailable;
    }

    /**
     * One threshold gates both the idle time and the time since the last recovery; with a minimum
     * of 5000 ms, a village idle for 6000 ms that recovered 3000 ms ago is still refused.
     */
    static boolean shouldReplan(int activeWorkers,
                                int growthCandidates,
                                int blockedSteps,
                                long idleMillis,
                                long millisSinceLastRecovery,
                                long minimumIdleMillis) {
        return activeWorkers <= 0
                && growthCandidates > 0
                && blockedSteps > 0
                && idleMillis >= minimumIdleMillis
                && millisSinceLastRecovery >= minimumIdleMillis;
    }
}
