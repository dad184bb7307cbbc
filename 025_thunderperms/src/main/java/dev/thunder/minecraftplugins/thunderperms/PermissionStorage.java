/*
 * Reads and writes permission data either as a YAML file in the plugin folder or as a YAML string
 * stored under one key in an SQL key-value store, chosen by settings.storage().type().database().
 * Both paths share readData and writeData: writing always emits format version 2 as lists of maps,
 * while reading also accepts a nested legacy layout and plain group name lists. Every successful
 * read ensures the default and admin groups exist and purges expired entries. A failed database
 * load sets storageUnavailable, which blocks database saves and makes healthy() false until a
 * later load or YAML read or write resets it.
 */
package dev.thunder.minecraftplugins.thunderperms;

import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PermissionStorage {

    /**
     * The whole data set is serialized into a single payload stored under this one key.
     */
    private static final String DATA_KEY = "permissions";

    private final File dataFolder;
    private final Logger logger;
    /**
     * Set only by database load failures; YAML load and save both reset it to false at their
     * start.
     */
    private boolean storageUnavailable;

    public PermissionStorage(ThunderPermsPlugin plugin) {
        this(plugin.getDataFolder(), plugin.getLogger());
    }

    /**
     * Takes the folder and logger directly so the class can be built without a plugin instance.
     */
    PermissionStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public String description(ThunderPermsSettings settings) {
        if (settings.storage().type().database()) {
            return settings.storage().description(dataFolder);
        }
        return "YAML:" + file(settings).getAbsolutePath();
    }

    public boolean healthy() {
        return !storageUnavailable;
    }

    public PermissionData load(ThunderPermsSettings settings) {
        if (settings.storage().type().database()) {
            return loadDatabase(settings);
        }
        return loadYaml(settings);
    }

    /**
     * A missing file is replaced by defaults written to disk at once. A file that fails to parse
     * is moved aside and defaults are returned without saving, so the next save or load writes a
     * fresh file.
     */
    private PermissionData loadYaml(ThunderPermsSettings settings) {
        storageUnavailable = false;
        File file = file(settings);
        if (!file.isFile()) {
            PermissionData defaults = defaults(settings);
            save(settings, defaults);
            return defaults;
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            backupCorrupt(file);
            logger.log(Level.WARNING, "Could not load ThunderPerms data; using clean defaults.", exception);
            return defaults(settings);
        }

        PermissionData data = new PermissionData();
        return readData(config, data, settings);
    }

    public void save(ThunderPermsSettings settings, PermissionData data) {
        if (settings.storage().type().database()) {
            saveDatabase(settings, data);
            return;
        }
        saveYaml(settings, data);
    }

    /**
     * Writes to a ".tmp" sibling and then moves it over the target, so a failed write leaves the
     * previous file intact; if the atomic move throws, it retries with a plain replacing move.
     */
    private void saveYaml(ThunderPermsSettings settings, PermissionData data) {
        storageUnavailable = false;
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            logger.warning("Could not create ThunderPerms data folder.");
            return;
        }

        // Purging happens on the live data object passed in, so saving also removes expired
        // entries from memory.
        data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        YamlConfiguration config = writeData(data);

        File target = file(settings);
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            config.save(temp);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not save ThunderPerms data.", exception);
            return;
        }
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicException) {
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException fallbackException) {
                logger.log(Level.WARNING, "Could not save ThunderPerms data.", fallbackException);
            }
        }
    }

    /**
     * With no data file yet, defaults are written first so there is something to copy. The copy
     * goes to "<storage-file>.<millis>.bak" inside the backup folder, relative to the data folder.
     */
    public boolean backup(ThunderPermsSettings settings) {
        if (settings.storage().type().database()) {
            return backupDatabase(settings);
        }

        File source = file(settings);
        if (!source.isFile()) {
            save(settings, defaults(settings));
        }

        File backupDirectory = new File(dataFolder, settings.backupDirectory());
        if (!backupDirectory.isDirectory() && !backupDirectory.mkdirs()) {
            logger.warning("Could not create ThunderPerms backup folder.");
            return false;
        }

        File target = new File(backupDirectory, settings.storageFile() + "." + System.currentTimeMillis() + ".bak");
        try {
            Files.copy(file(settings).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not create ThunderPerms backup.", exception);
            return false;
        }
    }

    /**
     * An absent payload is treated as first use and defaults are stored. Parse or SQL failures
     * return defaults but mark storage unavailable, so those defaults are never written over the
     * stored payload.
     */
    private PermissionData loadDatabase(ThunderPermsSettings settings) {
        try {
            Optional<String> payload = sqlStore(settings).load(DATA_KEY);
            if (payload.isEmpty()) {
                PermissionData defaults = defaults(settings);
                save(settings, defaults);
                storageUnavailable = false;
                return defaults;
            }

            YamlConfiguration config = new YamlConfiguration();
            try {
                // orElseThrow cannot throw here because the empty case returned above.
                config.loadFromString(payload.orElseThrow());
            } catch (InvalidConfigurationException exception) {
                storageUnavailable = true;
                logger.log(Level.SEVERE, "Could not parse ThunderPerms database payload. Saves are disabled until reload.", exception);
                return defaults(settings);
            }
            PermissionData data = readData(config, new PermissionData(), settings);
            storageUnavailable = false;
            return data;
        } catch (SQLException exception) {
            storageUnavailable = true;
            logger.log(Level.SEVERE, "Could not load ThunderPerms database storage. Saves are disabled until reload.", exception);
            return defaults(settings);
        }
    }

    /**
     * Refuses to write while the flag from a failed load is set; SQL errors while saving are
     * logged but do not set the flag.
     */
    private void saveDatabase(ThunderPermsSettings settings, PermissionData data) {
        if (storageUnavailable) {
            logger.warning("Skipping ThunderPerms database save because storage failed during load.");
            return;
        }
        data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        try {
            sqlStore(settings).save(DATA_KEY, writeData(data).saveToString());
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not save ThunderPerms database storage.", exception);
        }
    }

    /**
     * Uses the same backup name pattern as the YAML path; when the database holds no payload,
     * serialized defaults are written instead so a backup file is still produced.
     */
    private boolean backupDatabase(ThunderPermsSettings settings) {
        File backupDirectory = new File(dataFolder, settings.backupDirectory());
        if (!backupDirectory.isDirectory() && !backupDirectory.mkdirs()) {
            logger.warning("Could not create ThunderPerms backup folder.");
            return false;
        }

        File target = new File(backupDirectory, settings.storageFile() + "." + System.currentTimeMillis() + ".bak");
        try {
            String payload = sqlStore(settings).load(DATA_KEY)
                    .orElseGet(() -> writeData(defaults(settings)).saveToString());
            Files.writeString(target.toPath(), payload);
            return true;
        } catch (IOException | SQLException exception) {
            logger.log(Level.WARNING, "Could not create ThunderPerms database backup.", exception);
            return false;
        }
    }

    /**
     * Groups are read before users; ensureDefaults runs after reading, so stored entries for the
     * default and admin groups are kept and only missing pieces are added.
     */
    private PermissionData readData(YamlConfiguration config, PermissionData data, ThunderPermsSettings settings) {
        readGroups(config.getConfigurationSection("groups"), data);
        readUsers(config.getConfigurationSection("users"), data);
        ensureDefaults(data, settings);
        data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        return data;
    }

    private YamlConfiguration writeData(PermissionData data) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("format-version", 2);
        writeGroups(config.createSection("groups"), data);
        writeUsers(config.createSection("users"), data);
        return config;
    }

    private PermissionData defaults(ThunderPermsSettings settings) {
        PermissionData data = new PermissionData();
        ensureDefaults(data, settings);
        return data;
    }

    /**
     * putIfAbsent keeps any stored "*" or "thunderperms.admin" entry, including a stored false
     * value. The admin group is given the default group as a parent on every read, even if the
     * stored parents list left it out.
     */
    private void ensureDefaults(PermissionData data, ThunderPermsSettings settings) {
        data.groupOrCreate(settings.defaultGroup(), 0);
        GroupProfile admin = data.groupOrCreate("admin", 100);
        admin.permissions().putIfAbsent("*", PermissionAssignment.permanent("*", true));
        admin.permissions().putIfAbsent("thunderperms.admin", PermissionAssignment.permanent("thunderperms.admin", true));
        admin.parents().add(settings.defaultGroup());
    }

    private void readGroups(ConfigurationSection groupsSection, PermissionData data) {
        if (groupsSection == null) {
            return;
        }

        for (String groupName : groupsSection.getKeys(false)) {
            ConfigurationSection section = groupsSection.getConfigurationSection(groupName);
            if (section == null) {
                continue;
            }
            // setWeight applies the stored weight even when groupOrCreate returned a group that
            // already existed; a missing weight key reads as 0.
            GroupProfile group = data.groupOrCreate(groupName, section.getInt("weight", 0));
            group.setWeight(section.getInt("weight", 0));
            for (String parent : section.getStringList("parents")) {
                // Blank parents and parents naming the group itself are dropped, and names are
                // normalized before adding.
                if (!parent.isBlank() && !ThunderPermsSettings.normalizeName(parent).equals(group.name())) {
                    group.parents().add(ThunderPermsSettings.normalizeName(parent));
                }
            }
            readPermissions(section, "permissions", group.permissions());
        }
    }

    private void readUsers(ConfigurationSection usersSection, PermissionData data) {
        if (usersSection == null) {
            return;
        }
        for (String uuidText : usersSection.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                logger.warning("Skipping invalid ThunderPerms user UUID: " + uuidText);
                continue;
            }

            ConfigurationSection section = usersSection.getConfigurationSection(uuidText);
            if (section == null) {
                continue;
            }
            // A missing name reads as an empty string; the profile replaces any user already
            // stored under the same UUID.
            UserProfile user = new UserProfile(uuid, section.getString("name", ""));
            readMemberships(section, user);
            readPermissions(section, "permissions", user.permissions());
            data.users().put(uuid, user);
        }
    }

    /**
     * The format-2 list of maps, each with a name and optional expires-at, wins when present;
     * otherwise a plain list such as groups: [vip] becomes permanent memberships. Entries with a
     * blank or non-text name are skipped.
     */
    private void readMemberships(ConfigurationSection section, UserProfile user) {
        List<Map<?, ?>> maps = section.getMapList("groups");
        if (!maps.isEmpty()) {
            for (Map<?, ?> map : maps) {
                Object group = map.get("name");
                if (group instanceof String groupName && !groupName.isBlank()) {
                    user.addGroup(new GroupMembership(groupName, longValue(map.get("expires-at"))));
                }
            }
            return;
        }

        for (String group : section.getStringList("groups")) {
            if (!group.isBlank()) {
                user.addGroup(GroupMembership.permanent(group));
            }
        }
    }

    /**
     * Format-2 entries need a text node and a boolean value or are skipped; expires-at and world
     * are optional. When no map list is present, the same path is read as a nested legacy section.
     */
    private void readPermissions(ConfigurationSection ownerSection, String path, Map<String, PermissionAssignment> target) {
        List<Map<?, ?>> maps = ownerSection.getMapList(path);
        if (!maps.isEmpty()) {
            for (Map<?, ?> map : maps) {
                Object node = map.get("node");
                Object value = map.get("value");
                if (node instanceof String permission && value instanceof Boolean booleanValue) {
                    putAssignment(target, PermissionAssignment.of(
                            permission,
                            booleanValue,
                            longValue(map.get("expires-at")),
                            stringValue(map.get("world"))
                    ));
                }
            }
            return;
        }

        ConfigurationSection legacySection = ownerSection.getConfigurationSection(path);
        if (legacySection != null) {
            flattenLegacyPermissions(legacySection, "", target);
        }
    }

    /**
     * Nested keys are joined with dots, so essentials: {home: true} becomes "essentials.home" set
     * to true. A section containing "value" is one assignment with optional expires-at and world;
     * values other than sections and booleans are ignored.
     */
    private void flattenLegacyPermissions(
            ConfigurationSection section,
            String prefix,
            Map<String, PermissionAssignment> target
    ) {
        for (String key : section.getKeys(false)) {
            String node = prefix.isBlank() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                ConfigurationSection nested = section.getConfigurationSection(key);
                if (nested != null && nested.contains("value")) {
                    putAssignment(target, PermissionAssignment.of(
                            node,
                            nested.getBoolean("value"),
                            nested.getLong("expires-at", 0L),
                            nested.getString("world", "")
                    ));
                } else if (nested != null) {
                    flattenLegacyPermissions(nested, node, target);
                }
            } else if (section.isBoolean(key)) {
                putAssignment(target, PermissionAssignment.permanent(node, section.getBoolean(key)));
            }
        }
    }

    private void writeGroups(ConfigurationSection section, PermissionData data) {
        for (GroupProfile group : data.allGroups()) {
            ConfigurationSection groupSection = section.createSection(group.name());
            groupSection.set("weight", group.weight());
            groupSection.set("parents", group.parents().stream().toList());
            groupSection.set("permissions", permissionMaps(group.permissions()));
        }
    }

    private void writeUsers(ConfigurationSection section, PermissionData data) {
        for (UserProfile user : data.allUsers()) {
            ConfigurationSection userSection = section.createSection(user.uuid().toString());
            userSection.set("name", user.lastKnownName());
            userSection.set("groups", membershipMaps(user));
            userSection.set("permissions", permissionMaps(user.permissions()));
        }
    }

    /**
     * Map.of rejects null values, so every group name and expiry here must be non-null.
     */
    private List<Map<String, Object>> membershipMaps(UserProfile user) {
        List<Map<String, Object>> memberships = new ArrayList<>();
        for (GroupMembership membership : user.groups().values()) {
            memberships.add(Map.of(
                    "name", membership.groupName(),
                    "expires-at", membership.expiresAtMillis()
            ));
        }
        return memberships;
    }

    /**
     * Map.of rejects null values, so node, value, expiry and world must all be non-null; an unset
     * world is written as whatever world() holds.
     */
    private List<Map<String, Object>> permissionMaps(Map<String, PermissionAssignment> permissions) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (PermissionAssignment assignment : permissions.values()) {
            values.add(Map.of(
                    "node", assignment.permission(),
                    "value", assignment.value(),
                    "expires-at", assignment.expiresAtMillis(),
                    "world", assignment.world()
            ));
        }
        return values;
    }

    /**
     * Entries are keyed by assignment.key(), so a later entry with the same key overwrites an
     * earlier one.
     */
    private void putAssignment(Map<String, PermissionAssignment> target, PermissionAssignment assignment) {
        target.put(assignment.key(), assignment);
    }

    /**
     * Numbers and numeric text are clamped to zero or above and anything else becomes 0; for
     * example 12.7 gives 12, "-5" gives 0 and "abc" gives 0.
     */
    private long longValue(Object value) {
        if (value instanceof Number number) {
            return Math.max(0L, number.longValue());
        }
        if (value instanceof String string) {
            try {
                return Math.max(0L, Long.parseLong(string));
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    private String stringValue(Object value) {
        return value instanceof String string ? string : "";
    }

    private File file(ThunderPermsSettings settings) {
        return new File(dataFolder, settings.storageFile());
    }

    /**
     * Moves the unreadable file next to itself with a ".corrupt-<millis>" suffix, so the next load
     * finds no file and writes defaults instead of failing again.
     */
    private void backupCorrupt(File file) {
        File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt ThunderPerms data.", exception);
        }
    }

    /**
     * A new store object is built for every operation from the current storage settings.
     */
    private SqlKeyValueStore sqlStore(ThunderPermsSettings settings) {
        return new SqlKeyValueStore(settings.storage(), dataFolder, logger, "permissions");
    }
}
