/*
 * Rate-limits activity per mob by storing, for each mob id, the time until which further activity
 * is refused. Expired entries are purged on each acquire, so the map never outgrows the set of
 * cooling-down mobs.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MobActivityTracker {
    private final Map<UUID, Long> blockedUntilMillis = new HashMap<>();

    public boolean tryAcquire(UUID mobId, long cooldownMillis, long now) {
        // A non-positive cooldown disables limiting and records nothing.
        if (cooldownMillis <= 0L) {
            return true;
        }

        purgeExpired(now);
        Long blockedUntil = blockedUntilMillis.get(mobId);
        if (blockedUntil != null && blockedUntil > now) {
            return false;
        }

        // For example, at now 1000 with cooldown 500 the mob is blocked until 1500, and a call at
        // exactly 1500 succeeds.
        blockedUntilMillis.put(mobId, now + cooldownMillis);
        return true;
    }

    public void clear() {
        blockedUntilMillis.clear();
    }

    private void purgeExpired(long now) {
        blockedUntilMillis.entrySet().removeIf(entry -> entry.getValue() <= now);
    }
}
