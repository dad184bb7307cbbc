/*
 * Contract other plugins use to read and drive quests: lookups return Optional values or
 * collections, while state-changing calls such as accepting, completing, buying or granting points
 * report their outcome as a boolean. External quests are keyed by a source id plus a quest id, so
 * a plugin can create, credit and remove its own quests; the storage methods expose the backend's
 * description and health.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface StormQuestsApi {
    Optional<QuestDefinition> quest(String questId);

    Collection<QuestDefinition> quests();

    Collection<ShopReward> shopRewards();

    List<QuestProgressSnapshot> activeQuests(UUID playerId);

    Optional<QuestProgressSnapshot> progress(UUID playerId, String questId);

    Optional<String> trackedQuest(UUID playerId);

    PointAccount pointAccount(UUID playerId);

    boolean grantPoints(UUID playerId, int amount, String reason);

    boolean revokePoints(UUID playerId, int amount, String reason);

    boolean acceptQuest(Player player, String questId);

    boolean completeQuest(Player player, String questId);

    boolean abandonQuest(UUID playerId, String questId);

    boolean buyShopReward(Player player, String rewardId);

    boolean upsertExternalQuest(String sourceId, String questId, String title, String description, String objectiveId, String target, double amount);

    boolean creditExternalProgress(Player player, String sourceId, String questId, String objectiveId, double amount);

    boolean removeExternalQuest(String sourceId, String questId);

    String storageDescription();

    boolean storageHealthy();
}
