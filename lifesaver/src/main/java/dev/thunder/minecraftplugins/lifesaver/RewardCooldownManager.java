/*
 * Rate-limits rewards per player and announcement kind by storing an expiry time for each pair.
 * tryAcquire both checks and starts the cooldown. cleanup and size drop entries whose time has
 * passed.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class RewardCooldownManager {
    private final LongSupplier clock;
    private final Map<RewardCooldownKey, Long> expiresAtMillis = new HashMap<>();

    public RewardCooldownManager(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Attempts to start the reward cooldown for the supplied player and kind.
     *
     * @return {@code false} when the player/kind cooldown is active, otherwise {@code true}
     */
    public boolean tryAcquire(UUID playerId, AnnouncementKind kind, long cooldownMillis) {
        // A zero or negative cooldown always succeeds and records nothing.
        if (cooldownMillis <= 0L) {
            return true;
        }

        long now = clock.getAsLong();
        RewardCooldownKey key = new RewardCooldownKey(playerId, kind);
        long expiresAt = expiresAtMillis.getOrDefault(key, 0L);
        // An entry expiring exactly now counts as over, matching cleanup's test; a stored 5000 at
        // now 5000 acquires.
        if (expiresAt > now) {
            return false;
        }

        // Overwrites any lapsed entry, so the new cooldown starts from now.
        expiresAtMillis.put(key, now + cooldownMillis);
        return true;
    }

    public void cleanup() {
        long now = clock.getAsLong();
        Iterator<Map.Entry<RewardCooldownKey, Long>> iterator = expiresAtMillis.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= now) {
                iterator.remove();
            }
        }
    }

    public void clear() {
        expiresAtMillis.clear();
    }

    public int size() {
        cleanup();
        return expiresAtMillis.size();
    }

    private record RewardCooldownKey(UUID playerId, AnnouncementKind kind) {
    }
}
