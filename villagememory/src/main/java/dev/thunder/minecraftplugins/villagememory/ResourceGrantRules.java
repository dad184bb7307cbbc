/*
 * Filters a requested resource grant down to known groups with positive amounts. Each key goes
 * through VillageMemorySettings.normalizeGroup, and each amount is capped at 1024 before summing.
 * Keys that normalise to the same group are added together, so one group can exceed 1024 in the
 * result. A null or empty map or set on either side yields an empty map, and null or non-positive
 * amounts are dropped.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ResourceGrantRules {
    private static final int MAX_GROUP_AMOUNT = 1_024;

    private ResourceGrantRules() {
    }

    static Map<String, Integer> acceptedGroups(Map<String, Integer> groups, Set<String> knownGroups) {
        if (groups == null || groups.isEmpty() || knownGroups == null || knownGroups.isEmpty()) {
            return Map.of();
        }
        Map<String, Integer> accepted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : groups.entrySet()) {
            String group = VillageMemorySettings.normalizeGroup(entry.getKey());
            int amount = entry.getValue() == null ? 0 : Math.min(MAX_GROUP_AMOUNT, entry.getValue());
            if (amount > 0 && knownGroups.contains(group)) {
                accepted.merge(group, amount, Integer::sum);
            }
        }
        return Map.copyOf(accepted);
    }
}
