/*
 * Static rules for reassigning a worker's job: spotting an assignment that has run past its
 * timeout, capping the number of handoffs, and working out when a cooldown ends.
 */
package dev.thunder.minecraftplugins.villagememory;

final class WorkerHandoffRules {
    private WorkerHandoffRules() {
    }

    static boolean stuck(long nowMillis, long assignedMillis, long timeoutMillis) {
        return timeoutMillis >= 0L && nowMillis - assignedMillis >= timeoutMillis;
    }

    static boolean handoffAllowed(boolean enabled, int existingHandoffs, int maxHandoffs) {
        return enabled && existingHandoffs < Math.max(0, maxHandoffs);
    }

    static int nextHandoffCount(int existingHandoffs, int maxHandoffs) {
        // The count is clamped to the cap; for example, existing 3 with max 3 returns 3, not 4.
        return Math.min(Math.max(0, existingHandoffs) + 1, Math.max(0, maxHandoffs));
    }

    static long cooldownUntil(long nowMillis, long cooldownMillis) {
        return nowMillis + Math.max(0L, cooldownMillis);
    }
}
