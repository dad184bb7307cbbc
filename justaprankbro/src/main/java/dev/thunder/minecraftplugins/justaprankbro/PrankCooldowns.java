/*
 * Tracks when each player's cooldown ends, separately for each prank, as epoch milliseconds read
 * from the injected Clock. mark stores now plus a duration, and remainingMillis subtracts now from
 * that stored end and never returns below zero. The overloads that take no prank id both use the
 * kidnap id. replaceWith installs persisted end times and drops any already reached. snapshot
 * prunes reached entries from the live map and returns immutable copies for saving.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class PrankCooldowns {
    /**
     * Prank ids serve as the outer map keys, and the state store writes them as section names
     * under cooldowns.
     */
    static final String KIDNAP = "kidnap";
    static final String TRIAL = "trial";
    static final String FUNERAL = "funeral";
    static final String ABDUCTION = "abduction";
    static final String GAMESHOW = "gameshow";
    static final String METEOR = "meteor";
    static final String HAUNTED = "haunted";
    static final String SHRINKRAY = "shrinkray";
    static final String COOKOFF = "cookoff";
    static final String EXECUTION = "execution";
    static final String HEIST = "heist";
    static final String PIRATE = "pirate";
    static final String MUSEUM = "museum";
    static final String CIRCUS = "circus";
    static final String DETENTION = "detention";
    static final String FACTORY = "factory";
    static final String CARWASH = "carwash";
    static final String CLAWMACHINE = "clawmachine";
    static final String BOWLING = "bowling";
    static final String DENTIST = "dentist";
    static final String PHOTOSHOOT = "photoshoot";
    static final String WRESTLING = "wrestling";

    private final Clock clock;
    /**
     * Outer key is the prank id, inner key the player id, and the value is the epoch millisecond
     * when that cooldown ends.
     */
    private final Map<String, Map<UUID, Long>> cooldowns = new HashMap<>();

    PrankCooldowns(Clock clock) {
        this.clock = clock;
    }

    long remainingMillis(UUID actorId) {
        return remainingMillis(actorId, KIDNAP);
    }

    long remainingMillis(UUID actorId, String prankId) {
        // An unknown prank or player reads as 0, which gives a negative difference that the clamp
        // turns into 0; with a stored end of 10000 and now 7500 the result is 2500.
        long remaining = cooldowns.getOrDefault(prankId, Map.of()).getOrDefault(actorId, 0L) - clock.millis();
        return Math.max(0L, remaining);
    }

    void mark(UUID actorId, long cooldownMillis) {
        mark(actorId, KIDNAP, cooldownMillis);
    }

    void mark(UUID actorId, String prankId, long cooldownMillis) {
        Map<UUID, Long> prankCooldowns = cooldowns.computeIfAbsent(prankId, ignored -> new HashMap<>());
        // A zero or negative duration removes the entry rather than storing an end at or before
        // now; the inner map created above can stay empty until snapshot prunes it.
        if (cooldownMillis <= 0L) {
            prankCooldowns.remove(actorId);
            return;
        }
        prankCooldowns.put(actorId, clock.millis() + cooldownMillis);
    }

    /**
     * Clearing first means pranks absent from the loaded map are forgotten; an end equal to now
     * counts as expired, as in snapshot, and pranks left with no active players are not added.
     */
    void replaceWith(Map<String, Map<UUID, Long>> loaded) {
        cooldowns.clear();
        long now = clock.millis();
        loaded.forEach((prankId, prankCooldowns) -> {
            Map<UUID, Long> active = new HashMap<>();
            prankCooldowns.forEach((playerId, untilMillis) -> {
                if (untilMillis > now) {
                    active.put(playerId, untilMillis);
                }
            });
            if (!active.isEmpty()) {
                cooldowns.put(prankId, active);
            }
        });
    }

    Map<String, Map<UUID, Long>> snapshot() {
        long now = clock.millis();
        Map<String, Map<UUID, Long>> snapshot = new HashMap<>();
        // Pruning changes the live map as a side effect, while the returned map and its inner maps
        // are immutable copies that later marks do not affect.
        cooldowns.entrySet().removeIf(entry -> {
            entry.getValue().entrySet().removeIf(cooldown -> cooldown.getValue() <= now);
            return entry.getValue().isEmpty();
        });
        cooldowns.forEach((prankId, prankCooldowns) -> snapshot.put(prankId, Map.copyOf(prankCooldowns)));
        return Map.copyOf(snapshot);
    }
}
