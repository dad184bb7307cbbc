/*
 * Persists the whole StormQuests dataset to a SQL database as a set of normalized tables, and
 * reads it back into a fresh StormQuestsData. Both load and save open their own connection from
 * the settings and create any missing tables. They then walk the same fixed list of tables,
 * handling parent rows such as quests, shop rewards and player states before the child rows that
 * attach to them by id. Save is a full replace: it empties every table and reinserts everything
 * inside one transaction. The healthy flag and last failure message are shared state: load and
 * save reset them, and any failing operation, backup included, sets them through recordFailure.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/** SQL database storage for StormQuests definitions, runtime state, and economy data. */
public final class SqlStormQuestsStorage implements StormQuestsStorage {

    /**
     * Supplies connections, table names, the payload column type and the description text; every
     * table name in the SQL passes through it via table.
     */
    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;

    /**
     * Reset to true by load and save at their start and set to false only by recordFailure; backup
     * does not reset it, so a backup failure stays visible until the next load or save.
     */
    private boolean healthy = true;
    private String lastFailureMessage = "";

    /**
     * Only keeps the references; no connection is opened until load or save runs.
     */
    public SqlStormQuestsStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /**
     * Builds a new StormQuestsData from the database, one table per step. The order matters:
     * quests are read before prerequisites, requirements, objectives, commands, alignment rewards
     * and cutscenes; shop rewards before their commands; and player states before objective
     * progress. Each child loader looks its parent up in data and drops rows whose parent is
     * absent.
     */
    @Override
    public StormQuestsData load() {
        // Clearing the failure state first lets a successful load report healthy even after an
        // earlier failure.
        healthy = true;
        lastFailureMessage = "";
        StormQuestsData data = new StormQuestsData();
        // Opens a fresh connection for this call; try-with-resources closes it on every path.
        try (Connection connection = settings.openConnection(dataFolder)) {
            // Creating absent tables first means an empty database loads as an empty dataset
            // instead of raising an SQL error.
            createTables(connection);
            loadSchema(connection, data);
            loadQuests(connection, data);
            loadQuestPrerequisites(connection, data);
            loadQuestMmoRequirements(connection, data);
            loadQuestObjectives(connection, data);
            loadQuestRewardCommands(connection, data);
            loadQuestAlignmentRewards(connection, data);
            loadQuestCutscenes(connection, data);
            loadShopRewards(connection, data);
            loadShopRewardCommands(connection, data);
            loadPlayerStates(connection, data);
            loadObjectiveProgress(connection, data);
            loadRuntimeMetadata(connection, data);
            loadQuestJournals(connection, data);
            loadTrackedQuests(connection, data);
            loadPointAccounts(connection, data);
            loadPurchases(connection, data);
            loadAudits(connection, data);
        } catch (SQLException | RuntimeException exception) {
            // Any failure, including a bad UUID, status or number in a row, stops at the table
            // being read, but the partly filled data is still returned; the caller learns of the
            // failure only through healthy and lastFailureMessage.
            recordFailure("Database StormQuests load failed: " + exception.getMessage(), exception);
        }
        return data;
    }

    /**
     * Replaces the whole stored dataset with data. Every table is emptied and rewritten in one
     * transaction, so a failed statement leaves the previous contents. Returns false and records
     * the failure on SQLException or RuntimeException.
     */
    @Override
    public boolean save(StormQuestsData data) {
        // Clearing the failure state first means a successful save reports healthy again.
        healthy = true;
        lastFailureMessage = "";
        try (Connection connection = settings.openConnection(dataFolder)) {
            // Table creation runs before auto-commit is switched off, so it is not part of the
            // replace transaction.
            createTables(connection);
            // The connection's original auto-commit mode is remembered and restored in the finally
            // block, whether the commit path or the rollback path ran.
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Deleting every row first and then inserting from data is what makes save a full
                // replace; anything absent from data is gone after commit.
                deleteAllTables(connection);
                saveSchema(connection, data);
                saveQuests(connection, data);
                saveQuestPrerequisites(connection, data);
                saveQuestMmoRequirements(connection, data);
                saveQuestObjectives(connection, data);
                saveQuestRewardCommands(connection, data);
                saveQuestAlignmentRewards(connection, data);
                saveQuestCutscenes(connection, data);
                saveShopRewards(connection, data);
                saveShopRewardCommands(connection, data);
                savePlayerStates(connection, data);
                saveObjectiveProgress(connection, data);
                saveRuntimeMetadata(connection, data);
                saveQuestJournals(connection, data);
                saveTrackedQuests(connection, data);
                savePointAccounts(connection, data);
                savePurchases(connection, data);
                saveAudits(connection, data);
                // Nothing deleted or inserted above is visible until this commit succeeds.
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                // Rollback undoes the deletes and any inserts already executed; rethrowing hands
                // the exception to the outer catch, which records it and returns false.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException | RuntimeException exception) {
            recordFailure("Database StormQuests save failed: " + exception.getMessage(), exception);
            return false;
        }
        // Reached only after the commit has succeeded.
        return true;
    }

