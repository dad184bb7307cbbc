/*
 * Stateless checks that decide when a worker counts as stuck or motionless, whether another
 * handoff is allowed, and when a cooldown ends, all using a caller-supplied clock.
 */
package dev.thunder.minecraftplugins.villagememory;

final class WorkerHandoffRules {
    private WorkerHandoffRules() {
    }

    static boolean stuck(long now, long assignedSince, long timeoutMillis) {
        // A negative timeout disables the check; zero counts any assignment as stuck.
        return timeoutMillis >= 0 && now - assignedSince >= timeoutMillis;
    }

    static boolean handoffAllowed(boolean enabled, int currentAttempts, int maxAttempts) {
        return enabled && currentAttempts < Math.max(0, maxAttempts);
    }

    static int nextHandoffCount(int currentAttempts, int maxAttempts) {
        // The count is capped at the maximum, so current 3 with max 3 stays 3.
        return Math.min(Math.max(0, currentAttempts) + 1, Math.max(0, maxAttempts));
    }

    static long cooldownUntil(long now, long cooldownMillis) {
        return now + Math.max(0, cooldownMillis);
    }

    static boolean noPositionProgress(long now, long lastAttemptAt, BlockPos lastPosition, BlockPos currentPosition, long noMovementTimeoutMillis) {
        // A last attempt time of zero or less means no attempt yet, so there is no progress to
        // judge.
        return lastAttemptAt > 0
                && lastPosition != null
                && lastPosition.equals(currentPosition)
                && now - lastAttemptAt >= noMovementTimeoutMillis;
    }
}
