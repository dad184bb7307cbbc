/*
 * Per-player accolade totals: an immutable count for each kind plus how many subjects the player
 * was recognized for, read through named getters for each kind.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public record AccoladePlayerStats(UUID playerId, String playerName, Map<AccoladeKind, Integer> counts,
                                  int subjectsRecognized) {
    public AccoladePlayerStats {
        // Every kind gets an entry that defaults to 0 when missing, and negative counts clamp to
        // 0, so count never needs its own default for a real kind.
        EnumMap<AccoladeKind, Integer> copy = new EnumMap<>(AccoladeKind.class);
        for (AccoladeKind kind : AccoladeKind.values())
            copy.put(kind, Math.max(0, counts == null ? 0 : counts.getOrDefault(kind, 0)));
        counts = Map.copyOf(copy);
        playerName = playerName == null || playerName.isBlank() ? "Unknown" : playerName.trim();
        subjectsRecognized = Math.max(0, subjectsRecognized);
    }

    /**
     * Sums all kinds, so 2 protections and 1 save give 3.
     */
    public int total() { return counts.values().stream().mapToInt(Integer::intValue).sum(); }
    public int count(AccoladeKind kind) { return counts.getOrDefault(kind, 0); }
    public int protections() { return count(AccoladeKind.PROTECTION); }
    public int saves() { return count(AccoladeKind.SAVE); }
    public int sharpshooter() { return count(AccoladeKind.SHARPSHOOTER); }
    public int shutdowns() { return count(AccoladeKind.SHUTDOWN); }
    public int hotStreaks() { return count(AccoladeKind.HOT_STREAK); }
    public int avengers() { return count(AccoladeKind.AVENGER); }
    public int victimsProtected() { return subjectsRecognized; }
}
