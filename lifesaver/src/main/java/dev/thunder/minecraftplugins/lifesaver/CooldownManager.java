/*
 * Keeps a per-player "blocked until" deadline, read against an injected millisecond clock, so a
 * whole group of players can be put on cooldown together. Expired deadlines are dropped lazily
 * whenever the map is queried, not by a timer.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

public final class CooldownManager {
    private final Supplier<Long> clock;
    private final Map<UUID, Long> blockedUntilMillis = new HashMap<>();

    public CooldownManager(Supplier<Long> clock) {
        this.clock = clock;
    }

    /**
     * All-or-nothing: if any listed player is still blocked, nothing changes and false is
     * returned; otherwise every listed player is blocked until now plus the cooldown. For example,
     * at now=1000 with cooldown 500, free players A and B both become blocked until 1500; a call
     * at 1200 for B and C fails and leaves C unblocked. A non-positive cooldown or an empty list
     * always succeeds and blocks no one.
     */
    public boolean tryAcquire(Collection<UUID> playerIds, long cooldownMillis) {
        if (cooldownMillis <= 0 || playerIds.isEmpty()) {
            return true;
        }

        long now = clock.get();
        purgeExpired(now);
        // Duplicate ids collapse here, so a player listed twice is checked and stamped once.
        Set<UUID> distinctPlayerIds = new LinkedHashSet<>(playerIds);
        for (UUID playerId : distinctPlayerIds) {
            Long blockedUntil = blockedUntilMillis.get(playerId);
            // The comparison is strict, so a player is free again at exactly the deadline,
            // matching the purge rule that removes entries with deadline <= now.
            if (blockedUntil != null && blockedUntil > now) {
                return false;
            }
        }

        long nextAllowedAt = now + cooldownMillis;
        for (UUID playerId : distinctPlayerIds) {
            blockedUntilMillis.put(playerId, nextAllowedAt);
        }
        return true;
    }

    public void clear() {
        blockedUntilMillis.clear();
    }

    public void cleanup() {
        purgeExpired(clock.get());
    }

    public int size() {
        purgeExpired(clock.get());
        return blockedUntilMillis.size();
    }

    /**
     * Removes every entry whose deadline has been reached; size() and cleanup() rely on this.
     */
    private void purgeExpired(long now) {
        blockedUntilMillis.entrySet().removeIf(entry -> entry.getValue() <= now);
    }
}
