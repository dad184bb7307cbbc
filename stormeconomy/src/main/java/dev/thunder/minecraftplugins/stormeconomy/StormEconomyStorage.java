/*
 * Loads and saves the whole economy snapshot (player accounts, banks and their members,
 * transaction history, reward cooldowns, per-player settings and material worth). It uses either
 * one YAML file in the data folder or a set of database tables, chosen by settings.type() on each
 * call. load() and save() reset the health state first, and every caught failure goes through
 * recordFailure, so callers read healthy() and lastFailureMessage() after a call to learn whether
 * it worked. A failed YAML load blocks later YAML saves so the unreadable file is not overwritten,
 * and a database save replaces all table contents inside one transaction. Both storage paths sort
 * transaction history newest first and cut it to historyLimit; backup() always writes the YAML
 * form to a timestamped file, whichever storage type is active.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists the economy either in {@code economy.yml} or as rows in the
 * configured relational database.
 */
public final class StormEconomyStorage {

    /**
     * File under dataFolder that is read and written by the YAML storage type; backups go to their
     * own files instead.
     */
    private static final String DATA_FILE = "economy.yml";

    /**
     * Subfolder of dataFolder that receives the timestamped YAML copies written by backup().
     */
    private static final String BACKUP_DIRECTORY = "backups";

    /**
     * Stamped onto the data on every save and backup. It is also the fallback when the YAML file
     * has no schema-version key or the database holds a non-numeric version value.
     */
    private static final int SCHEMA_VERSION = 2;

    private final File dataFolder;

    private final Logger logger;

    /**
     * Not final so updateSettings can replace it; storage type, connection and table names are all
     * read from it on each call, so a change applies from the next load or save onward.
     */
    private DatabaseStorageSettings settings;

    /**
     * Maximum number of transaction records kept after trimHistory; with 0 every record is
     * removed.
     */
    private int historyLimit;

    /**
     * Set back to true at the start of load() and save() and set to false only by recordFailure;
     * backup() does not reset it, so a failed backup stays visible until the next load or save.
     */
    private boolean healthy = true;

    /**
     * Empty string means no failure has been recorded since the last reset in load() or save().
     */
    private String lastFailureMessage = "";

    /**
     * Set only when loadYaml hits an error and cleared again at the start of the next load();
     * while set, saveYaml refuses to write, because the data returned by the failed load may be
     * empty or partial and would replace the real file.
     */
    private boolean yamlLoadFailed;