    /**
     * Writes a YAML snapshot of data into a backups folder under the data folder, with a file name
     * of the form stormquests-sql-<epoch millis>.yml. Only IOException is caught and recorded;
     * other exceptions propagate to the caller. Success does not clear a failure recorded earlier.
     */
    @Override
    public boolean backup(StormQuestsData data) {
        try {
            File backupFolder = new File(dataFolder, "backups");
            // createDirectories does nothing when the folder already exists, so repeated backups
            // reuse it.
            Files.createDirectories(backupFolder.toPath());
            // Serialization is delegated to YamlStormQuestsStorage.toYaml; because the name
            // carries System.currentTimeMillis(), backups taken in different milliseconds get
            // separate files.
            YamlStormQuestsStorage.toYaml(data).save(new File(backupFolder,
                    "stormquests-sql-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("Database StormQuests backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Delegates to the settings, passing the data folder.
     */
    @Override
    public String description() {
        return settings.description(dataFolder);
    }

    /**
     * Reflects the latest load or save, or any failing backup that came after it.
     */
    @Override
    public boolean healthy() {
        return healthy;
    }

    @Override
    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    /**
     * Issues one CREATE TABLE IF NOT EXISTS per table, so it can run at the start of every load
     * and save; a table that already exists keeps its old columns. Booleans are INTEGER columns
     * holding 0 or 1, times are BIGINT milliseconds, and free-text payloads use
     * settings.payloadColumnType(). The VARCHAR widths 64 and 191 match the lengths the save
     * methods pass to trim.
     */
    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      schema_key VARCHAR(64) PRIMARY KEY,
                      schema_value VARCHAR(191) NOT NULL
                    )
                    """.formatted(table("schema_meta")));
            // description, like the other payload-typed columns, is written without trimming; the
            // quest's reward values (money, points, MMO skill and XP) live in this same row.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) PRIMARY KEY,
                      display_name VARCHAR(191) NOT NULL,
                      description %s NOT NULL,
                      enabled INTEGER NOT NULL,
                      repeatable INTEGER NOT NULL,
                      cooldown_millis BIGINT NOT NULL,
                      party_sharing INTEGER NOT NULL,
                      party_share_range DOUBLE NOT NULL,
                      money_minor BIGINT NOT NULL,
                      quest_points INTEGER NOT NULL,
                      mmo_skill VARCHAR(64) NOT NULL,
                      mmo_xp DOUBLE NOT NULL
                    )
                    """.formatted(table("quests"), settings.payloadColumnType()));
            // The composite key allows each prerequisite once per quest; a duplicate pair in one
            // save would fail its insert and roll the save back.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) NOT NULL,
                      required_quest_id VARCHAR(64) NOT NULL,
                      PRIMARY KEY (quest_id, required_quest_id)
                    )
                    """.formatted(table("quest_prerequisites")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) NOT NULL,
                      skill_key VARCHAR(64) NOT NULL,
                      required_level INTEGER NOT NULL,
                      PRIMARY KEY (quest_id, skill_key)
                    )
                    """.formatted(table("quest_mmo_requirements")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) NOT NULL,
                      objective_id VARCHAR(64) NOT NULL,
                      objective_type VARCHAR(64) NOT NULL,
                      target VARCHAR(191) NOT NULL,
                      amount DOUBLE NOT NULL,
                      PRIMARY KEY (quest_id, objective_id)
                    )
                    """.formatted(table("quest_objectives")));
            // command_index records list order, written as 0 to size-1 by saveQuestRewardCommands.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) NOT NULL,
                      command_index INTEGER NOT NULL,
                      command_text %s NOT NULL,
                      PRIMARY KEY (quest_id, command_index)
                    )
                    """.formatted(table("quest_reward_commands"), settings.payloadColumnType()));
            // At most one row per quest, written only when the alignment action is not blank.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) PRIMARY KEY,
                      alignment_action VARCHAR(64) NOT NULL,
                      use_cooldown INTEGER NOT NULL
                    )
                    """.formatted(table("quest_alignment_rewards")));
            // cutscene_phase holds "accept" or "complete", so each quest has at most two rows.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      quest_id VARCHAR(64) NOT NULL,
                      cutscene_phase VARCHAR(16) NOT NULL,
                      enabled INTEGER NOT NULL,
                      title VARCHAR(191) NOT NULL,
                      subtitle VARCHAR(191) NOT NULL,
                      sound VARCHAR(64) NOT NULL,
                      delay_ticks INTEGER NOT NULL,
                      PRIMARY KEY (quest_id, cutscene_phase)
                    )
                    """.formatted(table("quest_cutscenes")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      reward_id VARCHAR(64) PRIMARY KEY,
                      display_name VARCHAR(191) NOT NULL,
                      enabled INTEGER NOT NULL,
                      point_cost INTEGER NOT NULL,
                      cooldown_millis BIGINT NOT NULL,
                      purchase_limit INTEGER NOT NULL,
                      permission VARCHAR(191) NOT NULL
                    )
                    """.formatted(table("shop_rewards")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      reward_id VARCHAR(64) NOT NULL,
                      command_index INTEGER NOT NULL,
                      command_text %s NOT NULL,
                      PRIMARY KEY (reward_id, command_index)
                    )
                    """.formatted(table("shop_reward_commands"), settings.payloadColumnType()));
            // state_key is both the primary key and the link that objective_progress rows use.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      state_key VARCHAR(191) PRIMARY KEY,
                      player_uuid VARCHAR(36) NOT NULL,
                      quest_id VARCHAR(64) NOT NULL,
                      status VARCHAR(32) NOT NULL,
                      accepted_millis BIGINT NOT NULL,
                      completed_millis BIGINT NOT NULL,
                      cooldown_until_millis BIGINT NOT NULL
                    )
                    """.formatted(table("player_states")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      state_key VARCHAR(191) NOT NULL,
                      objective_id VARCHAR(64) NOT NULL,
                      progress DOUBLE NOT NULL,
                      PRIMARY KEY (state_key, objective_id)
                    )
                    """.formatted(table("objective_progress")));
            // On load these rows are grouped by player_uuid and quest_id, not by state_key.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      state_key VARCHAR(191) NOT NULL,
                      player_uuid VARCHAR(36) NOT NULL,
                      quest_id VARCHAR(64) NOT NULL,
                      metadata_key VARCHAR(191) NOT NULL,
                      metadata_value %s NOT NULL,
                      PRIMARY KEY (state_key, metadata_key)
                    )
                    """.formatted(table("runtime_metadata"), settings.payloadColumnType()));
            // slot_index orders each player's journal entries.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      player_uuid VARCHAR(36) NOT NULL,
                      slot_index INTEGER NOT NULL,
                      quest_id VARCHAR(64) NOT NULL,
                      PRIMARY KEY (player_uuid, slot_index)
                    )
                    """.formatted(table("quest_journals")));
            // The primary key allows one tracked quest per player.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      player_uuid VARCHAR(36) PRIMARY KEY,
                      quest_id VARCHAR(64) NOT NULL
                    )
                    """.formatted(table("tracked_quests")));
            // Point balances are INTEGER columns, read and written as Java int.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      player_uuid VARCHAR(36) PRIMARY KEY,
                      available INTEGER NOT NULL,
                      lifetime INTEGER NOT NULL,
                      spent INTEGER NOT NULL
                    )
                    """.formatted(table("point_accounts")));
            // The key includes the purchase time, so two purchases of the same reward by the same
            // player in the same millisecond would violate it and fail the whole save.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      player_uuid VARCHAR(36) NOT NULL,
                      reward_id VARCHAR(64) NOT NULL,
                      purchased_millis BIGINT NOT NULL,
                      PRIMARY KEY (player_uuid, reward_id, purchased_millis)
                    )
                    """.formatted(table("purchases")));
            // id holds a UUID string; actor_uuid is an empty string when the audit has no actor.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(36) PRIMARY KEY,
                      actor_uuid VARCHAR(36) NOT NULL,
                      actor_name VARCHAR(191) NOT NULL,
                      action VARCHAR(64) NOT NULL,
                      target VARCHAR(191) NOT NULL,
                      detail %s NOT NULL,
                      created_millis BIGINT NOT NULL
                    )
                    """.formatted(table("audits"), settings.payloadColumnType()));
        }
    }

    /**
     * Reads the single version row; if it is absent, the schema version on data is left as it was.
     * A non-numeric value throws NumberFormatException, which load records as a failure.
     */
    private void loadSchema(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT schema_value FROM " + table("schema_meta")
                     + " WHERE schema_key = 'version'")) {
            if (rows.next()) {
                data.setSchemaVersion(Integer.parseInt(rows.getString("schema_value")));
            }
        }
    }

    /**
     * Creates one QuestDefinition per row and puts it in data.quests(), with rows arriving sorted
     * by quest_id. Flag columns become booleans by comparing with zero, so any nonzero value reads
     * as true. Reward fields go straight onto quest.rewards(); objectives, commands and the other
     * children are added later by their own loaders.
     */
    private void loadQuests(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("quests") + " ORDER BY quest_id")) {
            while (rows.next()) {
                QuestDefinition quest = new QuestDefinition(rows.getString("quest_id"), rows.getString("display_name"));
                quest.setDescription(rows.getString("description"));
                quest.setEnabled(rows.getInt("enabled") != 0);
                quest.setRepeatable(rows.getInt("repeatable") != 0);
                quest.setCooldownMillis(rows.getLong("cooldown_millis"));
                quest.setPartySharing(rows.getInt("party_sharing") != 0);
                quest.setPartyShareRange(rows.getDouble("party_share_range"));
                quest.rewards().setMoneyMinor(rows.getLong("money_minor"));
                quest.rewards().setQuestPoints(rows.getInt("quest_points"));
                quest.rewards().setMmoSkill(rows.getString("mmo_skill"));
                quest.rewards().setMmoXp(rows.getDouble("mmo_xp"));
                data.quests().put(quest.id(), quest);
            }
        }
    }

    /**
     * Attaches each skill requirement to an already loaded quest. Rows for unknown quests and rows
     * with a level of zero or less are skipped. This matches save, which writes at least 1: a
     * requirement of 0 is stored as 1 and comes back as level 1.
     */
    private void loadQuestMmoRequirements(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("""
                     SELECT * FROM %s ORDER BY quest_id, skill_key
                     """.formatted(table("quest_mmo_requirements")))) {
            while (rows.next()) {
                QuestDefinition quest = data.quests().get(rows.getString("quest_id"));
                int level = rows.getInt("required_level");
                if (quest != null && level > 0) {
                    quest.setMmoSkillRequirement(rows.getString("skill_key"), level);
                }
            }
        }
    }

    /**
     * Normalizes each required id through QuestValidation before use. It drops rows whose quest is
     * not loaded, whose normalized required id is not valid, or whose required id equals the
     * quest's own id.
     */
    private void loadQuestPrerequisites(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("quest_prerequisites")
                     + " ORDER BY quest_id, required_quest_id")) {
            while (rows.next()) {
                QuestDefinition quest = data.quests().get(rows.getString("quest_id"));
                String requiredQuest = QuestValidation.normalizeId(rows.getString("required_quest_id"));
                if (quest != null && QuestValidation.validId(requiredQuest)
                        && !requiredQuest.equals(quest.id())) {
                    quest.addRequiredCompletedQuest(requiredQuest);
                }
            }
        }
    }

    /**
     * Adds objectives in objective_id order. ObjectiveType.parse returns an Optional, and an
     * unrecognized type string leaves it empty; such rows, like rows for unknown quests, are
     * skipped instead of failing the load.
     */
    private void loadQuestObjectives(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("quest_objectives") + " ORDER BY quest_id, objective_id")) {
            while (rows.next()) {
                QuestDefinition quest = data.quests().get(rows.getString("quest_id"));
                ObjectiveType type = ObjectiveType.parse(rows.getString("objective_type")).orElse(null);
                if (quest == null || type == null) {
                    continue;
                }
                quest.objectives().add(new QuestObjective(rows.getString("objective_id"), type,
                        rows.getString("target"), rows.getDouble("amount")));
            }
        }
    }

    /**
     * Appends command texts to each quest's reward command list. ORDER BY quest_id, command_index
     * rebuilds each list in its saved order: indexes 0, 1 and 2 come back as the first, second and
     * third commands. Only the order is used, not the index values themselves.
     */
    private void loadQuestRewardCommands(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("quest_reward_commands")
                     + " ORDER BY quest_id, command_index")) {
            while (rows.next()) {
                QuestDefinition quest = data.quests().get(rows.getString("quest_id"));
                if (quest != null) {
                    quest.rewards().commands().add(rows.getString("command_text"));
                }
            }
        }
    }

    /**
     * Sets the alignment action and its cooldown flag; quests without a row keep the alignment
     * values their QuestDefinition already holds.
     */
    private void loadQuestAlignmentRewards(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("quest_alignment_rewards")
                     + " ORDER BY quest_id")) {
            while (rows.next()) {
                QuestDefinition quest = data.quests().get(rows.getString("quest_id"));
                if (quest != null) {
                    quest.rewards().setAlignmentAction(rows.getString("alignment_action"));
                    quest.rewards().setAlignmentUseCooldown(rows.getInt("use_cooldown") != 0);
                }
            }
        }
    }

    /**
     * Copies stored fields into the quest's existing accept or complete cutscene objects instead
     * of creating new ones; rows for unknown quests are skipped.
     */
    private void loadQuestCutscenes(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("quest_cutscenes")
                     + " ORDER BY quest_id, cutscene_phase")) {
            while (rows.next()) {
                QuestDefinition quest = data.quests().get(rows.getString("quest_id"));
                if (quest == null) {
                    continue;
                }
                // Any phase string other than "complete" updates the accept cutscene, so only the
                // two values written by saveQuestCutscenes are told apart.
                QuestCutscene cutscene = rows.getString("cutscene_phase").equals("complete")
                        ? quest.completeCutscene() : quest.acceptCutscene();
                cutscene.setEnabled(rows.getInt("enabled") != 0);
                cutscene.setTitle(rows.getString("title"));
                cutscene.setSubtitle(rows.getString("subtitle"));
                cutscene.setSound(rows.getString("sound"));
                cutscene.setDelayTicks(rows.getInt("delay_ticks"));
            }
        }
    }

    /**
     * Rebuilds shop rewards the same way quests are built, with enabled read as nonzero for true.
     */
    private void loadShopRewards(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("shop_rewards") + " ORDER BY reward_id")) {
            while (rows.next()) {
                ShopReward reward = new ShopReward(rows.getString("reward_id"), rows.getString("display_name"));
                reward.setEnabled(rows.getInt("enabled") != 0);
                reward.setPointCost(rows.getInt("point_cost"));
                reward.setCooldownMillis(rows.getLong("cooldown_millis"));
                reward.setPurchaseLimit(rows.getInt("purchase_limit"));
                reward.setPermission(rows.getString("permission"));
                data.shopRewards().put(reward.id(), reward);
            }
        }
    }

    /**
     * Ordering by command_index restores each reward's command list in its saved order; rows for
     * unknown rewards are dropped.
     */
    private void loadShopRewardCommands(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("shop_reward_commands") + " ORDER BY reward_id, command_index")) {
            while (rows.next()) {
                ShopReward reward = data.shopRewards().get(rows.getString("reward_id"));
                if (reward != null) {
                    reward.commands().add(rows.getString("command_text"));
                }
            }
        }
    }

    /**
     * Rebuilds each PlayerQuestState from its player, quest and accept time, and stores it under
     * the key the state computes itself; the stored state_key column is not read here.
     * QuestStatus.valueOf and UUID.fromString throw on unknown text, which stops the rest of the
     * load.
     */
    private void loadPlayerStates(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("player_states") + " ORDER BY accepted_millis")) {
            while (rows.next()) {
                PlayerQuestState state = new PlayerQuestState(UUID.fromString(rows.getString("player_uuid")),
                        rows.getString("quest_id"), rows.getLong("accepted_millis"));
                state.setStatus(QuestStatus.valueOf(rows.getString("status")));
                state.setCompletedMillis(rows.getLong("completed_millis"));
                state.setCooldownUntilMillis(rows.getLong("cooldown_until_millis"));
                data.playerStates().put(state.key(), state);
            }
        }
    }

    /**
     * Links progress rows to states by state_key, which must equal the key a loaded state reports;
     * rows with unknown keys are dropped.
     */
    private void loadObjectiveProgress(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("objective_progress") + " ORDER BY state_key, objective_id")) {
            while (rows.next()) {
                PlayerQuestState state = data.playerStates().get(rows.getString("state_key"));
                if (state != null) {
                    state.progress().put(rows.getString("objective_id"), rows.getDouble("progress"));
                }
            }
        }
    }

    /**
     * Groups metadata rows into QuestRuntimeRecord entries keyed by QuestRuntimeRecord.key(player,
     * normalized quest id), creating a record the first time a pair appears. Save writes one row
     * per metadata entry, so a record with no metadata is never stored and does not come back
     * after a load.
     */
    private void loadRuntimeMetadata(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("""
                     SELECT * FROM %s ORDER BY state_key, metadata_key
                     """.formatted(table("runtime_metadata")))) {
            while (rows.next()) {
                UUID playerId = UUID.fromString(rows.getString("player_uuid"));
                String questId = QuestValidation.normalizeId(rows.getString("quest_id"));
                QuestRuntimeRecord record = data.runtimeRecords().computeIfAbsent(
                        QuestRuntimeRecord.key(playerId, questId),
                        ignored -> new QuestRuntimeRecord(playerId, questId));
                record.metadata().put(rows.getString("metadata_key"), rows.getString("metadata_value"));
            }
        }
    }

    /**
     * Collects each player's quest ids in slot order, skipping any id that is invalid after
     * normalization.
     */
    private void loadQuestJournals(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("""
                     SELECT * FROM %s ORDER BY player_uuid, slot_index
                     """.formatted(table("quest_journals")))) {
            while (rows.next()) {
                String questId = QuestValidation.normalizeId(rows.getString("quest_id"));
                if (!QuestValidation.validId(questId)) {
                    continue;
                }
                UUID playerId = UUID.fromString(rows.getString("player_uuid"));
                data.questJournals().computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(questId);
            }
        }
        // Each assembled journal is replaced by QuestJournalSlots.normalizedCopy with 10 as its
        // size argument, the same call saveQuestJournals makes before writing.
        data.questJournals().replaceAll((playerId, journal) -> QuestJournalSlots
                .normalizedCopy(journal, 10));
        // Players whose journal ends up empty are removed from the map.
        data.questJournals().entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Needs no ORDER BY, since the primary key allows one row per player; rows whose normalized
     * quest id is invalid are skipped.
     */
    private void loadTrackedQuests(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("tracked_quests"))) {
            while (rows.next()) {
                UUID playerId = UUID.fromString(rows.getString("player_uuid"));
                String questId = QuestValidation.normalizeId(rows.getString("quest_id"));
                if (QuestValidation.validId(questId)) {
                    data.trackedQuests().put(playerId, questId);
                }
            }
        }
    }

    /**
     * Builds one PointAccount per player from the three stored balances and keys it by that
     * player's UUID.
     */
    private void loadPointAccounts(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("point_accounts"))) {
            while (rows.next()) {
                UUID playerId = UUID.fromString(rows.getString("player_uuid"));
                PointAccount account = new PointAccount(playerId);
                account.setAvailable(rows.getInt("available"));
                account.setLifetime(rows.getInt("lifetime"));
                account.setSpent(rows.getInt("spent"));
                data.pointAccounts().put(playerId, account);
            }
        }
    }

    /**
     * Appends purchases in purchase-time order; a malformed player UUID throws and stops the load.
     */
    private void loadPurchases(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("purchases") + " ORDER BY purchased_millis")) {
            while (rows.next()) {
                data.purchases().add(new PurchaseRecord(UUID.fromString(rows.getString("player_uuid")),
                        rows.getString("reward_id"), rows.getLong("purchased_millis")));
            }
        }
    }

    /**
     * Appends audits oldest first. A blank actor_uuid becomes a null actor through
     * parseNullableUuid, reversing the empty string that saveAudits writes for a null actor.
     */
    private void loadAudits(Connection connection, StormQuestsData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("audits") + " ORDER BY created_millis")) {
            while (rows.next()) {
                data.audits().add(new QuestAuditRecord(UUID.fromString(rows.getString("id")),
                        parseNullableUuid(rows.getString("actor_uuid")), rows.getString("actor_name"),
                        rows.getString("action"), rows.getString("target"), rows.getString("detail"),
                        rows.getLong("created_millis")));
            }
        }
    }

    /**
     * Writes the version as a single string row; deleteAllTables has just emptied schema_meta, so
     * this insert does not clash with the old row.
     */
    private void saveSchema(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("schema_meta")
                + " (schema_key, schema_value) VALUES (?, ?)")) {
            statement.setString(1, "version");
            statement.setString(2, Integer.toString(data.schemaVersion()));
            statement.executeUpdate();
        }
    }

    /**
     * Batches one insert per quest and executes the batch once; with no quests the batch is empty
     * and inserts nothing. Ids and short texts are cut to their column widths with trim,
     * description is passed unchanged, and flags go through bool as 1 or 0.
     */
    private void saveQuests(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("quests")
                + " (quest_id, display_name, description, enabled, repeatable, cooldown_millis, party_sharing, party_share_range, money_minor, quest_points, mmo_skill, mmo_xp)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (QuestDefinition quest : data.quests().values()) {
                statement.setString(1, trim(quest.id(), 64));
                statement.setString(2, trim(quest.displayName(), 191));
                statement.setString(3, quest.description());
                statement.setInt(4, bool(quest.enabled()));
                statement.setInt(5, bool(quest.repeatable()));
                statement.setLong(6, quest.cooldownMillis());
                statement.setInt(7, bool(quest.partySharing()));
                statement.setDouble(8, quest.partyShareRange());
                statement.setLong(9, quest.rewards().moneyMinor());
                statement.setInt(10, quest.rewards().questPoints());
                statement.setString(11, trim(quest.rewards().mmoSkill(), 64));
                statement.setDouble(12, quest.rewards().mmoXp());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one row per skill requirement; Math.max(1, value) raises levels below 1 to 1, so 0 or
     * -3 are both stored as 1.
     */
    private void saveQuestMmoRequirements(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO %s (quest_id, skill_key, required_level) VALUES (?, ?, ?)
                """.formatted(table("quest_mmo_requirements")))) {
            for (QuestDefinition quest : data.quests().values()) {
                for (Map.Entry<String, Integer> requirement : quest.mmoSkillRequirements().entrySet()) {
                    statement.setString(1, trim(quest.id(), 64));
                    statement.setString(2, trim(requirement.getKey(), 64));
                    statement.setInt(3, Math.max(1, requirement.getValue()));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one row per prerequisite id, with both ids trimmed to 64 characters.
     */
    private void saveQuestPrerequisites(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO "
                + table("quest_prerequisites") + " (quest_id, required_quest_id) VALUES (?, ?)")) {
            for (QuestDefinition quest : data.quests().values()) {
                for (String requiredQuest : quest.requiredCompletedQuests()) {
                    statement.setString(1, trim(quest.id(), 64));
                    statement.setString(2, trim(requiredQuest, 64));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Stores each objective type by its enum constant name, which ObjectiveType.parse reads back
     * on load; target is trimmed to 191 characters.
     */
    private void saveQuestObjectives(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("quest_objectives")
                + " (quest_id, objective_id, objective_type, target, amount) VALUES (?, ?, ?, ?, ?)")) {
            for (QuestDefinition quest : data.quests().values()) {
                for (QuestObjective objective : quest.objectives()) {
                    statement.setString(1, trim(quest.id(), 64));
                    statement.setString(2, trim(objective.id(), 64));
                    statement.setString(3, objective.type().name());
                    statement.setString(4, trim(objective.target(), 191));
                    statement.setDouble(5, objective.amount());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * The list position becomes command_index so that load can restore the order; the command text
     * itself is not trimmed.
     */
    private void saveQuestRewardCommands(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO "
                + table("quest_reward_commands") + " (quest_id, command_index, command_text) VALUES (?, ?, ?)")) {
            for (QuestDefinition quest : data.quests().values()) {
                for (int index = 0; index < quest.rewards().commands().size(); index++) {
                    statement.setString(1, trim(quest.id(), 64));
                    statement.setInt(2, index);
                    statement.setString(3, quest.rewards().commands().get(index));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Quests with a blank alignment action get no row, so load leaves their alignment fields as
     * the quest already has them.
     */
    private void saveQuestAlignmentRewards(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO "
                + table("quest_alignment_rewards") + " (quest_id, alignment_action, use_cooldown)"
                + " VALUES (?, ?, ?)")) {
            for (QuestDefinition quest : data.quests().values()) {
                if (quest.rewards().alignmentAction().isBlank()) {
                    continue;
                }
                statement.setString(1, trim(quest.id(), 64));
                statement.setString(2, trim(quest.rewards().alignmentAction(), 64));
                statement.setInt(3, bool(quest.rewards().alignmentUseCooldown()));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Each quest adds up to two rows to one shared batch, tagged "accept" and "complete".
     */
    private void saveQuestCutscenes(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO "
                + table("quest_cutscenes")
                + " (quest_id, cutscene_phase, enabled, title, subtitle, sound, delay_ticks)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (QuestDefinition quest : data.quests().values()) {
                saveQuestCutscene(statement, quest, "accept", quest.acceptCutscene());
                saveQuestCutscene(statement, quest, "complete", quest.completeCutscene());
            }
            statement.executeBatch();
        }
    }

    /**
     * Adds a row only when the cutscene reports playable(); a cutscene that is not playable is not
     * stored, so after a load it keeps the values the quest created it with.
     */
    private void saveQuestCutscene(PreparedStatement statement,
                                   QuestDefinition quest,
                                   String phase,
                                   QuestCutscene cutscene) throws SQLException {
        if (!cutscene.playable()) {
            return;
        }
        statement.setString(1, trim(quest.id(), 64));
        statement.setString(2, phase);
        statement.setInt(3, bool(cutscene.enabled()));
        statement.setString(4, trim(cutscene.title(), 191));
        statement.setString(5, trim(cutscene.subtitle(), 191));
        statement.setString(6, trim(cutscene.sound(), 64));
        statement.setInt(7, cutscene.delayTicks());
        statement.addBatch();
    }

    /**
     * Mirrors saveQuests for shop rewards, trimming the id to 64 characters and the name and
     * permission to 191.
     */
    private void saveShopRewards(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("shop_rewards")
                + " (reward_id, display_name, enabled, point_cost, cooldown_millis, purchase_limit, permission)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (ShopReward reward : data.shopRewards().values()) {
                statement.setString(1, trim(reward.id(), 64));
                statement.setString(2, trim(reward.displayName(), 191));
                statement.setInt(3, bool(reward.enabled()));
                statement.setInt(4, reward.pointCost());
                statement.setLong(5, reward.cooldownMillis());
                statement.setInt(6, reward.purchaseLimit());
                statement.setString(7, trim(reward.permission(), 191));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Each command's position in the reward's list becomes command_index; the text is not trimmed.
     */
    private void saveShopRewardCommands(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO "
                + table("shop_reward_commands") + " (reward_id, command_index, command_text) VALUES (?, ?, ?)")) {
            for (ShopReward reward : data.shopRewards().values()) {
                for (int index = 0; index < reward.commands().size(); index++) {
                    statement.setString(1, trim(reward.id(), 64));
                    statement.setInt(2, index);
                    statement.setString(3, reward.commands().get(index));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes the state's own key as state_key, the value that objective_progress rows refer to;
     * status is stored by enum name for QuestStatus.valueOf to read on load.
     */
    private void savePlayerStates(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("player_states")
                + " (state_key, player_uuid, quest_id, status, accepted_millis, completed_millis, cooldown_until_millis)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (PlayerQuestState state : data.playerStates().values()) {
                statement.setString(1, trim(state.key(), 191));
                statement.setString(2, state.playerId().toString());
                statement.setString(3, trim(state.questId(), 64));
                statement.setString(4, state.status().name());
                statement.setLong(5, state.acceptedMillis());
                statement.setLong(6, state.completedMillis());
                statement.setLong(7, state.cooldownUntilMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one row per entry in each state's progress map, keyed by the same trimmed state key
     * as player_states.
     */
    private void saveObjectiveProgress(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("objective_progress")
                + " (state_key, objective_id, progress) VALUES (?, ?, ?)")) {
            for (PlayerQuestState state : data.playerStates().values()) {
                for (Map.Entry<String, Double> entry : state.progress().entrySet()) {
                    statement.setString(1, trim(state.key(), 191));
                    statement.setString(2, trim(entry.getKey(), 64));
                    statement.setDouble(3, entry.getValue());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one row per metadata entry, repeating the record's key, player and quest on every
     * row; the value is untrimmed because its column uses the payload type.
     */
    private void saveRuntimeMetadata(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO %s (state_key, player_uuid, quest_id, metadata_key, metadata_value)
                VALUES (?, ?, ?, ?, ?)
                """.formatted(table("runtime_metadata")))) {
            for (QuestRuntimeRecord record : data.runtimeRecords().values()) {
                for (Map.Entry<String, String> entry : record.metadata().entrySet()) {
                    statement.setString(1, trim(record.key(), 191));
                    statement.setString(2, record.playerId().toString());
                    statement.setString(3, trim(record.questId(), 64));
                    statement.setString(4, trim(entry.getKey(), 191));
                    statement.setString(5, entry.getValue());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Normalizes each journal with QuestJournalSlots.normalizedCopy(..., 10) before writing, and
     * the position in that copy becomes slot_index.
     */
    private void saveQuestJournals(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO %s (player_uuid, slot_index, quest_id) VALUES (?, ?, ?)
                """.formatted(table("quest_journals")))) {
            for (Map.Entry<UUID, List<String>> entry : data.questJournals().entrySet()) {
                List<String> journal = QuestJournalSlots.normalizedCopy(entry.getValue(), 10);
                for (int index = 0; index < journal.size(); index++) {
                    statement.setString(1, entry.getKey().toString());
                    statement.setInt(2, index);
                    statement.setString(3, trim(journal.get(index), 64));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one row per player's tracked quest, with the quest id trimmed to 64 characters.
     */
    private void saveTrackedQuests(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO "
                + table("tracked_quests") + " (player_uuid, quest_id) VALUES (?, ?)")) {
            for (Map.Entry<UUID, String> entry : data.trackedQuests().entrySet()) {
                statement.setString(1, entry.getKey().toString());
                statement.setString(2, trim(entry.getValue(), 64));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Copies each account's three int balances unchanged, keyed by the account's own player id.
     */
    private void savePointAccounts(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("point_accounts")
                + " (player_uuid, available, lifetime, spent) VALUES (?, ?, ?, ?)")) {
            for (PointAccount account : data.pointAccounts().values()) {
                statement.setString(1, account.playerId().toString());
                statement.setInt(2, account.available());
                statement.setInt(3, account.lifetime());
                statement.setInt(4, account.spent());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one row per purchase record; see the purchases table key for the same-millisecond
     * case.
     */
    private void savePurchases(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("purchases")
                + " (player_uuid, reward_id, purchased_millis) VALUES (?, ?, ?)")) {
            for (PurchaseRecord purchase : data.purchases()) {
                statement.setString(1, purchase.playerId().toString());
                statement.setString(2, trim(purchase.rewardId(), 64));
                statement.setLong(3, purchase.purchasedMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * A null actor is written as an empty string because actor_uuid is NOT NULL; detail is left
     * untrimmed.
     */
    private void saveAudits(Connection connection, StormQuestsData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("audits")
                + " (id, actor_uuid, actor_name, action, target, detail, created_millis) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (QuestAuditRecord audit : data.audits()) {
                statement.setString(1, audit.id().toString());
                statement.setString(2, audit.actorId() == null ? "" : audit.actorId().toString());
                statement.setString(3, trim(audit.actorName(), 191));
                statement.setString(4, trim(audit.action(), 64));
                statement.setString(5, trim(audit.target(), 191));
                statement.setString(6, audit.detail());
                statement.setLong(7, audit.createdMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Empties every table with DELETE, which runs inside save's transaction so that a rollback
     * restores the rows. The list must name every table created in createTables: a table left out
     * would keep its old rows, and the new inserts could collide on its primary key.
     */
    private void deleteAllTables(Connection connection) throws SQLException {
        String[] tables = {"audits", "purchases", "point_accounts", "tracked_quests", "quest_journals",
                "runtime_metadata", "objective_progress",
                "player_states", "shop_reward_commands", "shop_rewards", "quest_cutscenes",
                "quest_alignment_rewards", "quest_reward_commands", "quest_objectives",
                "quest_mmo_requirements", "quest_prerequisites", "quests", "schema_meta"};
        try (Statement statement = connection.createStatement()) {
            for (String baseName : tables) {
                statement.executeUpdate("DELETE FROM " + table(baseName));
            }
        }
    }

    /**
     * Turns null or blank text into null and parses anything else; a malformed non-blank value
     * throws IllegalArgumentException, which fails the load.
     */
    private UUID parseNullableUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return UUID.fromString(raw);
    }

    /**
     * Encodes booleans for the INTEGER flag columns; the loaders read any nonzero value back as
     * true.
     */
    private int bool(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Maps a base name to the table name used in SQL by asking settings.tableName; the result is
     * concatenated into statement text, not bound as a parameter.
     */
    private String table(String baseName) {
        return settings.tableName(baseName);
    }

    /**
     * Cuts a string to a column width so inserts fit their VARCHAR limits, and turns null into the
     * empty string to satisfy NOT NULL. A 70-character id with maxLength 64 keeps its first 64
     * characters, while a 10-character one is returned unchanged.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Marks the storage unhealthy, keeps the message for lastFailureMessage, and logs it at
     * WARNING with the exception's stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
