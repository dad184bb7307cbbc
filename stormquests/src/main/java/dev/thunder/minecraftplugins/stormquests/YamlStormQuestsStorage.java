/*
 * Persists one StormQuestsData snapshot as a single YAML file inside the given data folder and
 * reads it back. load and save go through the static toYaml and fromYaml converters, which pair a
 * write helper and a read helper for each top-level section of the document. The healthy flag and
 * lastFailureMessage are shared instance state. load and save reset them when they start, and any
 * failing load, save or backup sets them through recordFailure. A load that cannot parse the file
 * moves it aside and returns empty data instead of throwing.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML storage for a single server-owned StormQuests data file.
 */
public final class YamlStormQuestsStorage implements StormQuestsStorage {
    /**
     * File name under dataFolder that load reads and save replaces; the temp file and the
     * corrupt-copy names are derived from it.
     */
    private static final String DATA_FILE = "stormquests.yml";
    /**
     * Subfolder of dataFolder that backup writes its timestamped snapshots into.
     */
    private static final String BACKUP_DIRECTORY = "backups";

    private final File dataFolder;
    private final Logger logger;
    /**
     * False after the last load or save failed, or after any backup failed; load and save set it
     * back to true before they start.
     */
    private boolean healthy = true;
    /**
     * Text of the most recent failure, empty while no failure has been recorded since the last
     * load or save began.
     */
    private String lastFailureMessage = "";

    /**
     * Nothing touches the disk here; save and backup create the folder when they need it.
     */
    public YamlStormQuestsStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public StormQuestsData load() {
        // Clearing the flags first means a successful load also clears a failure left by an
        // earlier call.
        this.healthy = true;
        this.lastFailureMessage = "";
        File file = dataFile();
        // A missing file is not treated as an error: empty data comes back and health stays true.
        if (!file.isFile()) {
            return new StormQuestsData();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return fromYaml(yaml, logger);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("YAML StormQuests load failed: " + exception.getMessage(), exception);
            // The unreadable file is moved out of the way, so the next save writes a fresh file
            // and the corrupt content is not left under the data file name.
            backupCorrupt(file);
            return new StormQuestsData();
        }
    }

