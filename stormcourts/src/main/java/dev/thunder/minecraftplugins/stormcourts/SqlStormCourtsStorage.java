/*
 * Persists the whole court data set as one YAML text under a single key of an SQL key-value store,
 * and writes timestamped YAML backup files to disk. Load and save reset the health flag before
 * each attempt, and recordFailure clears it and logs, so healthy and lastFailureMessage describe
 * the latest failed operation.
 */
package dev.thunder.minecraftplugins.stormcourts;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class SqlStormCourtsStorage implements StormCourtsStorage {

    /**
     * Every save and load uses this one key, so the full data set is stored and replaced as a
     * single value.
     */
    private static final String DATA_KEY = "stormcourts";

    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    private final SqlKeyValueStore store;
    private boolean healthy = true;
    private String lastFailureMessage = "";

    public SqlStormCourtsStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
        // The final argument is passed to the store as "data".
        this.store = new SqlKeyValueStore(settings, dataFolder, logger, "data");
    }

    @Override
    public StormCourtsData load() {
        healthy = true;
        lastFailureMessage = "";
        try {
            // A missing row and an empty value are treated the same: both lead to a fresh empty
            // data set.
            String payload = store.load(DATA_KEY).orElse("");
            if (payload.isBlank()) {
                return new StormCourtsData();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            // Parses the stored text back into a configuration tree, which fromYaml then turns
            // into data objects.
            yaml.loadFromString(payload);
            return YamlStormCourtsStorage.fromYaml(yaml, logger);
        } catch (SQLException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("SQL StormCourts load failed: " + exception.getMessage(), exception);
            return new StormCourtsData();
        }
    }

    @Override
    public boolean save(StormCourtsData storedData) {
        healthy = true;
        lastFailureMessage = "";
        try {
            // saveAll receives a one-entry map, so this overwrites the value under the single key
            // with the freshly serialized YAML.
            store.saveAll(Map.of(DATA_KEY, YamlStormCourtsStorage.toYaml(storedData).saveToString()));
            return true;
        } catch (SQLException exception) {
            recordFailure("SQL StormCourts save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(StormCourtsData storedData) {
        try {
            File backupFolder = new File(dataFolder, "backups");
            Files.createDirectories(backupFolder.toPath());
            // The millisecond timestamp keeps each backup file distinct, for example
            // stormcourts-sql-1700000000000.yml.
            YamlStormCourtsStorage.toYaml(storedData).save(new File(backupFolder, "stormcourts-sql-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("SQL StormCourts backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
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
     * Shared failure path: clears the health flag, remembers the message for lastFailureMessage,
     * and logs it with its stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
