/*
 * Loads and saves the whole StormPartyData snapshot, either as parties.yml in the data folder or
 * as one YAML string under a single key in a SQL key-value table. The storage type is checked on
 * each call. Both paths go through toYaml and fromYaml, so the database holds the same layout as
 * the file. Failures never throw to callers: they mark the storage unhealthy, and a failed load
 * returns empty data. A failed YAML load blocks later YAML saves until the next load, so the empty
 * result cannot overwrite the unreadable file.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** File/SQL storage and backup helper for StormParty data. */
public final class StormPartyStorage {
    private static final String DATA_FILE = "parties.yml";
    private static final String BACKUP_DIRECTORY = "backups";
    private static final String TABLE_NAME = "data";
    private static final String SNAPSHOT_KEY = "snapshot";

    private final File dataFolder;
    private final Logger logger;
    /**
     * Not final: updateSettings replaces it, and the new value applies from the next load, save or
     * description, since a SQL store is built per call.
     */
    private DatabaseStorageSettings settings;
    private boolean healthy = true;
    private String lastFailureMessage = "";
    /**
     * Set only by loadYaml and cleared only by load, so save alone never lifts the save block.
     */
    private boolean yamlLoadFailed;

    public StormPartyStorage(File dataFolder, Logger logger, DatabaseStorageSettings settings) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.settings = settings;
    }

    public void updateSettings(DatabaseStorageSettings settings) {
        this.settings = settings;
    }

    public StormPartyData load() {
        // Health and the last message describe only this call, so a success after an earlier
        // failure reports healthy again.
        healthy = true;
        lastFailureMessage = "";
        yamlLoadFailed = false;
        return switch (settings.type()) {
            case YAML -> loadYaml();
            case SQLITE, MYSQL, MARIADB -> loadDatabase();
        };
    }

    public boolean save(StormPartyData data) {
        // Resets health but not yamlLoadFailed, so a blocked YAML save keeps failing on every
        // attempt.
        healthy = true;
        lastFailureMessage = "";
        return switch (settings.type()) {
            case YAML -> saveYaml(data);
            case SQLITE, MYSQL, MARIADB -> saveDatabase(data);
        };
    }

    /**
     * Backups are always YAML files under backups, whatever the storage type, and are named by the
     * current millisecond. Health is not reset first, so an earlier failure still shows after a
     * successful backup.
     */
    public boolean backup(StormPartyData data) {
        try {
            File backupFolder = new File(dataFolder, BACKUP_DIRECTORY);
            Files.createDirectories(backupFolder.toPath());
            YamlConfiguration backup = toYaml(data);
            backup.save(new File(backupFolder, "parties-" + System.currentTimeMillis() + ".yml"));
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

    private StormPartyData loadYaml() {
        File file = new File(dataFolder, DATA_FILE);
        // A missing file is a first run, not a failure: empty data is returned and the storage
        // stays healthy.
        if (!file.isFile()) {
            return new StormPartyData();
        }
        // An unreadable or malformed file is recorded as a failure, as in loadDatabase.
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file);
            return fromYaml(yaml);
        } catch (IOException | InvalidConfigurationException exception) {
            yamlLoadFailed = true;
            recordFailure("YAML load failed: " + exception.getMessage(), exception);
            return new StormPartyData();
        }
    }

    private boolean saveYaml(StormPartyData data) {
        // Saving here would replace the unreadable file with the empty data that loadYaml
        // returned.
        if (yamlLoadFailed) {
            recordFailure("YAML save skipped: " + DATA_FILE + " could not be loaded.", null);
            return false;
        }
        try {
            Files.createDirectories(dataFolder.toPath());
            toYaml(data).save(new File(dataFolder, DATA_FILE));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    private StormPartyData loadDatabase() {
        try {
            // A new store is opened for each load with the current settings.
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            Optional<String> payload = store.load(SNAPSHOT_KEY);
            // No snapshot stored yet is treated like a missing YAML file: empty data, still
            // healthy.
            if (payload.isEmpty()) {
                return new StormPartyData();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(payload.get());
            return fromYaml(yaml);
        } catch (SQLException | InvalidConfigurationException exception) {
            recordFailure("Database load failed: " + exception.getMessage(), exception);
            return new StormPartyData();
        }
    }

    private boolean saveDatabase(StormPartyData data) {
        try {
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            // The entire snapshot is written as one YAML string under SNAPSHOT_KEY, not as one row
            // per party.
            store.saveAll(Map.of(SNAPSHOT_KEY, toYaml(data).saveToString()));
            return true;
        } catch (SQLException exception) {
            recordFailure("Database save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    private StormPartyData fromYaml(YamlConfiguration yaml) {
        StormPartyData data = new StormPartyData();
        // Data with no schema-version key loads as version 1.
        data.setSchemaVersion(yaml.getInt("schema-version", 1));

        ConfigurationSection parties = yaml.getConfigurationSection("parties");
        if (parties != null) {
            for (String key : parties.getKeys(false)) {
                // A party is skipped when its key is not a UUID or readParty rejects it. Other
                // parties still load.
                parseUuid(key).ifPresent(id -> readParty(parties, key, id).ifPresent(party -> data.parties().put(id, party)));
            }
        }

        ConfigurationSection cooldowns = yaml.getConfigurationSection("teleport-cooldowns");
        if (cooldowns != null) {
            for (String key : cooldowns.getKeys(false)) {
                // A cooldown with a missing value loads as 0.
                parseUuid(key).ifPresent(uuid -> data.teleportCooldowns().put(uuid, cooldowns.getLong(key, 0L)));
            }
        }
        return data;
    }

    private java.util.Optional<Party> readParty(ConfigurationSection parties, String key, UUID id) {
        // A party with no valid leader UUID is dropped entirely. A blank leader is dropped without
        // a log line, because parseUuid only logs malformed text.
        Optional<UUID> leader = parseUuid(parties.getString(key + ".leader", ""));
        if (leader.isEmpty()) {
            return Optional.empty();
        }

        Party party = new Party(
                id,
                parties.getString(key + ".name", ""),
                parties.getString(key + ".display-name", ""),
                leader.get(),
                parties.getBoolean(key + ".friendly-fire", false),
                parties.getString(key + ".bank-name", ""),
                parties.getLong(key + ".created-millis", 0L),
                parties.getLong(key + ".updated-millis", 0L)
        );

        ConfigurationSection members = parties.getConfigurationSection(key + ".members");
        if (members != null) {
            for (String memberKey : members.getKeys(false)) {
                parseUuid(memberKey).ifPresent(uuid -> {
                    // An unknown or missing role loads as MEMBER rather than dropping the member.
                    PartyRole role = PartyRole.parse(members.getString(memberKey + ".role", "MEMBER")).orElse(PartyRole.MEMBER);
                    party.members().put(uuid, new PartyMember(
                            uuid,
                            members.getString(memberKey + ".name", ""),
                            role,
                            members.getLong(memberKey + ".joined-millis", 0L)
                    ));
                });
            }
        }

        ConfigurationSection invites = parties.getConfigurationSection(key + ".invites");
        if (invites != null) {
            for (String inviteKey : invites.getKeys(false)) {
                // An invite is kept only when both its key and its inviter parse as UUIDs. The
                // party id comes from the enclosing section, not from the invite.
                parseUuid(inviteKey).ifPresent(invitedId -> parseUuid(invites.getString(inviteKey + ".inviter", ""))
                        .ifPresent(inviterId -> party.invites().put(invitedId, new PartyInvite(
                                id,
                                invitedId,
                                invites.getString(inviteKey + ".invited-name", ""),
                                inviterId,
                                invites.getString(inviteKey + ".inviter-name", ""),
                                invites.getLong(inviteKey + ".expires-millis", 0L)
                        ))));
            }
        }
        return Optional.of(party);
    }

    private YamlConfiguration toYaml(StormPartyData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());

        for (Party party : data.parties().values()) {
            // Party, member and invite section keys are UUID strings, which fromYaml parses back
            // as the map keys.
            String base = "parties." + party.id();
            yaml.set(base + ".name", party.name());
            yaml.set(base + ".display-name", party.displayName());
            yaml.set(base + ".leader", party.leaderId().toString());
            yaml.set(base + ".friendly-fire", party.friendlyFire());
            yaml.set(base + ".bank-name", party.bankName());
            yaml.set(base + ".created-millis", party.createdMillis());
            yaml.set(base + ".updated-millis", party.updatedMillis());

            for (PartyMember member : party.members().values()) {
                String memberBase = base + ".members." + member.uuid();
                yaml.set(memberBase + ".name", member.name());
                yaml.set(memberBase + ".role", member.role().name());
                yaml.set(memberBase + ".joined-millis", member.joinedMillis());
            }
            for (PartyInvite invite : party.invites().values()) {
                String inviteBase = base + ".invites." + invite.invitedId();
                yaml.set(inviteBase + ".invited-name", invite.invitedName());
                yaml.set(inviteBase + ".inviter", invite.inviterId().toString());
                yaml.set(inviteBase + ".inviter-name", invite.inviterName());
                yaml.set(inviteBase + ".expires-millis", invite.expiresMillis());
            }
        }
        // Cooldowns are written as plain long values keyed by player UUID, matching the getLong
        // read in fromYaml.
        for (Map.Entry<UUID, Long> entry : data.teleportCooldowns().entrySet()) {
            yaml.set("teleport-cooldowns." + entry.getKey(), entry.getValue());
        }
        return yaml;
    }

    private Optional<UUID> parseUuid(String raw) {
        // Null or blank text returns empty with no log line, while malformed text logs a warning.
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid UUID in StormParty data: " + raw);
            return Optional.empty();
        }
    }

    private void recordFailure(String message, Exception exception) {
        // Only the most recent message is kept. Earlier messages survive only in the log.
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
