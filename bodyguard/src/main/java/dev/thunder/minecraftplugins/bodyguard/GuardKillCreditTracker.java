/*
 * Remembers, for each target entity, the latest guard and owner credited, and hands that credit
 * out once through consume while it is still within the expiry window. Times come from the
 * injected clock. Entries older than the window are pruned on consume, on cleanup and whenever the
 * window changes.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class GuardKillCreditTracker {
  private final LongSupplier clock;
  private long expirationMillis;
  private final Map<UUID, GuardKillCredit> credits = new HashMap<>();

  public GuardKillCreditTracker(LongSupplier clock, long expirationMillis) {
    this.clock = clock;
    this.expirationMillis = expirationMillis;
  }

  public void setExpirationMillis(long expirationMillis) {
    this.expirationMillis = expirationMillis;
    cleanup();
  }

  public void record(UUID targetId, UUID guardId, UUID ownerId) {
    // A newer record for the same target replaces the older one and restarts its age.
    credits.put(targetId, new GuardKillCredit(targetId, guardId, ownerId, clock.getAsLong()));
  }

  public Optional<GuardKillCredit> consume(UUID targetId) {
    cleanup();
    GuardKillCredit credit = credits.remove(targetId);
    // An age equal to the window still counts: with a 5000 ms window, a credit recorded at 1000 is
    // returned at 6000 but not at 6001; either way the entry is gone afterwards.
    if (credit == null || clock.getAsLong() - credit.timestampMillis() > expirationMillis) {
      return Optional.empty();
    }
    return Optional.of(credit);
  }

  public void removeGuard(UUID guardId) {
    credits.values().removeIf(credit -> credit.guardId().equals(guardId));
  }

  public void removeOwner(UUID ownerId) {
    credits.values().removeIf(credit -> credit.ownerId().equals(ownerId));
  }

  public void clear() {
    credits.clear();
  }

  public void cleanup() {
    long now = clock.getAsLong();
    Iterator<Map.Entry<UUID, GuardKillCredit>> iterator = credits.entrySet().iterator();
    while (iterator.hasNext()) {
      if (now - iterator.next().getValue().timestampMillis() > expirationMillis) {
        iterator.remove();
      }
    }
  }
}
