/*
 * Editable quest definition: a fixed id, display text, enable and repeat flags, cooldown, party
 * sharing settings, ordered objectives, prerequisite quests, skill level requirements, rewards,
 * and accept and complete cutscenes. Scalar setters trim text and clamp numbers at zero.
 * Collections and nested objects are returned directly and edited in place. copy builds an
 * independent definition under a new id whose collections, objectives and nested objects are fresh
 * instances filled from this one.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class QuestDefinition {
    private final String id;
    private String displayName;
    private String description;
    private boolean enabled;
    private boolean repeatable;
    private long cooldownMillis;
    private boolean partySharing;
    private double partyShareRange;
    private final List<QuestObjective> objectives = new ArrayList<>();
    /**
     * Prerequisite quest ids kept in insertion order without duplicates.
     */
    private final Set<String> requiredCompletedQuests = new LinkedHashSet<>();
    private final Map<String, Integer> mmoSkillRequirements = new LinkedHashMap<>();
    private final QuestRewards rewards = new QuestRewards();
    private final QuestCutscene acceptCutscene = new QuestCutscene();
    private final QuestCutscene completeCutscene = new QuestCutscene();

    public QuestDefinition(String id, String displayName) {
        this.id = QuestValidation.normalizeId(id);
        // A null or blank name falls back to the id, but unlike setDisplayName the constructor
        // does not trim a given name.
        this.displayName = displayName == null || displayName.isBlank() ? this.id : displayName;
        this.description = "";
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // A blank name resets to the id, e.g. setDisplayName(" ") on quest "herbs" shows "herbs".
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
    }

    public String description() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description.trim();
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean repeatable() {
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public long cooldownMillis() {
        return cooldownMillis;
    }

    public void setCooldownMillis(long cooldownMillis) {
        this.cooldownMillis = Math.max(0L, cooldownMillis);
    }

    public boolean partySharing() {
        return partySharing;
    }

    public void setPartySharing(boolean partySharing) {
        this.partySharing = partySharing;
    }

    public double partyShareRange() {
        return partyShareRange;
    }

    public void setPartyShareRange(double partyShareRange) {
        this.partyShareRange = Math.max(0.0D, partyShareRange);
    }

    public List<QuestObjective> objectives() {
        return objectives;
    }

    public Set<String> requiredCompletedQuests() {
        return requiredCompletedQuests;
    }

    public void addRequiredCompletedQuest(String questId) {
        String normalized = QuestValidation.normalizeId(questId);
        // Blank ids and the quest's own id are ignored, so this method never makes a quest its own
        // prerequisite.
        if (!normalized.isBlank() && !normalized.equals(id)) {
            requiredCompletedQuests.add(normalized);
        }
    }

    public Map<String, Integer> mmoSkillRequirements() {
        return mmoSkillRequirements;
    }

    public void setMmoSkillRequirement(String skill, int level) {
        // Skill names are trimmed and lowercased, so "Mining" and " mining " share one entry, and
        // a later call for the same skill replaces its level.
        String normalized = skill == null ? "" : skill.trim().toLowerCase(Locale.ROOT);
        // A level of zero or below is ignored; it does not remove an existing requirement.
        if (normalized.isBlank() || level <= 0) {
            return;
        }
        mmoSkillRequirements.put(normalized, level);
    }

    public QuestRewards rewards() {
        return rewards;
    }

    public QuestCutscene acceptCutscene() {
        return acceptCutscene;
    }

    public QuestCutscene completeCutscene() {
        return completeCutscene;
    }

    // Copies start disabled so they can be reviewed before going live.
    public QuestDefinition copy(String newId) {
        // The copy keeps this quest's display name rather than falling back to the new id.
        QuestDefinition copy = new QuestDefinition(newId, displayName);
        copy.setDescription(description);
        copy.setEnabled(false);
        copy.setRepeatable(repeatable);
        copy.setCooldownMillis(cooldownMillis);
        copy.setPartySharing(partySharing);
        copy.setPartyShareRange(partyShareRange);
        for (QuestObjective objective : objectives) {
            // Each objective is rebuilt from its id, type, target and amount, so editing an
            // objective on the copy leaves this quest's objective unchanged.
            copy.objectives().add(new QuestObjective(objective.id(), objective.type(), objective.target(), objective.amount()));
        }
        // The copy's own set and map receive the same entries, so later edits on either side stay
        // separate.
        copy.requiredCompletedQuests().addAll(requiredCompletedQuests);
        copy.mmoSkillRequirements().putAll(mmoSkillRequirements);
        // Rewards are copied field by field through the copy's setters, and commands go into the
        // copy's own list.
        copy.rewards().setMoneyMinor(rewards.moneyMinor());
        copy.rewards().setQuestPoints(rewards.questPoints());
        copy.rewards().setMmoSkill(rewards.mmoSkill());
        copy.rewards().setMmoXp(rewards.mmoXp());
        copy.rewards().setAlignmentAction(rewards.alignmentAction());
        copy.rewards().setAlignmentUseCooldown(rewards.alignmentUseCooldown());
        copy.rewards().commands().addAll(rewards.commands());
        // Cutscenes go through copyFrom, which applies trimming and delay clamping again.
        copy.acceptCutscene().copyFrom(acceptCutscene);
        copy.completeCutscene().copyFrom(completeCutscene);
        return copy;
    }
}
