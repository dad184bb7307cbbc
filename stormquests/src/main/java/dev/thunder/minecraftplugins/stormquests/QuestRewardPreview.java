/*
 * Display summary of a quest's rewards together with the multipliers applied to them. The compact
 * constructor clamps every input: negative amounts become zero, null strings become empty, and
 * multipliers below 1.0 are raised to 1.0, so a multiplier can only mark an increase.
 */
package dev.thunder.minecraftplugins.stormquests;

public record QuestRewardPreview(
        long moneyMinor,
        int questPoints,
        String mmoSkill,
        double mmoXp,
        String alignmentAction,
        int commandRewardCount,
        double moneyMultiplier,
        double mmoXpMultiplier
) {
    public QuestRewardPreview {
        moneyMinor = Math.max(0L, moneyMinor);
        questPoints = Math.max(0, questPoints);
        mmoSkill = mmoSkill == null ? "" : mmoSkill;
        mmoXp = Math.max(0.0D, mmoXp);
        alignmentAction = alignmentAction == null ? "" : alignmentAction;
        commandRewardCount = Math.max(0, commandRewardCount);
        moneyMultiplier = Math.max(1.0D, moneyMultiplier);
        mmoXpMultiplier = Math.max(1.0D, mmoXpMultiplier);
    }

    // A small tolerance keeps rounding noise from counting as scaling.
    public boolean moneyScaled() {
        // With the floor at 1.0, a multiplier of 1.00005 still reads as unscaled while 1.01 reads
        // as scaled.
        return moneyMultiplier > 1.0001D;
    }

    public boolean mmoXpScaled() {
        return mmoXpMultiplier > 1.0001D;
    }

    public boolean scaled() {
        return moneyScaled() || mmoXpScaled();
    }
}
