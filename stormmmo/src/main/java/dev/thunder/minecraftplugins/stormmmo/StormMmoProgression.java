/*
 * Level math for skills: clamps levels to a hard ceiling of 100, converts levels from the old
 * ten-times scale, and applies an XP gain to a SkillProgress. applyXp changes the progress it is
 * given, spending stored XP on level thresholds one level at a time, and reports the before and
 * after levels in an XpApplication.
 */
package dev.thunder.minecraftplugins.stormmmo;

final class StormMmoProgression {
    static final int MAX_SKILL_LEVEL = 100;
    static final int CHANCE_MAX_LEVEL = MAX_SKILL_LEVEL;

    private StormMmoProgression() {
    }

    static int capLevel(int level) {
        return Math.max(0, Math.min(MAX_SKILL_LEVEL, level));
    }

    static int capConfiguredMaxLevel(int level) {
        return Math.max(1, Math.min(MAX_SKILL_LEVEL, level));
    }

    /**
     * Divides by ten and rounds half up before clamping, so 457 becomes 46, any value of 995 or
     * more lands on 100, and negatives become 0.
     */
    static int scaledLegacyLevel(int legacyLevel) {
        return capLevel((int) Math.round(Math.max(0.0, legacyLevel) / 10.0));
    }

    /**
     * Quadratic cost with negative levels treated as 0: level 0 needs 500, and level 10 needs 500
     * + 600 + 600 = 1700.
     */
    static double xpForNextLevel(int currentLevel) {
        int level = Math.max(0, currentLevel);
        return 500.0 + 60.0 * level + 6.0 * level * level;
    }

    static XpApplication applyXp(
            SkillProgress progress,
            double amount,
            ProgressionFormula formula,
            int configuredMaxLevel,
            long nowMillis
    ) {
        int maxLevel = capConfiguredMaxLevel(configuredMaxLevel);
        ProgressionFormula resolvedFormula = formula == null ? ProgressionFormula.STANDARD : formula;
        int oldLevel = progress.level();
        // Rejected amounts return before addXp, so the progress and its timestamp are left
        // untouched.
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return new XpApplication(oldLevel, oldLevel, 0);
        }
        progress.addXp(amount, nowMillis);
        int levelsGained = 0;
        // Surplus XP carries into the next level, so a single large gain can award several levels.
        // Once maxLevel is reached, the leftover XP stays in progress unspent. A progress already
        // at or above maxLevel gains no levels.
        while (progress.level() < maxLevel) {
            double needed = resolvedFormula.xpForNextLevel(progress.level());
            if (progress.xp() < needed) {
                break;
            }
            progress.subtractXp(needed);
            progress.setLevel(progress.level() + 1);
            levelsGained++;
        }
        return new XpApplication(oldLevel, progress.level(), levelsGained);
    }

    record XpApplication(int oldLevel, int newLevel, int levelsGained) {
        boolean leveledUp() {
            return levelsGained > 0;
        }
    }
}
