/*
 * Persists accolade history to history.yml in the data folder or to an SQL key-value table, chosen
 * by the configured storage type. Each entry is keyed by its zero-padded time and event id. YAML
 * holds all entries under one "history" section, while the database keeps each entry as a small
 * YAML document in its own row. Loading accepts the current layout and an older one
 * (protector/victims/attacker paths, the lifesaver_ table) and reports through loadedLegacyFormat
 * that a rewrite is due. A failure message and a storageUnavailable flag track health, and a
 * database load failure blocks database saves until a later load succeeds.
 */
package dev.thunder.minecraftplugins.accolades;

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

public final class AccoladesHistoryStore {
    /**
     * Data with no format-version reads as version 1, so anything below 2 counts as legacy.
     */
    private static final int FORMAT_VERSION = 2;
    private static final String DEFAULT_TABLE_PREFIX = "accolades_";
    /**
     * Consulted only when the configured prefix is the default one.
     */
    private static final String LEGACY_TABLE_PREFIX = "lifesaver_";

    private final File dataFolder;
    private final File dataFile;
    private final DatabaseStorageSettings storageSettings;
    private final Logger logger;
    /**
     * Set only by a failed database load; saveDatabase refuses to write while it is set.
     */
    private boolean storageUnavailable;
    private String lastFailureMessage;
    /**
     * Reset at the start of each load and set by any legacy file, row or entry read during it.
     */
    private boolean loadedLegacyFormat;

    public AccoladesHistoryStore(File dataFolder, DatabaseStorageSettings storageSettings, Logger logger) {
        this.dataFolder = dataFolder;
        this.dataFile = new File(dataFolder, "history.yml");
        this.storageSettings = storageSettings;
        this.logger = logger;
    }

    public String description() { return storageSettings.description(dataFolder); }

    public List<AccoladeHistoryEntry> load() {
        loadedLegacyFormat = false;
        return storageSettings.type().database() ? loadDatabase() : loadYaml();
    }

    public boolean healthy() { return !storageUnavailable && lastFailureMessage == null; }
    public Optional<String> lastFailureMessage() { return Optional.ofNullable(lastFailureMessage); }

    public boolean loadedLegacyFormat() { return loadedLegacyFormat; }

    public boolean save(Iterable<AccoladeHistoryEntry> entries) {
        return storageSettings.type().database() ? saveDatabase(entries) : saveYaml(entries);
    }

