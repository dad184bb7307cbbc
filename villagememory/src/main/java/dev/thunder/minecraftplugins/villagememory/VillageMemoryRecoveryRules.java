/*
 * Holds pure decision rules for repair recovery and hostile pauses. Callers pass in counters and
 * timings, and the rules return a yes or no without touching any state.
 */
package dev.thunder.minecraftplugins.villagememory;

final class VillageMemoryRecoveryRules {
    private VillageMemoryRecoveryRules() {
    }

    // Auto-recovery only when damage is stalled for a minute with no other known cause and no recent recovery.
    static boolean shouldAutoRecoverRepair(int damagedBlocks,
                                           int activeWorkers,
                                           long lastProgressAgeMillis,
                                           int routeBlockedTargets,
                                           int dangerPausedTargets,
                                           int handoffCooldowns,
                                           int shortages,
                                           long millisSinceLastRecovery) {
        // Both timers use an inclusive 60000 ms limit: a progress age of 60000 passes but 59999
        // does not. Any route, danger, handoff or shortage count above zero blocks recovery.
        return damagedBlocks > 0
                && activeWorkers <= 0
                && lastProgressAgeMillis >= 60000L
                && routeBlockedTargets <= 0
                && dangerPausedTargets <= 0
                && handoffCooldowns <= 0
                && shortages <= 0
                && millisSinceLastRecovery >= 60000L;
    }

    static boolean hostilePauseActive(boolean cooldownActive, boolean evidenceValid) {
        // A hostile pause needs both an active cooldown and valid evidence; either alone gives
        // false.
        return cooldownActive && evidenceValid;
    }
}