    public StormEconomyStorage(
            File dataFolder, Logger logger, DatabaseStorageSettings settings, int historyLimit
    ) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.settings = settings;
        this.historyLimit = historyLimit;
    }

    /**
     * Swaps settings without reloading; data already loaded stays in memory and is written with
     * the new settings on the next save, and yamlLoadFailed is left as it was.
     */
    public void updateSettings(DatabaseStorageSettings settings, int historyLimit) {
        this.settings = settings;
        this.historyLimit = historyLimit;
    }

    /**
     * Always returns an EconomyData object, even after a failure, in which case it holds only what
     * was read before the error; callers must check healthy() to tell a real empty economy from a
     * failed load.
     */
    public EconomyData load() {
        healthy = true;
        lastFailureMessage = "";
        yamlLoadFailed = false;
        return switch (settings.type()) {
            case YAML -> loadYaml();
            case SQLITE, MYSQL, MARIADB -> loadDatabase();
        };
    }

    /**
     * Changes the caller's data before writing: the schema version is overwritten and the
     * transaction list is sorted and cut to historyLimit, so the in-memory history shrinks too.
     */
    public boolean save(EconomyData data) {
        healthy = true;
        lastFailureMessage = "";
        data.setSchemaVersion(SCHEMA_VERSION);
        trimHistory(data);
        return switch (settings.type()) {
            case YAML -> saveYaml(data);
            case SQLITE, MYSQL, MARIADB -> saveDatabase(data);
        };
    }

    /**
     * Writes a YAML copy named economy-<current millis>.yml into the backups folder, independent
     * of the configured storage type, and also stamps SCHEMA_VERSION onto the passed data.
     */
    public boolean backup(EconomyData data) {
        try {
            data.setSchemaVersion(SCHEMA_VERSION);
            File backupFolder = new File(dataFolder, BACKUP_DIRECTORY);
            // createDirectories does nothing when the folder already exists, so repeated backups
            // succeed.
            Files.createDirectories(backupFolder.toPath());
            File target = new File(backupFolder, "economy-" + System.currentTimeMillis() + ".yml");
            toYaml(data).save(target);
            return true;
        } catch (IOException exception) {
            recordFailure("Backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Delegates to the settings so the text reflects the storage type currently configured.
     */
    public String description() {
        return settings.description(dataFolder);
    }

    public boolean healthy() {
        return healthy;
    }

    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    /**
     * A missing file counts as a fresh start and returns empty data without recording a failure.
     * If an error happens mid-read, the sections read before it stay filled in the returned data.
     */
    private EconomyData loadYaml() {
        EconomyData data = new EconomyData();
        File file = new File(dataFolder, DATA_FILE);
        if (!file.isFile()) {
            return data;
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file);
            // When the file has no schema-version key the current SCHEMA_VERSION is assumed.
            data.setSchemaVersion(yaml.getInt("schema-version", SCHEMA_VERSION));
            readYamlPlayers(yaml.getConfigurationSection("players"), data);
            readYamlBanks(yaml.getConfigurationSection("banks"), data);
            readYamlTransactions(yaml.getConfigurationSection("transactions"), data);
            readYamlCooldowns(yaml.getConfigurationSection("reward-cooldowns"), data);
            readYamlPlayerSettings(yaml.getConfigurationSection("player-settings"), data);
            readYamlWorth(yaml.getConfigurationSection("material-worth"), data);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            yamlLoadFailed = true;
            recordFailure("YAML economy load failed: " + exception.getMessage(), exception);
        }
        return data;
    }

    private boolean saveYaml(EconomyData data) {
        // Guard that keeps a file that could not be parsed from being replaced by the empty or
        // partial data loadYaml returned for it; the save fails until a later load succeeds.
        if (yamlLoadFailed) {
            recordFailure("YAML economy save skipped: " + DATA_FILE + " could not be loaded.", null);
            return false;
        }
        try {
            // Creates the data folder first so that saving on a first run does not fail because
            // the folder is missing.
            Files.createDirectories(dataFolder.toPath());
            toYaml(data).save(new File(dataFolder, DATA_FILE));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML economy save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * createTables runs first so the SELECTs work against a new, empty database. Banks load before
     * bank members because members are attached to bank objects already in the map. Only
     * SQLException is caught here.
     */
    private EconomyData loadDatabase() {
        EconomyData data = new EconomyData();
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTables(connection);
            loadSchema(connection, data);
            loadAccounts(connection, data);
            loadBanks(connection, data);
            loadBankMembers(connection, data);
            loadTransactions(connection, data);
            loadCooldowns(connection, data);
            loadPlayerSettings(connection, data);
            loadWorth(connection, data);
        } catch (SQLException exception) {
            recordFailure("Database economy load failed: " + exception.getMessage(), exception);
        }
        return data;
    }

    /**
     * Empties all eight tables and reinserts the full snapshot within one transaction, so the
     * database holds either the previous save or the new one, never a mix.
     */
    private boolean saveDatabase(EconomyData data) {
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTables(connection);
            // The connection's own auto-commit mode is kept so the finally block can put it back
            // before the connection is closed.
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                deleteAll(connection, table("schema_meta"));
                deleteAll(connection, table("reward_cooldowns"));
                deleteAll(connection, table("transactions"));
                deleteAll(connection, table("bank_members"));
                deleteAll(connection, table("banks"));
                deleteAll(connection, table("accounts"));
                deleteAll(connection, table("player_settings"));
                deleteAll(connection, table("material_worth"));
                saveSchema(connection, data);
                saveAccounts(connection, data);
                saveBanks(connection, data);
                saveBankMembers(connection, data);
                saveTransactions(connection, data);
                saveCooldowns(connection, data);
                savePlayerSettings(connection, data);
                saveWorth(connection, data);
                connection.commit();
                return true;
            } catch (SQLException exception) {
                // Undoes the deletes already run in this transaction, so the rows from the last
                // successful save remain; rethrowing lets the outer catch record the failure and
                // return false.
                connection.rollback();
                throw exception;
            } finally {
                // Runs after both commit and rollback so the connection leaves with its original
                // mode.
                connection.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException exception) {
            recordFailure("Database economy save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Builds a fresh YAML tree from the data, used both for the main file and for backups, so both
     * have the same layout that the readYaml methods expect. Players are keyed by UUID string,
     * banks by their stored name, transactions by list index, and materials by the key part of
     * their namespaced key.
     */
    private YamlConfiguration toYaml(EconomyData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        for (PlayerAccount account : data.players().values()) {
            String path = "players." + account.uuid();
            yaml.set(path + ".name", account.name());
            yaml.set(path + ".balance-minor", account.balanceMinor());
            yaml.set(path + ".frozen", account.frozen());
            yaml.set(path + ".updated-millis", account.updatedMillis());
        }
        for (BankAccount bank : data.banks().values()) {
            // The path uses bank.name() in its stored case, while readYamlBanks keys the map by
            // the lowercased name; a bank written as "MyBank" reads back under the map key
            // "mybank" with its name unchanged.
            String path = "banks." + bank.name();
            yaml.set(path + ".owner", bank.ownerId().toString());
            yaml.set(path + ".balance-minor", bank.balanceMinor());
            yaml.set(path + ".frozen", bank.frozen());
            yaml.set(path + ".created-millis", bank.createdMillis());
            yaml.set(path + ".updated-millis", bank.updatedMillis());
            // Members are written as a list of UUID strings, read back with getStringList in
            // readYamlBanks.
            yaml.set(path + ".members", bank.members().stream().map(UUID::toString).toList());
        }
        // Counter for section keys "transactions.0", "transactions.1" and so on; the numbers only
        // keep entries apart, since order is rebuilt from createdMillis on load.
        int index = 0;
        for (TransactionRecord transaction : data.transactions()) {
            String path = "transactions." + index++;
            writeTransaction(yaml, path, transaction);
        }
        for (Map.Entry<String, Long> entry : data.rewardCooldowns().entrySet()) {
            yaml.set("reward-cooldowns." + entry.getKey(), entry.getValue());
        }
        for (PlayerEconomySettings settings : data.playerSettings().values()) {
            String path = "player-settings." + settings.playerId();
            yaml.set(path + ".receiving-payments", settings.receivingPayments());
            yaml.set(path + ".require-pay-confirmation", settings.requirePayConfirmation());
            yaml.set(path + ".updated-millis", settings.updatedMillis());
        }
        for (Map.Entry<Material, Long> entry : data.materialWorth().entrySet()) {
            // getKey().getKey() is the key without its namespace, for example "diamond" for
            // Material.DIAMOND, which Material.matchMaterial accepts again when read back.
            yaml.set("material-worth." + entry.getKey().getKey().getKey(), entry.getValue());
        }
        return yaml;
    }

    /**
     * A null section means the file has no players key, so nothing is added. Entries whose key is
     * not a UUID are skipped, and any missing field falls back to an empty name, zero balance, not
     * frozen and zero time.
     */
    private void readYamlPlayers(ConfigurationSection section, EconomyData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            parseUuid(key).ifPresent(uuid -> data.players().put(uuid, new PlayerAccount(
                    uuid,
                    section.getString(key + ".name", ""),
                    section.getLong(key + ".balance-minor", 0L),
                    section.getBoolean(key + ".frozen", false),
                    section.getLong(key + ".updated-millis", 0L)
            )));
        }
    }

    /**
     * A bank without a parseable owner UUID is dropped entirely; other missing fields default to
     * zero or false.
     */
    private void readYamlBanks(ConfigurationSection section, EconomyData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> owner = parseUuid(section.getString(key + ".owner", ""));
            if (owner.isEmpty()) {
                continue;
            }
            BankAccount bank = new BankAccount(
                    key, owner.get(),
                    section.getLong(key + ".balance-minor", 0L),
                    section.getBoolean(key + ".frozen", false),
                    section.getLong(key + ".created-millis", 0L),
                    section.getLong(key + ".updated-millis", 0L)
            );
            for (String member : section.getStringList(key + ".members")) {
                // Each member string is parsed on its own, so one malformed entry drops only that
                // member and not the bank.
                parseUuid(member).ifPresent(bank.members()::add);
            }
            // The lowercased key makes bank lookups case-insensitive while the BankAccount keeps
            // its original name.
            data.banks().put(key.toLowerCase(Locale.ROOT), bank);
        }
    }

    /**
     * Records that fail to parse are skipped one by one through readTransaction; the rest are
     * sorted newest first and trimmed to historyLimit just as the database path does.
     */
    private void readYamlTransactions(ConfigurationSection section, EconomyData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            readTransaction(section, key).ifPresent(data.transactions()::add);
        }
        data.transactions().sort(Comparator.comparingLong(TransactionRecord::createdMillis).reversed());
        trimHistory(data);
    }

    private void readYamlCooldowns(ConfigurationSection section, EconomyData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Cooldown keys are stored as-is, with no parsing; a value that is not a number reads
            // as 0.
            data.rewardCooldowns().put(key, section.getLong(key, 0L));
        }
    }

    private void readYamlPlayerSettings(ConfigurationSection section, EconomyData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Defaults when a field is missing: payments are received, no pay confirmation is
            // required, and the time is 0. Keys that are not UUIDs are skipped.
            parseUuid(key).ifPresent(uuid -> data.playerSettings().put(uuid, new PlayerEconomySettings(
                    uuid,
                    section.getBoolean(key + ".receiving-payments", true),
                    section.getBoolean(key + ".require-pay-confirmation", false),
                    section.getLong(key + ".updated-millis", 0L)
            )));
        }
    }

    /**
     * Material.matchMaterial resolves keys such as "diamond"; unknown names and air are logged and
     * skipped, and values of zero or less are dropped without a warning.
     */
    private void readYamlWorth(ConfigurationSection section, EconomyData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Material material = Material.matchMaterial(key);
            if (material == null || material.isAir()) {
                logger.warning("Ignoring invalid worth material in StormEconomy data: " + key);
                continue;
            }
            long value = section.getLong(key, 0L);
            if (value > 0L) {
                data.materialWorth().put(material, value);
            }
        }
    }

    /**
     * A missing or malformed id makes UUID.fromString throw, and a type name that is not a
     * TransactionType constant makes valueOf throw; both are IllegalArgumentException, caught
     * below so that only this record is skipped. A missing type reads as DEPOSIT, and a blank
     * actor becomes null without a warning.
     */
    private Optional<TransactionRecord> readTransaction(ConfigurationSection section, String key) {
        try {
            UUID id = UUID.fromString(section.getString(key + ".id", ""));
            TransactionType type = TransactionType.valueOf(section.getString(key + ".type", "DEPOSIT"));
            UUID actor = parseUuid(section.getString(key + ".actor", "")).orElse(null);
            return Optional.of(new TransactionRecord(
                    id,
                    type,
                    section.getString(key + ".source", ""),
                    section.getString(key + ".target", ""),
                    section.getLong(key + ".amount-minor", 0L),
                    section.getLong(key + ".balance-after-minor", 0L),
                    actor,
                    section.getString(key + ".reason", ""),
                    section.getBoolean(key + ".success", true),
                    section.getString(key + ".message", ""),
                    section.getLong(key + ".created-millis", 0L)
            ));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid transaction record: " + key);
            return Optional.empty();
        }
    }

    private void writeTransaction(
            YamlConfiguration yaml, String path, TransactionRecord transaction
    ) {
        yaml.set(path + ".id", transaction.id().toString());
        yaml.set(path + ".type", transaction.type().name());
        yaml.set(path + ".source", transaction.sourceRef());
        yaml.set(path + ".target", transaction.targetRef());
        yaml.set(path + ".amount-minor", transaction.amountMinor());
        yaml.set(path + ".balance-after-minor", transaction.balanceAfterMinor());
        // A null actor is written as an empty string, which parseUuid turns back into null on
        // load.
        yaml.set(path + ".actor", transaction.actorId() == null ? "" : transaction.actorId().toString());
        yaml.set(path + ".reason", transaction.reason());
        yaml.set(path + ".success", transaction.success());
        yaml.set(path + ".message", transaction.message());
        yaml.set(path + ".created-millis", transaction.createdMillis());
    }

    /**
     * Each CREATE uses IF NOT EXISTS, so running this on every load and save is harmless once the
     * tables exist. Booleans are stored as INTEGER 0/1, and the 191 and 255 character columns
     * match the trim limits used in saveTransactions and saveCooldowns.
     */
    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      schema_key VARCHAR(64) PRIMARY KEY,
                      schema_value VARCHAR(191) NOT NULL
                    )
                    """.formatted(table("schema_meta")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      uuid VARCHAR(36) PRIMARY KEY,
                      name VARCHAR(191) NOT NULL,
                      balance_minor BIGINT NOT NULL,
                      frozen INTEGER NOT NULL,
                      updated_millis BIGINT NOT NULL
                    )
                    """.formatted(table("accounts")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      bank_name VARCHAR(64) PRIMARY KEY,
                      owner_uuid VARCHAR(36) NOT NULL,
                      balance_minor BIGINT NOT NULL,
                      frozen INTEGER NOT NULL,
                      created_millis BIGINT NOT NULL,
                      updated_millis BIGINT NOT NULL
                    )
                    """.formatted(table("banks")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      bank_name VARCHAR(64) NOT NULL,
                      member_uuid VARCHAR(36) NOT NULL,
                      PRIMARY KEY (bank_name, member_uuid)
                    )
                    """.formatted(table("bank_members")));
            // actor_uuid is NOT NULL, so saveTransactions writes an empty string for a missing
            // actor and loadTransactions maps it back to null through parseUuid.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id VARCHAR(36) PRIMARY KEY,
                      type VARCHAR(32) NOT NULL,
                      source_ref VARCHAR(191) NOT NULL,
                      target_ref VARCHAR(191) NOT NULL,
                      amount_minor BIGINT NOT NULL,
                      balance_after_minor BIGINT NOT NULL,
                      actor_uuid VARCHAR(36) NOT NULL,
                      reason VARCHAR(255) NOT NULL,
                      success INTEGER NOT NULL,
                      message VARCHAR(255) NOT NULL,
                      created_millis BIGINT NOT NULL
                    )
                    """.formatted(table("transactions")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      cooldown_key VARCHAR(191) PRIMARY KEY,
                      expires_millis BIGINT NOT NULL
                    )
                    """.formatted(table("reward_cooldowns")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      uuid VARCHAR(36) PRIMARY KEY,
                      receiving_payments INTEGER NOT NULL,
                      require_pay_confirmation INTEGER NOT NULL,
                      updated_millis BIGINT NOT NULL
                    )
                    """.formatted(table("player_settings")));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      material_key VARCHAR(64) PRIMARY KEY,
                      worth_minor BIGINT NOT NULL
                    )
                    """.formatted(table("material_worth")));
        }
    }

    /**
     * Reads the single 'version' row. With no row the data keeps the version it was created with;
     * with a non-numeric value SCHEMA_VERSION is used instead.
     */
    private void loadSchema(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT schema_value FROM " + table("schema_meta") + " WHERE schema_key = 'version'"
        ); ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                data.setSchemaVersion(Integer.parseInt(resultSet.getString("schema_value")));
            }
        } catch (NumberFormatException exception) {
            data.setSchemaVersion(SCHEMA_VERSION);
        }
    }

    private void loadAccounts(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT uuid, name, balance_minor, frozen, updated_millis FROM "
                             + table("accounts") + " ORDER BY name")) {
            // Any nonzero frozen value reads as true, matching the 1/0 written by saveAccounts.
            while (resultSet.next()) {
                UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                data.players().put(uuid, new PlayerAccount(
                        uuid,
                        resultSet.getString("name"),
                        resultSet.getLong("balance_minor"),
                        resultSet.getInt("frozen") != 0,
                        resultSet.getLong("updated_millis")
                ));
            }
        }
    }

    private void loadBanks(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT bank_name, owner_uuid, balance_minor, frozen, created_millis, updated_millis FROM "
                             + table("banks") + " ORDER BY bank_name")) {
            while (resultSet.next()) {
                // Keyed by the lowercased name, like readYamlBanks, while the BankAccount keeps
                // the name exactly as stored.
                data.banks().put(resultSet.getString("bank_name").toLowerCase(Locale.ROOT), new BankAccount(
                        resultSet.getString("bank_name"),
                        UUID.fromString(resultSet.getString("owner_uuid")),
                        resultSet.getLong("balance_minor"),
                        resultSet.getInt("frozen") != 0,
                        resultSet.getLong("created_millis"),
                        resultSet.getLong("updated_millis")
                ));
            }
        }
    }

    private void loadBankMembers(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT bank_name, member_uuid FROM " + table("bank_members"))) {
            while (resultSet.next()) {
                // The lookup lowercases bank_name, because loadBanks keys the map by the
                // lowercased stored name.
                BankAccount bank = data.banks().get(resultSet.getString("bank_name").toLowerCase(Locale.ROOT));
                // Member rows for a bank that was not loaded are ignored.
                if (bank != null) {
                    bank.members().add(UUID.fromString(resultSet.getString("member_uuid")));
                }
            }
        }
    }

    /**
     * Rows arrive newest first from ORDER BY created_millis DESC and are appended in that order.
     */
    private void loadTransactions(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT id, type, source_ref, target_ref, amount_minor, balance_after_minor, "
                             + "actor_uuid, reason, success, message, created_millis FROM "
                             + table("transactions") + " ORDER BY created_millis DESC")) {
            while (resultSet.next()) {
                data.transactions().add(new TransactionRecord(
                        UUID.fromString(resultSet.getString("id")),
                        TransactionType.valueOf(resultSet.getString("type")),
                        resultSet.getString("source_ref"),
                        resultSet.getString("target_ref"),
                        resultSet.getLong("amount_minor"),
                        resultSet.getLong("balance_after_minor"),
                        parseUuid(resultSet.getString("actor_uuid")).orElse(null),
                        resultSet.getString("reason"),
                        resultSet.getInt("success") != 0,
                        resultSet.getString("message"),
                        resultSet.getLong("created_millis")
                ));
            }
        }
        // Sorts again and cuts to historyLimit, so a database holding more rows than the limit
        // yields only the newest historyLimit records.
        trimHistory(data);
    }

    private void loadCooldowns(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT cooldown_key, expires_millis FROM " + table("reward_cooldowns"))) {
            while (resultSet.next()) {
                data.rewardCooldowns().put(
                        resultSet.getString("cooldown_key"),
                        resultSet.getLong("expires_millis")
                );
            }
        }
    }

    private void loadPlayerSettings(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT uuid, receiving_payments, require_pay_confirmation, updated_millis FROM "
                             + table("player_settings"))) {
            while (resultSet.next()) {
                UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                data.playerSettings().put(uuid, new PlayerEconomySettings(
                        uuid,
                        resultSet.getInt("receiving_payments") != 0,
                        resultSet.getInt("require_pay_confirmation") != 0,
                        resultSet.getLong("updated_millis")
                ));
            }
        }
    }

    /**
     * Same filter as readYamlWorth: unknown or air materials and non-positive worth are skipped,
     * here without logging.
     */
    private void loadWorth(Connection connection, EconomyData data) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT material_key, worth_minor FROM " + table("material_worth"))) {
            while (resultSet.next()) {
                Material material = Material.matchMaterial(resultSet.getString("material_key"));
                if (material == null || material.isAir()) {
                    continue;
                }
                long worth = resultSet.getLong("worth_minor");
                if (worth > 0L) {
                    data.materialWorth().put(material, worth);
                }
            }
        }
    }

    /**
     * Writes the single 'version' row that loadSchema reads back; the table was emptied just
     * before, so the insert cannot collide with an old row.
     */
    private void saveSchema(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("schema_meta") + " (schema_key, schema_value) VALUES (?, ?)"
        )) {
            statement.setString(1, "version");
            statement.setString(2, Integer.toString(data.schemaVersion()));
            statement.executeUpdate();
        }
    }

    /**
     * All rows go through one prepared statement as a batch and are sent by a single executeBatch;
     * with no players the batch is empty.
     */
    private void saveAccounts(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("accounts")
                        + " (uuid, name, balance_minor, frozen, updated_millis) VALUES (?, ?, ?, ?, ?)"
        )) {
            for (PlayerAccount account : data.players().values()) {
                statement.setString(1, account.uuid().toString());
                statement.setString(2, account.name());
                statement.setLong(3, account.balanceMinor());
                statement.setInt(4, account.frozen() ? 1 : 0);
                statement.setLong(5, account.updatedMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveBanks(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("banks")
                        + " (bank_name, owner_uuid, balance_minor, frozen, created_millis, updated_millis)"
                        + " VALUES (?, ?, ?, ?, ?, ?)"
        )) {
            for (BankAccount bank : data.banks().values()) {
                statement.setString(1, bank.name());
                statement.setString(2, bank.ownerId().toString());
                statement.setLong(3, bank.balanceMinor());
                statement.setInt(4, bank.frozen() ? 1 : 0);
                statement.setLong(5, bank.createdMillis());
                statement.setLong(6, bank.updatedMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Rows use bank.name() in its stored case; loadBankMembers lowercases it to find the bank in
     * the map.
     */
    private void saveBankMembers(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("bank_members") + " (bank_name, member_uuid) VALUES (?, ?)"
        )) {
            for (BankAccount bank : data.banks().values()) {
                for (UUID member : bank.members()) {
                    statement.setString(1, bank.name());
                    statement.setString(2, member.toString());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Text fields are cut to their column widths (191 for references, 255 for reason and message),
     * so a longer value is stored shortened instead of being rejected by the database; for example
     * a 300-character message keeps its first 255 characters.
     */
    private void saveTransactions(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("transactions")
                        + " (id, type, source_ref, target_ref, amount_minor, balance_after_minor,"
                        + " actor_uuid, reason, success, message, created_millis)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        )) {
            for (TransactionRecord transaction : data.transactions()) {
                statement.setString(1, transaction.id().toString());
                statement.setString(2, transaction.type().name());
                statement.setString(3, trim(transaction.sourceRef(), 191));
                statement.setString(4, trim(transaction.targetRef(), 191));
                statement.setLong(5, transaction.amountMinor());
                statement.setLong(6, transaction.balanceAfterMinor());
                statement.setString(7, transaction.actorId() == null ? "" : transaction.actorId().toString());
                statement.setString(8, trim(transaction.reason(), 255));
                statement.setInt(9, transaction.success() ? 1 : 0);
                statement.setString(10, trim(transaction.message(), 255));
                statement.setLong(11, transaction.createdMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveCooldowns(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("reward_cooldowns") + " (cooldown_key, expires_millis) VALUES (?, ?)"
        )) {
            for (Map.Entry<String, Long> entry : data.rewardCooldowns().entrySet()) {
                // The key is cut to the 191-character width of cooldown_key before insert.
                statement.setString(1, trim(entry.getKey(), 191));
                statement.setLong(2, entry.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void savePlayerSettings(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("player_settings")
                        + " (uuid, receiving_payments, require_pay_confirmation, updated_millis)"
                        + " VALUES (?, ?, ?, ?)"
        )) {
            for (PlayerEconomySettings settings : data.playerSettings().values()) {
                statement.setString(1, settings.playerId().toString());
                statement.setInt(2, settings.receivingPayments() ? 1 : 0);
                statement.setInt(3, settings.requirePayConfirmation() ? 1 : 0);
                statement.setLong(4, settings.updatedMillis());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveWorth(Connection connection, EconomyData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table("material_worth") + " (material_key, worth_minor) VALUES (?, ?)"
        )) {
            for (Map.Entry<Material, Long> entry : data.materialWorth().entrySet()) {
                // Stored as the key part of the material's namespaced key, which loadWorth passes
                // to Material.matchMaterial.
                statement.setString(1, entry.getKey().getKey().getKey());
                statement.setLong(2, entry.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * The table name is joined into the SQL text, not bound as a parameter, because JDBC
     * placeholders cannot stand for identifiers; it always comes from table().
     */
    private void deleteAll(Connection connection, String tableName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM " + tableName);
        }
    }

    /**
     * Every SQL statement in this class gets its table names through here, so settings.tableName
     * decides the final name for each base name.
     */
    private String table(String baseName) {
        return settings.tableName(baseName);
    }

    /**
     * Null or blank input returns empty without logging, so optional fields such as the actor stay
     * quiet; only text that is present but malformed logs a warning.
     */
    private Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid UUID in StormEconomy data: " + raw);
            return Optional.empty();
        }
    }

    /**
     * Sorts newest first, then clears the tail view from historyLimit to the end, which removes
     * those records from the list itself. Example: limit 3 and five records sorted [t5, t4, t3,
     * t2, t1] give subList(3, 5) = [t2, t1]; clearing it leaves [t5, t4, t3].
     */
    private void trimHistory(EconomyData data) {
        data.transactions().sort(Comparator.comparingLong(TransactionRecord::createdMillis).reversed());
        if (data.transactions().size() > historyLimit) {
            List<TransactionRecord> trimmed = data.transactions().subList(
                    historyLimit, data.transactions().size());
            trimmed.clear();
        }
    }

    /**
     * Returns "" for null so NOT NULL columns accept the value; length is counted in UTF-16 chars,
     * for example trim("abcdef", 4) gives "abcd".
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * The exception may be null, as in the skipped YAML save; then only the message is logged,
     * with no stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
