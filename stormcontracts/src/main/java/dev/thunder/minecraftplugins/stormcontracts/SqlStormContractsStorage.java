/*
 * Persists the whole contracts data set as one YAML text blob under a single key in a SQL
 * key-value table. It reuses the YAML storage's converters in both directions. Each load or save
 * first clears the health flag and failure message, so healthy() and lastFailureMessage() describe
 * the latest of those calls. Failures are logged and turned into empty data or a false result
 * instead of being thrown. Backups are written as timestamped YAML files on disk, not to the
 * database.
 */
package dev.thunder.minecraftplugins.stormcontracts;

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

public final class SqlStormContractsStorage implements StormContractsStorage {
    /**
     * Single row key, so every save overwrites one row that holds all contracts, progress, claims
     * and audits.
     */
    private static final String DATA_KEY = "stormcontracts";

    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    private final SqlKeyValueStore store;
    /**
     * Starts true and is set false only by recordFailure.
     */
    private boolean healthy = true;
    private String lastFailureMessage = "";

    public SqlStormContractsStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
        // The last argument is the table name the key-value store works against.
        this.store = new SqlKeyValueStore(settings, dataFolder, logger, "stormcontracts_state");
    }

    @Override
    public StormContractsData load() {
        healthy = true;
        lastFailureMessage = "";
        try {
            String payload = store.load(DATA_KEY).orElse("");
            // A missing row becomes "" through orElse, so a first run with no stored row yields
            // fresh empty data rather than a parse error.
            if (payload.isBlank()) {
                return new StormContractsData();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(payload);
            return YamlStormContractsStorage.fromYaml(yaml, logger);
        } catch (SQLException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("Database StormContracts load failed: " + exception.getMessage(), exception);
            return new StormContractsData();
        }
    }

    @Override
    public boolean save(StormContractsData data) {
        healthy = true;
        lastFailureMessage = "";
        try {
            // The whole document is serialized and written on every save; only SQLException is
            // caught here.
            store.saveAll(Map.of(DATA_KEY, YamlStormContractsStorage.toYaml(data).saveToString()));
            return true;
        } catch (SQLException exception) {
            recordFailure("Database StormContracts save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(StormContractsData data) {
        // Backup does not reset the health flag, so a failed backup keeps healthy() false until
        // the next load or save.
        try {
            File backupFolder = new File(dataFolder, "backups");
            Files.createDirectories(backupFolder.toPath());
            // The file name carries the current epoch milliseconds, e.g.
            // stormcontracts-sql-1700000000000.yml, so successive backups do not overwrite each
            // other.
            YamlStormContractsStorage.toYaml(data).save(new File(backupFolder, "stormcontracts-sql-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("Database StormContracts backup failed: " + exception.getMessage(), exception);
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
     * Shared failure path: marks storage unhealthy, keeps the message for lastFailureMessage(),
     * and logs it with the stack trace at WARNING.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
