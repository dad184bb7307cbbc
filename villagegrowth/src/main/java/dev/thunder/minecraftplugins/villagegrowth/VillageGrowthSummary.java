/*
 * Flattens one VillageGrowthStatus into a record of plain values, so that readers outside the
 * plugin need only this type.
 */
package dev.thunder.minecraftplugins.villagegrowth;

/**
 * Light summary of one village; read by stormquests (reflection).
 */
public record VillageGrowthSummary(String villageId, String worldName, int centerX, int centerY, int centerZ,
        int population, int realBeds, int realProfessions, int completedHouseBuildings, int completedBuildings,
        int activeProjects, int queuedProjects, boolean paused) {
    /**
     * Arguments are positional and mostly ints, so a swapped pair still compiles. Keep them in
     * component order; status.beds() fills the realBeds slot.
     */
    public static VillageGrowthSummary fromStatus(VillageGrowthStatus status) {
        return new VillageGrowthSummary(status.villageId(), status.worldName(), status.centerX(), status.centerY(),
                status.centerZ(), status.population(), status.beds(), status.realProfessions(),
                status.completedHouseBuildings(), status.completedBuildings(), status.activeProjects(),
                status.queuedProjects(), status.paused());
    }
}
