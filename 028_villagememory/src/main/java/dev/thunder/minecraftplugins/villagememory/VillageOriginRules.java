/*
 * Stateless yes/no rules about village origin ids: finding one unambiguous origin, allowing an
 * origin write, and suppressing a new village.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Map;
import java.util.Optional;

final class VillageOriginRules {

    private VillageOriginRules() {
    }

    /**
     * Only a map with exactly one entry whose count is positive yields that key, so {}, {a=1, b=2}
     * and {a=0} all give empty.
     */
    static Optional<String> singleOrigin(Map<String, Integer> originCounts) {
        if (originCounts.size() != 1) {
            return Optional.empty();
        }

        Map.Entry<String, Integer> entry = originCounts.entrySet().iterator().next();
        return entry.getValue() > 0 ? Optional.of(entry.getKey()) : Optional.empty();
    }

    /**
     * Never overwrites a different existing origin.
     */
    static boolean shouldWriteOrigin(String existingOrigin, String candidateVillageId) {
        return existingOrigin == null || existingOrigin.equals(candidateVillageId);
    }

    static boolean shouldSuppressNewVillage(
            boolean enabled,
            boolean originTagged,
            boolean originVillageKnown
    ) {
        return enabled && originTagged && originVillageKnown;
    }
}