    @Override
    public boolean save(StormQuestsData data) {
        this.healthy = true;
        this.lastFailureMessage = "";
        try {
            // The folder may not exist yet on a first save.
            Files.createDirectories(dataFolder.toPath());
            File target = dataFile();
            // The temp file sits beside the target so the move stays within one directory; if
            // writing it fails, the existing data file is left untouched.
            File temp = new File(dataFolder, target.getName() + ".tmp");
            toYaml(data).save(temp);
            try {
                // An atomic replace is tried first so the data file is either the old content or
                // the complete new content, never a partial write.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormQuests save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(StormQuestsData data) {
        // Unlike save, this does not reset healthy or lastFailureMessage, so a successful backup
        // leaves an earlier failure state in place.
        try {
            File backupFolder = new File(dataFolder, BACKUP_DIRECTORY);
            Files.createDirectories(backupFolder.toPath());
            // Each snapshot name carries the current time in milliseconds, as
            // stormquests-<millis>.yml, so repeated backups only overwrite each other within the
            // same millisecond.
            toYaml(data).save(new File(backupFolder, "stormquests-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormQuests backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
        // Joins the storage kind and the absolute data file path, e.g.
        // YAML:/srv/plugins/StormQuests/stormquests.yml for a data folder at that location.
        return "YAML:" + dataFile().getAbsolutePath();
    }

    @Override
    public boolean healthy() {
        return healthy;
    }

    @Override
    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    /**
     * Builds a new in-memory document from data without touching disk; save and backup both write
     * its result. Each helper fills its own top-level section, and fromYaml reads the same keys
     * back.
     */
    public static YamlConfiguration toYaml(StormQuestsData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        writeQuests(yaml, data);
        writeShopRewards(yaml, data);
        writePlayerStates(yaml, data);
        writeRuntimeRecords(yaml, data);
        writeQuestJournals(yaml, data);
        writeTrackedQuests(yaml, data);
        writePointAccounts(yaml, data);
        writePurchases(yaml, data);
        writeAudits(yaml, data);
        return yaml;
    }

    /**
     * Rebuilds data from an already loaded document. Each section reader returns early when its
     * section is absent, so a file with only some sections leaves the other collections empty, and
     * schema-version defaults to 1. Invalid entries are logged and skipped instead of failing the
     * whole load.
     */
    public static StormQuestsData fromYaml(YamlConfiguration yaml, Logger logger) {
        StormQuestsData data = new StormQuestsData();
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        readQuests(yaml.getConfigurationSection("quests"), data, logger);
        readShopRewards(yaml.getConfigurationSection("shop-rewards"), data, logger);
        readPlayerStates(yaml.getConfigurationSection("player-states"), data, logger);
        readRuntimeRecords(yaml.getConfigurationSection("runtime-records"), data, logger);
        readQuestJournals(yaml.getConfigurationSection("quest-journals"), data, logger);
        readTrackedQuests(yaml.getConfigurationSection("tracked-quests"), data, logger);
        readPointAccounts(yaml.getConfigurationSection("point-accounts"), data, logger);
        readPurchases(yaml.getConfigurationSection("purchases"), data, logger);
        readAudits(yaml.getConfigurationSection("audits"), data, logger);
        return data;
    }

    /**
     * Each quest lives under quests.<id>, so quests sharing an id write to the same path and the
     * later one wins; the fields mirror what readQuests reads back.
     */
    private static void writeQuests(YamlConfiguration yaml, StormQuestsData data) {
        for (QuestDefinition quest : data.quests().values()) {
            String path = "quests." + quest.id();
            yaml.set(path + ".display-name", quest.displayName());
            yaml.set(path + ".description", quest.description());
            yaml.set(path + ".enabled", quest.enabled());
            yaml.set(path + ".repeatable", quest.repeatable());
            yaml.set(path + ".cooldown-millis", quest.cooldownMillis());
            yaml.set(path + ".party-sharing", quest.partySharing());
            yaml.set(path + ".party-share-range", quest.partyShareRange());
            // The completed-quest requirements are stored as a list copy, which readQuests reads
            // back with getStringList.
            yaml.set(path + ".requirements.completed-quests", new ArrayList<>(quest.requiredCompletedQuests()));
            // Each skill becomes its own key under requirements.mmo-skills, the section that
            // readMmoRequirements walks.
            for (Map.Entry<String, Integer> requirement : quest.mmoSkillRequirements().entrySet()) {
                yaml.set(path + ".requirements.mmo-skills." + requirement.getKey(), requirement.getValue());
            }
            // Objectives are keyed by their id, so their order on reload follows the key order in
            // the file, and objectives sharing an id collapse into one entry.
            for (QuestObjective objective : quest.objectives()) {
                String objectivePath = path + ".objectives." + objective.id();
                yaml.set(objectivePath + ".type", objective.type().name());
                yaml.set(objectivePath + ".target", objective.target());
                yaml.set(objectivePath + ".amount", objective.amount());
            }
            yaml.set(path + ".rewards.money-minor", quest.rewards().moneyMinor());
            yaml.set(path + ".rewards.quest-points", quest.rewards().questPoints());
            yaml.set(path + ".rewards.mmo-skill", quest.rewards().mmoSkill());
            yaml.set(path + ".rewards.mmo-xp", quest.rewards().mmoXp());
            yaml.set(path + ".rewards.alignment-action", quest.rewards().alignmentAction());
            yaml.set(path + ".rewards.alignment-use-cooldown", quest.rewards().alignmentUseCooldown());
            yaml.set(path + ".rewards.commands", quest.rewards().commands());
            // Both cutscenes are always written, even when disabled, so their settings survive a
            // save and reload.
            writeCutscene(yaml, path + ".cutscenes.accept", quest.acceptCutscene());
            writeCutscene(yaml, path + ".cutscenes.complete", quest.completeCutscene());
        }
    }

    /**
     * Writes the five fields readCutscene expects, relative to the path it is given.
     */
    private static void writeCutscene(YamlConfiguration yaml, String path, QuestCutscene cutscene) {
        yaml.set(path + ".enabled", cutscene.enabled());
        yaml.set(path + ".title", cutscene.title());
        yaml.set(path + ".subtitle", cutscene.subtitle());
        yaml.set(path + ".sound", cutscene.sound());
        yaml.set(path + ".delay-ticks", cutscene.delayTicks());
    }

    private static void writeShopRewards(YamlConfiguration yaml, StormQuestsData data) {
        for (ShopReward reward : data.shopRewards().values()) {
            String path = "shop-rewards." + reward.id();
            yaml.set(path + ".display-name", reward.displayName());
            yaml.set(path + ".enabled", reward.enabled());
            yaml.set(path + ".point-cost", reward.pointCost());
            yaml.set(path + ".cooldown-millis", reward.cooldownMillis());
            yaml.set(path + ".purchase-limit", reward.purchaseLimit());
            yaml.set(path + ".permission", reward.permission());
            yaml.set(path + ".commands", reward.commands());
        }
    }

    /**
     * States nest as player-states.<player>.<quest>, so readPlayerStates can walk the players
     * first and then each player's quests.
     */
    private static void writePlayerStates(YamlConfiguration yaml, StormQuestsData data) {
        for (PlayerQuestState state : data.playerStates().values()) {
            String path = "player-states." + state.playerId() + "." + state.questId();
            yaml.set(path + ".status", state.status().name());
            yaml.set(path + ".accepted", state.acceptedMillis());
            yaml.set(path + ".completed", state.completedMillis());
            yaml.set(path + ".cooldown-until", state.cooldownUntilMillis());
            // Progress values are keyed by objective id, so readPlayerStates can rebuild the same
            // map.
            for (Map.Entry<String, Double> progress : state.progress().entrySet()) {
                yaml.set(path + ".progress." + progress.getKey(), progress.getValue());
            }
        }
    }

    private static void writeRuntimeRecords(YamlConfiguration yaml, StormQuestsData data) {
        for (QuestRuntimeRecord record : data.runtimeRecords().values()) {
            String path = "runtime-records." + record.playerId() + "." + record.questId();
            // Metadata entries go under numeric indexes with the key stored as a value, because a
            // metadata key containing a dot would otherwise be split into nested sections by the
            // YAML path syntax. A two-entry map becomes metadata.0 and metadata.1.
            int index = 0;
            for (Map.Entry<String, String> entry : record.metadata().entrySet()) {
                String metadataPath = path + ".metadata." + index++;
                yaml.set(metadataPath + ".key", entry.getKey());
                yaml.set(metadataPath + ".value", entry.getValue());
            }
        }
    }

    private static void writeQuestJournals(YamlConfiguration yaml, StormQuestsData data) {
        for (Map.Entry<UUID, List<String>> entry : data.questJournals().entrySet()) {
            // The journal list is written unchanged; readQuestJournals normalizes, de-duplicates
            // and caps it when reading.
            yaml.set("quest-journals." + entry.getKey() + ".quests", entry.getValue());
        }
    }

    private static void writeTrackedQuests(YamlConfiguration yaml, StormQuestsData data) {
        for (Map.Entry<UUID, String> entry : data.trackedQuests().entrySet()) {
            // Each tracked quest is a plain string value keyed directly by the player's UUID.
            yaml.set("tracked-quests." + entry.getKey(), entry.getValue());
        }
    }

    private static void writePointAccounts(YamlConfiguration yaml, StormQuestsData data) {
        for (PointAccount account : data.pointAccounts().values()) {
            String path = "point-accounts." + account.playerId();
            yaml.set(path + ".available", account.available());
            yaml.set(path + ".lifetime", account.lifetime());
            yaml.set(path + ".spent", account.spent());
        }
    }

    private static void writePurchases(YamlConfiguration yaml, StormQuestsData data) {
        // Purchases form a list, so the list index becomes the section key; readPurchases adds
        // them back in the key order of the section.
        for (int index = 0; index < data.purchases().size(); index++) {
            PurchaseRecord purchase = data.purchases().get(index);
            String path = "purchases." + index;
            yaml.set(path + ".player", purchase.playerId().toString());
            yaml.set(path + ".reward", purchase.rewardId());
            yaml.set(path + ".purchased", purchase.purchasedMillis());
        }
    }

    private static void writeAudits(YamlConfiguration yaml, StormQuestsData data) {
        for (int index = 0; index < data.audits().size(); index++) {
            QuestAuditRecord audit = data.audits().get(index);
            String path = "audits." + index;
            yaml.set(path + ".id", audit.id().toString());
            // A missing actor is written as an empty string, which parseUuid turns back into a
            // null actor in readAudits.
            yaml.set(path + ".actor", audit.actorId() == null ? "" : audit.actorId().toString());
            yaml.set(path + ".actor-name", audit.actorName());
            yaml.set(path + ".action", audit.action());
            yaml.set(path + ".target", audit.target());
            yaml.set(path + ".detail", audit.detail());
            yaml.set(path + ".created", audit.createdMillis());
        }
    }

    /**
     * Builds one QuestDefinition per key under quests, using the key as the id and as the fallback
     * display name. Missing booleans default to false, so a quest without an enabled key loads
     * disabled.
     */
    private static void readQuests(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            QuestDefinition quest = new QuestDefinition(key, section.getString(key + ".display-name", key));
            quest.setDescription(section.getString(key + ".description", ""));
            quest.setEnabled(section.getBoolean(key + ".enabled", false));
            quest.setRepeatable(section.getBoolean(key + ".repeatable", false));
            quest.setCooldownMillis(section.getLong(key + ".cooldown-millis", 0L));
            quest.setPartySharing(section.getBoolean(key + ".party-sharing", false));
            quest.setPartyShareRange(section.getDouble(key + ".party-share-range", 0.0D));
            // getStringList yields an empty list when the key is missing, so no null check is
            // needed here.
            readCompletedQuestRequirements(section.getStringList(key + ".requirements.completed-quests"), quest, logger);
            readMmoRequirements(section.getConfigurationSection(key + ".requirements.mmo-skills"), quest, logger);
            readObjectives(section.getConfigurationSection(key + ".objectives"), quest, logger);
            quest.rewards().setMoneyMinor(section.getLong(key + ".rewards.money-minor", 0L));
            quest.rewards().setQuestPoints(section.getInt(key + ".rewards.quest-points", 0));
            quest.rewards().setMmoSkill(section.getString(key + ".rewards.mmo-skill", ""));
            quest.rewards().setMmoXp(section.getDouble(key + ".rewards.mmo-xp", 0.0D));
            quest.rewards().setAlignmentAction(section.getString(key + ".rewards.alignment-action", ""));
            quest.rewards().setAlignmentUseCooldown(section.getBoolean(key + ".rewards.alignment-use-cooldown", false));
            quest.rewards().commands().addAll(section.getStringList(key + ".rewards.commands"));
            readCutscene(section.getConfigurationSection(key + ".cutscenes.accept"), quest.acceptCutscene());
            readCutscene(section.getConfigurationSection(key + ".cutscenes.complete"), quest.completeCutscene());
            // The map key is the quest's own id, so a later entry with the same id replaces an
            // earlier one.
            data.quests().put(quest.id(), quest);
        }
    }

    /**
     * A missing section leaves the cutscene as the QuestDefinition created it.
     */
    private static void readCutscene(ConfigurationSection section, QuestCutscene cutscene) {
        if (section == null) {
            return;
        }
        cutscene.setEnabled(section.getBoolean("enabled", false));
        cutscene.setTitle(section.getString("title", ""));
        cutscene.setSubtitle(section.getString("subtitle", ""));
        cutscene.setSound(section.getString("sound", ""));
        cutscene.setDelayTicks(section.getInt("delay-ticks", 0));
    }

    private static void readMmoRequirements(ConfigurationSection section, QuestDefinition quest, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Skill names are trimmed and lower-cased with the root locale, e.g. " Mining "
            // becomes mining.
            String normalized = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
            int level = section.getInt(key, 0);
            // A level of 0 or less, which is also the default for a missing value, is skipped with
            // a warning.
            if (normalized.isBlank() || level <= 0) {
                logger.warning("Skipping invalid StormQuests StormMMO requirement: " + quest.id() + "/" + key);
                continue;
            }
            quest.setMmoSkillRequirement(normalized, level);
        }
    }

    private static void readCompletedQuestRequirements(List<String> requiredQuests, QuestDefinition quest, Logger logger) {
        for (String requiredQuest : requiredQuests) {
            String normalized = QuestValidation.normalizeId(requiredQuest);
            // A quest that requires itself is rejected, as is any id that fails QuestValidation
            // after normalizing.
            if (!QuestValidation.validId(normalized) || normalized.equals(quest.id())) {
                logger.warning("Skipping invalid StormQuests completed-quest requirement: " + quest.id() + "/" + requiredQuest);
                continue;
            }
            quest.addRequiredCompletedQuest(normalized);
        }
    }

    private static void readObjectives(ConfigurationSection section, QuestDefinition quest, Logger logger) {
        if (section == null) {
            return;
        }
        for (String objectiveId : section.getKeys(false)) {
            // An empty or unrecognized type string skips only this objective, not the whole quest.
            Optional<ObjectiveType> type = ObjectiveType.parse(section.getString(objectiveId + ".type", ""));
            if (type.isEmpty()) {
                logger.warning("Skipping StormQuests objective with invalid type: " + quest.id() + "/" + objectiveId);
                continue;
            }
            // The target defaults to * and the amount to 1.0 when they are absent.
            quest.objectives().add(new QuestObjective(
                objectiveId,
                type.orElseThrow(),
                section.getString(objectiveId + ".target", "*"),
                section.getDouble(objectiveId + ".amount", 1.0D)
            ));
        }
    }

    private static void readShopRewards(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // The key is validated in normalized form, but the reward is created with the raw key
            // as its id.
            if (!QuestValidation.validId(QuestValidation.normalizeId(key))) {
                logger.warning("Skipping StormQuests shop reward with invalid id: " + key);
                continue;
            }
            ShopReward reward = new ShopReward(key, section.getString(key + ".display-name", key));
            // Unlike quests, a shop reward without an enabled key loads as enabled.
            reward.setEnabled(section.getBoolean(key + ".enabled", true));
            reward.setPointCost(section.getInt(key + ".point-cost", 0));
            reward.setCooldownMillis(section.getLong(key + ".cooldown-millis", 0L));
            reward.setPurchaseLimit(section.getInt(key + ".purchase-limit", 0));
            reward.setPermission(section.getString(key + ".permission", ""));
            reward.commands().addAll(section.getStringList(key + ".commands"));
            data.shopRewards().put(reward.id(), reward);
        }
    }

    private static void readPlayerStates(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String playerKey : section.getKeys(false)) {
            Optional<UUID> playerId = parseUuid(playerKey, logger);
            ConfigurationSection playerSection = section.getConfigurationSection(playerKey);
            // A player key that is not a UUID, or that holds a plain value instead of a section,
            // drops all of that player's states.
            if (playerId.isEmpty() || playerSection == null) {
                continue;
            }
            for (String questId : playerSection.getKeys(false)) {
                // The accepted time goes to the constructor; the other fields are set afterwards.
                PlayerQuestState state = new PlayerQuestState(playerId.orElseThrow(), questId, playerSection.getLong(questId + ".accepted", 0L));
                // Status text is matched case-insensitively, and a missing or unknown value
                // becomes ACTIVE through parseStatus.
                state.setStatus(parseStatus(playerSection.getString(questId + ".status", "ACTIVE")));
                state.setCompletedMillis(playerSection.getLong(questId + ".completed", 0L));
                state.setCooldownUntilMillis(playerSection.getLong(questId + ".cooldown-until", 0L));
                ConfigurationSection progressSection = playerSection.getConfigurationSection(questId + ".progress");
                if (progressSection != null) {
                    for (String objectiveId : progressSection.getKeys(false)) {
                        // Objective ids in progress are normalized on read.
                        state.progress().put(QuestValidation.normalizeId(objectiveId), progressSection.getDouble(objectiveId, 0.0D));
                    }
                }
                // Stored under state.key(), the key the state derives itself.
                data.playerStates().put(state.key(), state);
            }
        }
    }

    private static void readRuntimeRecords(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String playerKey : section.getKeys(false)) {
            Optional<UUID> playerId = parseUuid(playerKey, logger);
            ConfigurationSection playerSection = section.getConfigurationSection(playerKey);
            if (playerId.isEmpty() || playerSection == null) {
                continue;
            }
            for (String questId : playerSection.getKeys(false)) {
                QuestRuntimeRecord record = new QuestRuntimeRecord(playerId.orElseThrow(), questId);
                ConfigurationSection metadata = playerSection.getConfigurationSection(questId + ".metadata");
                if (metadata != null) {
                    // The numeric entry keys written by writeRuntimeRecords are ignored; only the
                    // stored key and value fields matter.
                    for (String entryKey : metadata.getKeys(false)) {
                        String key = metadata.getString(entryKey + ".key", "");
                        String value = metadata.getString(entryKey + ".value", "");
                        // Entries with a blank key or a blank value are dropped.
                        if (!key.isBlank() && !value.isBlank()) {
                            record.metadata().put(key, value);
                        }
                    }
                }
                // A record left with no metadata is not stored, so empty records disappear on
                // reload.
                if (!record.metadata().isEmpty()) {
                    data.runtimeRecords().put(record.key(), record);
                }
            }
        }
    }

