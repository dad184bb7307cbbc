/*
 * Loads and saves NPC records either to a single YAML file or, when the storage settings select a
 * database, as one YAML payload per NPC keyed by UUID through a SQL key/value store. Both modes
 * share one section layout. writeRecord turns a record into name, role, location, patrol, runtime,
 * stats, owner, trader offers and equipment, and parseRecord reads it back. parseRecord drops
 * records whose UUID key or location cannot be read. Loads and saves update two health fields, a
 * storage-unavailable flag and a last failure message, which healthy() and lastFailureMessage()
 * report. A failed database load sets the flag, and database saves are refused until a later
 * successful load clears it; YAML writes go through a temporary file that is then moved over the
 * target.
 */
package dev.thunder.minecraftplugins.npcs;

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
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Stores persistent NPC records.
 *
 * <p>YAML mode uses {@code npcs.yml}. Database mode stores one YAML payload per NPC in a
 * key/value table.
 */
public final class NpcStorage {

    /**
     * Parent of npcs.yml and the backups folder, fallback directory for temp files whose target
     * has no parent, and also handed to the SQL store and the settings description.
     */
    private final File dataFolder;
    private final File dataFile;
    private final DatabaseStorageSettings storageSettings;
    private final Logger logger;
    /**
     * Maps a stored world name to a World; a null result makes readLocation reject the location,
     * which drops the whole NPC on load. The package-private constructor accepts any resolver in
     * place of Bukkit::getWorld.
     */
    private final Function<String, World> worldResolver;
    /**
     * Set only by a failed database load and cleared by clearStorageFailure; while true,
     * saveDatabase returns false without touching the store.
     */
    private boolean storageUnavailable;
    /**
     * Null means the last tracked operation succeeded; recordStorageFailure sets it and
     * clearStorageFailure resets it, while backups never change it.
     */
    private String lastFailureMessage;

    public NpcStorage(NPCsPlugin plugin) {
        this(plugin, DatabaseStorageSettings.yaml());
    }

    public NpcStorage(NPCsPlugin plugin, DatabaseStorageSettings storageSettings) {
        this(plugin.getDataFolder(), plugin.getLogger(), storageSettings, Bukkit::getWorld);
    }

    /**
     * dataFile is always npcs.yml inside dataFolder; in database mode it is not read or written by
     * load or save.
     */
    NpcStorage(File dataFolder, Logger logger, DatabaseStorageSettings storageSettings,
               Function<String, World> worldResolver) {
        this.dataFolder = dataFolder;
        this.dataFile = new File(dataFolder, "npcs.yml");
        this.storageSettings = storageSettings;
        this.logger = logger;
        this.worldResolver = worldResolver;
    }

    /**
     * The backend is chosen from the storage type on every call; both paths return an unmodifiable
     * list of what could be read and report problems through the health fields.
     */
    public List<NpcRecord> load() {
        if (storageSettings.type().database()) {
            return loadDatabase();
        }
        return loadYaml();
    }

    /**
     * Returns true only when the chosen backend finished its write; both backends skip records
     * whose linked() is true, so those never reach storage.
     */
    public boolean save(Iterable<NpcRecord> records) {
        if (storageSettings.type().database()) {
            return saveDatabase(records);
        }
        return saveYaml(records);
    }

