/*
 * Persists Lifesaver history entries to a YAML file in the data folder or, when the settings
 * choose a database type, to a SQL key-value store where each row holds one entry as a small YAML
 * document. load and save pick the path by storage type. Both paths share readEntry and writeEntry
 * for the field layout and key for the zero-padded row or section key. Health is kept in two
 * fields: storageUnavailable, set only when a database load fails, which blocks later database
 * saves, and lastFailureMessage, set by recorded failures and cleared by the next success. Loaded
 * entries are always returned sorted by time and then by event id.
 */
package dev.thunder.minecraftplugins.lifesaver;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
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

public final class LifesaverHistoryStore {
    private final File dataFolder;
    private final File dataFile;
    private final DatabaseStorageSettings storageSettings;
    private final Logger logger;
    /**
     * True only after loadDatabase hit a SQLException; saveDatabase refuses to write while it is
     * set, and clearStorageFailure resets it, for example on the next successful database load.
     */
    private boolean storageUnavailable;
    /**
     * Null when the last health-affecting operation succeeded; healthy() needs this to be null and
     * storageUnavailable to be false.
     */
    private String lastFailureMessage;

    public LifesaverHistoryStore(
            File dataFolder,
            DatabaseStorageSettings storageSettings,
            Logger logger
    ) {
        this.dataFolder = dataFolder;
        // Used by the YAML load and save path and by the corrupt-file backup; database storage
        // never touches it.
        this.dataFile = new File(dataFolder, "history.yml");
        this.storageSettings = storageSettings;
        this.logger = logger;
    }

    public String description() {
        return storageSettings.description(dataFolder);
    }

    public List<LifesaverHistoryEntry> load() {
        if (storageSettings.type().database()) {
            return loadDatabase();
        }
        return loadYaml();
    }

    public boolean healthy() {
        return !storageUnavailable && lastFailureMessage == null;
    }

    public Optional<String> lastFailureMessage() {
        return Optional.ofNullable(lastFailureMessage);
    }

    /**
     * Returns false when nothing was written; lastFailureMessage then holds the reason, except for
     * a save skipped because of an earlier database load failure, which keeps that load's message.
     */
    public boolean save(Iterable<LifesaverHistoryEntry> entries) {
        if (storageSettings.type().database()) {
            return saveDatabase(entries);
        }
        return saveYaml(entries);
    }

