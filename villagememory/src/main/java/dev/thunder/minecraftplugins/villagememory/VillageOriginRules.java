/*
 * Stateless decision rules for picking a single origin village, for deciding when an origin may be
 * written, and for deciding when a new village is suppressed.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Map;
import java.util.Optional;

final class VillageOriginRules {
    private VillageOriginRules() {
    }

    /**
     * An origin exists only when the map has exactly one entry with a positive count: {a=3} gives
     * a, while {a=0} and {a=1, b=2} give empty.
     */
    static Optional<String> singleOrigin(Map<String, Integer> originCounts) {
        if (originCounts.size() != 1) {
            return Optional.empty();
        }
        Map.Entry<String, Integer> entry = originCounts.entrySet().iterator().next();
        return entry.getValue() > 0 ? Optional.of(entry.getKey()) : Optional.empty();
    }

    static boolean shouldWriteOrigin(String existingOrigin, String candidateVillageId) {
        return existingOrigin == null || existingOrigin.equals(candidateVillageId);
    }

    /**
     * Also allows the write when the existing origin is not known, even if it differs from the
     * candidate.
     */
    static boolean shouldWriteOrigin(String existingOrigin, String candidateVillageId, boolean existingOriginKnown) {
        return shouldWriteOrigin(existingOrigin, candidateVillageId) || !existingOriginKnown;
    }

    static boolean shouldSuppressNewVillage(boolean enabled, boolean originTagged, boolean originVillageKnown) {
        return enabled && originTagged && originVillageKnown;
    }
}
