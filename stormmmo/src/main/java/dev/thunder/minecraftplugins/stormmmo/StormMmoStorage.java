/*
 * Loads and saves player profiles either as one YAML file in the data folder or as per-player YAML
 * text in a SQL key-value table, choosing the backend from the current settings type on every
 * call. Both backends share writeProfile and readProfile, so a profile has the same YAML shape
 * whether it sits under profiles.<uuid> in the file or is the whole payload of a table row.
 * loadAll and saveAll clear the health flag and last failure message before working, and every
 * failure goes through recordFailure. As a result, healthy() and lastFailureMessage() reflect the
 * latest load or save plus any later failed backup.
 */
package dev.thunder.minecraftplugins.stormmmo;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class StormMmoStorage {
    private static final String PROFILES_FILE = "profiles.yml";
    private static final String BACKUP_DIRECTORY = "backups";
    private static final String TABLE_NAME = "profiles";

    private final File dataFolder;
    private final Logger logger;
    private DatabaseStorageSettings settings;
    /**
     * Starts true and turns false on any recordFailure; only loadAll and saveAll set it back to
     * true.
     */
    private boolean healthy = true;
    private String lastFailureMessage = "";
    /**
     * Set when profiles.yml exists but could not be read, so saveYaml will not overwrite it with
     * the empty or partial map that load returned. Only loadAll clears it.
     */
    private boolean yamlLoadFailed;

    public StormMmoStorage(File dataFolder, Logger logger, DatabaseStorageSettings settings) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.settings = settings;
    }

    /**
     * Takes effect on the next call and reloads nothing, so changing the type between loadAll and
     * saveAll writes the already loaded profiles to the new backend.
     */
    public void updateSettings(DatabaseStorageSettings settings) {
        this.settings = settings;
    }

    /**
     * On failure this still returns a map, possibly empty or partial, and callers learn of the
     * error only through healthy() and lastFailureMessage().
     */
    public Map<UUID, PlayerProfile> loadAll() {
        healthy = true;
        lastFailureMessage = "";
        yamlLoadFailed = false;
        return switch (settings.type()) {
            case YAML -> loadYaml();
            case SQLITE, MYSQL, MARIADB -> loadDatabase();
        };
    }

    /**
     * Does not clear the YAML load flag, so after a failed YAML load every YAML save returns false
     * until loadAll runs again.
     */
    public boolean saveAll(Collection<PlayerProfile> profiles) {
        healthy = true;
        lastFailureMessage = "";
        return switch (settings.type()) {
            case YAML -> saveYaml(profiles);
            case SQLITE, MYSQL, MARIADB -> saveDatabase(profiles);
        };
    }

    /**
     * Always writes the YAML file layout, whatever the backend, to backups/profiles-<current epoch
     * millis>.yml. It does not reset the health state, so a successful backup leaves an earlier
     * failure visible.
     */
    public boolean backup(Collection<PlayerProfile> profiles) {
        File backupFolder = new File(dataFolder, BACKUP_DIRECTORY);
        try {
            Files.createDirectories(backupFolder.toPath());
            File target = new File(backupFolder, "profiles-" + System.currentTimeMillis() + ".yml");
            profileDocument(profiles).save(target);
            return true;
        } catch (IOException exception) {
            recordFailure("Backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    public String description() {
        return settings.description(dataFolder);
    }

    public boolean healthy() {
        return healthy;
    }

    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    private Map<UUID, PlayerProfile> loadYaml() {
        Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
        File file = new File(dataFolder, PROFILES_FILE);
        // A missing file counts as a fresh start, not a failure: the map is empty and healthy
        // stays true.
        if (!file.isFile()) {
            return profiles;
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file);
            loadProfilesSection(yaml.getConfigurationSection("profiles"), profiles);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            yamlLoadFailed = true;
            recordFailure("YAML profile load failed: " + exception.getMessage(), exception);
        }
        return profiles;
    }

    private boolean saveYaml(Collection<PlayerProfile> profiles) {
        File file = new File(dataFolder, PROFILES_FILE);
        if (yamlLoadFailed) {
            recordFailure("YAML profile save skipped: " + PROFILES_FILE + " could not be loaded.", null);
            return false;
        }
        try {
            // Creates the data folder first so the write also works on a first run where the
            // folder is absent.
            Files.createDirectories(dataFolder.toPath());
            profileDocument(profiles).save(file);
            return true;
        } catch (IOException exception) {
            recordFailure("YAML profile save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    private Map<UUID, PlayerProfile> loadDatabase() {
        Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
        try {
            // A new store is built for each load and save. Its keys are UUID strings and its
            // values are the YAML text from profilePayload.
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            for (Map.Entry<String, String> entry : store.loadAll().entrySet()) {
                // A row with a non-UUID key is skipped with only a warning. A row whose YAML
                // cannot be parsed is skipped and marks the load unhealthy.
                parseUuid(entry.getKey()).flatMap(uuid -> profileFromPayload(uuid, entry.getValue()))
                        .ifPresent(profile -> profiles.put(profile.uuid(), profile));
            }
        } catch (SQLException exception) {
            recordFailure("Database profile load failed: " + exception.getMessage(), exception);
        }
        return profiles;
    }

    private boolean saveDatabase(Collection<PlayerProfile> profiles) {
        try {
            Map<String, String> payloads = new LinkedHashMap<>();
            for (PlayerProfile profile : profiles) {
                // The map is keyed by uuid, so if the collection holds two profiles with the same
                // uuid, the later one wins.
                payloads.put(profile.uuid().toString(), profilePayload(profile));
            }
            new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME).saveAll(payloads);
            return true;
        } catch (SQLException exception) {
            recordFailure("Database profile save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    private YamlConfiguration profileDocument(Collection<PlayerProfile> profiles) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (PlayerProfile profile : profiles) {
            // Each profile becomes a section at profiles.<uuid>, the same path that
            // loadProfilesSection reads back.
            writeProfile(yaml.createSection("profiles." + profile.uuid()), profile);
        }
        return yaml;
    }

    /**
     * Unlike profileDocument, this writes the fields at the root with no profiles prefix, which is
     * the layout profileFromPayload parses.
     */
    private String profilePayload(PlayerProfile profile) {
        YamlConfiguration yaml = new YamlConfiguration();
        writeProfile(yaml, profile);
        return yaml.saveToString();
    }

    /**
     * The uuid comes from the row key, not from the payload, and only YAML syntax errors are
     * caught here.
     */
    private Optional<PlayerProfile> profileFromPayload(UUID uuid, String payload) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(payload);
            return Optional.of(readProfile(uuid, yaml));
        } catch (InvalidConfigurationException exception) {
            recordFailure("Invalid database profile payload for " + uuid + ": " + exception.getMessage(), exception);
            return Optional.empty();
        }
    }

    private void loadProfilesSection(ConfigurationSection section, Map<UUID, PlayerProfile> profiles) {
        if (section == null) {
            return;
        }
        // Keys that are not UUIDs are skipped with a warning, and keys whose value is not a
        // section are skipped silently.
        for (String key : section.getKeys(false)) {
            parseUuid(key).ifPresent(uuid -> {
                ConfigurationSection profileSection = section.getConfigurationSection(key);
                if (profileSection != null) {
                    profiles.put(uuid, readProfile(uuid, profileSection));
                }
            });
        }
    }

    /**
     * Missing values fall back to defaults: an empty name, zero timestamps, level and XP, and both
     * toggles on. Skills are looked up only by the keys of MmoSkill values, so a section under any
     * other skill key is dropped. Cooldown entries are copied under whatever key they have.
     */
    private PlayerProfile readProfile(UUID uuid, ConfigurationSection section) {
        PlayerProfile profile = new PlayerProfile(uuid, section.getString("name", ""),
                section.getLong("last-seen-millis", 0L));
        profile.setNotificationsEnabled(section.getBoolean("notifications-enabled", true));
        profile.setAbilityReadyingEnabled(section.getBoolean("ability-readying-enabled", true));
        ConfigurationSection skillsSection = section.getConfigurationSection("skills");
        if (skillsSection != null) {
            for (MmoSkill skill : MmoSkill.values()) {
                ConfigurationSection skillSection = skillsSection.getConfigurationSection(skill.key());
                if (skillSection != null) {
                    profile.skills().put(skill, new SkillProgress(
                            skillSection.getInt("level", 0),
                            skillSection.getDouble("xp", 0D),
                            skillSection.getDouble("total-xp", 0D),
                            skillSection.getLong("last-gained-millis", 0L)));
                }
            }
        }
        ConfigurationSection cooldownSection = section.getConfigurationSection("cooldowns");
        if (cooldownSection != null) {
            for (String key : cooldownSection.getKeys(false)) {
                profile.setCooldown(key, cooldownSection.getLong(key, 0L));
            }
        }
        return profile;
    }

    /**
     * Writes the layout that readProfile expects. For example, a skill with key k at level 3
     * becomes skills.k.level: 3 beside skills.k.xp, total-xp and last-gained-millis, and each
     * cooldown becomes cooldowns.<key>: <millis>.
     */
    private void writeProfile(ConfigurationSection section, PlayerProfile profile) {
        section.set("name", profile.name());
        section.set("last-seen-millis", profile.lastSeenMillis());
        section.set("notifications-enabled", profile.notificationsEnabled());
        section.set("ability-readying-enabled", profile.abilityReadyingEnabled());
        for (Map.Entry<MmoSkill, SkillProgress> entry : profile.skills().entrySet()) {
            String basePath = "skills." + entry.getKey().key();
            SkillProgress progress = entry.getValue();
            section.set(basePath + ".level", progress.level());
            section.set(basePath + ".xp", progress.xp());
            section.set(basePath + ".total-xp", progress.totalXp());
            section.set(basePath + ".last-gained-millis", progress.lastGainedMillis());
        }
        for (Map.Entry<String, Long> entry : profile.cooldowns().entrySet()) {
            section.set("cooldowns." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Used for both YAML section keys and database row keys, so both backends skip bad keys the
     * same way.
     */
    private Optional<UUID> parseUuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid StormMMO profile UUID: " + raw);
            return Optional.empty();
        }
    }

    /**
     * Overwrites any earlier message, so only the latest failure is reported. The exception can be
     * null, as in the skipped YAML save, and then only the message is logged.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
