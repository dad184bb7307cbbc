/*
 * Persists Teamwork pair snapshots either as one YAML file or as per-pair YAML payloads in a SQL
 * key-value table, chosen by the storage settings. Both backends funnel through writeSnapshot to
 * serialize and readSnapshot to rebuild a pair; readSnapshot also prunes, decays and caps pairs as
 * they load. Load and save outcomes update two shared health fields that healthy() and
 * lastFailureMessage() report. A failed database load sets storageUnavailable, which blocks
 * database saves until a later load succeeds.
 */
package dev.thunder.minecraftplugins.teamwork;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class TeamworkStorage {
    private final File dataFile;
    private final File dataFolder;
    private final DatabaseStorageSettings storageSettings;
    private final Logger logger;
    /**
     * Set only when a database load throws; saveDatabase refuses to run while it is true, and only
     * clearStorageFailure resets it.
     */
    private boolean storageUnavailable;
    /**
     * Null means the last tracked load or save succeeded; holds the most recent failure text
     * otherwise.
     */
    private String lastFailureMessage;

    /**
     * Delegates with the settings returned by DatabaseStorageSettings.yaml().
     */
    public TeamworkStorage(File dataFolder, String dataFileName, Logger logger) {
        this(dataFolder, dataFileName, DatabaseStorageSettings.yaml(), logger);
    }

    public TeamworkStorage(File dataFolder, String dataFileName, DatabaseStorageSettings storageSettings, Logger logger) {
        this.dataFolder = dataFolder;
        this.dataFile = new File(dataFolder, dataFileName);
        this.storageSettings = storageSettings;
        this.logger = logger;
    }

    public List<TeamworkPairSnapshot> load(TeamworkTuning tuning, long scanIntervalMillis, long currentTimeMillis) {
        if (storageSettings.type().database()) {
            return loadDatabase(tuning, scanIntervalMillis, currentTimeMillis);
        }
        return loadYaml(tuning, scanIntervalMillis, currentTimeMillis);
    }

    public boolean save(List<TeamworkPairSnapshot> pairs) {
        if (storageSettings.type().database()) {
            return saveDatabase(pairs);
        }
        return saveYaml(pairs);
    }

    /**
     * Always writes YAML, whatever backend is configured, to backups/pairs-<millis>.yml, and does
     * not touch the health fields.
     */
    public Optional<File> backup(List<TeamworkPairSnapshot> pairs) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            logger.warning("Unable to create Teamwork backup folder: " + backupFolder.getAbsolutePath());
            return Optional.empty();
        }

        File backupFile = new File(backupFolder, "pairs-" + System.currentTimeMillis() + ".yml");
        // Passing false keeps a failed backup from marking the main storage unhealthy.
        if (saveYamlFile(snapshotsYaml(pairs), backupFile, "backup", false)) {
            return Optional.of(backupFile);
        }
        return Optional.empty();
    }

    public String description() {
        if (storageSettings.type().database()) {
            return storageSettings.description(dataFolder) + " (table " + storageSettings.tableName("pairs") + ")";
        }
        return "YAML:" + dataFile.getAbsolutePath();
    }

    /**
     * False after any recorded failure, even a retriable save failure, until the next successful
     * load or save.
     */
    public boolean healthy() {
        return !storageUnavailable && lastFailureMessage == null;
    }

    public Optional<String> lastFailureMessage() {
        return Optional.ofNullable(lastFailureMessage);
    }

    private List<TeamworkPairSnapshot> loadYaml(TeamworkTuning tuning, long scanIntervalMillis, long currentTimeMillis) {
        // A missing file is treated as a first run: no pairs and healthy.
        if (!this.dataFile.isFile()) {
            clearStorageFailure();
            return List.of();
        }

        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(this.dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            // Copies the unreadable file aside before returning no pairs, so the next save, which
            // overwrites dataFile, does not destroy its contents.
            backupCorruptedData();
            recordStorageFailure("YAML data could not be loaded; corrupt data was backed up.");
            logger.log(Level.WARNING, "Unable to load Teamwork data. A backup was created and fresh data will be used.", exception);
            return List.of();
        }

        // A file without a pairs section loads as empty and counts as healthy.
        ConfigurationSection pairs = configuration.getConfigurationSection("pairs");
        if (pairs == null) {
            clearStorageFailure();
            return List.of();
        }
        List<TeamworkPairSnapshot> snapshots = new ArrayList<>();
        for (String key : pairs.getKeys(false)) {
            ConfigurationSection section = pairs.getConfigurationSection(key);
            // Entries that are plain values rather than sections are skipped silently.
            if (section == null) {
                continue;
            }
            // The key here is the list index written by snapshotsYaml and is used only in the
            // warning for a bad entry.
            readSnapshot(key, section, tuning, scanIntervalMillis, currentTimeMillis).ifPresent(snapshots::add);
        }
        clearStorageFailure();
        return snapshots;
    }

    private boolean saveYaml(List<TeamworkPairSnapshot> pairs) {
        File parent = this.dataFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Unable to create Teamwork data folder: " + parent.getAbsolutePath());
            recordStorageFailure("YAML data folder could not be created.");
            return false;
        }

        return saveYamlFile(snapshotsYaml(pairs), this.dataFile, "data", true);
    }

    private List<TeamworkPairSnapshot> loadDatabase(TeamworkTuning tuning, long scanIntervalMillis, long currentTimeMillis) {
        List<TeamworkPairSnapshot> snapshots = new ArrayList<>();
        try {
            // Each row holds its own YAML payload, so a malformed row is skipped without losing
            // the others.
            for (Map.Entry<String, String> entry : sqlStore().loadAll().entrySet()) {
                YamlConfiguration configuration = new YamlConfiguration();
                try {
                    configuration.loadFromString(entry.getValue());
                } catch (InvalidConfigurationException exception) {
                    logger.log(Level.WARNING, "Ignoring invalid Teamwork database pair payload '" + entry.getKey() + "'.", exception);
                    continue;
                }
                ConfigurationSection pair = configuration.getConfigurationSection("pair");
                if (pair == null) {
                    continue;
                }
                readSnapshot(entry.getKey(), pair, tuning, scanIntervalMillis, currentTimeMillis).ifPresent(snapshots::add);
            }
            clearStorageFailure();
        } catch (SQLException exception) {
            storageUnavailable = true;
            recordStorageFailure("Database load failed; saves are disabled until reload.");
            logger.log(Level.SEVERE, "Could not load Teamwork database storage. Saves are disabled until reload.", exception);
        }
        return snapshots;
    }

    private boolean saveDatabase(List<TeamworkPairSnapshot> pairs) {
        if (storageUnavailable) {
            logger.warning("Skipping Teamwork database save because storage failed during load.");
            return false;
        }

        // Keeps the input order; two snapshots with the same pairKey leave only the later payload.
        Map<String, String> payloads = new LinkedHashMap<>();
        for (TeamworkPairSnapshot pair : pairs) {
            YamlConfiguration configuration = new YamlConfiguration();
            writeSnapshot(configuration, "pair", pair);
            payloads.put(pairKey(pair), configuration.saveToString());
        }
        try {
            sqlStore().saveAll(payloads);
            clearStorageFailure();
            return true;
        } catch (SQLException exception) {
            recordStorageFailure("Database save failed; changes will be retried.");
            logger.log(Level.SEVERE, "Could not save Teamwork database storage.", exception);
            return false;
        }
    }

    private Optional<TeamworkPairSnapshot> readSnapshot(String key, ConfigurationSection pair, TeamworkTuning tuning, long scanIntervalMillis, long currentTimeMillis) {
        try {
            // A missing id falls back to the empty string, which UUID.fromString rejects with
            // IllegalArgumentException, caught below to drop the entry.
            UUID first = UUID.fromString(pair.getString("first", ""));
            UUID second = UUID.fromString(pair.getString("second", ""));
            // A player paired with themself is dropped.
            if (first.equals(second)) {
                return Optional.empty();
            }

            long lastNearbyMillis = pair.getLong("last-nearby-millis", 0L);
            // Clamped at zero so a timestamp later than now yields no elapsed time instead of a
            // negative one.
            long elapsedMillis = Math.max(0L, currentTimeMillis - lastNearbyMillis);
            // Zero means never seen nearby, which skips age pruning but always takes the decay
            // below.
            if (lastNearbyMillis > 0L && elapsedMillis > tuning.pruneAfterMillis()) {
                return Optional.empty();
            }

            int trustScore = pair.getInt("trust-score", 0);
            // Apply the decay for the scans missed while the pair was stale.
            if (lastNearbyMillis == 0L || elapsedMillis > tuning.staleAfterMillis()) {
                // A zero or negative interval charges one scan instead of dividing by zero; for
                // example 5500 ms elapsed at a 1000 ms interval gives 5 missed scans, and at 2 per
                // scan a score of 30 becomes 20.
                long missedScans = scanIntervalMillis <= 0L ? 1L : Math.max(1L, elapsedMillis / scanIntervalMillis);
                // Capped before the int cast so a huge product cannot wrap; with lastNearbyMillis
                // zero the elapsed time is the whole clock value, which usually drives the score
                // to zero.
                long decay = Math.min(Integer.MAX_VALUE, missedScans * tuning.decayScorePerScan());
                trustScore = Math.max(0, trustScore - (int) decay);
            }

            long blockedUntilMillis = pair.getLong("blocked-until-millis", 0L);
            // A pair with no trust survives only while its block still lies in the future.
            if (trustScore <= 0 && blockedUntilMillis <= currentTimeMillis) {
                return Optional.empty();
            }

            // The stored nearby-since-millis is not read back; three constructor arguments are
            // passed as zero, and the score is capped at the tuning maximum.
            return Optional.of(new TeamworkPairSnapshot(
                    first,
                    second,
                    0L,
                    lastNearbyMillis,
                    blockedUntilMillis,
                    pair.getLong("first-last-activity-millis", 0L),
                    pair.getLong("second-last-activity-millis", 0L),
                    0L,
                    0,
                    Math.min(tuning.maxTrustScore(), trustScore)
            ));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid Teamwork pair data entry '" + key + "'.");
            return Optional.empty();
        }
    }

    private void writeSnapshot(YamlConfiguration configuration, String path, TeamworkPairSnapshot snapshot) {
        configuration.set(path + ".first", snapshot.firstPlayerId().toString());
        configuration.set(path + ".second", snapshot.secondPlayerId().toString());
        configuration.set(path + ".nearby-since-millis", snapshot.nearbySinceMillis());
        configuration.set(path + ".last-nearby-millis", snapshot.lastNearbyMillis());
        configuration.set(path + ".blocked-until-millis", snapshot.blockedUntilMillis());
        configuration.set(path + ".first-last-activity-millis", snapshot.firstLastActivityMillis());
        configuration.set(path + ".second-last-activity-millis", snapshot.secondLastActivityMillis());
        configuration.set(path + ".trust-score", snapshot.trustScore());
    }

    private YamlConfiguration snapshotsYaml(List<TeamworkPairSnapshot> pairs) {
        YamlConfiguration configuration = new YamlConfiguration();
        // Version marker written at the top of every file; loadYaml does not check it.
        configuration.set("version", 1);
        int index = 0;
        for (TeamworkPairSnapshot pair : pairs) {
            // Pairs are keyed 0, 1, 2 and so on in list order.
            writeSnapshot(configuration, "pairs." + index++, pair);
        }
        return configuration;
    }

    private boolean saveYamlFile(YamlConfiguration configuration, File destinationFile, String description, boolean updateStorageHealth) {
        File parent = destinationFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Unable to create Teamwork " + description + " folder: " + parent.getAbsolutePath());
            if (updateStorageHealth) {
                recordStorageFailure("YAML " + description + " folder could not be created.");
            }
            return false;
        }

        // The temporary file sits next to the destination so the move stays within one directory.
        File temporaryFile = new File(parent == null ? dataFolder : parent, destinationFile.getName() + ".tmp");
        try {
            configuration.save(temporaryFile);
            try {
                // Atomic replace keeps readers from seeing a half-written file; filesystems
                // without atomic moves fall back to a plain replacing move.
                Files.move(temporaryFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporaryFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (updateStorageHealth) {
                clearStorageFailure();
            }
            return true;
        } catch (IOException exception) {
            if (updateStorageHealth) {
                recordStorageFailure("YAML " + description + " could not be saved.");
            }
            logger.log(Level.WARNING, "Unable to save Teamwork " + description + ".", exception);
            return false;
        } finally {
            // Removes a temporary file left behind when saving or moving failed; a successful move
            // leaves none.
            if (temporaryFile.isFile()) {
                try {
                    Files.delete(temporaryFile.toPath());
                } catch (IOException deleteException) {
                    logger.log(Level.FINE, "Unable to delete temporary Teamwork data file.", deleteException);
                }
            }
        }
    }

    private String pairKey(TeamworkPairSnapshot pair) {
        String first = pair.firstPlayerId().toString();
        String second = pair.secondPlayerId().toString();
        // Orders the two ids lexicographically so A:B and B:A give the same row key.
        return first.compareTo(second) <= 0 ? first + ":" + second : second + ":" + first;
    }

    private void backupCorruptedData() {
        if (!this.dataFile.isFile()) {
            return;
        }

        // For pairs.yml this yields pairs-corrupt-<millis>.yml; a name without a .yml suffix gets
        // the suffix appended.
        File corruptBackup = new File(
                this.dataFile.getParentFile(),
                this.dataFile.getName().replaceFirst("\\.yml$", "") + "-corrupt-" + System.currentTimeMillis() + ".yml"
        );
        try {
            Files.copy(this.dataFile.toPath(), corruptBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Unable to back up corrupt Teamwork data file.", exception);
        }
    }

    private void clearStorageFailure() {
        storageUnavailable = false;
        lastFailureMessage = null;
    }

    /**
     * Leaves storageUnavailable unchanged, so only the database load path blocks later saves.
     */
    private void recordStorageFailure(String message) {
        lastFailureMessage = message;
    }

    /**
     * Builds a fresh store on each call, using the pairs table name from the settings.
     */
    private SqlKeyValueStore sqlStore() {
        return new SqlKeyValueStore(storageSettings, dataFolder, logger, "pairs");
    }
}