    /**
     * Always writes a YAML snapshot named history-<millis>.yml under backups, whatever the storage
     * type. It passes updateHealth as false, so a failed backup never changes healthy() or
     * lastFailureMessage.
     */
    public Optional<File> backup(Iterable<LifesaverHistoryEntry> entries) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            logger.warning("Could not create Lifesaver backup folder: " + backupFolder.getAbsolutePath());
            return Optional.empty();
        }
        File backupFile = new File(backupFolder, "history-" + System.currentTimeMillis() + ".yml");
        return saveYamlFile(
                entriesYaml(entries),
                backupFile,
                "backup",
                false
        )
                ? Optional.of(backupFile)
                : Optional.empty();
    }

    private List<LifesaverHistoryEntry> loadYaml() {
        // A missing file is treated as a first run: it counts as healthy and yields no entries.
        if (!dataFile.isFile()) {
            clearStorageFailure();
            return List.of();
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            // Moving the unreadable file aside keeps its content under a .corrupt- name and leaves
            // history.yml free for the next save to recreate.
            backupCorruptFile();
            recordStorageFailure("YAML history could not be loaded; corrupt data was backed up.");
            logger.log(Level.WARNING, "Could not load Lifesaver history; moved the old file aside.", exception);
            return List.of();
        }

        // A file without a history section, such as one holding only format-version, loads as
        // empty and not as an error.
        ConfigurationSection section = config.getConfigurationSection("history");
        if (section == null) {
            clearStorageFailure();
            return List.of();
        }

        List<LifesaverHistoryEntry> entries = new ArrayList<>();
        // Only direct children are read; plain values are ignored without a message, and entries
        // rejected by readEntry are logged and skipped so that one bad entry does not fail the
        // whole load.
        for (String key : section.getKeys(false)) {
            ConfigurationSection entrySection = section.getConfigurationSection(key);
            if (entrySection != null) {
                readEntry(key, entrySection).ifPresent(entries::add);
            }
        }
        clearStorageFailure();
        return sorted(entries);
    }

    private boolean saveYaml(Iterable<LifesaverHistoryEntry> entries) {
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            logger.warning("Could not create Lifesaver data folder: " + dataFolder.getAbsolutePath());
            recordStorageFailure("YAML data folder could not be created.");
            return false;
        }
        // updateHealth is true here, so a successful write clears the failure state and a failed
        // one records it.
        return saveYamlFile(
                entriesYaml(entries),
                dataFile,
                "history",
                true
        );
    }

    /**
     * Builds the whole document in memory. format-version is written as 1 but is not read back by
     * loadYaml. Each entry gets a section named by key(entry).
     */
    private YamlConfiguration entriesYaml(Iterable<LifesaverHistoryEntry> entries) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("format-version", 1);
        ConfigurationSection section = config.createSection("history");
        for (LifesaverHistoryEntry entry : entries) {
            writeEntry(section.createSection(key(entry)), entry);
        }
        return config;
    }

    /**
     * Saves to <name>.tmp beside the target and then moves it over the target, so a failure during
     * config.save leaves the previous file untouched. The label only shapes messages, and
     * updateHealth decides whether success or failure touches the health fields.
     */
    private boolean saveYamlFile(YamlConfiguration config, File targetFile, String label, boolean updateHealth) {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create Lifesaver " + label + " folder: " + parent.getAbsolutePath());
            if (updateHealth) {
                recordStorageFailure("YAML " + label + " folder could not be created.");
            }
            return false;
        }
        // getParentFile returns null for a bare file name; the temp file then goes into dataFolder
        // instead.
        File tempFile = new File(parent == null ? dataFolder : parent, targetFile.getName() + ".tmp");
        try {
            config.save(tempFile);
            try {
                Files.move(
                        tempFile.toPath(),
                        targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
                if (updateHealth) {
                    clearStorageFailure();
                }
            } catch (IOException atomicException) {
                logger.log(Level.FINE, "Atomic Lifesaver history save failed; falling back to replace.", atomicException);
                Files.move(
                        tempFile.toPath(),
                        targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
                if (updateHealth) {
                    clearStorageFailure();
                }
            }
            return true;
        } catch (IOException exception) {
            if (updateHealth) {
                recordStorageFailure("YAML " + label + " could not be saved.");
            }
            logger.log(Level.WARNING, "Could not save Lifesaver history.", exception);
            return false;
        } finally {
            // After a successful move the temp file no longer exists, so this only cleans up after
            // a failed save or failed moves.
            if (tempFile.isFile()) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException exception) {
                    logger.log(Level.FINE, "Could not delete temporary Lifesaver " + label + " file.", exception);
                }
            }
        }
    }

    /**
     * Each row value must be YAML with an entry section. The row key is passed to readEntry only
     * for log messages, and unparsable rows are skipped one at a time. On a SQLException the
     * method still returns, sorted, whatever entries were collected before the exception.
     */
    private List<LifesaverHistoryEntry> loadDatabase() {
        List<LifesaverHistoryEntry> entries = new ArrayList<>();
        try {
            for (Map.Entry<String, String> row : sqlStore().loadAll().entrySet()) {
                YamlConfiguration yaml = new YamlConfiguration();
                try {
                    yaml.loadFromString(row.getValue());
                } catch (InvalidConfigurationException exception) {
                    logger.log(
                            Level.WARNING,
                            "Skipping invalid Lifesaver history database payload for " + row.getKey() + ".",
                            exception
                    );
                    continue;
                }
                ConfigurationSection section = yaml.getConfigurationSection("entry");
                if (section != null) {
                    readEntry(row.getKey(), section).ifPresent(entries::add);
                }
            }
            storageUnavailable = false;
            clearStorageFailure();
        } catch (SQLException exception) {
            storageUnavailable = true;
            // recordStorageFailure only stores the message; the flag set just above is what
            // disables saves.
            recordStorageFailure("Database load failed; saves are disabled until reload.");
            logger.log(
                    Level.SEVERE,
                    "Could not load Lifesaver history database storage. Saves are disabled until reload.",
                    exception
            );
        }
        return sorted(entries);
    }

    private boolean saveDatabase(Iterable<LifesaverHistoryEntry> entries) {
        // Returns without recording a new message, so the message from the failed load stays
        // visible.
        if (storageUnavailable) {
            logger.warning("Skipping Lifesaver history database save because storage failed during load.");
            return false;
        }
        // LinkedHashMap keeps the entries' order, and an entry whose key repeats replaces the
        // earlier payload.
        Map<String, String> rows = new LinkedHashMap<>();
        for (LifesaverHistoryEntry entry : entries) {
            YamlConfiguration yaml = new YamlConfiguration();
            writeEntry(yaml.createSection("entry"), entry);
            rows.put(key(entry), yaml.saveToString());
        }
        try {
            sqlStore().saveAll(rows);
            clearStorageFailure();
            return true;
        } catch (SQLException exception) {
            // Unlike a load failure, this does not set storageUnavailable, so the next save tries
            // the database again.
            recordStorageFailure("Database save failed; changes will be retried.");
            logger.log(Level.SEVERE, "Could not save Lifesaver history database storage.", exception);
            return false;
        }
    }

    /**
     * Missing or malformed uuids and kind fall back to "", which makes UUID.fromString or valueOf
     * throw IllegalArgumentException; the catch below then skips the entry. Kind is trimmed and
     * upper-cased, so its stored case does not matter. A missing occurred-millis becomes 0 and
     * sorts first, and blank names become "Unknown".
     */
    private Optional<LifesaverHistoryEntry> readEntry(String key, ConfigurationSection section) {
        try {
            UUID eventId = UUID.fromString(section.getString("event.uuid", ""));
            UUID protectorId = UUID.fromString(section.getString("protector.uuid", ""));
            UUID attackerId = UUID.fromString(section.getString("attacker.uuid", ""));
            AnnouncementKind kind = AnnouncementKind.valueOf(section.getString("kind", "")
                    .trim()
                    .toUpperCase(Locale.ROOT));

            // Bad victims are dropped one by one in readVictims; the entry itself is dropped only
            // when no victim is left.
            List<ProtectionVictim> victims = readVictims(key, section.getConfigurationSection("victims"));
            if (victims.isEmpty()) {
                logger.warning("Skipping Lifesaver history entry with no victims: " + key + ".");
                return Optional.empty();
            }

            return Optional.of(new LifesaverHistoryEntry(
                    eventId,
                    section.getLong("occurred-millis", 0L),
                    kind,
                    protectorId,
                    nonBlank(section.getString("protector.name"), "Unknown"),
                    victims,
                    attackerId,
                    nonBlank(section.getString("attacker.name"), "Unknown"),
                    nonBlank(section.getString("attacker.type"), "Unknown")
            ));
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid Lifesaver history entry: " + key + ".");
            return Optional.empty();
        }
    }

    /**
     * Victims are stored as numbered subsections "0", "1" and so on, as writeEntry produces them.
     * A null section yields an empty list, which makes readEntry reject the entry. The result is
     * an unmodifiable copy.
     */
    private List<ProtectionVictim> readVictims(String key, ConfigurationSection section) {
        if (section == null) {
            return List.of();
        }
        List<ProtectionVictim> victims = new ArrayList<>();
        for (String victimKey : section.getKeys(false)) {
            ConfigurationSection victimSection = section.getConfigurationSection(victimKey);
            if (victimSection == null) {
                continue;
            }
            try {
                victims.add(new ProtectionVictim(
                        UUID.fromString(victimSection.getString("uuid", "")),
                        nonBlank(victimSection.getString("name"), "Unknown")
                ));
            } catch (IllegalArgumentException exception) {
                logger.warning("Skipping invalid victim in Lifesaver history entry " + key + ": " + victimKey + ".");
            }
        }
        return List.copyOf(victims);
    }

    /**
     * Mirrors the paths that readEntry reads. Dotted paths such as event.uuid create nested
     * sections, and victims are numbered from 0 in list order.
     */
    private void writeEntry(ConfigurationSection section, LifesaverHistoryEntry entry) {
        section.set("event.uuid", entry.eventId().toString());
        section.set("occurred-millis", entry.occurredMillis());
        section.set("kind", entry.kind().name());
        section.set("protector.uuid", entry.protectorId().toString());
        section.set("protector.name", entry.protectorName());
        section.set("attacker.uuid", entry.attackerId().toString());
        section.set("attacker.name", entry.attackerName());
        section.set("attacker.type", entry.attackerType());

        ConfigurationSection victims = section.createSection("victims");
        int index = 0;
        for (ProtectionVictim victim : entry.victims()) {
            ConfigurationSection victimSection = victims.createSection(Integer.toString(index++));
            victimSection.set("uuid", victim.id().toString());
            victimSection.set("name", victim.name());
        }
    }

    /**
     * The event-id tie-break gives a fixed order for entries in the same millisecond.
     * Stream.toList returns an unmodifiable list.
     */
    private List<LifesaverHistoryEntry> sorted(List<LifesaverHistoryEntry> entries) {
        return entries.stream()
                .sorted(Comparator.comparingLong(LifesaverHistoryEntry::occurredMillis)
                        .thenComparing(entry -> entry.eventId().toString()))
                .toList();
    }

    /**
     * Zero-pads the time to 19 digits so that keys sort as text in time order; 1234 becomes
     * 0000000000000001234_<eventId>. Nineteen digits hold any non-negative long.
     */
    private String key(LifesaverHistoryEntry entry) {
        return "%019d_%s".formatted(entry.occurredMillis(), entry.eventId());
    }

    private void backupCorruptFile() {
        // The millisecond suffix gives each corrupt copy its own name. If the move fails, the
        // corrupt file stays in place and the next YAML save replaces it.
        File backup = new File(dataFile.getParentFile(), dataFile.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt Lifesaver history file.", exception);
        }
    }

    /**
     * A new SqlKeyValueStore is built on every database load and save, always with the "history"
     * name.
     */
    private SqlKeyValueStore sqlStore() {
        return new SqlKeyValueStore(storageSettings, dataFolder, logger, "history");
    }

    private void clearStorageFailure() {
        storageUnavailable = false;
        lastFailureMessage = null;
    }

    private void recordStorageFailure(String message) {
        // Only sets the message; storageUnavailable is set separately, and only by a failed
        // database load.
        lastFailureMessage = message;
    }

    private String nonBlank(String value, String fallback) {
        // Whitespace-only values count as missing, as null values do.
        return value == null || value.isBlank() ? fallback : value;
    }

}