    /**
     * Writes a snapshot named backups/npcs-<millis>.yml in the YAML file layout, whatever the
     * storage mode. updateHealth is false here, so a failed backup leaves healthy() unchanged; an
     * empty result means the folder or file could not be written.
     */
    public Optional<File> backup(Iterable<NpcRecord> records) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            logger.warning("Could not create NPCs backup folder: " + backupFolder.getAbsolutePath());
            return Optional.empty();
        }
        File backupFile = new File(backupFolder, "npcs-" + System.currentTimeMillis() + ".yml");
        if (saveYamlFile(recordsYaml(records), backupFile, "backup", false)) {
            return Optional.of(backupFile);
        }
        return Optional.empty();
    }

    /**
     * Gives the database description plus its table name, or "YAML:" followed by the absolute file
     * path.
     */
    public String description() {
        if (storageSettings.type().database()) {
            return storageSettings.description(dataFolder) + " (table " + storageSettings.tableName("npcs") + ")";
        }
        return "YAML:" + dataFile.getAbsolutePath();
    }

    /**
     * Needs both the flag clear and no message; since recordStorageFailure never sets the flag, a
     * message alone is enough to report unhealthy.
     */
    public boolean healthy() {
        return !storageUnavailable && lastFailureMessage == null;
    }

    public Optional<String> lastFailureMessage() {
        return Optional.ofNullable(lastFailureMessage);
    }

    /**
     * A missing file counts as a fresh start: health is cleared and an empty list returned. An
     * unreadable file is moved aside before returning empty, so its contents survive the next save
     * that rewrites npcs.yml.
     */
    private List<NpcRecord> loadYaml() {
        if (!dataFile.isFile()) {
            clearStorageFailure();
            return List.of();
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            backupCorruptFile();
            recordStorageFailure("YAML data could not be loaded; corrupt data was backed up.");
            logger.log(Level.WARNING, "Could not load NPC data; moved the old file aside.", exception);
            return List.of();
        }

        // A file without an npcs section, such as one holding only format-version, loads as valid
        // and empty.
        ConfigurationSection section = config.getConfigurationSection("npcs");
        if (section == null) {
            clearStorageFailure();
            return List.of();
        }

        List<NpcRecord> records = new ArrayList<>();
        // getKeys(false) yields only the direct children, one per NPC UUID; non-section entries
        // are skipped and bad records are dropped by parseRecord without failing the load.
        for (String key : section.getKeys(false)) {
            ConfigurationSection npcSection = section.getConfigurationSection(key);
            if (npcSection == null) {
                continue;
            }
            parseRecord(key, npcSection).ifPresent(records::add);
        }
        clearStorageFailure();
        return List.copyOf(records);
    }

    /**
     * The folder check here also records a failure message; the write itself happens in
     * saveYamlFile with health tracking on.
     */
    private boolean saveYaml(Iterable<NpcRecord> records) {
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            logger.warning("Could not create NPCs data folder.");
            recordStorageFailure("YAML data folder could not be created.");
            return false;
        }
        return saveYamlFile(recordsYaml(records), dataFile, "data", true);
    }

    /**
     * Each row's key is the NPC UUID and its value a YAML document holding the record under npc.
     * An unparsable payload or missing npc section skips only that row, while an SQLException
     * marks storage unavailable and returns just the rows parsed before it.
     */
    private List<NpcRecord> loadDatabase() {
        List<NpcRecord> records = new ArrayList<>();
        try {
            for (Map.Entry<String, String> row : sqlStore().loadAll().entrySet()) {
                YamlConfiguration yaml = new YamlConfiguration();
                try {
                    yaml.loadFromString(row.getValue());
                } catch (InvalidConfigurationException exception) {
                    logger.log(Level.WARNING, "Skipping invalid NPC database payload for " + row.getKey() + ".", exception);
                    continue;
                }
                ConfigurationSection section = yaml.getConfigurationSection("npc");
                if (section == null) {
                    continue;
                }
                parseRecord(row.getKey(), section).ifPresent(records::add);
            }
            clearStorageFailure();
        } catch (SQLException exception) {
            // The flag is set, not just the message, so saveDatabase refuses to write until a
            // later load succeeds.
            storageUnavailable = true;
            recordStorageFailure("Database load failed; saves are disabled until reload.");
            logger.log(Level.SEVERE, "Could not load NPC database storage. Saves are disabled until reload.", exception);
        }
        return List.copyOf(records);
    }

    /**
     * Serializes every unlinked record into one map first and then hands it to a single saveAll
     * call; a LinkedHashMap keeps the records' iteration order. A failed save leaves
     * storageUnavailable unchanged, so the next save tries again.
     */
    private boolean saveDatabase(Iterable<NpcRecord> records) {
        if (storageUnavailable) {
            logger.warning("Skipping NPC database save because storage failed during load.");
            return false;
        }
        Map<String, String> rows = new LinkedHashMap<>();
        for (NpcRecord record : records) {
            if (record.linked()) {
                continue;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            writeRecord(yaml.createSection("npc"), record);
            // The UUID string is the row key that loadDatabase passes to parseRecord; a duplicate
            // UUID keeps the later record's payload.
            rows.put(record.uuid().toString(), yaml.saveToString());
        }
        try {
            sqlStore().saveAll(rows);
            clearStorageFailure();
            return true;
        } catch (SQLException exception) {
            recordStorageFailure("Database save failed; changes will be retried.");
            logger.log(Level.SEVERE, "Could not save NPC database storage.", exception);
            return false;
        }
    }

    /**
     * Only the UUID key and a resolvable location are required, so an NPC whose world does not
     * resolve is dropped with a warning. Every other field falls back: name to NPC, profile-name
     * to the name, role to NEUTRAL, and patrol to none. Invalid owner, offer or equipment entries
     * are skipped one at a time.
     */
    private Optional<NpcRecord> parseRecord(String uuidKey, ConfigurationSection section) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidKey);
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping NPC with invalid UUID key: " + uuidKey);
            return Optional.empty();
        }

        Location location = readLocation(section.getConfigurationSection("location"));
        if (location == null) {
            logger.warning("Skipping NPC " + uuidKey + " with missing or invalid location.");
            return Optional.empty();
        }

        String name = section.getString("name", "NPC");
        String profileName = section.getString("profile-name", name);
        NpcRecord record = new NpcRecord(uuid, name, profileName, false, null, null, location);
        record.setRole(NpcRole.parse(section.getString("role")).orElse(NpcRole.NEUTRAL));
        record.setPatrolState(readPatrol(section.getConfigurationSection("patrol")));
        readRuntime(section.getConfigurationSection("runtime"), record);
        readStats(section.getConfigurationSection("stats"), record);

        // owner.uuid is a dotted path into the owner subsection; a blank value means no owner, and
        // owner.name defaults to an empty string.
        String ownerUuidText = section.getString("owner.uuid");
        if (ownerUuidText != null && !ownerUuidText.isBlank()) {
            try {
                record.setOwner(UUID.fromString(ownerUuidText), section.getString("owner.name", ""));
            } catch (IllegalArgumentException ignored) {
                logger.warning("Skipping invalid owner UUID on NPC " + uuidKey + ".");
            }
        }
        ConfigurationSection offers = section.getConfigurationSection("trader-offers");
        if (offers != null) {
            for (String offerKey : offers.getKeys(false)) {
                readOffer(offers.getConfigurationSection(offerKey)).ifPresent(record::addTraderOffer);
            }
        }
        ConfigurationSection equipment = section.getConfigurationSection("equipment");
        if (equipment != null) {
            for (String slotKey : equipment.getKeys(false)) {
                // Missing or air items are not applied, so an empty slot stays unset on the
                // record.
                readEquipmentSlot(slotKey).ifPresent(slot -> {
                    ItemStack item = equipment.getItemStack(slotKey);
                    if (item != null && !item.getType().isAir()) {
                        record.setEquipment(slot, item);
                    }
                });
            }
        }
        return Optional.of(record);
    }

    /**
     * Mirrors parseRecord's layout. The UUID is not written here, because the caller uses it as
     * the section key. Owner keys appear only when present, and trader offers get keys 0, 1, 2 and
     * so on in list order, which readOffer reads back through getKeys.
     */
    private void writeRecord(ConfigurationSection section, NpcRecord record) {
        section.set("name", record.name());
        section.set("profile-name", record.profileName());
        section.set("role", record.role().name());
        writeLocation(section.createSection("location"), record.location());
        writePatrol(section.createSection("patrol"), record.patrolState());
        writeRuntime(section.createSection("runtime"), record);
        writeStats(section.createSection("stats"), record);
        record.ownerUuid().ifPresent(ownerUuid -> section.set("owner.uuid", ownerUuid.toString()));
        record.ownerName().ifPresent(ownerName -> section.set("owner.name", ownerName));
        ConfigurationSection offers = section.createSection("trader-offers");
        int index = 0;
        for (TraderOffer offer : record.traderOffers()) {
            ConfigurationSection offerSection = offers.createSection(Integer.toString(index++));
            offerSection.set("result-material", offer.resultMaterial());
            offerSection.set("result-amount", offer.resultAmount());
            offerSection.set("price-material", offer.priceMaterial());
            offerSection.set("price-amount", offer.priceAmount());
        }
        ConfigurationSection equipment = section.createSection("equipment");
        // Slot names are stored lowercased, so HEAD becomes head; readEquipmentSlot upper-cases
        // with Locale.ROOT to map it back regardless of the server locale.
        record.equipment().forEach((slot, item) -> equipment.set(slot.name().toLowerCase(Locale.ROOT), item));
    }

    /**
     * Each override is applied only when present and in range: move-speed must be finite and above
     * zero, attack-damage finite and at least zero, and attack-cooldown-ticks above zero.
     * Otherwise the record keeps its default. The isDouble/isInt pair accepts both 2 and 2.0.
     */
    private void readStats(ConfigurationSection section, NpcRecord record) {
        if (section == null) {
            return;
        }
        if (section.isDouble("move-speed") || section.isInt("move-speed")) {
            double moveSpeed = section.getDouble("move-speed");
            if (Double.isFinite(moveSpeed) && moveSpeed > 0.0D) {
                record.setMovementStepBlocks(moveSpeed);
            }
        }
        if (section.isDouble("attack-damage") || section.isInt("attack-damage")) {
            double attackDamage = section.getDouble("attack-damage");
            if (Double.isFinite(attackDamage) && attackDamage >= 0.0D) {
                record.setAttackDamage(attackDamage);
            }
        }
        long attackCooldownTicks = section.getLong("attack-cooldown-ticks", -1L);
        if (attackCooldownTicks > 0L) {
            record.setAttackCooldownTicks(attackCooldownTicks);
        }
    }

    /**
     * Only overrides are written, so a record using defaults leaves stats empty and picks up
     * changed defaults on the next load.
     */
    private void writeStats(ConfigurationSection section, NpcRecord record) {
        record.movementStepBlocksOverride().ifPresent(value -> section.set("move-speed", value));
        record.attackDamageOverride().ifPresent(value -> section.set("attack-damage", value));
        record.attackCooldownTicksOverride().ifPresent(value -> section.set("attack-cooldown-ticks", value));
    }

    /**
     * managed-behaviour is read first and managed-behavior is the fallback, so either spelling
     * loads, while writeRuntime writes only the former. A missing respawn-delay-ticks becomes -1.
     */
    private void readRuntime(ConfigurationSection section, NpcRecord record) {
        if (section == null) {
            return;
        }
        record.setManagedBehavior(section.getBoolean("managed-behaviour", section.getBoolean("managed-behavior", false)));
        record.setProtectedFromDamage(section.getBoolean("protected-from-damage", false));
        record.setVulnerableToDamage(section.getBoolean("vulnerable-to-damage", false));
        record.setRespawnDelayTicks(section.getLong("respawn-delay-ticks", -1L));
        record.setGlowing(section.getBoolean("glowing", false));
    }

    private void writeRuntime(ConfigurationSection section, NpcRecord record) {
        section.set("managed-behaviour", record.managedBehavior());
        section.set("protected-from-damage", record.protectedFromDamage());
        section.set("vulnerable-to-damage", record.vulnerableToDamage());
        section.set("respawn-delay-ticks", record.respawnDelayTicks());
        section.set("glowing", record.glowing());
    }

    /**
     * mode and next-waypoint-index are written for every mode. radius and radius-center are
     * written only when a center exists, and waypoints go under keys 0, 1, 2 and so on, possibly
     * leaving the section empty.
     */
    private void writePatrol(ConfigurationSection section, PatrolState patrol) {
        section.set("mode", patrol.mode().name());
        section.set("next-waypoint-index", patrol.nextWaypointIndex());
        Location center = patrol.radiusCenter();
        if (center != null) {
            writeLocation(section.createSection("radius-center"), center);
            section.set("radius", patrol.radius());
        }
        ConfigurationSection waypoints = section.createSection("waypoints");
        int index = 0;
        for (Location waypoint : patrol.waypoints()) {
            writeLocation(waypoints.createSection(Integer.toString(index++)), waypoint);
        }
    }

    /**
     * Anything unusable becomes PatrolState.none(). RADIUS needs a resolvable center and defaults
     * the radius to 8.0. LINEAR keeps only waypoints whose world resolves, falls back to none when
     * none remain, and passes the stored next-waypoint-index through, defaulting to 0.
     */
    private PatrolState readPatrol(ConfigurationSection section) {
        if (section == null) {
            return PatrolState.none();
        }
        PatrolMode mode = PatrolMode.parse(section.getString("mode")).orElse(PatrolMode.NONE);
        if (mode == PatrolMode.RADIUS) {
            Location center = readLocation(section.getConfigurationSection("radius-center"));
            if (center == null) {
                return PatrolState.none();
            }
            return PatrolState.radius(center, section.getDouble("radius", 8.0D));
        }
        if (mode == PatrolMode.LINEAR) {
            ConfigurationSection waypointsSection = section.getConfigurationSection("waypoints");
            List<Location> waypoints = new ArrayList<>();
            if (waypointsSection != null) {
                for (String key : waypointsSection.getKeys(false)) {
                    Location waypoint = readLocation(waypointsSection.getConfigurationSection(key));
                    if (waypoint != null) {
                        waypoints.add(waypoint);
                    }
                }
            }
            return waypoints.isEmpty() ? PatrolState.none()
                    : PatrolState.linear(waypoints, section.getInt("next-waypoint-index", 0));
        }
        return PatrolState.none();
    }

    /**
     * Missing materials become empty strings and amounts default to 1; TraderOffer.parse decides
     * whether the combination yields an offer.
     */
    private Optional<TraderOffer> readOffer(ConfigurationSection section) {
        if (section == null) {
            return Optional.empty();
        }
        return TraderOffer.parse(
                section.getString("result-material", ""),
                section.getInt("result-amount", 1),
                section.getString("price-material", ""),
                section.getInt("price-amount", 1));
    }

    /**
     * Keys match case-insensitively because they are upper-cased first; an unknown name such as
     * hat is logged and skipped.
     */
    private Optional<EquipmentSlot> readEquipmentSlot(String slotKey) {
        try {
            return Optional.of(EquipmentSlot.valueOf(slotKey.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid NPC equipment slot: " + slotKey);
            return Optional.empty();
        }
    }

    /**
     * Returns null when the section is missing or its world name does not resolve, and callers
     * treat null as invalid. Missing coordinates read as 0.0, and yaw and pitch are narrowed to
     * float.
     */
    private Location readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        World world = worldResolver.apply(section.getString("world", ""));
        if (world == null) {
            return null;
        }
        return new Location(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch"));
    }

    /**
     * A location without a world is written with an empty world name; yaw and pitch are stored as
     * the floats Location returns.
     */
    private void writeLocation(ConfigurationSection section, Location location) {
        World world = location.getWorld();
        section.set("world", world == null ? "" : world.getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }

    /**
     * Renames npcs.yml to npcs.yml.corrupt-<millis> in the same folder, so the bad data is kept
     * apart from the next save. If the move fails only a warning is logged and the file stays
     * where it was.
     */
    private void backupCorruptFile() {
        File backup = new File(dataFile.getParentFile(), dataFile.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt NPC data file.", exception);
        }
    }

    /**
     * Builds the whole-file layout shared by saves and backups: format-version 1 plus one section
     * per unlinked NPC under npcs, keyed by UUID.
     */
    private YamlConfiguration recordsYaml(Iterable<NpcRecord> records) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("format-version", 1);
        ConfigurationSection npcs = config.createSection("npcs");
        for (NpcRecord record : records) {
            if (!record.linked()) {
                writeRecord(npcs.createSection(record.uuid().toString()), record);
            }
        }
        return config;
    }

    /**
     * Writes to <name>.tmp beside the target and then moves it over the target, atomically when
     * the file system allows it, so that move never exposes a half-written target. updateHealth
     * decides whether the outcome touches the health fields.
     */
    private boolean saveYamlFile(YamlConfiguration config, File targetFile, String label, boolean updateHealth) {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create NPCs " + label + " folder: " + parent.getAbsolutePath());
            if (updateHealth) {
                recordStorageFailure("YAML " + label + " folder could not be created.");
            }
            return false;
        }
        // The parent is null only for a bare relative path; the temp file then goes into
        // dataFolder instead.
        File tempFile = new File(parent == null ? dataFolder : parent, targetFile.getName() + ".tmp");
        try {
            config.save(tempFile);
            try {
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (updateHealth) {
                clearStorageFailure();
            }
            return true;
        } catch (IOException exception) {
            if (updateHealth) {
                recordStorageFailure("YAML " + label + " could not be saved.");
            }
            logger.log(Level.WARNING, "Could not save NPC " + label + ".", exception);
            return false;
        } finally {
            // After a successful move the temp file is gone, so this cleanup only acts when the
            // save or the move failed.
            if (tempFile.isFile()) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException exception) {
                    logger.log(Level.FINE, "Could not delete temporary NPC data file.", exception);
                }
            }
        }
    }

    private void clearStorageFailure() {
        storageUnavailable = false;
        lastFailureMessage = null;
    }

    /**
     * Only the message is set and storageUnavailable is left alone, so YAML failures and failed
     * saves mark the store unhealthy without blocking later saves.
     */
    private void recordStorageFailure(String message) {
        this.lastFailureMessage = message;
    }

    /**
     * A new store is built for every load and save; npcs is the same name description passes to
     * tableName.
     */
    private SqlKeyValueStore sqlStore() {
        return new SqlKeyValueStore(storageSettings, dataFolder, logger, "npcs");
    }
}
