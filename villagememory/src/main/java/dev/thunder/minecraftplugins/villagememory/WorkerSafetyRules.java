/*
 * Static safety checks for workers: active cooldowns, expiry of placed supports, targets too high
 * to reach without scaffolding, and columns that have failed too often.
 */
package dev.thunder.minecraftplugins.villagememory;

final class WorkerSafetyRules {
    private WorkerSafetyRules() {
    }

    static boolean cooldownActive(long nowMillis, Long cooldownUntilMillis) {
        return cooldownUntilMillis != null && cooldownUntilMillis > nowMillis;
    }

    static boolean supportExpired(long nowMillis, long placedMillis, long expireAfterMillis) {
        return expireAfterMillis > 0L && nowMillis - placedMillis >= expireAfterMillis;
    }

    static boolean targetNeedsScaffold(int targetY, int standingY, int groundY, int minHeight) {
        if (targetY - standingY >= minHeight) {
            return true;
        }
        // Integer.MIN_VALUE marks an unknown ground level, so only the height above the standing
        // position counts.
        if (groundY == Integer.MIN_VALUE) {
            return false;
        }
        return targetY - groundY >= minHeight;
    }

    static boolean rejectColumn(int failures, int maxFailures) {
        // A maxFailures below 1 is treated as 1.
        return failures >= Math.max(1, maxFailures);
    }
}
