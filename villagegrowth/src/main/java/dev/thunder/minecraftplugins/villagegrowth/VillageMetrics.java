/*
 * Holds the counts one village is planned from; the methods derive bed and job figures from them.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Set;

/**
 * Counts of one village that the planner weighs: beds, jobs and projects.
 */
public record VillageMetrics(int population, int babies, int beds, int plannedBeds, int employedAdults,
        int unemployedAdults, Set<String> realProfessions, Set<String> plannedProfessions,
        Set<String> missingProfessions, int activeProjects, int queuedProjects) {
    public int realBeds() {
        return beds;
    }

    /**
     * Counts planned beds as if already built: 3 real plus 2 planned gives 5.
     */
    public int effectiveBeds() {
        return beds + plannedBeds;
    }

    /**
     * Share of adults with a job: 3 employed and 1 unemployed give 0.75.
     */
    public double employedRatio() {
        return (double) employedAdults / (employedAdults + unemployedAdults);
    }
}
