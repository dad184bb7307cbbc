/*
 * Stores village memory in a SQL database over JDBC and writes summary YAML backups to disk. load
 * opens a connection from the settings, creates any missing tables, and fills a fresh
 * VillageMemoryData one table at a time. save replaces every table's contents inside one
 * transaction, so each save writes a full snapshot rather than an incremental change. backup never
 * touches the database: it writes counts and selected lists from the in-memory data into a
 * timestamped file. All three methods share the lastFailureMessage field, which a success clears
 * and a failure sets, and healthy and lastFailureMessage report it to callers.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Each public call opens its own connection and closes it through try-with-resources, so no
 * connection is held between calls.
 */
public final class SqlVillageMemoryStorage implements VillageMemoryStorage {
    /**
     * UTC and Locale.ROOT keep backup file names independent of the server's time zone and locale.
     * The resolution is one second, so two backups taken within the same second resolve to the
     * same file name.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    /**
     * An empty value means the last load, save or backup succeeded. healthy() tests isBlank, so a
     * new instance reports healthy before any call has been made.
     */
    private String lastFailureMessage = "";

    public SqlVillageMemoryStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public VillageMemoryData load() {
        // The result object is created before the connection so it can be returned even when
        // reading fails. If a read throws partway, the collections filled by earlier reads stay in
        // the returned object, and the failure shows only through lastFailureMessage and
        // healthy().
        VillageMemoryData data = new VillageMemoryData();
        try (Connection connection = settings.openConnection(dataFolder)) {
            // Creating missing tables before reading means a fresh database yields empty result
            // sets instead of errors about missing tables.
            createTables(connection);
            readVillages(connection, data);
            readVillageParts(connection, data);
            readRememberedBlocks(connection, data);
            readStableLearnCandidates(connection, data);
            readTemporarySupports(connection, data);
            readResources(connection, data);
            readContributions(connection, data);
            readAudits(connection, data);
            readMetadata(connection, data);
            // The failure message is cleared only after every read has succeeded.
            lastFailureMessage = "";
        } catch (SQLException exception) {
            recordFailure("Database VillageMemory load failed: " + exception.getMessage(), exception);
        }
        return data;
    }

