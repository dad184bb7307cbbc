/*
 * Stores Death's Office data in deathsoffice.yml inside the plugin data folder, and writes backups
 * as timestamped files in a backups subfolder. Save and backup first parse the codec's encoded
 * text into a YamlConfiguration and then write that configuration, so the encoded text must be
 * valid YAML. A missing data file counts as healthy and empty. A read or parse error logs the
 * failure, marks the storage unhealthy and returns empty data. Load and save clear the failure
 * state on success; backup never does.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlDeathsOfficeStorage implements DeathsOfficeStorage {
    private static final String DATA_FILE = "deathsoffice.yml";

    private final File dataFolder;
    private final Logger logger;
    private boolean healthy = true;
    private String lastFailureMessage = "";

    public YamlDeathsOfficeStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public DeathOfficeData load() {
        File file = new File(dataFolder, DATA_FILE);
        // A missing file is not treated as a failure: the health state is cleared and empty data
        // is returned.
        if (!file.isFile()) {
            healthy = true;
            lastFailureMessage = "";
            return new DeathOfficeData();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            healthy = true;
            lastFailureMessage = "";
            // Unlike the SQL storage, the codec receives the parsed configuration here rather than
            // a raw string.
            return DeathsOfficeDataCodec.decode(yaml, logger);
        } catch (IOException | InvalidConfigurationException exception) {
            recordFailure("YAML Death's Office load failed: " + exception.getMessage(), exception);
            return new DeathOfficeData();
        }
    }

    @Override
    public boolean save(DeathOfficeData data) {
        // mkdirs is only tried when the folder is absent. Its failure has no exception, so only
        // the message is logged.
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            recordFailure("Could not create Death's Office data folder.", null);
            return false;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // If the encoded text cannot be parsed as YAML, InvalidConfigurationException is
            // caught below as a save failure and no file is written.
            yaml.loadFromString(DeathsOfficeDataCodec.encode(data));
            yaml.save(new File(dataFolder, DATA_FILE));
            healthy = true;
            lastFailureMessage = "";
            return true;
        } catch (IOException | InvalidConfigurationException exception) {
            recordFailure("YAML Death's Office save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(DeathOfficeData data) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            recordFailure("Could not create Death's Office backup folder.", null);
            return false;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(DeathsOfficeDataCodec.encode(data));
            // Each backup gets its own file named by the current milliseconds, for example
            // deathsoffice-<millis>.yml.
            yaml.save(new File(backupFolder, "deathsoffice-" + System.currentTimeMillis() + ".yml"));
            // Health is left as it was, so a previous failure is still reported.
            return true;
        } catch (IOException | InvalidConfigurationException exception) {
            recordFailure("YAML Death's Office backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
        return "YAML";
    }

    @Override
    public boolean healthy() {
        return healthy;
    }

    @Override
    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        // Folder-creation failures pass null, so they log only the message without a stack trace.
        if (exception == null) {
            logger.warning(message);
        } else {
            logger.log(Level.WARNING, message, exception);
        }
    }

}
