/*
 * Pairs the reason a village needs to build with a profession name; the factories give a
 * profession to the two profession reasons and none to the bed reason.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Optional;

public record GrowthDemand(BuildReason reason, Optional<String> profession) {
    public static GrowthDemand beds() {
        return new GrowthDemand(BuildReason.NEED_BEDS, Optional.empty());
    }

    public static GrowthDemand missingProfession(String profession) {
        return new GrowthDemand(BuildReason.MISSING_PROFESSION, Optional.of(profession));
    }

    public static GrowthDemand lowJobCoverage(String profession) {
        return new GrowthDemand(BuildReason.LOW_JOB_COVERAGE, Optional.of(profession));
    }
}
