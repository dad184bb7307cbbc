/*
 * Persists a StormFactionsData snapshot either as the factions.yml file or as one YAML text value
 * stored under a single key in a SQL key-value table, chosen from the settings type on every load
 * or save call. Both backends share one YAML layout: fromYaml reads factions, claims, legacy
 * per-player power, per-member power and audit records and then migrates the legacy power, while
 * toYaml writes everything except legacy power. Each load and save resets healthy and
 * lastFailureMessage before starting, and recordFailure sets them, so they describe the latest
 * call. backup records failures without resetting them first. A failed YAML load blocks YAML saves
 * until a later load succeeds.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class StormFactionsStorage {
    /**
     * Schema version from which power is kept per faction member; data with a lower schema-version
     * (a missing value reads as 1) has its per-player power migrated on load, and every write
     * stamps at least this value.
     */
    private static final int MEMBER_POWER_SCHEMA_VERSION = 2;
    private static final String DATA_FILE = "factions.yml";
    private static final String BACKUP_DIRECTORY = "backups";
    private static final String TABLE_NAME = "data";
    private static final String SNAPSHOT_KEY = "snapshot";

    private final File dataFolder;
    private final Logger logger;
    /**
     * Not final so updateSettings can switch backends; the next load or save uses the new type,
     * and no data is copied between backends.
     */
    private DatabaseStorageSettings settings;
    private boolean healthy = true;
    private String lastFailureMessage = "";
    /**
     * Set when factions.yml exists but cannot be read or parsed; saveYaml then refuses to write,
     * so the empty data returned by that failed load cannot overwrite the unreadable file. Only
     * load clears it.
     */
    private boolean yamlLoadFailed;

    public StormFactionsStorage(File dataFolder, Logger logger, DatabaseStorageSettings settings) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.settings = settings;
    }

    public void updateSettings(DatabaseStorageSettings settings) {
        this.settings = settings;
    }

    /**
     * Never returns null: a missing file, a missing snapshot row and any read failure all give a
     * new empty StormFactionsData, so callers must check healthy() to tell a failure apart from no
     * data.
     */
    public StormFactionsData load() {
        healthy = true;
        lastFailureMessage = "";
        yamlLoadFailed = false;
        // The switch expression has no default, so every storage type needs a case here and in
        // save.
        return switch (settings.type()) {
            case YAML -> loadYaml();
            case SQLITE, MYSQL, MARIADB -> loadDatabase();
        };
    }

    /**
     * Returns true only when the write finished; while yamlLoadFailed is set, a YAML save returns
     * false without touching the file.
     */
    public boolean save(StormFactionsData data) {
        healthy = true;
        lastFailureMessage = "";
        return switch (settings.type()) {
            case YAML -> saveYaml(data);
            case SQLITE, MYSQL, MARIADB -> saveDatabase(data);
        };
    }

    /**
     * Writes a YAML copy to backups/factions-<current millis>.yml whatever backend is configured,
     * creating the folder if needed. Health state is not reset first, so a successful backup
     * leaves an earlier failure flag in place.
     */
    public boolean backup(StormFactionsData data) {
        try {
            File backupFolder = new File(dataFolder, BACKUP_DIRECTORY);
            Files.createDirectories(backupFolder.toPath());
            toYaml(data).save(new File(backupFolder, "factions-" + System.currentTimeMillis() + ".yml"));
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

    /**
     * An absent file is treated as a first start, not a failure, and leaves yamlLoadFailed false.
     */
    private StormFactionsData loadYaml() {
        File file = new File(dataFolder, DATA_FILE);
        if (!file.isFile()) {
            return new StormFactionsData();
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file);
            return fromYaml(yaml);
        } catch (IOException | InvalidConfigurationException exception) {
            yamlLoadFailed = true;
            recordFailure("YAML load failed: " + exception.getMessage(), exception);
            return new StormFactionsData();
        }
    }

    private boolean saveYaml(StormFactionsData data) {
        // Keeps the unreadable file untouched; every save attempt marks the storage unhealthy
        // until a later load succeeds.
        if (yamlLoadFailed) {
            recordFailure("YAML save skipped: " + DATA_FILE + " could not be loaded.", null);
            return false;
        }
        try {
            // Creates the plugin folder so the first save works before it exists.
            Files.createDirectories(dataFolder.toPath());
            toYaml(data).save(new File(dataFolder, DATA_FILE));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Opens a new store on each call; the whole dataset is one YAML string under the snapshot key,
     * so an absent row means no data yet, not a failure.
     */
    private StormFactionsData loadDatabase() {
        try {
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            Optional<String> payload = store.load(SNAPSHOT_KEY);
            if (payload.isEmpty()) {
                return new StormFactionsData();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(payload.get());
            return fromYaml(yaml);
        } catch (SQLException | InvalidConfigurationException exception) {
            recordFailure("Database load failed: " + exception.getMessage(), exception);
            return new StormFactionsData();
        }
    }

    private boolean saveDatabase(StormFactionsData data) {
        try {
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            // Serialises the full dataset and writes it as the single snapshot entry.
            store.saveAll(Map.of(SNAPSHOT_KEY, toYaml(data).saveToString()));
            return true;
        } catch (SQLException exception) {
            recordFailure("Database save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Order matters: readPower and readMemberPower run before migrateLegacyPower, so legacy
     * profiles are present to migrate and member entries already in the data take precedence over
     * migrated ones.
     */
    private StormFactionsData fromYaml(YamlConfiguration yaml) {
        StormFactionsData data = new StormFactionsData();
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        readFactions(yaml, data);
        readClaims(yaml, data);
        readPower(yaml, data);
        readMemberPower(yaml, data);
        readAudit(yaml, data);
        migrateLegacyPower(data);
        return data;
    }

    private void readFactions(YamlConfiguration yaml, StormFactionsData data) {
        ConfigurationSection factions = yaml.getConfigurationSection("factions");
        if (factions == null) {
            return;
        }
        // Keys that are not valid UUIDs are skipped with a warning from parseUuid; blank keys are
        // skipped silently.
        for (String key : factions.getKeys(false)) {
            parseUuid(key).ifPresent(id -> readFaction(factions, key, id).ifPresent(faction -> data.factions().put(id, faction)));
        }
    }

    /**
     * A faction without a valid leader UUID is dropped entirely, together with its members,
     * invites, bans, relations and warps. Scalar fields default to empty strings and zero, and
     * home is null when its section is missing or has a blank world.
     */
    private Optional<Faction> readFaction(ConfigurationSection factions, String key, UUID id) {
        Optional<UUID> leader = parseUuid(factions.getString(key + ".leader", ""));
        if (leader.isEmpty()) {
            return Optional.empty();
        }
        Faction faction = new Faction(
            id,
            factions.getString(key + ".name", ""),
            factions.getString(key + ".display-name", ""),
            factions.getString(key + ".tag", ""),
            factions.getString(key + ".description", ""),
            factions.getString(key + ".motd", ""),
            leader.get(),
            factions.getString(key + ".bank-name", ""),
            readLocation(factions.getConfigurationSection(key + ".home")),
            new FactionUpkeepState(
                factions.getLong(key + ".upkeep.last-paid-millis", 0L),
                factions.getInt(key + ".upkeep.missed-periods", 0),
                factions.getBoolean(key + ".upkeep.vulnerable", false)
            ),
            factions.getLong(key + ".created-millis", 0L),
            factions.getLong(key + ".updated-millis", 0L)
        );
        // Nested collections are filled after construction because they go into the faction's own
        // maps.
        readMembers(factions.getConfigurationSection(key + ".members"), faction);
        readInvites(factions.getConfigurationSection(key + ".invites"), faction, id);
        readBans(factions.getConfigurationSection(key + ".bans"), faction);
        readRelations(factions.getConfigurationSection(key + ".relations"), faction);
        readPendingRelations(factions.getConfigurationSection(key + ".pending-relations"), faction);
        readWarps(factions.getConfigurationSection(key + ".warps"), faction);
        return Optional.of(faction);
    }

    private void readMembers(ConfigurationSection members, Faction faction) {
        if (members == null) {
            return;
        }
        for (String memberKey : members.getKeys(false)) {
            parseUuid(memberKey).ifPresent(uuid -> faction.members().put(
                uuid,
                new FactionMember(
                    uuid,
                    members.getString(memberKey + ".name", ""),
                    FactionRank.parse(members.getString(memberKey + ".rank", "MEMBER")).orElse(FactionRank.MEMBER),
                    members.getLong(memberKey + ".joined-millis", 0L),
                    members.getLong(memberKey + ".last-seen-millis", 0L)
                )
            ));
        }
    }

    /**
     * An invite is kept only when both the section key and the inviter are valid UUIDs; factionId
     * is passed in because invite entries do not store it.
     */
    private void readInvites(ConfigurationSection invites, Faction faction, UUID factionId) {
        if (invites == null) {
            return;
        }
        for (String inviteKey : invites.getKeys(false)) {
            parseUuid(inviteKey).ifPresent(invitedId -> parseUuid(invites.getString(inviteKey + ".inviter", ""))
                .ifPresent(inviterId -> faction.invites().put(
                    invitedId,
                    new FactionInvite(
                        factionId,
                        invitedId,
                        invites.getString(inviteKey + ".invited-name", ""),
                        inviterId,
                        invites.getString(inviteKey + ".inviter-name", ""),
                        invites.getLong(inviteKey + ".expires-millis", 0L)
                    )
                )));
        }
    }

    /**
     * A ban is kept only when both the player key and the actor are valid UUIDs.
     */
    private void readBans(ConfigurationSection bans, Faction faction) {
        if (bans == null) {
            return;
        }
        for (String banKey : bans.getKeys(false)) {
            parseUuid(banKey).ifPresent(playerId -> parseUuid(bans.getString(banKey + ".actor", ""))
                .ifPresent(actorId -> faction.bans().put(
                    playerId,
                    new FactionBan(
                        playerId,
                        bans.getString(banKey + ".name", ""),
                        actorId,
                        bans.getString(banKey + ".reason", ""),
                        bans.getLong(banKey + ".created-millis", 0L)
                    )
                )));
        }
    }

    /**
     * Values FactionRelation.parse cannot read are dropped.
     */
    private void readRelations(ConfigurationSection relations, Faction faction) {
        if (relations == null) {
            return;
        }
        for (String relationKey : relations.getKeys(false)) {
            parseUuid(relationKey).ifPresent(otherId -> FactionRelation.parse(relations.getString(relationKey, "NEUTRAL"))
                .ifPresent(relation -> {
                    // NEUTRAL is not stored in the map, so absence of an entry stands for neutral.
                    if (relation != FactionRelation.NEUTRAL) {
                        faction.relations().put(otherId, relation);
                    }
                }));
        }
    }

    /**
     * Unlike readRelations, NEUTRAL entries are kept here, so a pending NEUTRAL request survives a
     * reload.
     */
    private void readPendingRelations(ConfigurationSection pendingRelations, Faction faction) {
        if (pendingRelations == null) {
            return;
        }
        for (String relationKey : pendingRelations.getKeys(false)) {
            parseUuid(relationKey).ifPresent(otherId -> FactionRelation.parse(pendingRelations.getString(relationKey, "NEUTRAL"))
                .ifPresent(relation -> faction.pendingRelationRequests().put(otherId, relation)));
        }
    }

    private void readWarps(ConfigurationSection warps, Faction faction) {
        if (warps == null) {
            return;
        }
        for (String warpKey : warps.getKeys(false)) {
            // Warps with a missing or invalid creator UUID, or with no location world, are
            // dropped.
            parseUuid(warps.getString(warpKey + ".creator", "")).ifPresent(creator -> {
                FactionLocation location = readLocation(warps.getConfigurationSection(warpKey + ".location"));
                if (location != null) {
                    // The map key is the normalized name, but the warp keeps the raw section key
                    // as its name, and writeFactionCollections writes under warp.name(), so the
                    // saved spelling is preserved.
                    faction.warps().put(FactionWarp.normalize(warpKey), new FactionWarp(
                        warpKey,
                        location,
                        creator,
                        warps.getLong(warpKey + ".created-millis", 0L)
                    ));
                }
            });
        }
    }

    /**
     * Claim section keys are only indexes; the claim key is rebuilt from world, x and z, so two
     * entries with the same chunk collapse into one and the later entry wins.
     */
    private void readClaims(YamlConfiguration yaml, StormFactionsData data) {
        ConfigurationSection claims = yaml.getConfigurationSection("claims");
        if (claims == null) {
            return;
        }
        for (String key : claims.getKeys(false)) {
            ClaimKey claimKey = new ClaimKey(
                claims.getString(key + ".world", ""),
                claims.getInt(key + ".x", 0),
                claims.getInt(key + ".z", 0)
            );
            // A missing or unknown type becomes FACTION, and invalid faction or actor UUIDs become
            // null while the claim itself is still kept.
            ClaimOwnerType type = parseOwnerType(claims.getString(key + ".type", ClaimOwnerType.FACTION.name()));
            UUID factionId = parseUuid(claims.getString(key + ".faction", "")).orElse(null);
            UUID actorId = parseUuid(claims.getString(key + ".actor", "")).orElse(null);
            data.claims().put(claimKey, new FactionClaim(
                claimKey,
                type,
                factionId,
                actorId,
                claims.getLong(key + ".claimed-millis", 0L)
            ));
        }
    }

    /**
     * Reads the legacy per-player section, which exists only for migrateLegacyPower and is never
     * written back.
     */
    private void readPower(YamlConfiguration yaml, StormFactionsData data) {
        ConfigurationSection power = yaml.getConfigurationSection("power");
        if (power == null) {
            return;
        }
        for (String key : power.getKeys(false)) {
            parseUuid(key).ifPresent(playerId -> data.powerProfiles().put(
                playerId,
                new PlayerPowerProfile(
                    playerId,
                    power.getString(key + ".name", ""),
                    power.getDouble(key + ".power", 0D),
                    power.getLong(key + ".last-regen-millis", 0L)
                )
            ));
        }
    }

    /**
     * Reads the nested layout member-power.<factionId>.<playerId>; entries with an invalid faction
     * or player key are skipped.
     */
    private void readMemberPower(YamlConfiguration yaml, StormFactionsData data) {
        ConfigurationSection power = yaml.getConfigurationSection("member-power");
        if (power == null) {
            return;
        }
        for (String factionKey : power.getKeys(false)) {
            parseUuid(factionKey).ifPresent(factionId -> {
                ConfigurationSection members = power.getConfigurationSection(factionKey);
                if (members == null) {
                    return;
                }
                for (String memberKey : members.getKeys(false)) {
                    parseUuid(memberKey).ifPresent(playerId -> data.memberPowerProfiles().put(
                        new FactionMemberPowerKey(factionId, playerId),
                        new FactionMemberPowerProfile(
                            factionId,
                            playerId,
                            members.getString(memberKey + ".name", ""),
                            members.getDouble(memberKey + ".power", 0D),
                            members.getLong(memberKey + ".last-regen-millis", 0L),
                            members.getLong(memberKey + ".last-active-millis", 0L)
                        )
                    ));
                }
            });
        }
    }

    /**
     * At schema 2 or above any legacy profiles are discarded. Below it, each faction member with a
     * legacy profile gets a member profile in that faction, so a player listed in two factions
     * receives a copy in each. Example: schema 1, player P in faction F with legacy power 7.5,
     * joined 1000 and last seen 5000 gives member-power F/P with power 7.5 and last-active 5000.
     * Legacy profiles of players in no faction are lost.
     */
    private void migrateLegacyPower(StormFactionsData data) {
        if (data.schemaVersion() >= MEMBER_POWER_SCHEMA_VERSION) {
            data.powerProfiles().clear();
            return;
        }
        for (Faction faction : data.factions().values()) {
            for (FactionMember member : faction.members().values()) {
                PlayerPowerProfile legacy = data.powerProfiles().get(member.uuid());
                if (legacy == null) {
                    continue;
                }
                FactionMemberPowerKey key = new FactionMemberPowerKey(faction.id(), member.uuid());
                // putIfAbsent lets a member-power entry read from the same data win over the
                // migrated value.
                data.memberPowerProfiles().putIfAbsent(key, new FactionMemberPowerProfile(
                    faction.id(),
                    member.uuid(),
                    legacy.playerName().isBlank() ? member.name() : legacy.playerName(),
                    legacy.power(),
                    legacy.lastRegenMillis(),
                    Math.max(member.lastSeenMillis(), member.joinedMillis())
                ));
            }
        }
        data.powerProfiles().clear();
        data.setSchemaVersion(MEMBER_POWER_SCHEMA_VERSION);
    }

    /**
     * Records are appended in the section's key order; the keys themselves are discarded. A blank
     * or invalid actor becomes null.
     */
    private void readAudit(YamlConfiguration yaml, StormFactionsData data) {
        ConfigurationSection audit = yaml.getConfigurationSection("audit");
        if (audit == null) {
            return;
        }
        for (String key : audit.getKeys(false)) {
            data.auditRecords().add(new FactionAuditRecord(
                audit.getLong(key + ".created-millis", 0L),
                parseUuid(audit.getString(key + ".actor", "")).orElse(null),
                audit.getString(key + ".action", ""),
                audit.getString(key + ".target", ""),
                audit.getString(key + ".message", "")
            ));
        }
    }

    /**
     * Builds a fresh configuration, so entries removed from the data disappear from the saved
     * output; the schema-version written is never below 2, so legacy power is never re-migrated.
     */
    private YamlConfiguration toYaml(StormFactionsData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", Math.max(data.schemaVersion(), MEMBER_POWER_SCHEMA_VERSION));
        writeFactions(yaml, data);
        writeClaims(yaml, data);
        writeMemberPower(yaml, data);
        writeAudit(yaml, data);
        return yaml;
    }

    private void writeFactions(YamlConfiguration yaml, StormFactionsData data) {
        for (Faction faction : data.factions().values()) {
            // Faction, member, invite and ban UUIDs become path segments, matching the keys the
            // read methods parse.
            String base = "factions." + faction.id();
            yaml.set(base + ".name", faction.name());
            yaml.set(base + ".display-name", faction.displayName());
            yaml.set(base + ".tag", faction.tag());
            yaml.set(base + ".description", faction.description());
            yaml.set(base + ".motd", faction.motd());
            yaml.set(base + ".leader", faction.leaderId().toString());
            yaml.set(base + ".bank-name", faction.bankName());
            writeLocation(yaml, base + ".home", faction.home());
            yaml.set(base + ".upkeep.last-paid-millis", faction.upkeepState().lastPaidMillis());
            yaml.set(base + ".upkeep.missed-periods", faction.upkeepState().missedPeriods());
            yaml.set(base + ".upkeep.vulnerable", faction.upkeepState().vulnerable());
            yaml.set(base + ".created-millis", faction.createdMillis());
            yaml.set(base + ".updated-millis", faction.updatedMillis());
            writeFactionCollections(yaml, base, faction);
        }
    }

    private void writeFactionCollections(YamlConfiguration yaml, String base, Faction faction) {
        for (FactionMember member : faction.members().values()) {
            String memberBase = base + ".members." + member.uuid();
            yaml.set(memberBase + ".name", member.name());
            yaml.set(memberBase + ".rank", member.rank().name());
            yaml.set(memberBase + ".joined-millis", member.joinedMillis());
            yaml.set(memberBase + ".last-seen-millis", member.lastSeenMillis());
        }
        for (FactionInvite invite : faction.invites().values()) {
            String inviteBase = base + ".invites." + invite.invitedId();
            yaml.set(inviteBase + ".invited-name", invite.invitedName());
            yaml.set(inviteBase + ".inviter", invite.inviterId().toString());
            yaml.set(inviteBase + ".inviter-name", invite.inviterName());
            yaml.set(inviteBase + ".expires-millis", invite.expiresMillis());
        }
        for (FactionBan ban : faction.bans().values()) {
            String banBase = base + ".bans." + ban.playerId();
            yaml.set(banBase + ".name", ban.playerName());
            yaml.set(banBase + ".actor", ban.actorId().toString());
            yaml.set(banBase + ".reason", ban.reason());
            yaml.set(banBase + ".created-millis", ban.createdMillis());
        }
        // Only stored map entries are written; readRelations would drop a NEUTRAL value anyway.
        faction.relations().forEach((id, relation) -> yaml.set(base + ".relations." + id, relation.name()));
        faction.pendingRelationRequests().forEach((id, relation) -> yaml.set(base + ".pending-relations." + id, relation.name()));
        for (FactionWarp warp : faction.warps().values()) {
            String warpBase = base + ".warps." + warp.name();
            yaml.set(warpBase + ".creator", warp.creatorId().toString());
            yaml.set(warpBase + ".created-millis", warp.createdMillis());
            writeLocation(yaml, warpBase + ".location", warp.location());
        }
    }

    private void writeClaims(YamlConfiguration yaml, StormFactionsData data) {
        // Claims are written under sequential indexes 0, 1, 2 and so on; readClaims ignores these
        // numbers.
        int index = 0;
        for (FactionClaim claim : data.claims().values()) {
            String base = "claims." + index++;
            yaml.set(base + ".world", claim.key().worldName());
            yaml.set(base + ".x", claim.key().chunkX());
            yaml.set(base + ".z", claim.key().chunkZ());
            yaml.set(base + ".type", claim.ownerType().name());
            // A null id is written as an empty string, which parseUuid turns back into null
            // without a warning.
            yaml.set(base + ".faction", claim.factionId() == null ? "" : claim.factionId().toString());
            yaml.set(base + ".actor", claim.actorId() == null ? "" : claim.actorId().toString());
            yaml.set(base + ".claimed-millis", claim.claimedMillis());
        }
    }

    private void writeMemberPower(YamlConfiguration yaml, StormFactionsData data) {
        for (FactionMemberPowerProfile profile : data.memberPowerProfiles().values()) {
            // Path matches the nested layout readMemberPower expects.
            String base = "member-power." + profile.factionId() + "." + profile.playerId();
            yaml.set(base + ".name", profile.playerName());
            yaml.set(base + ".power", profile.power());
            yaml.set(base + ".last-regen-millis", profile.lastRegenMillis());
            yaml.set(base + ".last-active-millis", profile.lastActiveMillis());
        }
    }

    private void writeAudit(YamlConfiguration yaml, StormFactionsData data) {
        // Audit records are written by list position, so the index keys keep their order for
        // readAudit.
        for (int index = 0; index < data.auditRecords().size(); index++) {
            FactionAuditRecord record = data.auditRecords().get(index);
            String base = "audit." + index;
            yaml.set(base + ".created-millis", record.createdMillis());
            yaml.set(base + ".actor", record.actorId() == null ? "" : record.actorId().toString());
            yaml.set(base + ".action", record.action());
            yaml.set(base + ".target", record.target());
            yaml.set(base + ".message", record.message());
        }
    }

    /**
     * Returns null for a missing section or a blank world, the same case in which writeLocation
     * writes nothing, so a missing location round-trips. Yaw and pitch are read as doubles and
     * narrowed to float.
     */
    private FactionLocation readLocation(ConfigurationSection section) {
        if (section == null || section.getString("world", "").isBlank()) {
            return null;
        }
        return new FactionLocation(
            section.getString("world", ""),
            section.getDouble("x", 0D),
            section.getDouble("y", 0D),
            section.getDouble("z", 0D),
            (float) section.getDouble("yaw", 0D),
            (float) section.getDouble("pitch", 0D)
        );
    }

    private void writeLocation(YamlConfiguration yaml, String base, FactionLocation location) {
        if (location == null) {
            return;
        }
        yaml.set(base + ".world", location.worldName());
        yaml.set(base + ".x", location.x());
        yaml.set(base + ".y", location.y());
        yaml.set(base + ".z", location.z());
        yaml.set(base + ".yaw", location.yaw());
        yaml.set(base + ".pitch", location.pitch());
    }

    /**
     * Trims and upper-cases with the root locale, so " faction " parses as FACTION; a null or
     * unknown value also gives FACTION.
     */
    private ClaimOwnerType parseOwnerType(String raw) {
        try {
            return ClaimOwnerType.valueOf(raw == null ? ClaimOwnerType.FACTION.name() : raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return ClaimOwnerType.FACTION;
        }
    }

    /**
     * Null or blank input yields empty silently; malformed text logs a warning and yields empty,
     * so callers skip the entry.
     */
    private Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid UUID in StormFactions data: " + raw);
            return Optional.empty();
        }
    }

    /**
     * exception may be null, as in the skipped YAML save, in which case only the message is
     * logged.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
