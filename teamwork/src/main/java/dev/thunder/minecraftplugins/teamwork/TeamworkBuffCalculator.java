/*
 * Turns a trusted-teammate count into a damage reduction and a haste amplifier using the given
 * tuning, with -1 meaning no haste.
 */
package dev.thunder.minecraftplugins.teamwork;

public final class TeamworkBuffCalculator {
    private TeamworkBuffCalculator() {
    }

    public static TeamworkBuff calculate(int trustedTeammates, TeamworkBuffTuning tuning) {
        // Negative counts are treated as zero.
        int teammateCount = Math.max(0, trustedTeammates);
        // Reduction grows linearly and is then clamped; for example, 0.05 per teammate with a
        // maximum of 0.2 gives 0.2 for five teammates.
        double damageReduction = tuning.damageReductionEnabled()
                ? Math.min(tuning.maxDamageReduction(), tuning.damageReductionPerTeammate() * teammateCount)
                : 0.0D;
        int hasteAmplifier = hasteAmplifier(teammateCount, tuning);
        return new TeamworkBuff(teammateCount, damageReduction, hasteAmplifier);
    }

    private static int hasteAmplifier(int trustedTeammates, TeamworkBuffTuning tuning) {
        if (!tuning.hasteEnabled() || trustedTeammates < tuning.hasteMinimumTeammates()) {
            return -1;
        }

        // For example, with minimum 2, two teammates per level and maximum 1, five teammates give
        // (5-2)/2 = 1.
        int levelsAboveMinimum = (trustedTeammates - tuning.hasteMinimumTeammates())
                / tuning.hasteTeammatesPerLevel();
        return Math.min(tuning.hasteMaxAmplifier(), levelsAboveMinimum);
    }
}
