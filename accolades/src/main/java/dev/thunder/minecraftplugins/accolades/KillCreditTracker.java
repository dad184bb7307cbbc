/*
 * Remembers which player last earned credit on each entity, for a limited time. record overwrites
 * any earlier credit for the entity. consume removes and returns the credit only while it is still
 * fresh. Stale credits are also swept out on record, size, cleanup and when the expiration
 * changes.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class KillCreditTracker {
    private final Supplier<Long> clock;
    private final Map<UUID, KillCredit> creditsByEntity = new HashMap<>();
    private long expirationMillis;

    public KillCreditTracker(Supplier<Long> clock, long expirationMillis) {
        this.clock = clock;
        this.expirationMillis = expirationMillis;
    }

    public void setExpirationMillis(long expirationMillis) {
        this.expirationMillis = expirationMillis;
        // The new window is applied at once, so shortening it drops credits that are now too old.
        purgeExpired();
    }

    public void record(UUID entityId, UUID playerId, String playerName) {
        purgeExpired();
        creditsByEntity.put(entityId, new KillCredit(playerId, playerName, clock.get()));
    }

    public Optional<KillCredit> consume(UUID entityId) {
        // The entry is removed even when it turns out to be expired, so stale credit cannot linger
        // or be used twice.
        KillCredit credit = creditsByEntity.remove(entityId);
        if (credit == null || isExpired(credit)) {
            return Optional.empty();
        }
        return Optional.of(credit);
    }

    public void cleanup() {
        purgeExpired();
    }

    public int size() {
        purgeExpired();
        return creditsByEntity.size();
    }

    public void clear() {
        creditsByEntity.clear();
    }

    private void purgeExpired() {
        creditsByEntity.values().removeIf(this::isExpired);
    }

    private boolean isExpired(KillCredit credit) {
        // Expiry is strict. With a credit recorded at 1000 and expiration 5000, consume at 6000
        // still returns it, but at 6001 it returns empty.
        return clock.get() - credit.timestampMillis() > expirationMillis;
    }
}
