/*
 * Remembers, for each entity, the last player given kill credit, and lets a later lookup take that
 * credit once while it is still within the expiration window. Age comes from the injected clock.
 * Stale entries are pruned on record, size, cleanup and expiration changes, and consume checks age
 * itself.
 */
package dev.thunder.minecraftplugins.lifesaver;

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

    /**
     * Prunes under the new window at once; shrinking it drops entries immediately, while raising
     * it cannot bring back entries already pruned.
     */
    public void setExpirationMillis(long expirationMillis) {
        this.expirationMillis = expirationMillis;
        purgeExpired();
    }

    /**
     * A new record replaces any earlier credit for the same entity, so the most recent player
     * wins.
     */
    public void record(UUID entityId, UUID playerId, String playerName) {
        purgeExpired();
        creditsByEntity.put(entityId, new KillCredit(playerId, playerName, clock.get()));
    }

    /**
     * The entry is removed even when it turns out to be expired, so each credit can be consumed at
     * most once.
     */
    public Optional<KillCredit> consume(UUID entityId) {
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

    /**
     * Strictly greater than: with expiration 5000, a credit stamped at 1000 is valid at 6000 and
     * expired at 6001. The clock is read on every call.
     */
    private boolean isExpired(KillCredit credit) {
        return clock.get() - credit.timestampMillis() > expirationMillis;
    }
}
