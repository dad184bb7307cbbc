/*
 * Holds one pending threat per attacker–owner pair and ages the entries against an injected clock.
 * Consume hands each entry out once, and stale entries are pruned on consume or when the window
 * changes.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class RecentThreatTracker {
    private final Map<ThreatKey, RecentThreat> threats = new HashMap<>();
    private final LongSupplier clock;
    private long expirationMillis;

    public RecentThreatTracker(LongSupplier clock, long expirationMillis) {
        this.clock = clock;
        this.expirationMillis = expirationMillis;
    }

    public void setExpirationMillis(long expirationMillis) {
        this.expirationMillis = expirationMillis;
        // Prunes right away so that a shortened window takes effect before the next consume.
        cleanup();
    }

    public void record(RecentThreat threat) {
        // A later threat for the same attacker and owner replaces the earlier one, which resets
        // its age.
        this.threats.put(new ThreatKey(threat.attackerId(), threat.ownerId()), threat);
    }

    /**
     * One-shot lookup: the entry is removed whether or not it is returned, so a second call for
     * the same pair yields empty.
     */
    public Optional<RecentThreat> consume(UUID attackerId, UUID ownerId) {
        cleanup();
        ThreatKey key = new ThreatKey(attackerId, ownerId);
        RecentThreat threat = this.threats.remove(key);
        if (threat == null || this.clock.getAsLong() - threat.timestampMillis() > this.expirationMillis) {
            return Optional.empty();
        }
        return Optional.of(threat);
    }

    public void removeOwner(UUID ownerId) {
        this.threats.keySet().removeIf(key -> key.ownerId().equals(ownerId));
    }

    public void clear() {
        this.threats.clear();
    }

    public void cleanup() {
        long now = this.clock.getAsLong();
        Iterator<Map.Entry<ThreatKey, RecentThreat>> iterator = this.threats.entrySet().iterator();
        while (iterator.hasNext()) {
            // Strict check: with a 5000 ms window, an entry aged 5000 survives and one aged 5001
            // is dropped.
            if (now - iterator.next().getValue().timestampMillis() > this.expirationMillis) {
                iterator.remove();
            }
        }
    }

    private record ThreatKey(UUID attackerId, UUID ownerId) {
    }
}
