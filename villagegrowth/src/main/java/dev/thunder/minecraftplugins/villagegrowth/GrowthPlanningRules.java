/*
 * Stateless checks over a village's known build projects and its demand, used to decide whether to
 * plan an initial shelter before a warehouse, whether such projects already exist, and whether to
 * retry a remote site.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Collection;

final class GrowthPlanningRules {
    private GrowthPlanningRules() {
    }

    /**
     * True only when warehouses are enabled with a positive per-village limit and neither a
     * warehouse nor an initial shelter project is known yet.
     */
    static boolean shouldPlanInitialShelterBeforeWarehouse(
            boolean warehouseEnabled,
            int maxWarehousesPerVillage,
            boolean warehouseKnown,
            boolean initialShelterKnown) {
        return warehouseEnabled
                && maxWarehousesPerVillage > 0
                && !warehouseKnown
                && !initialShelterKnown;
    }

    /**
     * A bed project counts as the initial shelter only while scouting, queued or active.
     */
    static boolean initialShelterProjectKnown(String villageId, Collection<BuildProject> projects) {
        return projects.stream()
                .filter(project -> project.villageId().equals(villageId))
                .filter(project -> project.reason() == BuildReason.NEED_BEDS)
                .anyMatch(project -> initialShelterStatus(project.status()));
    }

    /**
     * A warehouse is recognized by its reason or by its template id, and only among this village's
     * scouting, queued or active projects.
     */
    static boolean warehouseProjectKnown(
            String villageId,
            String warehouseTemplateId,
            Collection<BuildProject> projects) {
        return projects.stream()
                .filter(project -> project.villageId().equals(villageId))
                .filter(project -> activeWarehouseStatus(project.status()))
                .anyMatch(project -> project.reason() == BuildReason.WAREHOUSE
                        || project.templateId().equals(warehouseTemplateId));
    }

    /**
     * Bed demand always retries. Other reasons retry only when they are a missing profession or a
     * profession demand, and the population reaches the minimum; for example, population 4 against
     * a minimum of 6 gives false.
     */
    static boolean shouldRetryRemoteSite(BuildReason reason, boolean professionDemand, int population,
            int minimumPopulationForRemoteGrowth) {
        if (reason == BuildReason.NEED_BEDS) {
            return true;
        }
        if (reason != BuildReason.MISSING_PROFESSION && !professionDemand) {
            return false;
        }
        return population >= minimumPopulationForRemoteGrowth;
    }

    private static boolean initialShelterStatus(ProjectStatus status) {
        return status == ProjectStatus.SCOUTING
                || status == ProjectStatus.QUEUED
                || status == ProjectStatus.ACTIVE;
    }

    private static boolean activeWarehouseStatus(ProjectStatus status) {
        return status == ProjectStatus.SCOUTING
                || status == ProjectStatus.QUEUED
                || status == ProjectStatus.ACTIVE;
    }
}
