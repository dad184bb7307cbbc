/*
 * Holds constants and checks for the jail world: the time stays at tick 18,000 of each 24,000-tick
 * day, and only the NOT_SAFE and OTHER bed failures allow forced sleep.
 */
package dev.thunder.minecraftplugins.stormcourts;

import io.papermc.paper.block.bed.BedEnterProblem;

final class JailWorldRules {
    static final long DAY_LENGTH_TICKS = 24_000L;
    static final long LOCKED_NIGHT_TIME = 18_000L;
    /**
     * No share of sleeping players can ever reach 101 percent.
     */
    static final int SLEEP_SKIP_BLOCKING_PERCENTAGE = 101;

    private JailWorldRules() {
    }

    static boolean timeNeedsReset(long time) {
        return Math.floorMod(time, DAY_LENGTH_TICKS) != LOCKED_NIGHT_TIME;
    }

    static boolean canForceSleepAfterFailure(BedEnterProblem problem) {
        if (problem == null) {
            return false;
        }
        return problem == BedEnterProblem.NOT_SAFE
                || problem == BedEnterProblem.OTHER;
    }

    static boolean canForceSleepAfterFailureType(String problemType) {
        return "NOT_SAFE".equals(problemType)
                || "OTHER".equals(problemType);
    }
}
