/*
 * Holds the whole in-memory quest state in insertion-ordered maps and lists: quest and shop
 * definitions, per-player quest progress and runtime metadata, journals, tracked quests, point
 * balances, and purchase and audit records. The accessors hand out the live collections, so
 * callers read and change the state in place instead of going through setters. copy() builds a
 * separate snapshot. It rebuilds each definition, state, record and account through the private
 * copy helpers and gives each journal a new list, so changes to the snapshot's maps, lists and
 * rebuilt objects do not reach this instance.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StormQuestsData {

    /**
     * A fresh instance starts at 1, and copy() carries the current value over, so a snapshot
     * reports the same version as its source.
     */
    private int schemaVersion = 1;
    /**
     * Every map here is a LinkedHashMap, so iteration follows insertion order and copy()
     * reproduces that order in the snapshot.
     */
    private final Map<String, QuestDefinition> quests = new LinkedHashMap<>();
    private final Map<String, ShopReward> shopRewards = new LinkedHashMap<>();
    private final Map<String, PlayerQuestState> playerStates = new LinkedHashMap<>();
    private final Map<String, QuestRuntimeRecord> runtimeRecords = new LinkedHashMap<>();
    private final Map<UUID, List<String>> questJournals = new LinkedHashMap<>();
    private final Map<UUID, String> trackedQuests = new LinkedHashMap<>();
    private final Map<UUID, PointAccount> pointAccounts = new LinkedHashMap<>();
    private final List<PurchaseRecord> purchases = new ArrayList<>();
    private final List<QuestAuditRecord> audits = new ArrayList<>();

    public int schemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public Map<String, QuestDefinition> quests() {
        return quests;
    }

    public Map<String, ShopReward> shopRewards() {
        return shopRewards;
    }

    public Map<String, PlayerQuestState> playerStates() {
        return playerStates;
    }

    public Map<String, QuestRuntimeRecord> runtimeRecords() {
        return runtimeRecords;
    }

    public Map<UUID, List<String>> questJournals() {
        return questJournals;
    }

    public Map<UUID, String> trackedQuests() {
        return trackedQuests;
    }

    public Map<UUID, PointAccount> pointAccounts() {
        return pointAccounts;
    }

    public List<PurchaseRecord> purchases() {
        return purchases;
    }

    public List<QuestAuditRecord> audits() {
        return audits;
    }

    /**
     * Builds a new instance field by field by writing into the copy's own live collections through
     * its accessors. Keys are reused as they are. Values go through a copy helper, or into a new
     * ArrayList for journals, or are added by reference for tracked quest strings and for purchase
     * and audit records.
     */
    public StormQuestsData copy() {
        StormQuestsData copy = new StormQuestsData();
        copy.setSchemaVersion(schemaVersion);
        quests.forEach((id, quest) -> copy.quests().put(id, copyQuest(quest)));
        shopRewards.forEach((id, reward) -> copy.shopRewards().put(id, copyShopReward(reward)));
        playerStates.forEach((key, state) -> copy.playerStates().put(key, copyPlayerState(state)));
        runtimeRecords.forEach((key, record) -> copy.runtimeRecords().put(key, copyRuntimeRecord(record)));
        questJournals.forEach((playerId, journal) -> copy.questJournals().put(playerId, new ArrayList<>(journal)));
        copy.trackedQuests().putAll(trackedQuests);
        pointAccounts.forEach((playerId, account) -> copy.pointAccounts().put(playerId, copyPointAccount(account)));
        // The purchase and audit lists are new, but they hold the same record objects as the
        // source, so a record changed in place shows in both.
        copy.purchases().addAll(purchases);
        copy.audits().addAll(audits);
        return copy;
    }

    /**
     * Rebuilds a quest from its id and display name, then sets the scalar fields. It recreates
     * each objective and fills the copy's own requirement collections, reward fields and reward
     * command list, and copies both cutscenes with copyFrom. The nested containers in the copy are
     * therefore new, though they hold the source's elements.
     */
    private static QuestDefinition copyQuest(QuestDefinition source) {
        QuestDefinition copy = new QuestDefinition(source.id(), source.displayName());
        copy.setDescription(source.description());
        copy.setEnabled(source.enabled());
        copy.setRepeatable(source.repeatable());
        copy.setCooldownMillis(source.cooldownMillis());
        copy.setPartySharing(source.partySharing());
        copy.setPartyShareRange(source.partyShareRange());
        // Creating a new QuestObjective for each entry keeps the snapshot's objective list from
        // sharing objective instances with the source.
        for (QuestObjective objective : source.objectives()) {
            copy.objectives().add(new QuestObjective(objective.id(), objective.type(), objective.target(), objective.amount()));
        }
        copy.requiredCompletedQuests().addAll(source.requiredCompletedQuests());
        copy.mmoSkillRequirements().putAll(source.mmoSkillRequirements());
        copy.rewards().setMoneyMinor(source.rewards().moneyMinor());
        copy.rewards().setQuestPoints(source.rewards().questPoints());
        copy.rewards().setMmoSkill(source.rewards().mmoSkill());
        copy.rewards().setMmoXp(source.rewards().mmoXp());
        copy.rewards().setAlignmentAction(source.rewards().alignmentAction());
        copy.rewards().setAlignmentUseCooldown(source.rewards().alignmentUseCooldown());
        copy.rewards().commands().addAll(source.rewards().commands());
        copy.acceptCutscene().copyFrom(source.acceptCutscene());
        copy.completeCutscene().copyFrom(source.completeCutscene());
        return copy;
    }

    private static ShopReward copyShopReward(ShopReward source) {
        ShopReward copy = new ShopReward(source.id(), source.displayName());
        copy.setEnabled(source.enabled());
        copy.setPointCost(source.pointCost());
        copy.setCooldownMillis(source.cooldownMillis());
        copy.setPurchaseLimit(source.purchaseLimit());
        copy.setPermission(source.permission());
        copy.commands().addAll(source.commands());
        return copy;
    }

    /**
     * acceptedMillis goes through the constructor, while status, completion time and cooldown end
     * are set afterwards; progress entries go into the copy's own map.
     */
    private static PlayerQuestState copyPlayerState(PlayerQuestState source) {
        PlayerQuestState copy = new PlayerQuestState(source.playerId(), source.questId(), source.acceptedMillis());
        copy.setStatus(source.status());
        copy.progress().putAll(source.progress());
        copy.setCompletedMillis(source.completedMillis());
        copy.setCooldownUntilMillis(source.cooldownUntilMillis());
        return copy;
    }

    private static QuestRuntimeRecord copyRuntimeRecord(QuestRuntimeRecord source) {
        QuestRuntimeRecord copy = new QuestRuntimeRecord(source.playerId(), source.questId());
        copy.metadata().putAll(source.metadata());
        return copy;
    }

    private static PointAccount copyPointAccount(PointAccount source) {
        PointAccount copy = new PointAccount(source.playerId());
        copy.setAvailable(source.available());
        copy.setLifetime(source.lifetime());
        copy.setSpent(source.spent());
        return copy;
    }
}
