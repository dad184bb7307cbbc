/*
 * Reduces a requested grant map to groups that are configured and have positive amounts, capping
 * each entry at 1024.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Filters requested material grants against the known resource groups. */
final class ResourceGrantRules {
    private static final int MAX_GROUP_AMOUNT = 1024;

    private ResourceGrantRules() {
    }

    static Map<String, Integer> acceptedGroups(Map<String, Integer> requested, Set<String> configuredGroups) {
        if (requested == null || requested.isEmpty() || configuredGroups == null || configuredGroups.isEmpty()) {
            return Map.of();
        }

        Map<String, Integer> accepted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : requested.entrySet()) {
            // Keys are normalized before lookup, so two keys that normalize to the same group are
            // summed by merge. Because the cap applies per entry, a merged total can exceed 1024.
            String group = VillageGrowthSettings.normalizeGroup(entry.getKey());
            // A null amount becomes 0 and is dropped by the check below; an amount of 2000 becomes
            // 1024.
            int amount = entry.getValue() == null
                    ? 0
                    : Math.min(MAX_GROUP_AMOUNT, entry.getValue());
            if (amount > 0 && configuredGroups.contains(group)) {
                accepted.merge(group, amount, Integer::sum);
            }
        }
        // Returns an unmodifiable copy; empty or null inputs return an empty map early.
        return Map.copyOf(accepted);
    }
}
