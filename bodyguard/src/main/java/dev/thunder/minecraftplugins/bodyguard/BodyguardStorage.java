/*
 * Persists bodyguard snapshots either to a YAML file in the data folder or to a SQL key-value
 * store, chosen by the configured storage type on every load and save. Both back ends share one
 * per-guard layout written by writeSnapshot and read by readSnapshot: the file nests each guard
 * under bodyguards.<entity uuid>, while the database stores each guard as its own YAML text under
 * a bodyguard section. Health rests on two fields: a failure message set by failed loads and saves
 * and cleared by the next success, and a flag set only by a failed database load that blocks
 * database saves. Backups are always YAML.
 */
package dev.thunder.minecraftplugins.bodyguard;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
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
import org.bukkit.entity.EntityType;

public final class BodyguardStorage {
  private final File dataFolder;
  private final File dataFile;
  private final DatabaseStorageSettings storageSettings;
  private final Logger logger;
  /**
   * Set only by a failed database load; while true, saveDatabase writes nothing.
   */
  private boolean storageUnavailable;
  /**
   * Null after the last tracked load or save succeeded; backups never change it.
   */
  private String lastFailureMessage;

  public BodyguardStorage(
      File dataFolder, DatabaseStorageSettings storageSettings, Logger logger) {
    this.dataFolder = dataFolder;
    this.dataFile = new File(dataFolder, "bodyguards.yml");
    this.storageSettings = storageSettings;
    this.logger = logger;
  }

  public String description() {
    return storageSettings.description(dataFolder);
  }

  public List<BodyguardSnapshot> load() {
    return storageSettings.type().database() ? loadDatabase() : loadYaml();
  }

  public boolean healthy() {
    return !storageUnavailable && lastFailureMessage == null;
  }

  public Optional<String> lastFailureMessage() {
    return Optional.ofNullable(lastFailureMessage);
  }

  public boolean save(Iterable<BodyguardSnapshot> snapshots) {
    return storageSettings.type().database() ? saveDatabase(snapshots) : saveYaml(snapshots);
  }

  public Optional<File> backup(Iterable<BodyguardSnapshot> snapshots) {
    File backupFolder = new File(dataFolder, "backups");
    // The folder is created on demand; if that fails no backup file is attempted.
    if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
      logger.warning("Could not create Bodyguard backup folder: " + backupFolder.getAbsolutePath());
      return Optional.empty();
    }

