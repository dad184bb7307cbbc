/*
 * Loads, saves and backs up the permission data either as a YAML file in the data folder or as one
 * YAML text payload stored under a single key in an SQL key-value store. load, save and backup
 * each pick the backend from the settings' storage type on every call. Both backends share one
 * layout: writeData builds it, and readData parses it, also accepting older nested and
 * plain-string forms. Caught I/O, parse and SQL failures are not passed to callers; they record an
 * issue text, and database load failures also set a flag that blocks database saves. healthy and
 * issue report that state, and successful operations clear the issue.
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

/**
 * Reads and writes ThunderPerms data with YAML files and optional SQL storage.
 */
public final class PermissionStorage {
    /**
     * The single key that holds the whole data set in SQL; it is also given to the store's
     * constructor.
     */
    private static final String DATA_KEY = "permissions";

    private final File dataFolder;
    private final Logger logger;
    /**
     * Set when a database load or parse fails, and saveDatabase returns early while it is set. A
     * later successful database load clears it, and so does any YAML load or save.
     */
    private boolean storageUnavailable;
    /**
     * Text of the last recorded failure; empty means no outstanding issue, and healthy needs both
     * this and the flag to be clear.
     */
    private String storageIssue = "";

    public PermissionStorage(ThunderPermsPlugin plugin) {
        this(plugin.getDataFolder(), plugin.getLogger());
    }

    /**
     * Takes the folder and logger directly, so storage can be built without a plugin instance.
     */
    PermissionStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /**
     * For a database, the storage settings describe themselves; for YAML the result is "YAML:"
     * followed by the absolute path of the storage file.
     */
    public String description(ThunderPermsSettings settings) {
        if (settings.storage().type().database()) {
            return settings.storage().description(dataFolder);
        }
        return "YAML:" + file(settings).getAbsolutePath();
    }

    public boolean healthy() {
        return !storageUnavailable && storageIssue.isBlank();
    }

    /**
     * A recorded issue text takes precedence; if there is none, a set flag yields a fixed message,
     * and empty means nothing is wrong.
     */
    public String issue() {
        if (!storageIssue.isBlank()) {
            return storageIssue;
        }
        return storageUnavailable ? "storage unavailable until reload" : "";
    }

    public PermissionData load(ThunderPermsSettings settings) {
        return settings.storage().type().database()
                ? loadDatabase(settings)
                : loadYaml(settings);
    }

    /**
     * Resets both flag and issue first, so every YAML load starts out healthy. A missing file, or
     * a directory at that path, counts as a first run: defaults are written through save and
     * returned.
     */
    private PermissionData loadYaml(ThunderPermsSettings settings) {
        storageUnavailable = false;
        clearIssue();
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
            failSoft("load failed; clean defaults are active until a successful save or reload");
            logger.log(Level.WARNING, "Could not load ThunderPerms data; using clean defaults.", exception);
            return defaults(settings);
        }

