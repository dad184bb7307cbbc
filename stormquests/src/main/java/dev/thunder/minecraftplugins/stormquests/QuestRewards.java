/*
 * Mutable bundle of what a quest grants: money in minor units, quest points, XP for a named MMO
 * skill, an alignment action with a cooldown flag, and command strings. Setters clamp numbers to
 * zero or above and normalize text by trimming and lower-casing, so stored values can be compared
 * directly. commands() returns the live list itself, so commands are added and removed through it
 * rather than through a setter.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class QuestRewards {
    private long moneyMinor;
    private int questPoints;
    private String mmoSkill = "";
    private double mmoXp;
    private String alignmentAction = "";
    private boolean alignmentUseCooldown;
    private final List<String> commands = new ArrayList<>();

    public long moneyMinor() {
        return moneyMinor;
    }

    public void setMoneyMinor(long moneyMinor) {
        this.moneyMinor = Math.max(0L, moneyMinor);
    }

    public int questPoints() {
        return questPoints;
    }

    public void setQuestPoints(int questPoints) {
        this.questPoints = Math.max(0, questPoints);
    }

    public String mmoSkill() {
        return mmoSkill;
    }

    public void setMmoSkill(String mmoSkill) {
        this.mmoSkill = mmoSkill == null ? "" : mmoSkill.trim().toLowerCase(Locale.ROOT);
    }

    public double mmoXp() {
        return mmoXp;
    }

    public void setMmoXp(double mmoXp) {
        this.mmoXp = Math.max(0.0D, mmoXp);
    }

    public String alignmentAction() {
        return alignmentAction;
    }

    public void setAlignmentAction(String alignmentAction) {
        // Underscores also become hyphens, so " Help_Ally " is stored as "help-ally".
        this.alignmentAction = alignmentAction == null
                ? ""
                : alignmentAction.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public boolean alignmentUseCooldown() {
        return alignmentUseCooldown;
    }

    public void setAlignmentUseCooldown(boolean alignmentUseCooldown) {
        this.alignmentUseCooldown = alignmentUseCooldown;
    }

    public List<String> commands() {
        return commands;
    }

    public boolean empty() {
        // mmoSkill and alignmentUseCooldown are not checked, so a bundle holding only those still
        // counts as empty.
        return moneyMinor <= 0L
                && questPoints <= 0
                && mmoXp <= 0.0D
                && alignmentAction.isBlank()
                && commands.isEmpty();
    }
}
