/*
 * Persists a whole CommandFoundryData snapshot to SQL tables whose connection, table names and
 * payload column type all come from DatabaseStorageSettings. load opens a connection, creates or
 * migrates the tables, then reads each table into a fresh data object section by section, with
 * kits read before their items and commands. save replaces everything in one transaction: it
 * empties every table, re-inserts every record through batched prepared statements, and rolls back
 * if any step throws. load and save both clear and then update the shared health flag and failure
 * message, which recordFailure sets and the accessors report. backup writes a YAML copy instead of
 * touching the database.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each public call opens and closes its own connection, so the only state kept between calls is
 * the health flag and the last failure message.
 */
public final class SqlCommandFoundryStorage implements CommandFoundryStorage {
    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    /**
     * Starts true and is set back to true at the start of each load and save; only recordFailure
     * sets it false, and backup does not reset it first.
     */
    private boolean healthy = true;
    /**
     * Holds the message from the latest recordFailure call; load and save clear it before they do
     * any work.
     */
    private String lastFailureMessage = "";

    public SqlCommandFoundryStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public CommandFoundryData load() {
        // Clearing the status first means a successful call reports healthy again even after an
        // earlier failure.
        healthy = true;
        lastFailureMessage = "";
        // Created before the connection opens so a failure still returns an object: it holds
        // whichever sections were read before the exception, or none if the connection could not
        // be opened.
        CommandFoundryData data = new CommandFoundryData();
        try (Connection connection = settings.openConnection(dataFolder)) {
            // Creating and migrating tables on every load lets both an empty database and one with
            // an older players layout be read with the full column set.
            createTables(connection);
            loadSchema(connection, data);
            loadPlayers(connection, data);
            loadHomes(connection, data);
            loadWarps(connection, data);
            loadSpawns(connection, data);
            loadKits(connection, data);
            // Items and commands are attached to kits already present in data.kits(), so these two
            // calls must stay after loadKits.
            loadKitItems(connection, data);
            loadKitCommands(connection, data);
            loadKitCooldowns(connection, data);
            loadBackLocations(connection, data);
            loadMail(connection, data);
            loadIgnores(connection, data);
            loadPunishments(connection, data);
            loadJails(connection, data);
            loadAudits(connection, data);
        } catch (SQLException exception) {
            // Only SQLException is handled here; a malformed UUID string or an unknown punishment
            // type raises an unchecked exception, which leaves this method instead of being
            // recorded.
            recordFailure("Database CommandFoundry load failed: " + exception.getMessage(), exception);
        }
        return data;
    }