    // Named after the current epoch milliseconds, so successive backups get distinct files unless
    // two land in the same millisecond.
    File backupFile = new File(backupFolder, "bodyguards-" + System.currentTimeMillis() + ".yml");
    // Passes updateHealth false so a failed backup leaves the health state as it was.
    return saveYamlFile(recordsYaml(snapshots), backupFile, "backup", false)
        ? Optional.of(backupFile)
        : Optional.empty();
  }

  private List<BodyguardSnapshot> loadYaml() {
    // A missing file counts as a healthy empty load.
    if (!dataFile.isFile()) {
      clearStorageFailure();
      return List.of();
    }

    YamlConfiguration config = new YamlConfiguration();
    try {
      config.load(dataFile);
    } catch (IOException | InvalidConfigurationException exception) {
      // The unreadable file is moved, not copied, so the next load finds no file and the next save
      // cannot overwrite the bad data.
      backupCorruptFile();
      recordStorageFailure("YAML data could not be loaded; corrupt data was backed up.");
      logger.log(
          Level.WARNING, "Could not load Bodyguard data; moved the old file aside.", exception);
      return List.of();
    }

    ConfigurationSection section = config.getConfigurationSection("bodyguards");
    // A parseable file without a bodyguards section, such as an empty file, is also a healthy
    // empty load.
    if (section == null) {
      clearStorageFailure();
      return List.of();
    }

    List<BodyguardSnapshot> snapshots = new ArrayList<>();
    for (String key : section.getKeys(false)) {
      ConfigurationSection guardSection = section.getConfigurationSection(key);
      // Keys whose value is not a section are skipped silently; readSnapshot logs and drops the
      // entries it rejects.
      if (guardSection != null) {
        readSnapshot(key, guardSection).ifPresent(snapshots::add);
      }
    }
    clearStorageFailure();
    return List.copyOf(snapshots);
  }

  private boolean saveYaml(Iterable<BodyguardSnapshot> snapshots) {
    if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
      logger.warning("Could not create Bodyguard data folder: " + dataFolder.getAbsolutePath());
      recordStorageFailure("YAML data folder could not be created.");
      return false;
    }
    return saveYamlFile(recordsYaml(snapshots), dataFile, "data", true);
  }

  private YamlConfiguration recordsYaml(Iterable<BodyguardSnapshot> snapshots) {
    YamlConfiguration config = new YamlConfiguration();
    config.set("format-version", 1);
    ConfigurationSection section = config.createSection("bodyguards");
    for (BodyguardSnapshot snapshot : snapshots) {
      // Keyed by entity UUID, which readSnapshot later parses back as the entity id.
      writeSnapshot(section.createSection(snapshot.entityId().toString()), snapshot);
    }
    return config;
  }

  private boolean saveYamlFile(
      YamlConfiguration config, File targetFile, String label, boolean updateHealth) {
    File parent = targetFile.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      logger.warning("Could not create Bodyguard " + label + " folder: " + parent.getAbsolutePath());
      if (updateHealth) {
        recordStorageFailure("YAML " + label + " folder could not be created.");
      }
      return false;
    }

    // The temp file sits beside the target, keeping both on one file system for the atomic rename.
    File tempFile = new File(parent == null ? dataFolder : parent, targetFile.getName() + ".tmp");
    try {
      config.save(tempFile);
      try {
        // An atomic replace lets readers see either the old file or the complete new one, never a
        // half-written file.
        Files.move(
            tempFile.toPath(),
            targetFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException atomicException) {
        logger.log(
            Level.FINE,
            "Atomic Bodyguard data save failed; falling back to replace.",
            atomicException);
        // If the file system rejects an atomic move, a plain replacing move is tried; the save
        // fails only if this one also throws.
        Files.move(
            tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      if (updateHealth) {
        clearStorageFailure();
      }
      return true;
    } catch (IOException exception) {
      if (updateHealth) {
        recordStorageFailure("YAML " + label + " could not be saved.");
      }
      logger.log(Level.WARNING, "Could not save Bodyguard " + label + ".", exception);
      return false;
    } finally {
      // Runs on every path; after a successful move the temp file no longer exists, so this only
      // cleans up after a failed write or move.
      if (tempFile.isFile()) {
        try {
          Files.delete(tempFile.toPath());
        } catch (IOException exception) {
          logger.log(
              Level.FINE,
              "Could not delete temporary Bodyguard " + label + " file.",
              exception);
        }
      }
    }
  }

  private List<BodyguardSnapshot> loadDatabase() {
    List<BodyguardSnapshot> snapshots = new ArrayList<>();
    try {
      // Each row maps an entity UUID string to a YAML document; the key is handed to readSnapshot
      // as the entity id.
      for (Map.Entry<String, String> row : sqlStore().loadAll().entrySet()) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
          yaml.loadFromString(row.getValue());
        } catch (InvalidConfigurationException exception) {
          logger.log(
              Level.WARNING,
              "Skipping invalid Bodyguard database payload for " + row.getKey() + ".",
              exception);
          // A bad payload skips only its own row; the remaining rows still load and the load still
          // counts as healthy.
          continue;
        }

        ConfigurationSection section = yaml.getConfigurationSection("bodyguard");
        // Rows without a bodyguard section are dropped without a warning.
        if (section != null) {
          readSnapshot(row.getKey(), section).ifPresent(snapshots::add);
        }
      }
      storageUnavailable = false;
      clearStorageFailure();
    } catch (SQLException exception) {
      // Stays set until a later successful loadDatabase, or any other success that calls
      // clearStorageFailure, lifts it.
      storageUnavailable = true;
      recordStorageFailure("Database load failed; saves are disabled until reload.");
      logger.log(
          Level.SEVERE,
          "Could not load Bodyguard database storage. Saves are disabled until reload.",
          exception);
    }
    return List.copyOf(snapshots);
  }

  private boolean saveDatabase(Iterable<BodyguardSnapshot> snapshots) {
    if (storageUnavailable) {
      logger.warning("Skipping Bodyguard database save because storage failed during load.");
      return false;
    }

    // LinkedHashMap keeps the snapshots' iteration order; a repeated entity id keeps only the last
    // snapshot.
    Map<String, String> rows = new LinkedHashMap<>();
    for (BodyguardSnapshot snapshot : snapshots) {
      YamlConfiguration yaml = new YamlConfiguration();
      writeSnapshot(yaml.createSection("bodyguard"), snapshot);
      rows.put(snapshot.entityId().toString(), yaml.saveToString());
    }
    try {
      sqlStore().saveAll(rows);
      clearStorageFailure();
      return true;
    } catch (SQLException exception) {
      // The blocking flag is not set here, so the next save is still attempted and clears this
      // message if it succeeds.
      recordStorageFailure("Database save failed; changes will be retried.");
      logger.log(Level.SEVERE, "Could not save Bodyguard database storage.", exception);
      return false;
    }
  }

  private Optional<BodyguardSnapshot> readSnapshot(String key, ConfigurationSection section) {
    UUID entityId;
    UUID ownerId;
    try {
      entityId = UUID.fromString(key);
      // A missing owner.uuid defaults to an empty string, which fails parsing, so that entry is
      // skipped just like one with a bad key.
      ownerId = UUID.fromString(section.getString("owner.uuid", ""));
    } catch (IllegalArgumentException exception) {
      logger.warning("Skipping Bodyguard entry with invalid UUID: " + key + ".");
      return Optional.empty();
    }

    EntityType type = parseEntityType(section.getString("type", ""), "bodyguards." + key + ".type");
    if (type == null) {
      return Optional.empty();
    }

    // Blank or missing text falls back to a default instead of rejecting the entry; a ZOMBIE guard
    // without display-type gets "zombie".
    String name = nonBlank(section.getString("name"), "Bodyguard");
    String displayType =
        nonBlank(section.getString("display-type"), type.name().toLowerCase(Locale.ROOT));
    // Absent coordinates read as 0 and an absent world as an empty string; an unparsable mode
    // becomes DEFENSIVE, suspended false and updated-millis 0.
    return Optional.of(
        new BodyguardSnapshot(
            entityId,
            ownerId,
            nonBlank(section.getString("owner.name"), "Unknown"),
            type,
            BodyguardAppearance.parse(section.getString("appearance")),
            displayType,
            name,
            BodyguardMode.parse(section.getString("mode")).orElse(BodyguardMode.DEFENSIVE),
            section.getString("location.world", ""),
            section.getDouble("location.x"),
            section.getDouble("location.y"),
            section.getDouble("location.z"),
            (float) section.getDouble("location.yaw"),
            (float) section.getDouble("location.pitch"),
            section.getBoolean("suspended", false),
            section.getLong("updated-millis", 0L)));
  }

  private void writeSnapshot(
      ConfigurationSection section, BodyguardSnapshot snapshot) {
    section.set("owner.uuid", snapshot.ownerId().toString());
    section.set("owner.name", snapshot.ownerName());
    // Stored as the enum name, which parseEntityType accepts unchanged.
    section.set("type", snapshot.type().name());
    section.set("appearance", snapshot.appearance().name());
    section.set("display-type", snapshot.displayType());
    section.set("name", snapshot.name());
    section.set("mode", snapshot.mode().name());
    section.set("suspended", snapshot.suspended());
    section.set("updated-millis", snapshot.updatedMillis());
    section.set("location.world", snapshot.worldName());
    section.set("location.x", snapshot.x());
    section.set("location.y", snapshot.y());
    section.set("location.z", snapshot.z());
    // Yaw and pitch are written as floats and read back with getDouble, then cast to float.
    section.set("location.yaw", snapshot.yaw());
    section.set("location.pitch", snapshot.pitch());
  }

  private EntityType parseEntityType(String rawType, String path) {
    // Trims, upper-cases and turns dashes into underscores, so " wither-skeleton " becomes
    // WITHER_SKELETON.
    String normalized =
        rawType == null ? "" : rawType.trim().toUpperCase(Locale.ROOT).replace('-', '_');
    if (normalized.isEmpty()) {
      logger.warning("Missing entity type in " + path + ".");
      return null;
    }
    try {
      return EntityType.valueOf(normalized);
    } catch (IllegalArgumentException exception) {
      logger.warning("Invalid entity type in " + path + ": " + rawType + ".");
      return null;
    }
  }

  private void backupCorruptFile() {
    // Placed beside the data file as bodyguards.yml.corrupt- followed by the epoch milliseconds.
    File backup =
        new File(dataFile.getParentFile(), dataFile.getName() + ".corrupt-" + System.currentTimeMillis());
    try {
      // If the move fails the corrupt file stays where it is and loadYaml still returns an empty
      // list.
      Files.move(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException exception) {
      logger.log(Level.WARNING, "Could not back up corrupt Bodyguard data file.", exception);
    }
  }

  private SqlKeyValueStore sqlStore() {
    // A new store object is built for each load and save; this class keeps none between calls.
    return new SqlKeyValueStore(storageSettings, dataFolder, logger, "bodyguards");
  }

  private void clearStorageFailure() {
    // Also resets the database flag, so any successful load or save lifts the save block.
    storageUnavailable = false;
    lastFailureMessage = null;
  }

  private void recordStorageFailure(String message) {
    // Sets only the message; the save-blocking flag is changed only by the database load and by
    // clearStorageFailure.
    lastFailureMessage = message;
  }

  private String nonBlank(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }
}