    /**
     * Always writes YAML, whatever the storage type, to backups/history-<millis>.yml. It passes
     * updateHealth as false, so a failed backup does not mark storage unhealthy.
     */
    public Optional<File> backup(Iterable<AccoladeHistoryEntry> entries) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            logger.warning("Could not create Accolades backup folder: " + backupFolder.getAbsolutePath());
            return Optional.empty();
        }
        File backupFile = new File(backupFolder, "history-" + System.currentTimeMillis() + ".yml");
        return saveYamlFile(entriesYaml(entries), backupFile, "backup", false) ? Optional.of(backupFile) : Optional.empty();
    }

    private List<AccoladeHistoryEntry> loadYaml() {
        // A missing file counts as an empty history and a healthy state.
        if (!dataFile.isFile()) {
            clearStorageFailure();
            return List.of();
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            // The unreadable file is moved aside, so the next save writes a fresh history.yml
            // instead of failing on it again; this load returns nothing.
            backupCorruptFile();
            recordStorageFailure("YAML history could not be loaded; corrupt data was backed up.");
            logger.log(Level.WARNING, "Could not load Accolades history; moved the old file aside.", exception);
            return List.of();
        }
        ConfigurationSection section = config.getConfigurationSection("history");
        if (section == null) {
            clearStorageFailure();
            return List.of();
        }
        if (config.getInt("format-version", 1) < FORMAT_VERSION) loadedLegacyFormat = true;
        List<AccoladeHistoryEntry> entries = new ArrayList<>();
        // Keys are the entry keys; values that are not sections are skipped silently, and bad
        // entries are skipped by readEntry.
        for (String key : section.getKeys(false)) {
            ConfigurationSection entrySection = section.getConfigurationSection(key);
            if (entrySection != null) readEntry(key, entrySection).ifPresent(entries::add);
        }
        clearStorageFailure();
        return sorted(entries);
    }

    private boolean saveYaml(Iterable<AccoladeHistoryEntry> entries) {
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            logger.warning("Could not create Accolades data folder: " + dataFolder.getAbsolutePath());
            recordStorageFailure("YAML data folder could not be created.");
            return false;
        }
        return saveYamlFile(entriesYaml(entries), dataFile, "history", true);
    }

    private YamlConfiguration entriesYaml(Iterable<AccoladeHistoryEntry> entries) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("format-version", FORMAT_VERSION);
        ConfigurationSection section = config.createSection("history");
        for (AccoladeHistoryEntry entry : entries) writeEntry(section.createSection(key(entry)), entry);
        return config;
    }

    /**
     * Used for the main history file (updateHealth true) and for backups (false).
     */
    private boolean saveYamlFile(YamlConfiguration config, File targetFile, String label, boolean updateHealth) {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create Accolades " + label + " folder: " + parent.getAbsolutePath());
            if (updateHealth) recordStorageFailure("YAML " + label + " folder could not be created.");
            return false;
        }
        // Write to a temp file first, then move it over the target (atomically when supported).
        File tempFile = new File(parent == null ? dataFolder : parent, targetFile.getName() + ".tmp");
        try {
            config.save(tempFile);
            try {
                Files.move(tempFile.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicException) {
                // When the file system rejects ATOMIC_MOVE, a plain replace still completes the
                // save.
                logger.log(Level.FINE, "Atomic Accolades history save failed; falling back to replace.", atomicException);
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (updateHealth) clearStorageFailure();
            return true;
        } catch (IOException exception) {
            if (updateHealth) recordStorageFailure("YAML " + label + " could not be saved.");
            logger.log(Level.WARNING, "Could not save Accolades history.", exception);
            return false;
        } finally {
            // A temp file remains only if the write or a move failed. Deleting it stops a stale
            // .tmp from lingering.
            if (tempFile.isFile()) {
                try { Files.delete(tempFile.toPath()); }
                catch (IOException exception) {
                    logger.log(Level.FINE, "Could not delete temporary Accolades " + label + " file.", exception);
                }
            }
        }
    }

    private List<AccoladeHistoryEntry> loadDatabase() {
        List<AccoladeHistoryEntry> entries = new ArrayList<>();
        try {
            // Copied into a LinkedHashMap so legacy rows can be added to it while keeping
            // loadAll's order.
            Map<String, String> rows = new LinkedHashMap<>(sqlStore().loadAll());
            // Rows from the legacy table are merged in; current rows win on key clashes.
            Map<String, String> legacyRows = loadLegacyDatabaseRows();
            if (!legacyRows.isEmpty()) {
                // Legacy rows are read here but only the current table is written on save, so they
                // reach the new table through the next save.
                loadedLegacyFormat = true;
                for (Map.Entry<String, String> legacyRow : legacyRows.entrySet()) {
                    rows.putIfAbsent(legacyRow.getKey(), legacyRow.getValue());
                }
            }
            // Each row is parsed alone, so one bad payload skips only that row.
            for (Map.Entry<String, String> row : rows.entrySet()) {
                YamlConfiguration yaml = new YamlConfiguration();
                try {
                    yaml.loadFromString(row.getValue());
                } catch (InvalidConfigurationException exception) {
                    logger.log(Level.WARNING, "Skipping invalid Accolades history database payload for " + row.getKey() + ".", exception);
                    continue;
                }
                if (yaml.getInt("format-version", 1) < FORMAT_VERSION) loadedLegacyFormat = true;
                ConfigurationSection section = yaml.getConfigurationSection("entry");
                if (section != null) readEntry(row.getKey(), section).ifPresent(entries::add);
            }
            // Any successful load lifts a block left by an earlier failed load.
            storageUnavailable = false;
            clearStorageFailure();
        } catch (SQLException exception) {
            // Nothing is added to entries before the per-row loop, which throws no SQLException,
            // so a failure here returns an empty list.
            storageUnavailable = true;
            recordStorageFailure("Database load failed; saves are disabled until reload.");
            logger.log(Level.SEVERE, "Could not load Accolades history database storage. Saves are disabled until reload.", exception);
        }
        return sorted(entries);
    }

    private Map<String, String> loadLegacyDatabaseRows() throws SQLException {
        // A custom table prefix means the legacy table is never consulted.
        if (!DEFAULT_TABLE_PREFIX.equals(storageSettings.tablePrefix())) return Map.of();
        return sqlStore(legacyStorageSettings()).loadAll();
    }

    private boolean saveDatabase(Iterable<AccoladeHistoryEntry> entries) {
        if (storageUnavailable) {
            logger.warning("Skipping Accolades history database save because storage failed during load.");
            return false;
        }
        // Each entry becomes its own YAML document with a format-version and an "entry" section,
        // keyed the same way as in the YAML file.
        Map<String, String> rows = new LinkedHashMap<>();
        for (AccoladeHistoryEntry entry : entries) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("format-version", FORMAT_VERSION);
            writeEntry(yaml.createSection("entry"), entry);
            rows.put(key(entry), yaml.saveToString());
        }
        try {
            sqlStore().saveAll(rows);
            clearStorageFailure();
            return true;
        } catch (SQLException exception) {
            // Only the message is recorded, without setting storageUnavailable, so the caller's
            // next save retries.
            recordStorageFailure("Database save failed; changes will be retried.");
            logger.log(Level.SEVERE, "Could not save Accolades history database storage.", exception);
            return false;
        }
    }

    /**
     * Bad data throws IllegalArgumentException: an empty or malformed event or actor UUID, an
     * unknown kind, or a malformed source UUID. Any of these skips the whole entry. A bad subject
     * skips only that subject.
     */
    private Optional<AccoladeHistoryEntry> readEntry(String key, ConfigurationSection section) {
        try {
            UUID eventId = UUID.fromString(section.getString("event.uuid", ""));
            AccoladeKind kind = AccoladeKind.valueOf(section.getString("kind", "").trim().toUpperCase(Locale.ROOT));
            // The legacy layout is spotted by a protector.uuid or victims key and maps protector
            // to actor, victims/victim to subjects/subject, and attacker to source.
            boolean legacyEntry = section.contains("protector.uuid") || section.contains("victims");
            if (legacyEntry) loadedLegacyFormat = true;
            String actorPath = legacyEntry ? "protector" : "actor";
            UUID actorId = UUID.fromString(section.getString(actorPath + ".uuid", ""));
            List<AccoladeParticipant> subjects = readParticipants(key, legacyEntry ? "victim" : "subject",
                section.getConfigurationSection(legacyEntry ? "victims" : "subjects"));
            // PROTECTION and SAVE entries need at least one subject that parsed.
            if ((kind == AccoladeKind.PROTECTION || kind == AccoladeKind.SAVE) && subjects.isEmpty()) {
                logger.warning("Skipping Accolades history entry with no subjects: " + key + ".");
                return Optional.empty();
            }
            String sourcePath = legacyEntry ? "attacker" : "source";
            return Optional.of(new AccoladeHistoryEntry(eventId, section.getLong("occurred-millis", 0L), kind,
                new AccoladeParticipant(actorId, nonBlank(section.getString(actorPath + ".name"), "Unknown")),
                subjects, parseNullableUuid(section.getString(sourcePath + ".uuid")),
                nonBlank(section.getString(sourcePath + ".name"), ""), nonBlank(section.getString(sourcePath + ".type"), ""),
                section.getDouble("value", subjects.size()),
                nonBlank(section.getString("detail"), "")));
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid Accolades history entry: " + key + ".");
            return Optional.empty();
        }
    }

    private List<AccoladeParticipant> readParticipants(String key, String label,
            ConfigurationSection section) {
        if (section == null) return List.of();
        List<AccoladeParticipant> participants = new ArrayList<>();
        for (String participantKey : section.getKeys(false)) {
            ConfigurationSection participantSection = section.getConfigurationSection(participantKey);
            if (participantSection == null) continue;
            try {
                participants.add(new AccoladeParticipant(
                    UUID.fromString(participantSection.getString("uuid", "")),
                    nonBlank(participantSection.getString("name"), "Unknown")));
            } catch (IllegalArgumentException exception) {
                logger.warning("Skipping invalid " + label + " in Accolades history entry "
                    + key + ": " + participantKey + ".");
            }
        }
        // Returns an immutable copy of whatever participants parsed.
        return List.copyOf(participants);
    }

    /**
     * Always writes the current layout, so a legacy entry loaded and then saved comes back in the
     * new form. A null source id is written as "", which parseNullableUuid reads back as null.
     * Subjects are keyed 0, 1, 2 in list order.
     */
    private void writeEntry(ConfigurationSection section, AccoladeHistoryEntry entry) {
        section.set("event.uuid", entry.eventId().toString());
        section.set("occurred-millis", entry.occurredMillis());
        section.set("kind", entry.kind().name());
        section.set("actor.uuid", entry.actorId().toString());
        section.set("actor.name", entry.actorName());
        section.set("source.uuid", entry.sourceId() == null ? "" : entry.sourceId().toString());
        section.set("source.name", entry.sourceName());
        section.set("source.type", entry.sourceType());
        section.set("value", entry.value());
        section.set("detail", entry.detail());
        ConfigurationSection subjects = section.createSection("subjects");
        int index = 0;
        for (AccoladeParticipant subject : entry.subjects()) {
            ConfigurationSection subjectSection = subjects.createSection(Integer.toString(index++));
            subjectSection.set("uuid", subject.id().toString());
            subjectSection.set("name", subject.name());
        }
    }

    /**
     * Uses the same order as the service's trimming: time, then event id as a string.
     */
    private List<AccoladeHistoryEntry> sorted(List<AccoladeHistoryEntry> entries) {
        return entries.stream().sorted(Comparator.comparingLong(AccoladeHistoryEntry::occurredMillis)
            .thenComparing(entry -> entry.eventId().toString())).toList();
    }

    private String key(AccoladeHistoryEntry entry) {
        // Zero-padding to 19 digits makes key order as strings follow numeric time for
        // non-negative millis; for example 1500 becomes 0000000000000001500_ followed by the event
        // id.
        return "%019d_%s".formatted(entry.occurredMillis(), entry.eventId());
    }

    private void backupCorruptFile() {
        // Renames, for example, history.yml to history.yml.corrupt-<millis>. If the move fails, it
        // is only logged and the load still returns empty.
        File backup = new File(dataFile.getParentFile(),
            dataFile.getName() + ".corrupt-" + System.currentTimeMillis());
        try { Files.move(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException exception) { logger.log(Level.WARNING, "Could not back up corrupt Accolades history file.", exception); }
    }

    private SqlKeyValueStore sqlStore() {
        return sqlStore(storageSettings);
    }

    private SqlKeyValueStore sqlStore(DatabaseStorageSettings settings) {
        // Builds a new SqlKeyValueStore on each call, always under the "history" name.
        return new SqlKeyValueStore(settings, dataFolder, logger, "history");
    }

    private DatabaseStorageSettings legacyStorageSettings() {
        // Same connection settings as configured, with only the table prefix switched to the
        // legacy one.
        return new DatabaseStorageSettings(storageSettings.type(), storageSettings.sqliteFile(),
            LEGACY_TABLE_PREFIX, storageSettings.mysqlJdbcUrl(), storageSettings.mysqlUsername(),
            storageSettings.mysqlPassword(), storageSettings.mariadbJdbcUrl(),
            storageSettings.mariadbUsername(), storageSettings.mariadbPassword());
    }

    /**
     * Clearing also lifts storageUnavailable, so any successful load or save restores a healthy
     * state.
     */
    private void clearStorageFailure() { storageUnavailable = false; lastFailureMessage = null; }
    /**
     * Does not set storageUnavailable; only a failed database load does that.
     */
    private void recordStorageFailure(String message) { lastFailureMessage = message; }
    private UUID parseNullableUuid(String value) {
        if (value == null || value.isBlank()) return null;
        return UUID.fromString(value);
    }
    private String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