        return readData(config, new PermissionData(), settings);
    }

    public void save(ThunderPermsSettings settings, PermissionData data) {
        if (settings.storage().type().database()) {
            saveDatabase(settings, data);
            return;
        }
        saveYaml(settings, data);
    }

    /**
     * Clears the unavailable flag even before writing, because that flag only guards database
     * saves.
     */
    private void saveYaml(ThunderPermsSettings settings, PermissionData data) {
        storageUnavailable = false;
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            failSoft("save failed: data folder could not be created");
            logger.warning("Could not create ThunderPerms data folder.");
            return;
        }

        // Prunes expired entries from the caller's data before serializing, so the object passed
        // in is changed as well.
        data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        YamlConfiguration config = writeData(data);
        File target = file(settings);
        // Writes to a sibling ".tmp" file first and then moves it over the target, so a failed
        // write leaves the previous file untouched.
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            config.save(temp);
        } catch (IOException writeException) {
            failSoft("save failed: yaml write failed");
            logger.log(Level.WARNING, "Could not save ThunderPerms data.", writeException);
            return;
        }
        try {
            // Tries an atomic replace first; if the file system refuses it, a plain replacing move
            // is tried before the save is reported as failed.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            clearIssue();
        } catch (IOException atomicException) {
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                clearIssue();
            } catch (IOException fallbackException) {
                failSoft("save failed: yaml write failed");
                logger.log(Level.WARNING, "Could not save ThunderPerms data.", fallbackException);
            }
        }
    }

    /**
     * On YAML, a missing file is first created from defaults so there is something to copy; if
     * that save fails, the copy below fails too and false is returned.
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
            failSoft("backup failed: backup folder could not be created");
            logger.warning("Could not create ThunderPerms backup folder.");
            return false;
        }

        // Name is the storage file name, the current millis and ".bak", e.g. "data.yml.12345.bak";
        // two backups in the same millisecond replace each other.
        File target = new File(backupDirectory, settings.storageFile() + "." + System.currentTimeMillis() + ".bak");
        try {
            Files.copy(file(settings).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            clearIssue();
            return true;
        } catch (IOException exception) {
            failSoft("backup failed: yaml copy failed");
            logger.log(Level.WARNING, "Could not create ThunderPerms backup.", exception);
            return false;
        }
    }

    /**
     * An absent key counts as a first run: defaults are written to the database and returned, and
     * flag and issue are cleared.
     */
    private PermissionData loadDatabase(ThunderPermsSettings settings) {
        try {
            Optional<String> payload = sqlStore(settings).load(DATA_KEY);
            if (payload.isEmpty()) {
                PermissionData defaults = defaults(settings);
                save(settings, defaults);
                storageUnavailable = false;
                clearIssue();
                return defaults;
            }

            YamlConfiguration config = new YamlConfiguration();
            try {
                config.loadFromString(payload.orElseThrow());
            } catch (InvalidConfigurationException exception) {
                storageUnavailable = true;
                failSoft("database payload parse failed; reload required");
                logger.log(Level.SEVERE,
                        "Could not parse ThunderPerms database payload. Saves are disabled until reload.",
                        exception);
                return defaults(settings);
            }
            PermissionData data = readData(config, new PermissionData(), settings);
            storageUnavailable = false;
            clearIssue();
            return data;
        } catch (SQLException exception) {
            storageUnavailable = true;
            failSoft("database load failed; reload required");
            logger.log(Level.SEVERE,
                    "Could not load ThunderPerms database storage. Saves are disabled until reload.",
                    exception);
            return defaults(settings);
        }
    }

    /**
     * While the flag is set, the issue text from the failed load stays in place, because nothing
     * here clears it.
     */
    private void saveDatabase(ThunderPermsSettings settings, PermissionData data) {
        if (storageUnavailable) {
            logger.warning("Skipping ThunderPerms database save because storage failed during load.");
            return;
        }
        data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        try {
            // The data is serialized to YAML text and stored as one value under DATA_KEY,
            // replacing the previous payload.
            sqlStore(settings).save(DATA_KEY, writeData(data).saveToString());
            clearIssue();
        } catch (SQLException exception) {
            failSoft("database save failed");
            logger.log(Level.SEVERE, "Could not save ThunderPerms database storage.", exception);
        }
    }

    /**
     * Copies the stored payload text into a file. If the key is absent it writes serialized
     * defaults, but unlike the YAML branch it does not save them to storage.
     */
    private boolean backupDatabase(ThunderPermsSettings settings) {
        File backupDirectory = new File(dataFolder, settings.backupDirectory());
        if (!backupDirectory.isDirectory() && !backupDirectory.mkdirs()) {
            failSoft("backup failed: backup folder could not be created");
            logger.warning("Could not create ThunderPerms backup folder.");
            return false;
        }
        File target = new File(backupDirectory, settings.storageFile() + "." + System.currentTimeMillis() + ".bak");
        try {
            String payload = sqlStore(settings).load(DATA_KEY)
                    .orElseGet(() -> writeData(defaults(settings)).saveToString());
            Files.writeString(target.toPath(), payload);
            clearIssue();
            return true;
        } catch (IOException | SQLException exception) {
            failSoft("backup failed: database backup write failed");
            logger.log(Level.WARNING, "Could not create ThunderPerms database backup.", exception);
            return false;
        }
    }

    private void failSoft(String issue) {
        storageIssue = issue;
    }

    private void clearIssue() {
        storageIssue = "";
    }

    /**
     * Groups are read before users. ensureDefaults then adds the default and admin groups if the
     * data lacks them, and expired entries are pruned last.
     */
    private PermissionData readData(YamlConfiguration config, PermissionData data, ThunderPermsSettings settings) {
        readGroups(config.getConfigurationSection("groups"), data);
        readUsers(config.getConfigurationSection("users"), data);
        ensureDefaults(data, settings);
        data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        return data;
    }

    /**
     * Stamps format-version 2 and always writes groups and users as map lists; readData does not
     * check the version.
     */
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
     * Creates the default group with weight 0 and "admin" with weight 100. putIfAbsent keeps any
     * stored value for "*" and "thunderperms.admin", so a stored false survives a load. The
     * default group is added as admin's parent on every call.
     */
    private void ensureDefaults(PermissionData data, ThunderPermsSettings settings) {
        data.groupOrCreate(settings.defaultGroup(), 0);
        GroupProfile admin = data.groupOrCreate("admin", 100);
        admin.permissions().putIfAbsent("*", PermissionAssignment.permanent("*", true));
        admin.permissions().putIfAbsent("thunderperms.admin",
                PermissionAssignment.permanent("thunderperms.admin", true));
        admin.parents().add(settings.defaultGroup());
    }

    /**
     * Entries that are not sections are skipped, and setWeight writes the stored weight (0 if
     * missing) onto whatever group groupOrCreate returned.
     */
    private void readGroups(ConfigurationSection groupsSection, PermissionData data) {
        if (groupsSection == null) {
            return;
        }
        for (String groupName : groupsSection.getKeys(false)) {
            ConfigurationSection section = groupsSection.getConfigurationSection(groupName);
            if (section == null) {
                continue;
            }
            GroupProfile group = data.groupOrCreate(groupName, section.getInt("weight", 0));
            group.setWeight(section.getInt("weight", 0));
            for (String parent : section.getStringList("parents")) {
                // Blank parents, and parents that normalize to the group's own name, are dropped;
                // kept parents are stored normalized.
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
        // Keys that do not parse as a UUID are logged and skipped; a valid entry replaces any user
        // already stored under that UUID.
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
            UserProfile user = new UserProfile(uuid, section.getString("name", ""));
            readMemberships(section, user);
            readPermissions(section, "permissions", user.permissions());
            data.users().put(uuid, user);
        }
    }

    /**
     * The map-list form carries a name and "expires-at"; a list of plain strings yields no maps,
     * so it falls through to the older form, read as permanent memberships.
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
     * Map entries need a String "node" and a Boolean "value", or they are skipped; a missing
     * expiry becomes 0 and a missing world "". If there are no maps, an older nested section is
     * flattened instead.
     */
    private void readPermissions(ConfigurationSection ownerSection,
            String path,
            Map<String, PermissionAssignment> target) {
        List<Map<?, ?>> maps = ownerSection.getMapList(path);
        if (!maps.isEmpty()) {
            for (Map<?, ?> map : maps) {
                Object node = map.get("node");
                Object value = map.get("value");
                if (node instanceof String permission && value instanceof Boolean booleanValue) {
                    putAssignment(target, PermissionAssignment.of(permission,
                            booleanValue,
                            longValue(map.get("expires-at")),
                            stringValue(map.get("world"))));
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
     * Keys are joined with dots, e.g. section "essentials" holding "fly: true" gives the node
     * "essentials.fly" as permanent true. A section containing "value" is a leaf carrying value,
     * expiry and world; any other section is walked recursively; non-boolean scalars are ignored.
     */
    private void flattenLegacyPermissions(ConfigurationSection section,
            String prefix,
            Map<String, PermissionAssignment> target) {
        for (String key : section.getKeys(false)) {
            String node = prefix.isBlank() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                ConfigurationSection nested = section.getConfigurationSection(key);
                if (nested != null && nested.contains("value")) {
                    putAssignment(target, PermissionAssignment.of(node,
                            nested.getBoolean("value"),
                            nested.getLong("expires-at", 0L),
                            nested.getString("world", "")));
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
     * Map.of throws on null values, so a group name read back as null would fail here.
     */
    private List<Map<String, Object>> membershipMaps(UserProfile user) {
        List<Map<String, Object>> memberships = new ArrayList<>();
        for (GroupMembership membership : user.groups().values()) {
            memberships.add(Map.of(
                    "name", membership.groupName(),
                    "expires-at", membership.expiresAtMillis()));
        }
        return memberships;
    }

    /**
     * Map.of rejects nulls, so permission and world must be non-null; the readers supply "" for a
     * missing world.
     */
    private List<Map<String, Object>> permissionMaps(Map<String, PermissionAssignment> permissions) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (PermissionAssignment assignment : permissions.values()) {
            values.add(Map.of(
                    "node", assignment.permission(),
                    "value", assignment.value(),
                    "expires-at", assignment.expiresAtMillis(),
                    "world", assignment.world()));
        }
        return values;
    }

    /**
     * Keyed by assignment.key(), so when two read entries share a key, the one read later wins.
     */
    private void putAssignment(Map<String, PermissionAssignment> target, PermissionAssignment assignment) {
        target.put(assignment.key(), assignment);
    }

    /**
     * Accepts numbers and numeric strings and clamps negatives to 0, e.g. "1500" gives 1500, "-5"
     * gives 0 and "abc" gives 0. Fractional numbers are truncated by longValue, e.g. 12.9 gives
     * 12.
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
     * Renames to "<name>.corrupt-<millis>". If the move fails it only logs, and the bad file stays
     * where the next successful save will replace it.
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
     * A new store is built on each call from the current storage settings, folder, logger and key.
     */
    private SqlKeyValueStore sqlStore(ThunderPermsSettings settings) {
        return new SqlKeyValueStore(settings.storage(), dataFolder, logger, DATA_KEY);
    }
}
