/*
 * Holds the level, current XP, lifetime total XP and last gain time for one skill. Each write
 * sanitizes its input: the level passes through StormMmoProgression.capLevel, XP values that are
 * NaN, infinite or negative become 0, and the constructor floors the timestamp at 0. The addXp
 * method raises both current and total XP, while subtractXp lowers only current XP, so totalXp
 * keeps lifetime gains.
 */
package dev.thunder.minecraftplugins.stormmmo;

/**
 * Mutable progress values for a single skill.
 */
public final class SkillProgress {
    private int level;
    private double xp;
    private double totalXp;
    private long lastGainedMillis;

    public SkillProgress() {
        this(0, 0.0D, 0.0D, 0L);
    }

    public SkillProgress(int level, double xp, double totalXp, long lastGainedMillis) {
        this.level = StormMmoProgression.capLevel(level);
        this.xp = nonNegativeFinite(xp);
        this.totalXp = nonNegativeFinite(totalXp);
        this.lastGainedMillis = Math.max(0L, lastGainedMillis);
    }

    public int level() {
        return level;
    }

    public double xp() {
        return xp;
    }

    public double totalXp() {
        return totalXp;
    }

    public long lastGainedMillis() {
        return lastGainedMillis;
    }

    public void setLevel(int level) {
        this.level = StormMmoProgression.capLevel(level);
    }

    public void setXp(double xp) {
        this.xp = nonNegativeFinite(xp);
    }

    /**
     * Zero, negative or non-finite amounts are dropped entirely, leaving the totals and
     * lastGainedMillis unchanged.
     */
    public void addXp(double amount, long nowMillis) {
        double safeAmount = nonNegativeFinite(amount);
        if (safeAmount <= 0.0D) {
            return;
        }
        this.xp += safeAmount;
        this.totalXp += safeAmount;
        this.lastGainedMillis = nowMillis;
    }

    public void subtractXp(double amount) {
        // Clamps at zero, so subtracting 50 from 30 leaves 0, and a NaN amount subtracts nothing.
        this.xp = Math.max(0.0D, this.xp - nonNegativeFinite(amount));
    }

    /**
     * For example, -5 gives 0, NaN gives 0 and 3.5 stays 3.5.
     */
    private static double nonNegativeFinite(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
