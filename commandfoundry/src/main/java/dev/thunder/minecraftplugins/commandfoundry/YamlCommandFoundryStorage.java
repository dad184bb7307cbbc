/*
 * Persists CommandFoundryData as a single YAML document in the plugin data folder and rebuilds it
 * on load. Saving renders the whole data set into a fresh YamlConfiguration through the write
 * helpers, writes it to a temporary file and moves that over the real file. Loading reads each
 * top-level section through a matching reader that skips malformed entries. A failure of the whole
 * load moves the file aside as a corrupt copy and returns empty data. Load and save each reset the
 * health flag and failure message, which recordFailure then sets; backup records failures but does
 * not reset them.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Atomic YAML storage for social, punishment, kit, spawn, and jail data. */
public final class YamlCommandFoundryStorage implements CommandFoundryStorage {
    private static final String DATA_FILE = "commandfoundry.yml";
    private static final String BACKUP_DIRECTORY = "backups";

    private final File dataFolder;
    private final Logger logger;
    /**
     * Reset to true at the start of each load and save, and set false only by recordFailure.
     */
    private boolean healthy = true;
    /**
     * Holds the message of the latest recorded failure, or empty after a load or save that has
     * just started.
     */
    private String lastFailureMessage = "";

    public YamlCommandFoundryStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /**
     * A missing file returns empty data and is not a failure, so first startup stays healthy.
     */
    @Override
    public CommandFoundryData load() {
        healthy = true;
        lastFailureMessage = "";
        File file = dataFile();
        if (!file.isFile()) return new CommandFoundryData();

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            CommandFoundryData data = new CommandFoundryData();
            // Files without schema-version are treated as version 1.
            data.setSchemaVersion(yaml.getInt("schema-version", 1));
            readPlayers(yaml.getConfigurationSection("players"), data);
            readHomes(yaml.getConfigurationSection("homes"), data);
            readWarps(yaml.getConfigurationSection("warps"), data);
            readSpawns(yaml.getConfigurationSection("spawns"), data);
            readKits(yaml.getConfigurationSection("kits"), data);
            readKitCooldowns(yaml.getConfigurationSection("kit-cooldowns"), data);
            readBackLocations(yaml.getConfigurationSection("back-locations"), data);
            readMail(yaml.getConfigurationSection("mail"), data);
            // Ignores are a flat string list with no per-entry validation.
            data.ignores().addAll(yaml.getStringList("ignores"));
            readPunishments(yaml.getConfigurationSection("punishments"), data);
            readJails(yaml.getConfigurationSection("jails"), data);
            readAudits(yaml.getConfigurationSection("audits"), data);
            return data;
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("YAML CommandFoundry load failed: " + exception.getMessage(), exception);
            backupCorrupt(file);
            return new CommandFoundryData();
        }
    }

    /**
     * Writes commandfoundry.yml.tmp first, so an interrupted write leaves the previous data file
     * untouched until the finished temp file is moved over it. Only IOException is caught here;
     * runtime errors from rendering reach the caller.
     */
    @Override
    public boolean save(CommandFoundryData data) {
        healthy = true;
        lastFailureMessage = "";
        try {
            Files.createDirectories(dataFolder.toPath());
            File target = dataFile();
            File temp = new File(dataFolder, target.getName() + ".tmp");
            toYaml(data).save(temp);
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            recordFailure("YAML CommandFoundry save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Writes a snapshot named commandfoundry-<millis>.yml under backups. Two backups in the same
     * millisecond share a name, and the later one replaces the earlier.
     */
    @Override
    public boolean backup(CommandFoundryData data) {
        try {
            File backupFolder = new File(dataFolder, BACKUP_DIRECTORY);
            Files.createDirectories(backupFolder.toPath());
            toYaml(data).save(new File(backupFolder, "commandfoundry-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML CommandFoundry backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() { return "YAML:" + dataFile().getAbsolutePath(); }
    @Override
    public boolean healthy() { return healthy; }
    @Override
    public String lastFailureMessage() { return lastFailureMessage; }

    /**
     * Builds a new configuration on every call, so entries removed from data are not carried over
     * from the previous file. Section order mirrors the readers in load.
     */
    private YamlConfiguration toYaml(CommandFoundryData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        writePlayers(yaml, data);
        writeHomes(yaml, data);
        writeWarps(yaml, data);
        writeSpawns(yaml, data);
        writeKits(yaml, data);
        writeKitCooldowns(yaml, data);
        writeBackLocations(yaml, data);
        writeMail(yaml, data);
        writeIgnores(yaml, data);
        writePunishments(yaml, data);
        writeJails(yaml, data);
        writeAudits(yaml, data);
        return yaml;
    }

    private void writePlayers(YamlConfiguration yaml, CommandFoundryData data) {
        for (PlayerProfile profile : data.players().values()) {
            // Players are keyed by UUID string, which readPlayers parses back and skips if
            // invalid.
            String path = "players." + profile.uuid();
            yaml.set(path + ".name", profile.name());
            yaml.set(path + ".nickname", profile.nickname());
            yaml.set(path + ".afk", profile.afk());
            yaml.set(path + ".vanished", profile.vanished());
            yaml.set(path + ".god", profile.god());
            yaml.set(path + ".flight", profile.flight());
            yaml.set(path + ".frozen", profile.frozen());
            yaml.set(path + ".social-spy", profile.socialSpy());
            yaml.set(path + ".command-spy", profile.commandSpy());
            yaml.set(path + ".messages-enabled", profile.messagesEnabled());
            yaml.set(path + ".teleport-requests-enabled", profile.teleportRequestsEnabled());
            yaml.set(path + ".teleport-auto-accept", profile.teleportAutoAccept());
            yaml.set(path + ".player-time-ticks", profile.playerTimeTicks());
            yaml.set(path + ".player-weather", profile.playerWeather());
            // The set is stored as a plain list and read back with getStringList.
            yaml.set(path + ".unlimited-materials", profile.unlimitedMaterials().stream().toList());
            yaml.set(path + ".jail", profile.jailName());
            yaml.set(path + ".first-seen", profile.firstSeenMillis());
            yaml.set(path + ".last-seen", profile.lastSeenMillis());
            // A null last location writes no node, and readPlayers turns the missing world key
            // back into null.
            if (profile.lastLocation() != null) {
                writeLocation(yaml, path + ".last-location", profile.lastLocation());
            }
        }
    }

    private void writeHomes(YamlConfiguration yaml, CommandFoundryData data) {
        for (HomeRecord home : data.homes().values()) {
            // Homes nest under owner UUID and then lower-cased name, while the original casing is
            // kept in .name. Two homes of one owner named "Base" and "base" would share one node,
            // and the one written last would remain.
            String path = "homes." + home.ownerId() + "." + home.name().toLowerCase(Locale.ROOT);
            yaml.set(path + ".name", home.name());
            writeLocation(yaml, path + ".location", home.location());
            yaml.set(path + ".created", home.createdMillis());
            yaml.set(path + ".updated", home.updatedMillis());
        }
    }

    private void writeWarps(YamlConfiguration yaml, CommandFoundryData data) {
        for (WarpRecord warp : data.warps().values()) {
            String path = "warps." + warp.key();
            yaml.set(path + ".name", warp.name());
            writeLocation(yaml, path + ".location", warp.location());
            yaml.set(path + ".permission", warp.permission());
            yaml.set(path + ".created", warp.createdMillis());
            yaml.set(path + ".updated", warp.updatedMillis());
        }
    }

    private void writeSpawns(YamlConfiguration yaml, CommandFoundryData data) {
        for (SpawnRecord spawn : data.spawns().values()) {
            // No scope field is written; readSpawns rebuilds scope from this lower-cased key. For
            // example, scope "World_Nether" is saved under "world_nether" and reloads with scope
            // "world_nether".
            String path = "spawns." + spawn.key();
            writeLocation(yaml, path + ".location", spawn.location());
            yaml.set(path + ".updated", spawn.updatedMillis());
        }
    }

    private void writeKits(YamlConfiguration yaml, CommandFoundryData data) {
        for (KitRecord kit : data.kits().values()) {
            String path = "kits." + kit.key();
            yaml.set(path + ".name", kit.name());
            yaml.set(path + ".display-name", kit.displayName());
            yaml.set(path + ".cooldown-millis", kit.cooldownMillis());
            yaml.set(path + ".permission", kit.permission());
            yaml.set(path + ".one-time", kit.oneTime());
            yaml.set(path + ".items", kit.itemPayloads());
            yaml.set(path + ".commands", kit.commands());
        }
    }

    private void writeKitCooldowns(YamlConfiguration yaml, CommandFoundryData data) {
        for (Map.Entry<String, Long> entry : data.kitCooldowns().entrySet()) {
            yaml.set("kit-cooldowns." + entry.getKey(), entry.getValue());
        }
    }

    private void writeBackLocations(YamlConfiguration yaml, CommandFoundryData data) {
        for (Map.Entry<UUID, StoredLocation> entry : data.backLocations().entrySet()) {
            writeLocation(yaml, "back-locations." + entry.getKey(), entry.getValue());
        }
    }

    private void writeMail(YamlConfiguration yaml, CommandFoundryData data) {
        // The list index only names the node ("0", "1", …). The readers identify each mail by its
        // stored id, not by this key.
        for (int index = 0; index < data.mail().size(); index++) {
            MailRecord mail = data.mail().get(index);
            String path = "mail." + index;
            yaml.set(path + ".id", mail.id().toString());
            // A null sender is stored as an empty string, which parseUuid maps back to null
            // without logging a warning.
            yaml.set(path + ".sender", mail.senderId() == null ? "" : mail.senderId().toString());
            yaml.set(path + ".sender-name", mail.senderName());
            yaml.set(path + ".recipient", mail.recipientId().toString());
            yaml.set(path + ".message", mail.message());
            yaml.set(path + ".created", mail.createdMillis());
            yaml.set(path + ".read", mail.read());
        }
    }

    private void writeIgnores(YamlConfiguration yaml, CommandFoundryData data) {
        yaml.set("ignores", data.ignores().stream().toList());
    }

    private void writePunishments(YamlConfiguration yaml, CommandFoundryData data) {
        for (int index = 0; index < data.punishments().size(); index++) {
            PunishmentRecord punishment = data.punishments().get(index);
            String path = "punishments." + index;
            yaml.set(path + ".id", punishment.id().toString());
            yaml.set(path + ".type", punishment.type().name());
            yaml.set(path + ".target", punishment.targetId().toString());
            yaml.set(path + ".target-name", punishment.targetName());
            // A null actor is stored as an empty string, which parseUuid returns as empty without
            // logging a warning.
            yaml.set(path + ".actor", punishment.actorId() == null ? "" : punishment.actorId().toString());
            yaml.set(path + ".actor-name", punishment.actorName());
            yaml.set(path + ".reason", punishment.reason());
            yaml.set(path + ".created", punishment.createdMillis());
            yaml.set(path + ".expires", punishment.expiresMillis());
            // active() already includes expiry at save time, so a lapsed record is written with
            // active false.
            yaml.set(path + ".active", punishment.active());
        }
    }

    private void writeJails(YamlConfiguration yaml, CommandFoundryData data) {
        for (JailRecord jail : data.jails().values()) {
            String path = "jails." + jail.key();
            yaml.set(path + ".name", jail.name());
            writeLocation(yaml, path + ".location", jail.location());
            yaml.set(path + ".created", jail.createdMillis());
        }
    }

    private void writeAudits(YamlConfiguration yaml, CommandFoundryData data) {
        for (int index = 0; index < data.audits().size(); index++) {
            AuditRecord audit = data.audits().get(index);
            String path = "audits." + index;
            yaml.set(path + ".id", audit.id().toString());
            yaml.set(path + ".actor", audit.actorId() == null ? "" : audit.actorId().toString());
            yaml.set(path + ".actor-name", audit.actorName());
            yaml.set(path + ".action", audit.action());
            yaml.set(path + ".target", audit.target());
            yaml.set(path + ".detail", audit.detail());
            yaml.set(path + ".created", audit.createdMillis());
        }
    }

    /**
     * Keys that are not valid UUIDs are logged by parseUuid and skipped. Missing fields fall back
     * to the defaults given here.
     */
    private void readPlayers(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            parseUuid(key).ifPresent(uuid -> {
                PlayerProfile profile = new PlayerProfile(uuid, section.getString(key + ".name", ""),
                        section.getLong(key + ".first-seen", 0));
                profile.setNickname(section.getString(key + ".nickname", ""));
                profile.setAfk(section.getBoolean(key + ".afk", false));
                profile.setVanished(section.getBoolean(key + ".vanished", false));
                profile.setGod(section.getBoolean(key + ".god", false));
                profile.setFlight(section.getBoolean(key + ".flight", false));
                profile.setFrozen(section.getBoolean(key + ".frozen", false));
                profile.setSocialSpy(section.getBoolean(key + ".social-spy", false));
                profile.setCommandSpy(section.getBoolean(key + ".command-spy", false));
                // Messaging and teleport requests default to enabled when absent. The other
                // toggles default to off.
                profile.setMessagesEnabled(section.getBoolean(key + ".messages-enabled", true));
                profile.setTeleportRequestsEnabled(section.getBoolean(key + ".teleport-requests-enabled", true));
                profile.setTeleportAutoAccept(section.getBoolean(key + ".teleport-auto-accept", false));
                // An absent value uses PLAYER_TIME_RESET rather than 0.
                profile.setPlayerTimeTicks(section.getLong(key + ".player-time-ticks", PlayerProfile.PLAYER_TIME_RESET));
                profile.setPlayerWeather(section.getString(key + ".player-weather", ""));
                profile.unlimitedMaterials().addAll(section.getStringList(key + ".unlimited-materials"));
                profile.setJailName(section.getString(key + ".jail", ""));
                profile.setFirstSeenMillis(section.getLong(key + ".first-seen", 0));
                profile.setLastSeenMillis(section.getLong(key + ".last-seen", 0));
                // Without a last-location world key this sets null.
                profile.setLastLocation(location(section, key + ".last-location").orElse(null));
                data.players().put(uuid, profile);
            });
        }
    }

    /**
     * Both a valid owner UUID and an owner section are required. Each home without a location
     * world key is dropped silently.
     */
    private void readHomes(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String ownerKey : section.getKeys(false)) {
            Optional<UUID> owner = parseUuid(ownerKey);
            ConfigurationSection ownerSection = section.getConfigurationSection(ownerKey);
            if (owner.isEmpty() || ownerSection == null) continue;
            for (String homeKey : ownerSection.getKeys(false)) {
                location(ownerSection, homeKey + ".location").ifPresent(location -> {
                    // The name falls back to the YAML key, which writeHomes stores lower-cased.
                    HomeRecord home = new HomeRecord(owner.orElseThrow(), ownerSection.getString(homeKey + ".name", homeKey), location,
                            ownerSection.getLong(homeKey + ".created", 0), ownerSection.getLong(homeKey + ".updated", 0));
                    data.homes().put(home.key(), home);
                });
            }
        }
    }

    /**
     * Warps without a location world key are skipped. Permission defaults to an empty string.
     */
    private void readWarps(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            location(section, key + ".location").ifPresent(location -> {
                WarpRecord warp = new WarpRecord(section.getString(key + ".name", key), location, section.getString(key + ".permission", ""),
                        section.getLong(key + ".created", 0), section.getLong(key + ".updated", 0));
                data.warps().put(warp.key(), warp);
            });
        }
    }

    private void readSpawns(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            // Scope comes from the YAML key itself, and the map key is lower-cased to match
            // SpawnRecord.key().
            location(section, key + ".location").ifPresent(location -> data.spawns().put(key.toLowerCase(Locale.ROOT),
                    new SpawnRecord(key, location, section.getLong(key + ".updated", 0))));
        }
    }

    /**
     * Unlike the location-based readers, this one turns every child key into a kit. Name and
     * display name fall back to the key.
     */
    private void readKits(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            KitRecord kit = new KitRecord(section.getString(key + ".name", key), section.getString(key + ".display-name", key),
                    section.getLong(key + ".cooldown-millis", 0), section.getString(key + ".permission", ""),
                    section.getBoolean(key + ".one-time", false));
            kit.itemPayloads().addAll(section.getStringList(key + ".items"));
            kit.commands().addAll(section.getStringList(key + ".commands"));
            data.kits().put(kit.key(), kit);
        }
    }

    private void readKitCooldowns(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        // A value that is not a number reads as 0 through the getLong default.
        for (String key : section.getKeys(false)) data.kitCooldowns().put(key, section.getLong(key, 0));
    }

    private void readBackLocations(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            Optional<UUID> uuid = parseUuid(key);
            // Back locations sit directly under the UUID key, with no .location level. Invalid
            // UUID keys are skipped.
            if (uuid.isPresent()) location(section, key).ifPresent(location -> data.backLocations().put(uuid.orElseThrow(), location));
        }
    }

    private void readMail(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            Optional<UUID> id = parseUuid(section.getString(key + ".id", ""));
            Optional<UUID> recipient = parseUuid(section.getString(key + ".recipient", ""));
            // Entries without a valid id and recipient are dropped. The sender is optional and
            // becomes null.
            if (id.isEmpty() || recipient.isEmpty()) continue;
            data.mail().add(new MailRecord(id.orElseThrow(), parseUuid(section.getString(key + ".sender", "")).orElse(null),
                    section.getString(key + ".sender-name", ""), recipient.orElseThrow(), section.getString(key + ".message", ""),
                    section.getLong(key + ".created", 0), section.getBoolean(key + ".read", false)));
        }
    }

    /**
     * Uses UUID.fromString directly, so an empty or malformed id or target throws
     * IllegalArgumentException. So does an unknown type name from valueOf. The catch skips just
     * that entry and logs its key.
     */
    private void readPunishments(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                UUID id = UUID.fromString(section.getString(key + ".id", ""));
                // A missing type defaults to WARN.
                PunishmentType type = PunishmentType.valueOf(section.getString(key + ".type", "WARN"));
                UUID target = UUID.fromString(section.getString(key + ".target", ""));
                data.punishments().add(new PunishmentRecord(id, type, target, section.getString(key + ".target-name", ""),
                        parseUuid(section.getString(key + ".actor", "")).orElse(null), section.getString(key + ".actor-name", ""),
                        section.getString(key + ".reason", ""), section.getLong(key + ".created", 0),
                        section.getLong(key + ".expires", 0), section.getBoolean(key + ".active", true)));
            } catch (IllegalArgumentException exception) {
                logger.warning("Skipping invalid CommandFoundry punishment entry: " + key);
            }
        }
    }

    /**
     * Jails without a location world key are skipped.
     */
    private void readJails(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            location(section, key + ".location").ifPresent(location -> {
                JailRecord jail = new JailRecord(section.getString(key + ".name", key), location, section.getLong(key + ".created", 0));
                data.jails().put(jail.key(), jail);
            });
        }
    }

    /**
     * Only the audit id must be a valid UUID. A blank or invalid actor becomes null.
     */
    private void readAudits(ConfigurationSection section, CommandFoundryData data) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            Optional<UUID> id = parseUuid(section.getString(key + ".id", ""));
            if (id.isEmpty()) continue;
            data.audits().add(new AuditRecord(id.orElseThrow(), parseUuid(section.getString(key + ".actor", "")).orElse(null),
                    section.getString(key + ".actor-name", ""), section.getString(key + ".action", ""),
                    section.getString(key + ".target", ""), section.getString(key + ".detail", ""),
                    section.getLong(key + ".created", 0)));
        }
    }

    /**
     * Writes the six keys that location() reads back. The world key is the one whose presence
     * marks a stored location.
     */
    private void writeLocation(YamlConfiguration yaml, String path, StoredLocation location) {
        yaml.set(path + ".world", location.world());
        yaml.set(path + ".x", location.x());
        yaml.set(path + ".y", location.y());
        yaml.set(path + ".z", location.z());
        yaml.set(path + ".yaw", location.yaw());
        yaml.set(path + ".pitch", location.pitch());
    }

    /**
     * Presence of the world key is the only check. Missing coordinates read as 0.0, and yaw and
     * pitch are narrowed back to float. With no world key the result is empty and callers skip the
     * entry.
     */
    private Optional<StoredLocation> location(ConfigurationSection section, String path) {
        if (!section.contains(path + ".world")) return Optional.empty();
        return Optional.of(new StoredLocation(section.getString(path + ".world", ""), section.getDouble(path + ".x"),
                section.getDouble(path + ".y"), section.getDouble(path + ".z"),
                (float) section.getDouble(path + ".yaw"), (float) section.getDouble(path + ".pitch")));
    }

    /**
     * Null or blank input returns empty without a warning. Malformed text is logged and also
     * returns empty.
     */
    private Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); }
        catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid UUID in CommandFoundry data: " + raw);
            return Optional.empty();
        }
    }

    private File dataFile() { return new File(dataFolder, DATA_FILE); }

    /**
     * Moves rather than copies, producing for example commandfoundry.yml.corrupt-<millis> beside
     * the original. A failed move is only logged, because load has already recorded the failure.
     */
    private void backupCorrupt(File file) {
        if (!file.isFile()) return;
        File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
        try { Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException exception) { logger.log(Level.WARNING, "Could not back up corrupt CommandFoundry data.", exception); }
    }

    /**
     * Marks storage unhealthy and logs the message with the stack trace. The flag stays false
     * until the next load or save resets it.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
