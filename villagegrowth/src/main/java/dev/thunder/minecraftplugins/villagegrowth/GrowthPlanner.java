/*
 * Picks at most one growth demand for a village from its metrics and planning settings, checking
 * the causes in a fixed priority order.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Comparator;
import java.util.Optional;

public final class GrowthPlanner {
    /**
     * No demand is raised once active or active plus queued projects reach their limits. Beds come
     * next, when population plus the buffer exceeds effective beds: population 10, buffer 2 and 11
     * beds gives a bed demand. After that comes the alphabetically first missing profession, when
     * preferred, and then low job coverage, which targets farmer when no profession is missing.
     */
    public Optional<GrowthDemand> demand(VillageMetrics metrics, VillageGrowthSettings.Planning settings) {
        if (metrics.activeProjects() >= settings.maxActiveProjectsPerVillage()) {
            return Optional.empty();
        }
        if (metrics.activeProjects() + metrics.queuedProjects() >= settings.maxQueuedProjectsPerVillage()) {
            return Optional.empty();
        }
        if (metrics.population() + settings.bedBuffer() > metrics.effectiveBeds()) {
            return Optional.of(GrowthDemand.beds());
        }
        if (settings.preferMissingProfessions() && !metrics.missingProfessions().isEmpty()) {
            return metrics.missingProfessions().stream()
                    .min(Comparator.naturalOrder())
                    .map(GrowthDemand::missingProfession);
        }
        if (metrics.unemployedAdults() > 0
                && metrics.employedRatio() < settings.minimumEmployedRatioBeforeJobFocus()) {
            String target = metrics.missingProfessions().stream()
                    .min(Comparator.naturalOrder())
                    .orElse("farmer");
            return Optional.of(GrowthDemand.lowJobCoverage(target));
        }
        return Optional.empty();
    }
}
