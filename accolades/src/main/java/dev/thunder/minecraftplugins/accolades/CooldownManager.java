/*
 * Gates actions behind a cooldown that is shared by a group of players and scoped to an accolade
 * kind. tryAcquire succeeds only when none of the given players is still blocked for that kind,
 * and then blocks every one of them until the same moment. Time comes from the injected clock.
 * Expired entries are dropped lazily on each tryAcquire, cleanup and size call, so the map holds
 * only blocks that are still running. The two-argument overload passes a null kind, which acts as
 * its own separate bucket.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class CooldownManager {
    private final Supplier<Long> clock;
    private final Map<CooldownKey, Long> blockedUntilMillis = new HashMap<>();

    public CooldownManager(Supplier<Long> clock) {
        this.clock = clock;
    }

    public boolean tryAcquire(Collection<UUID> playerIds, long cooldownMillis) {
        return tryAcquire(null, playerIds, cooldownMillis);
    }

    public boolean tryAcquire(AccoladeKind kind, Collection<UUID> playerIds, long cooldownMillis) {
        // A non-positive cooldown or an empty collection grants at once and records nothing.
        if (cooldownMillis <= 0L || playerIds.isEmpty()) {
            return true;
        }

        long now = clock.get();
        purgeExpired(now);

        // Nulls are dropped and duplicates collapse, so [a, a, null] is checked and blocked as the
        // single player a.
        Set<UUID> distinctPlayerIds = playerIds.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (distinctPlayerIds.isEmpty()) {
            return true;
        }

        // Every player is checked before any is written, so a refusal never leaves some of the
        // group blocked.
        for (UUID playerId : distinctPlayerIds) {
            Long blockedUntil = blockedUntilMillis.get(new CooldownKey(kind, playerId));
            // A block that ends exactly at now has already lapsed, which matches purgeExpired's <=
            // test.
            if (blockedUntil != null && blockedUntil > now) {
                return false;
            }
        }

        // Example: now 1000 and cooldown 500 block each player until 1500, and a call at 1500
        // succeeds again.
        long nextAllowedAt = now + cooldownMillis;
        for (UUID playerId : distinctPlayerIds) {
            blockedUntilMillis.put(new CooldownKey(kind, playerId), nextAllowedAt);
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

    private void purgeExpired(long now) {
        blockedUntilMillis.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private record CooldownKey(AccoladeKind kind, UUID playerId) {
    }
}
