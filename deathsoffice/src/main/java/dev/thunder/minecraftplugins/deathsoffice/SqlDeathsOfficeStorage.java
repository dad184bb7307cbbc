/*
 * Keeps all Death's Office data as one encoded string under a fixed key in an SQL key-value store,
 * and writes backups under timestamped keys in the same store. A successful load or save clears
 * the health flag and failure message. Any SQLException from load, save or backup marks the
 * storage unhealthy and logs the error. A failed load returns empty data rather than throwing, so
 * callers must check healthy() to tell it apart from a store that really is empty.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SqlDeathsOfficeStorage implements DeathsOfficeStorage {
    private static final String DATA_KEY = "deathsoffice";

    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    /**
     * Set by the latest load or save outcome, and by a failure in any operation; read back through
     * healthy() and lastFailureMessage().
     */
    private boolean healthy = true;
    private String lastFailureMessage = "";

    public SqlDeathsOfficeStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public DeathOfficeData load() {
        try {
            // A missing key is handed to the codec as an empty string instead of failing.
            String payload = store().load(DATA_KEY).orElse("");
            healthy = true;
            lastFailureMessage = "";
            return DeathsOfficeDataCodec.decode(payload, logger);
        } catch (SQLException exception) {
            recordFailure("Database Death's Office load failed: " + exception.getMessage(), exception);
            return new DeathOfficeData();
        }
    }

    @Override
    public boolean save(DeathOfficeData data) {
        try {
            store().save(DATA_KEY, DeathsOfficeDataCodec.encode(data));
            healthy = true;
            lastFailureMessage = "";
            return true;
        } catch (SQLException exception) {
            recordFailure("Database Death's Office save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(DeathOfficeData data) {
        try {
            // The key is built from the current milliseconds, so backups sit beside the main key
            // in the same store.
            store().save("backup-" + System.currentTimeMillis(), DeathsOfficeDataCodec.encode(data));
            // Success does not reset the health flag, so an earlier load or save failure stays
            // reported.
            return true;
        } catch (SQLException exception) {
            recordFailure("Database Death's Office backup failed: " + exception.getMessage(), exception);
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

    private SqlKeyValueStore store() {
        // A new store object is built for every operation; none is kept between calls.
        return new SqlKeyValueStore(settings, dataFolder, logger, "data");
    }

    private void recordFailure(String message, SQLException exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }

}
