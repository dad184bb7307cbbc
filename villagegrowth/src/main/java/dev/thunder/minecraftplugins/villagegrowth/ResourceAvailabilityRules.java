/*
 * Decides whether a resource group has enough stock for a build step, and turns a map of missing
 * amounts into a single diagnostic code.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.ResourceMode;

import java.util.Comparator;
import java.util.Map;

/** Rules for resource availability checks and shortage diagnostics. */
final class ResourceAvailabilityRules {
    private ResourceAvailabilityRules() {
    }

    static boolean available(ResourceMode resources,
                             String resourceGroup,
                             Map<String, Integer> availableByGroup,
                             int minimumAmount) {
        String normalized = VillageGrowthSettings.normalizeGroup(resourceGroup);
        // An empty group, the group "clear", or INFINITE mode is always available, whatever the
        // map holds.
        if (normalized.isEmpty() || "clear".equals(normalized) || resources == ResourceMode.INFINITE) {
            return true;
        }
        // The test is strictly greater than: a minimum of 2 needs 3 in stock. A negative minimum
        // counts as 0, and an absent group counts as 0 stock.
        return availableByGroup.getOrDefault(normalized, 0) > Math.max(0, minimumAmount);
    }

    /**
     * Picks the alphabetically first group with a positive shortage, so the result is
     * deterministic. For example {stone=3, logs=1} gives "resource-shortage-logs"; with no
     * shortages it gives "no-build-step".
     */
    static String shortageDiagnostic(Map<String, Integer> missingByGroup) {
        return missingByGroup.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .min(Comparator.comparing(Map.Entry::getKey))
                .map(entry -> "resource-shortage-" + entry.getKey())
                .orElse("no-build-step");
    }
}