    @Override
    public boolean save(CommandFoundryData data) {
        healthy = true;
        lastFailureMessage = "";
        // Tables are created here too, so a save against an empty database works without a prior
        // load.
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTables(connection);
            // The previous auto-commit mode is remembered so the finally block can put the
            // connection back as it was before it is closed.
            boolean oldAutoCommit = connection.getAutoCommit();
            // With auto-commit off, the deletes and all the inserts commit or roll back together,
            // so the snapshot is replaced as a whole or not at all.
            connection.setAutoCommit(false);
            try {
                // Every table is emptied before inserting because save writes the full snapshot;
                // records removed from data disappear from the database only through this delete.
                deleteAllTables(connection);
                saveSchema(connection, data);
                savePlayers(connection, data);
                saveHomes(connection, data);
                saveWarps(connection, data);
                saveSpawns(connection, data);
                saveKits(connection, data);
                saveKitCooldowns(connection, data);
                saveBackLocations(connection, data);
                saveMail(connection, data);
                saveIgnores(connection, data);
                savePunishments(connection, data);
                saveJails(connection, data);
                saveAudits(connection, data);
                // Nothing written above is made permanent until this commit succeeds.
                connection.commit();
            } catch (SQLException exception) {
                // Rollback restores the rows deleted above; the exception is rethrown so the outer
                // handler records it and save returns false.
                connection.rollback();
                throw exception;
            } finally {
                // Runs on both success and failure, after commit or rollback, so the mode change
                // never outlives this call.
                connection.setAutoCommit(oldAutoCommit);
            }
            // Reached only after commit succeeded and auto-commit was restored.
            return true;
        } catch (SQLException exception) {
            recordFailure("Database CommandFoundry save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(CommandFoundryData data) {
        try {
            // The backup goes to a backups folder under the data folder in YAML form and never
            // touches the database, so it can still be written when the database is unreachable.
            File backupFolder = new File(dataFolder, "backups");
            Files.createDirectories(backupFolder.toPath());
            // Returns whatever the YAML storage's save reports; only an IOException from creating
            // the folder is recorded as a failure here.
            return new YamlCommandFoundryStorage(backupFolder, logger).save(data);
        } catch (IOException exception) {
            recordFailure("Database CommandFoundry backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
        // The description text is built entirely by the settings object from the data folder.
        return settings.description(dataFolder);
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
     * Every CREATE uses IF NOT EXISTS, so running this on each load and save leaves existing
     * tables untouched; the VARCHAR widths here are the limits that the trim calls in the save
     * methods cut strings to.
     */
    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      schema_key VARCHAR(64) PRIMARY KEY,
                      schema_value VARCHAR(191) NOT NULL
                    )
                    """.formatted(table("schema_meta")));
            // Boolean flags are stored as INTEGER 0 or 1 through bool and read back as
            // nonzero-is-true; the defaults on the later columns match those that
            // migratePlayerColumns adds.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      uuid VARCHAR(36) PRIMARY KEY,
                      name VARCHAR(191) NOT NULL,
                      nickname VARCHAR(191) NOT NULL,
                      afk INTEGER NOT NULL,
                      vanished INTEGER NOT NULL,
                      god INTEGER NOT NULL,
                      flight INTEGER NOT NULL,
                      frozen INTEGER NOT NULL,
                      social_spy INTEGER NOT NULL,
                      command_spy INTEGER NOT NULL,
                      messages_enabled INTEGER NOT NULL DEFAULT 1,
                      teleport_requests_enabled INTEGER NOT NULL DEFAULT 1,
                      teleport_auto_accept INTEGER NOT NULL DEFAULT 0,
                      player_time_ticks BIGINT NOT NULL DEFAULT -1,
                      player_weather VARCHAR(16) NOT NULL DEFAULT '',
                      unlimited_materials VARCHAR(1000) NOT NULL DEFAULT '',
                      jail_name VARCHAR(64) NOT NULL,
                      first_seen_millis BIGINT NOT NULL,
                      last_seen_millis BIGINT NOT NULL,
                      last_world VARCHAR(191) NOT NULL DEFAULT '',
                      last_x DOUBLE PRECISION NOT NULL DEFAULT 0,
                      last_y DOUBLE PRECISION NOT NULL DEFAULT 0,
                      last_z DOUBLE PRECISION NOT NULL DEFAULT 0,
                      last_yaw REAL NOT NULL DEFAULT 0,
                      last_pitch REAL NOT NULL DEFAULT 0
                    )
                    """.formatted(table("players")));
            // Runs right after the players CREATE: on a table just created every column already
            // exists and nothing is altered, while on an older table each missing column is added
            // with the same default.
            migratePlayerColumns(connection);
            // Homes have an owner and a name plus the six shared location columns that
            // locationTable appends.
            statement.execute(locationTable("homes", """
                      owner_uuid VARCHAR(36) NOT NULL,
                      home_name VARCHAR(64) NOT NULL,
                      created_millis BIGINT NOT NULL,
                      updated_millis BIGINT NOT NULL,
                    """));
            statement.execute(locationTable("warps", """
                      warp_name VARCHAR(64) PRIMARY KEY,
                      permission VARCHAR(191) NOT NULL,
                      created_millis BIGINT NOT NULL,
                      updated_millis BIGINT NOT NULL,
                    """));
            // One spawn row per scope, which is the primary key.
            statement.execute(locationTable("spawns", """
                      scope VARCHAR(64) PRIMARY KEY,
                      updated_millis BIGINT NOT NULL,
                    """));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      kit_name VARCHAR(64) PRIMARY KEY,
                      display_name VARCHAR(191) NOT NULL,
                      cooldown_millis BIGINT NOT NULL,
                      permission VARCHAR(191) NOT NULL,
                      one_time INTEGER NOT NULL
                    )
                    """.formatted(table("kits")));
            // The payload column type is taken from settings rather than fixed here; item payloads
            // are the only kit strings the save path writes without trimming, and item_index keeps
            // their order within a kit.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      kit_name VARCHAR(64) NOT NULL,
                      item_index INTEGER NOT NULL,
                      payload %s NOT NULL,
                      PRIMARY KEY (kit_name, item_index)
                    )
                    """.formatted(table("kit_items"), settings.payloadColumnType()));
            // command_index keeps the order of a kit's commands, matching the list positions used
            // when saving.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      kit_name VARCHAR(64) NOT NULL,
                      command_index INTEGER NOT NULL,
                      command_text VARCHAR(512) NOT NULL,
                      PRIMARY KEY (kit_name, command_index)
                    )
                    """.formatted(table("kit_commands")));
            // Each cooldown is one opaque key string with the time in milliseconds at which it
            // becomes available.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      cooldown_key VARCHAR(191) PRIMARY KEY,
                      available_millis BIGINT NOT NULL
                    )
                    """.formatted(table("kit_cooldowns")));
            // One back location per player, keyed by player UUID.
            statement.execute(locationTable("back_locations", """
                      player_uuid VARCHAR(36) PRIMARY KEY,
                    """));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(36) PRIMARY KEY,
                      sender_uuid VARCHAR(36) NOT NULL,
                      sender_name VARCHAR(191) NOT NULL,
                      recipient_uuid VARCHAR(36) NOT NULL,
                      message VARCHAR(512) NOT NULL,
                      created_millis BIGINT NOT NULL,
                      read_flag INTEGER NOT NULL
                    )
                    """.formatted(table("mail")));
            // Each ignore is stored as a single key string; the table has no other columns.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      ignore_key VARCHAR(191) PRIMARY KEY
                    )
                    """.formatted(table("ignores")));
            // Punishment type is stored as the enum constant name, and an expiry plus an active
            // flag are kept per row.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(36) PRIMARY KEY,
                      type VARCHAR(32) NOT NULL,
                      target_uuid VARCHAR(36) NOT NULL,
                      target_name VARCHAR(191) NOT NULL,
                      actor_uuid VARCHAR(36) NOT NULL,
                      actor_name VARCHAR(191) NOT NULL,
                      reason VARCHAR(1000) NOT NULL,
                      created_millis BIGINT NOT NULL,
                      expires_millis BIGINT NOT NULL,
                      active INTEGER NOT NULL
                    )
                    """.formatted(table("punishments")));
            // Jails use the jail name as primary key plus the shared location columns.
            statement.execute(locationTable("jails", """
                      jail_name VARCHAR(64) PRIMARY KEY,
                      created_millis BIGINT NOT NULL,
                    """));
            // Audit rows are read back ordered by created_millis, so the stored order of inserts
            // does not matter.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(36) PRIMARY KEY,
                      actor_uuid VARCHAR(36) NOT NULL,
                      actor_name VARCHAR(191) NOT NULL,
                      action VARCHAR(64) NOT NULL,
                      target VARCHAR(191) NOT NULL,
                      detail VARCHAR(1000) NOT NULL,
                      created_millis BIGINT NOT NULL
                    )
                    """.formatted(table("audits")));
        }
    }

    /**
     * Builds a CREATE statement with the table's own columns first and the six shared location
     * columns last; every prefixColumns text ends with a comma so the joined list stays valid. The
     * spawns call, for example, yields scope, updated_millis, world, x, y, z, yaw, pitch.
     */
    private String locationTable(String baseName, String prefixColumns) {
        return """
                CREATE TABLE IF NOT EXISTS %s (
                %s
                  world VARCHAR(191) NOT NULL,
                  x DOUBLE PRECISION NOT NULL,
                  y DOUBLE PRECISION NOT NULL,
                  z DOUBLE PRECISION NOT NULL,
                  yaw REAL NOT NULL,
                  pitch REAL NOT NULL
                )
                """.formatted(table(baseName), prefixColumns);
    }

    /**
     * Lists the players columns beyond the original layout; each call does nothing when the column
     * is present, so repeated startups are harmless.
     */
    private void migratePlayerColumns(Connection connection) throws SQLException {
        addColumnIfMissing(connection, table("players"), "messages_enabled", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(connection, table("players"), "teleport_requests_enabled", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(connection, table("players"), "teleport_auto_accept", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(connection, table("players"), "player_time_ticks", "BIGINT NOT NULL DEFAULT -1");
        addColumnIfMissing(connection, table("players"), "player_weather", "VARCHAR(16) NOT NULL DEFAULT ''");
        addColumnIfMissing(connection, table("players"), "unlimited_materials", "VARCHAR(1000) NOT NULL DEFAULT ''");
        addColumnIfMissing(connection, table("players"), "last_world", "VARCHAR(191) NOT NULL DEFAULT ''");
        addColumnIfMissing(connection, table("players"), "last_x", "DOUBLE PRECISION NOT NULL DEFAULT 0");
        addColumnIfMissing(connection, table("players"), "last_y", "DOUBLE PRECISION NOT NULL DEFAULT 0");
        addColumnIfMissing(connection, table("players"), "last_z", "DOUBLE PRECISION NOT NULL DEFAULT 0");
        addColumnIfMissing(connection, table("players"), "last_yaw", "REAL NOT NULL DEFAULT 0");
        addColumnIfMissing(connection, table("players"), "last_pitch", "REAL NOT NULL DEFAULT 0");
    }

    /**
     * Detects a column from the metadata of a query that returns no rows instead of a catalog
     * lookup, and compares names ignoring case because databases may report identifiers in a
     * different case than they were written.
     */
    private void addColumnIfMissing(Connection connection, String tableName, String columnName, String definition)
            throws SQLException {
        // Empty result; only the column metadata is inspected.
        try (Statement select = connection.createStatement();
             ResultSet rows = select.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0")) {
            ResultSetMetaData metadata = rows.getMetaData();
            for (int index = 1; index <= metadata.getColumnCount(); index++) {
                // A match means the column exists and no ALTER is issued.
                if (metadata.getColumnName(index).equalsIgnoreCase(columnName)) {
                    return;
                }
            }
        }
        // Only reached when no column matched; the names and definition are concatenated into the
        // SQL text, so they must be fixed strings like those in migratePlayerColumns.
        try (Statement alter = connection.createStatement()) {
            alter.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + definition);
        }
    }

    /**
     * Reads the single version row. If the row is absent the data keeps whatever version it was
     * constructed with; a stored value that is not a number falls back to version 1.
     */
    private void loadSchema(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT schema_value FROM " + table("schema_meta") + " WHERE schema_key = 'version'");
                ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                data.setSchemaVersion(Integer.parseInt(resultSet.getString("schema_value")));
            }
        } catch (NumberFormatException exception) {
            // Only the parse can throw NumberFormatException here, so this fallback applies only
            // to a present but non-numeric value.
            data.setSchemaVersion(1);
        }
    }

    /**
     * Builds one profile per row and keys the players map by the parsed UUID.
     */
    private void loadPlayers(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("players"))) {
            while (rows.next()) {
                UUID uuid = UUID.fromString(rows.getString("uuid"));
                PlayerProfile profile = new PlayerProfile(uuid, rows.getString("name"), rows.getLong("first_seen_millis"));
                profile.setNickname(rows.getString("nickname"));
                profile.setAfk(rows.getInt("afk") != 0);
                profile.setVanished(rows.getInt("vanished") != 0);
                profile.setGod(rows.getInt("god") != 0);
                profile.setFlight(rows.getInt("flight") != 0);
                profile.setFrozen(rows.getInt("frozen") != 0);
                profile.setSocialSpy(rows.getInt("social_spy") != 0);
                profile.setCommandSpy(rows.getInt("command_spy") != 0);
                profile.setMessagesEnabled(rows.getInt("messages_enabled") != 0);
                profile.setTeleportRequestsEnabled(rows.getInt("teleport_requests_enabled") != 0);
                profile.setTeleportAutoAccept(rows.getInt("teleport_auto_accept") != 0);
                profile.setPlayerTimeTicks(rows.getLong("player_time_ticks"));
                profile.setPlayerWeather(rows.getString("player_weather"));
                // Reverses the comma join used in savePlayers; blank pieces are dropped, so an
                // empty column gives no materials instead of one empty entry, and "A,B" gives the
                // two entries A and B.
                profile.unlimitedMaterials().addAll(Arrays.stream(rows.getString("unlimited_materials").split(","))
                        .filter(value -> !value.isBlank())
                        .toList());
                profile.setJailName(rows.getString("jail_name"));
                profile.setLastSeenMillis(rows.getLong("last_seen_millis"));
                // A blank world is how savePlayers stores a missing location, so such rows get no
                // last location instead of one at 0, 0, 0.
                String lastWorld = rows.getString("last_world");
                if (lastWorld != null && !lastWorld.isBlank()) {
                    profile.setLastLocation(new StoredLocation(
                            lastWorld,
                            rows.getDouble("last_x"),
                            rows.getDouble("last_y"),
                            rows.getDouble("last_z"),
                            rows.getFloat("last_yaw"),
                            rows.getFloat("last_pitch")));
                }
                // A repeated UUID would overwrite the earlier profile, though the primary key
                // keeps uuid unique in the table.
                data.players().put(uuid, profile);
            }
        }
    }

    /**
     * The map key comes from home.key(), so two rows that produce the same key leave only the last
     * one read.
     */
    private void loadHomes(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("homes"))) {
            while (rows.next()) {
                HomeRecord home = new HomeRecord(
                        UUID.fromString(rows.getString("owner_uuid")),
                        rows.getString("home_name"),
                        location(rows),
                        rows.getLong("created_millis"),
                        rows.getLong("updated_millis"));
                data.homes().put(home.key(), home);
            }
        }
    }

    /**
     * Warps are keyed by warp.key() in the same way homes are.
     */
    private void loadWarps(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("warps"))) {
            while (rows.next()) {
                WarpRecord warp = new WarpRecord(
                        rows.getString("warp_name"),
                        location(rows),
                        rows.getString("permission"),
                        rows.getLong("created_millis"),
                        rows.getLong("updated_millis"));
                data.warps().put(warp.key(), warp);
            }
        }
    }

    /**
     * Spawns are keyed by spawn.key(), built from the stored scope.
     */
    private void loadSpawns(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("spawns"))) {
            while (rows.next()) {
                SpawnRecord spawn = new SpawnRecord(
                        rows.getString("scope"),
                        location(rows),
                        rows.getLong("updated_millis"));
                data.spawns().put(spawn.key(), spawn);
            }
        }
    }

    /**
     * Kits start with the lists their constructor gives them; loadKitItems and loadKitCommands
     * fill those lists afterward.
     */
    private void loadKits(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("kits"))) {
            while (rows.next()) {
                KitRecord kit = new KitRecord(
                        rows.getString("kit_name"),
                        rows.getString("display_name"),
                        rows.getLong("cooldown_millis"),
                        rows.getString("permission"),
                        rows.getInt("one_time") != 0);
                data.kits().put(kit.key(), kit);
            }
        }
    }

    private void loadKitItems(Connection connection, CommandFoundryData data) throws SQLException {
        // ORDER BY item_index makes append order follow the saved indexes, so items saved at 0, 1
        // and 2 come back in that order.
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT kit_name, payload FROM " + table("kit_items") + " ORDER BY item_index")) {
            while (rows.next()) {
                // The stored kit_name is used directly as the map key; rows whose kit was not
                // loaded are skipped without error.
                KitRecord kit = data.kits().get(rows.getString("kit_name"));
                if (kit != null) {
                    kit.itemPayloads().add(rows.getString("payload"));
                }
            }
        }
    }

    private void loadKitCommands(Connection connection, CommandFoundryData data) throws SQLException {
        // Commands are appended in command_index order, the same way items are.
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT kit_name, command_text FROM " + table("kit_commands") + " ORDER BY command_index")) {
            while (rows.next()) {
                KitRecord kit = data.kits().get(rows.getString("kit_name"));
                if (kit != null) {
                    kit.commands().add(rows.getString("command_text"));
                }
            }
        }
    }

    private void loadKitCooldowns(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT cooldown_key, available_millis FROM " + table("kit_cooldowns"))) {
            while (rows.next()) {
                // The stored available time is copied as is; nothing here compares it with the
                // current time.
                data.kitCooldowns().put(rows.getString("cooldown_key"), rows.getLong("available_millis"));
            }
        }
    }

    private void loadBackLocations(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("back_locations"))) {
            while (rows.next()) {
                // The shared location columns are read through location, keyed by player UUID.
                data.backLocations().put(UUID.fromString(rows.getString("player_uuid")), location(rows));
            }
        }
    }

    private void loadMail(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("mail") + " ORDER BY created_millis")) {
            while (rows.next()) {
                // The sender may be stored as an empty string, which parseNullableUuid turns back
                // into null; id and recipient must be valid UUID strings.
                data.mail().add(new MailRecord(
                        UUID.fromString(rows.getString("id")),
                        parseNullableUuid(rows.getString("sender_uuid")),
                        rows.getString("sender_name"),
                        UUID.fromString(rows.getString("recipient_uuid")),
                        rows.getString("message"),
                        rows.getLong("created_millis"),
                        rows.getInt("read_flag") != 0));
            }
        }
    }

    private void loadIgnores(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT ignore_key FROM " + table("ignores"))) {
            while (rows.next()) {
                data.ignores().add(rows.getString("ignore_key"));
            }
        }
    }

    private void loadPunishments(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("punishments") + " ORDER BY created_millis")) {
            while (rows.next()) {
                // type must exactly match a PunishmentType constant name, which holds for rows
                // written by savePunishments since it stores type().name().
                data.punishments().add(new PunishmentRecord(
                        UUID.fromString(rows.getString("id")),
                        PunishmentType.valueOf(rows.getString("type")),
                        UUID.fromString(rows.getString("target_uuid")),
                        rows.getString("target_name"),
                        parseNullableUuid(rows.getString("actor_uuid")),
                        rows.getString("actor_name"),
                        rows.getString("reason"),
                        rows.getLong("created_millis"),
                        rows.getLong("expires_millis"),
                        rows.getInt("active") != 0));
            }
        }
    }

    private void loadJails(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("jails"))) {
            while (rows.next()) {
                // Jails are keyed by jail.key(), built from the stored name.
                JailRecord jail = new JailRecord(rows.getString("jail_name"), location(rows), rows.getLong("created_millis"));
                data.jails().put(jail.key(), jail);
            }
        }
    }

    private void loadAudits(Connection connection, CommandFoundryData data) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + table("audits") + " ORDER BY created_millis")) {
            while (rows.next()) {
                // An empty actor string becomes a null actor, the inverse of saveAudits.
                data.audits().add(new AuditRecord(
                        UUID.fromString(rows.getString("id")),
                        parseNullableUuid(rows.getString("actor_uuid")),
                        rows.getString("actor_name"),
                        rows.getString("action"),
                        rows.getString("target"),
                        rows.getString("detail"),
                        rows.getLong("created_millis")));
            }
        }
    }

    /**
     * Writes the single version row; deleteAllTables has already emptied schema_meta, so the plain
     * INSERT cannot collide with an older row.
     */
    private void saveSchema(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("schema_meta") + " (schema_key, schema_value) VALUES (?, ?)")) {
            statement.setString(1, "version");
            statement.setString(2, Integer.toString(data.schemaVersion()));
            statement.executeUpdate();
        }
    }

    /**
     * One prepared statement is reused for every profile; parameters are overwritten per row and
     * each row is queued with addBatch.
     */
    private void savePlayers(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("players")
                        + " (uuid, name, nickname, afk, vanished, god, flight, frozen, social_spy, command_spy, messages_enabled, teleport_requests_enabled, teleport_auto_accept, player_time_ticks, player_weather, unlimited_materials, jail_name, first_seen_millis, last_seen_millis, last_world, last_x, last_y, last_z, last_yaw, last_pitch)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (PlayerProfile profile : data.players().values()) {
                statement.setString(1, profile.uuid().toString());
                // Names are cut to 191 characters to fit the column width declared in
                // createTables.
                statement.setString(2, trim(profile.name(), 191));
                statement.setString(3, trim(profile.nickname(), 191));
                statement.setInt(4, bool(profile.afk()));
                statement.setInt(5, bool(profile.vanished()));
                statement.setInt(6, bool(profile.god()));
                statement.setInt(7, bool(profile.flight()));
                statement.setInt(8, bool(profile.frozen()));
                statement.setInt(9, bool(profile.socialSpy()));
                statement.setInt(10, bool(profile.commandSpy()));
                statement.setInt(11, bool(profile.messagesEnabled()));
                statement.setInt(12, bool(profile.teleportRequestsEnabled()));
                statement.setInt(13, bool(profile.teleportAutoAccept()));
                statement.setLong(14, profile.playerTimeTicks());
                statement.setString(15, trim(profile.playerWeather(), 16));
                // Materials are joined with commas, the inverse of the split in loadPlayers; the
                // joined text is cut at 1000 characters, so anything past that length is not
                // stored.
                statement.setString(16, trim(String.join(",", profile.unlimitedMaterials()), 1000));
                statement.setString(17, trim(profile.jailName(), 64));
                statement.setLong(18, profile.firstSeenMillis());
                statement.setLong(19, profile.lastSeenMillis());
                StoredLocation lastLocation = profile.lastLocation();
                // A missing location is stored as a blank world and zero coordinates, which
                // loadPlayers reads back as no location.
                if (lastLocation == null) {
                    statement.setString(20, "");
                    statement.setDouble(21, 0);
                    statement.setDouble(22, 0);
                    statement.setDouble(23, 0);
                    statement.setFloat(24, 0);
                    statement.setFloat(25, 0);
                } else {
                    // Fills parameters 20 through 25 with world, x, y, z, yaw and pitch.
                    setLocation(statement, 20, lastLocation);
                }
                statement.addBatch();
            }
            // All queued rows are sent in one batch; an empty players map sends an empty batch.
            statement.executeBatch();
        }
    }

    private void saveHomes(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("homes")
                        + " (owner_uuid, home_name, created_millis, updated_millis, world, x, y, z, yaw, pitch)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (HomeRecord home : data.homes().values()) {
                statement.setString(1, home.ownerId().toString());
                statement.setString(2, trim(home.name(), 64));
                statement.setLong(3, home.createdMillis());
                statement.setLong(4, home.updatedMillis());
                // Fills parameters 5 through 10 with the home's location.
                setLocation(statement, 5, home.location());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveWarps(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("warps")
                        + " (warp_name, permission, created_millis, updated_millis, world, x, y, z, yaw, pitch)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (WarpRecord warp : data.warps().values()) {
                statement.setString(1, trim(warp.name(), 64));
                statement.setString(2, trim(warp.permission(), 191));
                statement.setLong(3, warp.createdMillis());
                statement.setLong(4, warp.updatedMillis());
                // Fills parameters 5 through 10 with the warp's location.
                setLocation(statement, 5, warp.location());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveSpawns(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("spawns")
                        + " (scope, updated_millis, world, x, y, z, yaw, pitch)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (SpawnRecord spawn : data.spawns().values()) {
                statement.setString(1, trim(spawn.scope(), 64));
                statement.setLong(2, spawn.updatedMillis());
                // Fills parameters 3 through 8 with the spawn's location.
                setLocation(statement, 3, spawn.location());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveKits(Connection connection, CommandFoundryData data) throws SQLException {
        // Three statements share one loop so each kit's items and commands are queued along with
        // the kit row itself.
        try (PreparedStatement kitStatement = connection.prepareStatement(
                "INSERT INTO " + table("kits") + " (kit_name, display_name, cooldown_millis, permission, one_time) VALUES (?, ?, ?, ?, ?)");
                PreparedStatement itemStatement = connection.prepareStatement(
                        "INSERT INTO " + table("kit_items") + " (kit_name, item_index, payload) VALUES (?, ?, ?)");
                PreparedStatement commandStatement = connection.prepareStatement(
                        "INSERT INTO " + table("kit_commands") + " (kit_name, command_index, command_text) VALUES (?, ?, ?)")) {
            for (KitRecord kit : data.kits().values()) {
                kitStatement.setString(1, trim(kit.name(), 64));
                kitStatement.setString(2, trim(kit.displayName(), 191));
                kitStatement.setLong(3, kit.cooldownMillis());
                kitStatement.setString(4, trim(kit.permission(), 191));
                kitStatement.setInt(5, bool(kit.oneTime()));
                kitStatement.addBatch();
                for (int index = 0; index < kit.itemPayloads().size(); index++) {
                    // Item and command rows use the same trimmed kit name as the kit row, so they
                    // stay linked after trimming.
                    itemStatement.setString(1, trim(kit.name(), 64));
                    // The list position becomes item_index, so a kit with three items stores
                    // indexes 0, 1 and 2.
                    itemStatement.setInt(2, index);
                    itemStatement.setString(3, kit.itemPayloads().get(index));
                    itemStatement.addBatch();
                }
                for (int index = 0; index < kit.commands().size(); index++) {
                    commandStatement.setString(1, trim(kit.name(), 64));
                    commandStatement.setInt(2, index);
                    commandStatement.setString(3, trim(kit.commands().get(index), 512));
                    commandStatement.addBatch();
                }
            }
            // The kit batch runs before the item and command batches; all three run inside save's
            // transaction.
            kitStatement.executeBatch();
            itemStatement.executeBatch();
            commandStatement.executeBatch();
        }
    }

    private void saveKitCooldowns(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("kit_cooldowns") + " (cooldown_key, available_millis) VALUES (?, ?)")) {
            for (Map.Entry<String, Long> entry : data.kitCooldowns().entrySet()) {
                // Keys are cut to 191 characters to fit the cooldown_key column.
                statement.setString(1, trim(entry.getKey(), 191));
                statement.setLong(2, entry.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveBackLocations(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("back_locations") + " (player_uuid, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (Map.Entry<UUID, StoredLocation> entry : data.backLocations().entrySet()) {
                statement.setString(1, entry.getKey().toString());
                // Fills parameters 2 through 7 with the back location.
                setLocation(statement, 2, entry.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveMail(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("mail")
                        + " (id, sender_uuid, sender_name, recipient_uuid, message, created_millis, read_flag)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (MailRecord mail : data.mail()) {
                statement.setString(1, mail.id().toString());
                // A null sender is stored as an empty string because the column is NOT NULL;
                // loadMail reads it back as null.
                statement.setString(2, mail.senderId() == null ? "" : mail.senderId().toString());
                statement.setString(3, trim(mail.senderName(), 191));
                statement.setString(4, mail.recipientId().toString());
                // Messages are cut to 512 characters, the width of the message column.
                statement.setString(5, trim(mail.message(), 512));
                statement.setLong(6, mail.createdMillis());
                statement.setInt(7, bool(mail.read()));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveIgnores(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("ignores") + " (ignore_key) VALUES (?)")) {
            for (String ignore : data.ignores()) {
                // Each ignore key is cut to 191 characters to fit its column.
                statement.setString(1, trim(ignore, 191));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void savePunishments(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("punishments")
                        + " (id, type, target_uuid, target_name, actor_uuid, actor_name, reason, created_millis, expires_millis, active)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (PunishmentRecord punishment : data.punishments()) {
                statement.setString(1, punishment.id().toString());
                // The enum constant name is stored so loadPunishments can rebuild it with valueOf.
                statement.setString(2, punishment.type().name());
                statement.setString(3, punishment.targetId().toString());
                statement.setString(4, trim(punishment.targetName(), 191));
                // A null actor is stored as an empty string and read back as null through
                // parseNullableUuid.
                statement.setString(5, punishment.actorId() == null ? "" : punishment.actorId().toString());
                statement.setString(6, trim(punishment.actorName(), 191));
                statement.setString(7, trim(punishment.reason(), 1000));
                statement.setLong(8, punishment.createdMillis());
                statement.setLong(9, punishment.expiresMillis());
                statement.setInt(10, bool(punishment.active()));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveJails(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("jails") + " (jail_name, created_millis, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (JailRecord jail : data.jails().values()) {
                statement.setString(1, trim(jail.name(), 64));
                statement.setLong(2, jail.createdMillis());
                // Fills parameters 3 through 8 with the jail's location.
                setLocation(statement, 3, jail.location());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveAudits(Connection connection, CommandFoundryData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("audits") + " (id, actor_uuid, actor_name, action, target, detail, created_millis) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (AuditRecord audit : data.audits()) {
                statement.setString(1, audit.id().toString());
                // A null actor is stored as an empty string, matching mail and punishments.
                statement.setString(2, audit.actorId() == null ? "" : audit.actorId().toString());
                statement.setString(3, trim(audit.actorName(), 191));
                statement.setString(4, trim(audit.action(), 64));
                statement.setString(5, trim(audit.target(), 191));
                statement.setString(6, trim(audit.detail(), 1000));
                statement.setLong(7, audit.createdMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Empties all fifteen tables in the reverse of their creation order; DELETE keeps the table
     * definitions, so the inserts that follow need no createTables call.
     */
    private void deleteAllTables(Connection connection) throws SQLException {
        String[] tables = {
                "audits",
                "jails",
                "punishments",
                "ignores",
                "mail",
                "back_locations",
                "kit_cooldowns",
                "kit_commands",
                "kit_items",
                "kits",
                "spawns",
                "warps",
                "homes",
                "players",
                "schema_meta"
        };
        try (Statement statement = connection.createStatement()) {
            for (String baseName : tables) {
                statement.executeUpdate("DELETE FROM " + table(baseName));
            }
        }
    }

    /**
     * Reads the unprefixed shared location columns, so it fits the location tables but not the
     * players table, whose location columns carry a last_ prefix.
     */
    private StoredLocation location(ResultSet rows) throws SQLException {
        return new StoredLocation(
                rows.getString("world"),
                rows.getDouble("x"),
                rows.getDouble("y"),
                rows.getDouble("z"),
                rows.getFloat("yaw"),
                rows.getFloat("pitch"));
    }

    /**
     * Fills six consecutive parameters starting at offset; an offset of 5, for example, sets
     * parameters 5 through 10 to world, x, y, z, yaw and pitch.
     */
    private void setLocation(PreparedStatement statement, int offset, StoredLocation location) throws SQLException {
        statement.setString(offset, trim(location.world(), 191));
        statement.setDouble(offset + 1, location.x());
        statement.setDouble(offset + 2, location.y());
        statement.setDouble(offset + 3, location.z());
        statement.setFloat(offset + 4, location.yaw());
        statement.setFloat(offset + 5, location.pitch());
    }

    /**
     * Null or blank text means no UUID, matching how the save methods write a missing id as an
     * empty string; any other text must parse or fromString throws.
     */
    private UUID parseNullableUuid(String raw) {
        return raw == null || raw.isBlank() ? null : UUID.fromString(raw);
    }

    /**
     * Booleans are stored as INTEGER columns, 1 for true and 0 for false.
     */
    private int bool(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Every SQL statement takes its table names through here, so the actual names come from the
     * settings object.
     */
    private String table(String baseName) {
        return settings.tableName(baseName);
    }

    /**
     * Cuts a string to fit its column and turns null into an empty string for NOT NULL columns;
     * "abcdef" with a limit of 4 becomes "abcd", while a string at or under the limit is returned
     * unchanged.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Sets the health flag and message read by healthy and lastFailureMessage, then logs the
     * message at WARNING along with the exception.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