    private static void readQuestJournals(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String playerKey : section.getKeys(false)) {
            parseUuid(playerKey, logger).ifPresent(playerId -> {
                // Ids are normalized, invalid ones dropped, duplicates removed after normalizing,
                // and only the first 10 kept; a list of 12 distinct valid ids keeps its first 10.
                List<String> quests = section.getStringList(playerKey + ".quests").stream()
                    .map(QuestValidation::normalizeId)
                    .filter(QuestValidation::validId)
                    .distinct()
                    .limit(10)
                    .toList();
                if (!quests.isEmpty()) {
                    // Stream.toList returns an unmodifiable list, so it is copied into an
                    // ArrayList before storing; a player with no valid ids gets no journal entry
                    // at all.
                    data.questJournals().put(playerId, new ArrayList<>(quests));
                }
            });
        }
    }

    private static void readTrackedQuests(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String playerKey : section.getKeys(false)) {
            parseUuid(playerKey, logger).ifPresent(playerId -> {
                // A missing value reads as an empty string before normalizing; the entry is stored
                // only if the normalized id passes validId.
                String questId = QuestValidation.normalizeId(section.getString(playerKey, ""));
                if (QuestValidation.validId(questId)) {
                    data.trackedQuests().put(playerId, questId);
                }
            });
        }
    }

    private static void readPointAccounts(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Keys that are not UUIDs are logged by parseUuid and skipped; every count defaults to
            // 0.
            parseUuid(key, logger).ifPresent(uuid -> {
                PointAccount account = new PointAccount(uuid);
                account.setAvailable(section.getInt(key + ".available", 0));
                account.setLifetime(section.getInt(key + ".lifetime", 0));
                account.setSpent(section.getInt(key + ".spent", 0));
                data.pointAccounts().put(uuid, account);
            });
        }
    }

    private static void readPurchases(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // The player UUID comes from the entry's value, not its index key, and an entry
            // without a valid player is skipped.
            Optional<UUID> playerId = parseUuid(section.getString(key + ".player", ""), logger);
            if (playerId.isEmpty()) {
                continue;
            }
            data.purchases().add(new PurchaseRecord(
                playerId.orElseThrow(),
                QuestValidation.normalizeId(section.getString(key + ".reward", "")),
                section.getLong(key + ".purchased", 0L)
            ));
        }
    }

    private static void readAudits(ConfigurationSection section, StormQuestsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // An audit without a parseable id is skipped entirely.
            Optional<UUID> id = parseUuid(section.getString(key + ".id", ""), logger);
            if (id.isEmpty()) {
                continue;
            }
            data.audits().add(new QuestAuditRecord(
                id.orElseThrow(),
                parseUuid(section.getString(key + ".actor", ""), logger).orElse(null),
                section.getString(key + ".actor-name", ""),
                section.getString(key + ".action", ""),
                section.getString(key + ".target", ""),
                section.getString(key + ".detail", ""),
                section.getLong(key + ".created", 0L)
            ));
        }
    }

    /**
     * Returns ACTIVE for null or for any text that matches no QuestStatus constant after
     * upper-casing; lower-case text matches its upper-case constant.
     */
    private static QuestStatus parseStatus(String raw) {
        try {
            return QuestStatus.valueOf(raw == null ? "ACTIVE" : raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return QuestStatus.ACTIVE;
        }
    }

    /**
     * Blank input returns empty without a warning, so unset optional fields such as an audit's
     * actor stay quiet; only malformed text is logged.
     */
    private static Optional<UUID> parseUuid(String raw, Logger logger) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid UUID in StormQuests data: " + raw);
            return Optional.empty();
        }
    }

    /**
     * Builds a new File on each call; the path is always dataFolder plus DATA_FILE.
     */
    private File dataFile() {
        return new File(dataFolder, DATA_FILE);
    }

    /**
     * Renames the file to its own name plus .corrupt- and the current milliseconds in the same
     * folder, keeping the bad content for inspection. If the move fails only a warning is logged,
     * and the health flags are not changed here.
     */
    private void backupCorrupt(File file) {
        if (!file.isFile()) {
            return;
        }
        File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt StormQuests data.", exception);
        }
    }

    /**
     * Used by load, save and backup: sets the flags that healthy() and lastFailureMessage()
     * report, then logs the message with the exception's stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        this.healthy = false;
        this.lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