    @Override
    public boolean save(VillageMemoryData data) {
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTables(connection);
            boolean oldAutoCommit = connection.getAutoCommit();
            // With auto-commit off, the deletes and all inserts below form one transaction.
            // createTables above runs before this point, so it stays outside that transaction.
            connection.setAutoCommit(false);
            try {
                // A save is a full replace: every table is emptied and then rewritten from data,
                // so rows for entries removed from memory disappear from the database.
                clearTables(connection);
                writeVillages(connection, data);
                writeVillageParts(connection, data);
                writeRememberedBlocks(connection, data);
                writeStableLearnCandidates(connection, data);
                writeTemporarySupports(connection, data);
                writeResources(connection, data);
                writeContributions(connection, data);
                writeAudits(connection, data);
                writeMetadata(connection, data);
                connection.commit();
                lastFailureMessage = "";
                return true;
            } catch (SQLException exception) {
                // Rolling back restores the rows deleted by clearTables, so the database keeps the
                // previous snapshot. If rollback itself throws, that exception replaces the
                // original one in the outer catch.
                connection.rollback();
                throw exception;
            } finally {
                // This runs after both commit and rollback, before try-with-resources closes the
                // connection, so the connection is closed with its original auto-commit mode.
                connection.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException exception) {
            // Failures are reported through the return value and lastFailureMessage instead of
            // being thrown to the caller.
            recordFailure("Database VillageMemory save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public File backup(VillageMemoryData data) {
        File backupFolder = new File(dataFolder, "backups");
        // The file name has the form villagememory-yyyyMMdd-HHmmss.yml, using the UTC formatter
        // above.
        File backupFile = new File(backupFolder, "villagememory-" + BACKUP_TIMESTAMP.format(Instant.now()) + ".yml");
        try {
            // An existing folder skips mkdirs. A false result from mkdirs while the folder is
            // still absent becomes an IOException, which the catch below records.
            if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
                throw new IOException("Could not create backup directory.");
            }
            YamlConfiguration yaml = new YamlConfiguration();
            // The top-level keys are counts. stockpiles counts villages that have a stockpile map,
            // not individual resource entries.
            yaml.set("villages", data.villages().size());
            // Parts are nested per village, so their counts are summed. For example, villages with
            // 3 and 2 parts give 5.
            yaml.set("village-parts", data.villageParts().values().stream().mapToInt(Map::size).sum());
            yaml.set("remembered-blocks", data.rememberedBlockCount());
            yaml.set("stockpiles", data.stockpiles().size());
            yaml.set("temporary-supports", data.temporarySupports().size());
            yaml.set("contributions", data.contributions().size());
            yaml.set("audits", data.audits().size());
            yaml.set("topology-revision", data.topologyRevision());
            // Each list section numbers its entries from 0 as path segments, such as
            // village-list.0 and village-list.1. The index is reset before every section.
            int index = 0;
            for (VillageRecord village : data.villages().values()) {
                String path = "village-list." + (index++);
                yaml.set(path + ".id", village.id()); yaml.set(path + ".name", village.name()); yaml.set(path + ".world", village.worldName());
                // The center is written as one "x,y,z" string, for example 10,64,-3, rather than
                // as three separate keys.
                yaml.set(path + ".center", village.centerX() + "," + village.centerY() + "," + village.centerZ());
                // getOrDefault with an empty map writes 0 for a village that has no parts or
                // remembered blocks.
                yaml.set(path + ".parts", data.villageParts().getOrDefault(village.id(), Map.of()).size());
                yaml.set(path + ".remembered-blocks", data.rememberedBlocks().getOrDefault(village.id(), Map.of()).size());
            }
            index = 0;
            // Parts are flattened across all villages into one list, and each entry's village-id
            // field keeps its owner.
            for (Map<String, VillagePart> parts : data.villageParts().values()) {
                for (VillagePart part : parts.values()) {
                    String path = "village-part-list." + (index++);
                    yaml.set(path + ".id", part.id()); yaml.set(path + ".village-id", part.villageId());
                    yaml.set(path + ".world", part.worldName());
                    yaml.set(path + ".center", part.centerX() + "," + part.centerY() + "," + part.centerZ());
                    yaml.set(path + ".radius", part.radius()); yaml.set(path + ".vertical-radius", part.verticalRadius());
                    yaml.set(path + ".source", part.source());
                }
            }
            index = 0;
            // Every remembered block is written individually, so the size of the backup grows with
            // the number of remembered blocks.
            for (Map<BlockPos, RememberedBlock> blocks : data.rememberedBlocks().values()) {
                for (RememberedBlock block : blocks.values()) {
                    String path = "remembered-block-list." + (index++);
                    yaml.set(path + ".village-id", block.villageId());
                    yaml.set(path + ".world", block.position().worldName()); yaml.set(path + ".x", block.position().x());
                    yaml.set(path + ".y", block.position().y()); yaml.set(path + ".z", block.position().z());
                    yaml.set(path + ".material", block.materialKey()); yaml.set(path + ".block-data", block.blockData());
                    yaml.set(path + ".group", block.materialGroup()); yaml.set(path + ".learned-millis", block.learnedMillis());
                }
            }
            index = 0;
            for (TemporarySupport support : data.temporarySupports().values()) {
                String path = "temporary-support-list." + (index++);
                yaml.set(path + ".village-id", support.villageId()); yaml.set(path + ".world", support.position().worldName());
                yaml.set(path + ".x", support.position().x()); yaml.set(path + ".y", support.position().y());
                yaml.set(path + ".z", support.position().z()); yaml.set(path + ".material", support.materialKey());
                yaml.set(path + ".placed-millis", support.placedMillis());
            }
            index = 0;
            // Each resource in a stockpile becomes its own entry. For example, a village with two
            // material groups produces two stockpile-list entries.
            for (Map.Entry<String, Map<String, Integer>> stock : data.stockpiles().entrySet()) {
                for (Map.Entry<String, Integer> resource : stock.getValue().entrySet()) {
                    String path = "stockpile-list." + (index++);
                    yaml.set(path + ".village-id", stock.getKey()); yaml.set(path + ".group", resource.getKey());
                    yaml.set(path + ".amount", resource.getValue());
                }
            }
            // Contributions and audits appear only as counts, and stable learn candidates do not
            // appear at all. Village radius, paused state and timestamps are not written, so this
            // file is a summary rather than a full copy of the data.
            yaml.save(backupFile);
            lastFailureMessage = "";
            return backupFile;
        } catch (IOException exception) {
            recordFailure("VillageMemory backup failed: " + exception.getMessage(), exception);
            return null;
        }
    }

    @Override public String description() { return settings.description(dataFolder); }

    /**
     * Health reflects only the most recent operation: one successful call after a failure makes
     * this true again.
     */
    @Override public boolean healthy() { return lastFailureMessage.isBlank(); }

    @Override public String lastFailureMessage() { return lastFailureMessage; }

    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables and their rows untouched. It also never
     * alters existing columns, so a column change here does not reach a table that already exists.
     */
    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(191) PRIMARY KEY,
                      name VARCHAR(191) NOT NULL,
                      world_name VARCHAR(191) NOT NULL,
                      center_x INT NOT NULL,
                      center_y INT NOT NULL,
                      center_z INT NOT NULL,
                      radius INT NOT NULL,
                      vertical_radius INT NOT NULL,
                      paused INT NOT NULL,
                      discovered_millis BIGINT NOT NULL,
                      last_snapshot_millis BIGINT NOT NULL
                    )
                    """.formatted(table("villages")));
            // village_parts has a source column and no paused column, unlike villages.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(191) PRIMARY KEY,
                      village_id VARCHAR(191) NOT NULL,
                      world_name VARCHAR(191) NOT NULL,
                      center_x INT NOT NULL,
                      center_y INT NOT NULL,
                      center_z INT NOT NULL,
                      radius INT NOT NULL,
                      vertical_radius INT NOT NULL,
                      discovered_millis BIGINT NOT NULL,
                      last_snapshot_millis BIGINT NOT NULL,
                      source VARCHAR(64) NOT NULL
                    )
                    """.formatted(table("village_parts")));
            // The primary key includes village_id, so the same world position can be remembered by
            // more than one village. The column type of block_data comes from
            // settings.payloadColumnType().
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      village_id VARCHAR(191) NOT NULL,
                      world_name VARCHAR(191) NOT NULL,
                      x INT NOT NULL,
                      y INT NOT NULL,
                      z INT NOT NULL,
                      material_key VARCHAR(191) NOT NULL,
                      block_data %s NOT NULL,
                      material_group VARCHAR(64) NOT NULL,
                      learned_millis BIGINT NOT NULL,
                      PRIMARY KEY (village_id, world_name, x, y, z)
                    )
                    """.formatted(table("remembered_blocks"), settings.payloadColumnType()));
            // Stable learn candidates are keyed by position alone, so each world position holds at
            // most one candidate, whichever village it belongs to. This matches the in-memory map
            // keyed by BlockPos.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      village_id VARCHAR(191) NOT NULL,
                      world_name VARCHAR(191) NOT NULL,
                      x INT NOT NULL,
                      y INT NOT NULL,
                      z INT NOT NULL,
                      material_key VARCHAR(191) NOT NULL,
                      block_data %s NOT NULL,
                      material_group VARCHAR(64) NOT NULL,
                      first_seen_millis BIGINT NOT NULL,
                      PRIMARY KEY (world_name, x, y, z)
                    )
                    """.formatted(table("stable_learn_candidates"), settings.payloadColumnType()));
            // Temporary supports are also keyed by position only, which matches the BlockPos-keyed
            // map they are read into.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      village_id VARCHAR(191) NOT NULL,
                      world_name VARCHAR(191) NOT NULL,
                      x INT NOT NULL,
                      y INT NOT NULL,
                      z INT NOT NULL,
                      material_key VARCHAR(191) NOT NULL,
                      placed_millis BIGINT NOT NULL,
                      PRIMARY KEY (world_name, x, y, z)
                    )
                    """.formatted(table("temporary_supports")));
            // The key allows one amount per village per material group.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      village_id VARCHAR(191) NOT NULL,
                      material_group VARCHAR(64) NOT NULL,
                      amount INT NOT NULL,
                      PRIMARY KEY (village_id, material_group)
                    )
                    """.formatted(table("resources")));
            // The key allows one row per village, player, action and day_key.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      village_id VARCHAR(191) NOT NULL,
                      player_uuid VARCHAR(36) NOT NULL,
                      player_name VARCHAR(191) NOT NULL,
                      action VARCHAR(64) NOT NULL,
                      day_key VARCHAR(16) NOT NULL,
                      amount INT NOT NULL,
                      last_millis BIGINT NOT NULL,
                      PRIMARY KEY (village_id, player_uuid, action, day_key)
                    )
                    """.formatted(table("contributions")));
            // actor_uuid is the only nullable column in the schema. writeAudits stores SQL NULL
            // when an audit has no actor.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(36) PRIMARY KEY,
                      village_id VARCHAR(191) NOT NULL,
                      actor_uuid VARCHAR(36),
                      actor_name VARCHAR(191) NOT NULL,
                      action VARCHAR(64) NOT NULL,
                      detail %s NOT NULL,
                      timestamp_millis BIGINT NOT NULL
                    )
                    """.formatted(table("audits"), settings.payloadColumnType()));
            // Metadata is stored as string key/value pairs. This class writes and reads only the
            // topology_revision key.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      data_key VARCHAR(191) PRIMARY KEY,
                      data_value VARCHAR(191) NOT NULL
                    )
                    """.formatted(table("metadata")));
        }
    }

    /**
     * This runs inside save's transaction and deletes every row from all nine tables while keeping
     * the schema. A rollback in save undoes all of these deletes.
     */
    private void clearTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM " + table("audits"));
            statement.executeUpdate("DELETE FROM " + table("contributions"));
            statement.executeUpdate("DELETE FROM " + table("resources"));
            statement.executeUpdate("DELETE FROM " + table("temporary_supports"));
            statement.executeUpdate("DELETE FROM " + table("stable_learn_candidates"));
            statement.executeUpdate("DELETE FROM " + table("remembered_blocks"));
            statement.executeUpdate("DELETE FROM " + table("village_parts"));
            statement.executeUpdate("DELETE FROM " + table("villages"));
            statement.executeUpdate("DELETE FROM " + table("metadata"));
        }
    }

    private void readVillages(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("villages") + " ORDER BY id")) {
            while (rows.next()) {
                VillageRecord village = new VillageRecord(
                        rows.getString("id"), rows.getString("name"), rows.getString("world_name"),
                        rows.getInt("center_x"), rows.getInt("center_y"), rows.getInt("center_z"),
                        rows.getInt("radius"), rows.getInt("vertical_radius"), rows.getInt("paused") != 0,
                        rows.getLong("discovered_millis"), rows.getLong("last_snapshot_millis"));
                data.villages().put(village.id(), village);
            }
        }
    }

    private void readVillageParts(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("village_parts") + " ORDER BY village_id, id")) {
            while (rows.next()) {
                VillagePart part = new VillagePart(
                        rows.getString("id"), rows.getString("village_id"), rows.getString("world_name"),
                        rows.getInt("center_x"), rows.getInt("center_y"), rows.getInt("center_z"),
                        rows.getInt("radius"), rows.getInt("vertical_radius"),
                        rows.getLong("discovered_millis"), rows.getLong("last_snapshot_millis"),
                        rows.getString("source"));
                data.parts(part.villageId()).put(part.id(), part);
            }
        }
    }

    private void readRememberedBlocks(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("remembered_blocks") + " ORDER BY village_id, y, x, z")) {
            while (rows.next()) {
                String villageId = rows.getString("village_id");
                BlockPos position = new BlockPos(rows.getString("world_name"), rows.getInt("x"), rows.getInt("y"), rows.getInt("z"));
                RememberedBlock block = new RememberedBlock(
                        villageId, position, rows.getString("material_key"), rows.getString("block_data"),
                        rows.getString("material_group"), rows.getLong("learned_millis"));
                // The inner map is created on the first block seen for a village. Later rows for
                // that village reuse it.
                data.rememberedBlocks().computeIfAbsent(villageId, ignored -> new LinkedHashMap<>()).put(position, block);
            }
        }
    }

    private void writeVillageParts(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("village_parts")
                + " (id, village_id, world_name, center_x, center_y, center_z, radius, vertical_radius, discovered_millis, last_snapshot_millis, source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (Map<String, VillagePart> parts : data.villageParts().values()) {
                for (VillagePart part : parts.values()) {
                    statement.setString(1, part.id());
                    statement.setString(2, part.villageId());
                    statement.setString(3, part.worldName());
                    statement.setInt(4, part.centerX());
                    statement.setInt(5, part.centerY());
                    statement.setInt(6, part.centerZ());
                    statement.setInt(7, part.radius());
                    statement.setInt(8, part.verticalRadius());
                    statement.setLong(9, part.discoveredMillis());
                    statement.setLong(10, part.lastSnapshotMillis());
                    statement.setString(11, part.source());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    private void readResources(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("resources") + " ORDER BY village_id, material_group")) {
            while (rows.next()) {
                // Each row becomes one entry in its village's stockpile map, keyed by material
                // group.
                data.stockpile(rows.getString("village_id")).put(rows.getString("material_group"), rows.getInt("amount"));
            }
        }
    }

    private void readTemporarySupports(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("temporary_supports") + " ORDER BY placed_millis")) {
            while (rows.next()) {
                BlockPos position = new BlockPos(rows.getString("world_name"), rows.getInt("x"), rows.getInt("y"), rows.getInt("z"));
                data.temporarySupports().put(position, new TemporarySupport(
                        rows.getString("village_id"), position, rows.getString("material_key"), rows.getLong("placed_millis")));
            }
        }
    }

    private void readStableLearnCandidates(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("stable_learn_candidates") + " ORDER BY first_seen_millis")) {
            while (rows.next()) {
                BlockPos position = new BlockPos(rows.getString("world_name"), rows.getInt("x"), rows.getInt("y"), rows.getInt("z"));
                data.stableLearnCandidates().put(position, new StableLearnCandidate(
                        rows.getString("village_id"), position, rows.getString("material_key"),
                        rows.getString("block_data"), rows.getString("material_group"), rows.getLong("first_seen_millis")));
            }
        }
    }

    private void readContributions(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("contributions") + " ORDER BY village_id, player_uuid")) {
            while (rows.next()) {
                // UUID.fromString throws IllegalArgumentException for a malformed player_uuid.
                // That is not an SQLException, so it propagates out of load instead of being
                // recorded.
                ContributionRecord record = new ContributionRecord(
                        rows.getString("village_id"), UUID.fromString(rows.getString("player_uuid")),
                        rows.getString("player_name"), rows.getString("action"), rows.getString("day_key"),
                        rows.getInt("amount"), rows.getLong("last_millis"));
                // Records are stored under record.key(). Rows that produce the same key overwrite
                // one another, and the last row read wins.
                data.contributions().put(record.key(), record);
            }
        }
    }

    private void readAudits(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("audits") + " ORDER BY timestamp_millis")) {
            while (rows.next()) {
                String actorUuid = rows.getString("actor_uuid");
                data.audits().add(new VillageAuditRecord(
                        UUID.fromString(rows.getString("id")), rows.getString("village_id"),
                        actorUuid == null || actorUuid.isBlank() ? null : UUID.fromString(actorUuid),
                        rows.getString("actor_name"), rows.getString("action"),
                        rows.getString("detail"), rows.getLong("timestamp_millis")));
            }
        }
    }

    /**
     * Keys other than topology_revision are ignored. If that row is missing, the revision keeps
     * the default set by VillageMemoryData.
     */
    private void readMetadata(Connection connection, VillageMemoryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table("metadata"))) {
            while (rows.next()) {
                if ("topology_revision".equals(rows.getString("data_key"))) {
                    try {
                        data.setTopologyRevision(Long.parseLong(rows.getString("data_value")));
                    } catch (NumberFormatException exception) {
                        // A non-numeric value is only logged as a warning. It does not set
                        // lastFailureMessage, so the load still counts as a success.
                        logger.warning("Ignoring invalid VillageMemory topology revision metadata.");
                    }
                }
            }
        }
    }

    private void writeVillages(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("villages")
                + " (id, name, world_name, center_x, center_y, center_z, radius, vertical_radius, paused, discovered_millis, last_snapshot_millis) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (VillageRecord village : data.villages().values()) {
                statement.setString(1, village.id());
                statement.setString(2, village.name());
                statement.setString(3, village.worldName());
                statement.setInt(4, village.centerX());
                statement.setInt(5, village.centerY());
                statement.setInt(6, village.centerZ());
                statement.setInt(7, village.radius());
                statement.setInt(8, village.verticalRadius());
                // The boolean is stored as 1 or 0 in the INT column, and readVillages turns it
                // back into a boolean.
                statement.setInt(9, village.paused() ? 1 : 0);
                statement.setLong(10, village.discoveredMillis());
                statement.setLong(11, village.lastSnapshotMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void writeRememberedBlocks(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("remembered_blocks")
                + " (village_id, world_name, x, y, z, material_key, block_data, material_group, learned_millis) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (Map<BlockPos, RememberedBlock> blocks : data.rememberedBlocks().values()) {
                for (RememberedBlock block : blocks.values()) {
                    // The village id comes from the block itself, not from the outer map's key, so
                    // each row carries the block's own owner.
                    statement.setString(1, block.villageId());
                    statement.setString(2, block.position().worldName());
                    statement.setInt(3, block.position().x());
                    statement.setInt(4, block.position().y());
                    statement.setInt(5, block.position().z());
                    statement.setString(6, block.materialKey());
                    statement.setString(7, block.blockData());
                    statement.setString(8, block.materialGroup());
                    statement.setLong(9, block.learnedMillis());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    private void writeResources(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("resources")
                + " (village_id, material_group, amount) VALUES (?, ?, ?)")) {
            for (Map.Entry<String, Map<String, Integer>> village : data.stockpiles().entrySet()) {
                for (Map.Entry<String, Integer> stock : village.getValue().entrySet()) {
                    statement.setString(1, village.getKey());
                    statement.setString(2, stock.getKey());
                    statement.setInt(3, stock.getValue());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    private void writeStableLearnCandidates(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("stable_learn_candidates")
                + " (village_id, world_name, x, y, z, material_key, block_data, material_group, first_seen_millis) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (StableLearnCandidate candidate : data.stableLearnCandidates().values()) {
                // Candidates carry their own village id. The map's BlockPos key guarantees at most
                // one row per position, which the position-only primary key requires.
                statement.setString(1, candidate.villageId());
                statement.setString(2, candidate.position().worldName());
                statement.setInt(3, candidate.position().x());
                statement.setInt(4, candidate.position().y());
                statement.setInt(5, candidate.position().z());
                statement.setString(6, candidate.materialKey());
                statement.setString(7, candidate.blockData());
                statement.setString(8, candidate.materialGroup());
                statement.setLong(9, candidate.firstSeenMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void writeTemporarySupports(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("temporary_supports")
                + " (village_id, world_name, x, y, z, material_key, placed_millis) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            // Supports are written from the map keyed by BlockPos, so no two rows share a position
            // under the table's primary key.
            for (TemporarySupport support : data.temporarySupports().values()) {
                statement.setString(1, support.villageId());
                statement.setString(2, support.position().worldName());
                statement.setInt(3, support.position().x());
                statement.setInt(4, support.position().y());
                statement.setInt(5, support.position().z());
                statement.setString(6, support.materialKey());
                statement.setLong(7, support.placedMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void writeContributions(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("contributions")
                + " (village_id, player_uuid, player_name, action, day_key, amount, last_millis) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (ContributionRecord record : data.contributions().values()) {
                statement.setString(1, record.villageId());
                // The UUID is written in its standard 36-character text form, which fits
                // VARCHAR(36) and is parsed again by readContributions.
                statement.setString(2, record.playerId().toString());
                statement.setString(3, record.playerName());
                statement.setString(4, record.action());
                statement.setString(5, record.dayKey());
                statement.setInt(6, record.amount());
                statement.setLong(7, record.lastMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void writeAudits(Connection connection, VillageMemoryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("audits")
                + " (id, village_id, actor_uuid, actor_name, action, detail, timestamp_millis) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            // Only the most recent 10,000 audit entries are persisted.
            int start = Math.max(0, data.audits().size() - 10_000);
            // For example, 12,500 audits give start 2,500, and indexes 2,500 to 12,499 are
            // written. With fewer than 10,000 audits, start is 0 and all of them are written. The
            // in-memory list is not trimmed here, so only the next load shrinks it.
            for (int index = start; index < data.audits().size(); index++) {
                VillageAuditRecord audit = data.audits().get(index);
                statement.setString(1, audit.id().toString());
                statement.setString(2, audit.villageId());
                // A null actor becomes SQL NULL, which is allowed only because actor_uuid is the
                // one nullable column.
                statement.setString(3, audit.actorId() == null ? null : audit.actorId().toString());
                statement.setString(4, audit.actorName());
                statement.setString(5, audit.action());
                statement.setString(6, audit.detail());
                statement.setLong(7, audit.timestampMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void writeMetadata(Connection connection, VillageMemoryData data) throws SQLException {
        // Exactly one row is written. clearTables emptied metadata earlier in the same
        // transaction, so the primary key on data_key cannot collide.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table("metadata")
                + " (data_key, data_value) VALUES (?, ?)")) {
            statement.setString(1, "topology_revision");
            statement.setString(2, Long.toString(data.topologyRevision()));
            statement.addBatch();
            statement.executeBatch();
        }
    }

    private String table(String baseName) {
        // Every SQL statement in this class builds its table names through this method, so the
        // settings control all table names in one place.
        return settings.tableName(baseName);
    }

    private void recordFailure(String message, Exception exception) {
        // The message is stored before logging, so healthy() turns false even if logging fails.
        // The message is logged at SEVERE together with the exception's stack trace.
        lastFailureMessage = message;
        logger.log(Level.SEVERE, message, exception);
    }
}
