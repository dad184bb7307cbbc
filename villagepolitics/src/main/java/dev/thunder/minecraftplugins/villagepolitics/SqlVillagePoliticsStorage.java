/*
 * Saves and restores the village politics model, either as a YAML file in the plugin data folder
 * or as one YAML text row in a SQL key/value table, chosen per call by the current settings type.
 * Both backends go through the same pair of converters: toYaml builds the full tree from the
 * model, and fromYaml rebuilds a fresh model from such a tree. The reader skips entries it cannot
 * parse or that lack required fields, and fills defaults for missing values. load and save reset
 * the health flag and failure text before dispatching, and any failure during the call sets them
 * through recordFailure. A failed YAML load blocks later YAML saves until a load succeeds.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;
import dev.thunder.minecraftplugins.common.storage.StorageBackend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists VillagePolitics using either YAML files or a database key/value table that contains the canonical
 * politics YAML snapshot.
 */
public final class SqlVillagePoliticsStorage implements VillagePoliticsStorage {
    /**
     * Name of the live YAML file, resolved against dataFolder by both loadYaml and saveYaml.
     */
    private static final String DATA_FILE = "politics.yml";
    /**
     * Subfolder under dataFolder that backup writes into; backup refuses it if it resolves outside
     * the data folder.
     */
    private static final String BACKUP_DIRECTORY = "backups";
    /**
     * Table name handed to every SqlKeyValueStore this class creates, so loads and saves use the
     * same table.
     */
    private static final String TABLE_NAME = "data";
    /**
     * The single key whose value is the whole serialized model; loadDatabase reads it and
     * saveDatabase writes it.
     */
    private static final String SNAPSHOT_KEY = "snapshot";
    /**
     * Timestamp pattern for backup file names, so each name is "villagepolitics-" plus a date-time
     * to the second plus ".yml". Locale.ROOT keeps the digits independent of the server locale.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    /**
     * Root for politics.yml and the backups folder; it is also passed to the settings and to each
     * SqlKeyValueStore.
     */
    private final File dataFolder;
    private final Logger logger;
    /**
     * Not final, so updateSettings can swap backends while the plugin runs; each load, save and
     * description reads the value current at that call.
     */
    private DatabaseStorageSettings settings;
    /**
     * Reset to true at the start of every load and save, and set to false only by recordFailure,
     * so it reflects the most recent operation plus any later backup failure.
     */
    private boolean healthy = true;
    /**
     * Empty while healthy; otherwise the message from the last recordFailure call.
     */
    private String lastFailureMessage = "";
    /**
     * Set when politics.yml exists but cannot be read. YAML saves are refused until a later load
     * succeeds, so the unread file is not replaced by empty data.
     */
    private boolean yamlLoadFailed;

    /**
     * Keeps references only; no files, folders or database connections are touched until load,
     * save or backup runs.
     */
    public SqlVillagePoliticsStorage(File dataFolder, Logger logger, DatabaseStorageSettings settings) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.settings = settings;
    }

    public void updateSettings(DatabaseStorageSettings settings) {
        // Future saves and loads use these settings.
        this.settings = settings;
    }

    /**
     * Clears yamlLoadFailed before the call, so a successful YAML load unblocks saves again. Every
     * path returns a model, never null; when the read fails an empty model comes back and
     * healthy() is false. Callers should check healthy() before treating an empty result as real
     * data.
     */
    @Override
    public VillagePoliticsData load() {
        healthy = true;
        lastFailureMessage = "";
        yamlLoadFailed = false;
        // Each backend converts its stored form into the same canonical politics model.
        return switch (settings.type()) {
            case YAML -> loadYaml();
            case SQLITE, MYSQL, MARIADB -> loadDatabase();
        };
    }

    /**
     * Returns true only if the backend write finished. yamlLoadFailed is not cleared here, so
     * saves stay blocked after a failed YAML load until load is called again.
     */
    @Override
    public boolean save(VillagePoliticsData data) {
        healthy = true;
        lastFailureMessage = "";
        // Each backend receives exactly the same YAML snapshot.
        return switch (settings.type()) {
            case YAML -> saveYaml(data);
            case SQLITE, MYSQL, MARIADB -> saveDatabase(data);
        };
    }

    /**
     * Writes a timestamped YAML copy of the given model, whatever backend is active, and returns
     * the canonical file or null on failure. Unlike load and save it does not reset healthy first,
     * so a successful backup leaves any earlier failure state in place.
     */
    @Override
    public File backup(VillagePoliticsData data) {
        try {
            // Canonical forms resolve symlinks and ".." parts, so the prefix check below compares
            // real locations.
            File root = dataFolder.getCanonicalFile();
            File backupFolder = new File(root, BACKUP_DIRECTORY).getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling such as "plugin-other"
            // does not count as inside "plugin". If "backups" resolves elsewhere, for example
            // through a symlink, nothing is written.
            if (!backupFolder.toPath().startsWith(root.toPath())) {
                recordFailure("Backup path escaped plugin data folder.", null);
                return null;
            }
            // Creates the backups folder and any missing parents; it does nothing if the folder
            // already exists.
            Files.createDirectories(backupFolder.toPath());
            File backupFile = new File(backupFolder,
                    "villagepolitics-" + LocalDateTime.now().format(BACKUP_FORMAT) + ".yml").getCanonicalFile();
            // Uses the same serializer as the live data, so a backup file can be copied over
            // politics.yml and loaded as is.
            toYaml(data).save(backupFile);
            return backupFile;
        } catch (IOException exception) {
            recordFailure("Backup failed: " + exception.getMessage(), exception);
            return null;
        }
    }

    @Override
    public String description() {
        // Delegates so the text names whichever backend the current settings select.
        return settings.description(dataFolder);
    }

    @Override
    public boolean healthy() {
        return healthy;
    }

    @Override
    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    /**
     * Reads politics.yml into a model; a missing file gives an empty model with no failure
     * recorded.
     */
    private VillagePoliticsData loadYaml() {
        File file = new File(dataFolder, DATA_FILE);
        // isFile is false both when the path is absent and when it is a directory, so a directory
        // with this name is also treated as first boot.
        if (!file.isFile()) {
            // A missing file is normal on first boot, not corruption.
            return new VillagePoliticsData();
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file);
            return fromYaml(yaml);
        } catch (IOException | InvalidConfigurationException exception) {
            // Setting this flag before returning the empty model stops saveYaml from overwriting
            // the unreadable file with that empty model.
            yamlLoadFailed = true;
            recordFailure("YAML load failed: " + exception.getMessage(), exception);
            return new VillagePoliticsData();
        }
    }

    /**
     * Writes the whole model over politics.yml, or refuses while yamlLoadFailed is set.
     */
    private boolean saveYaml(VillagePoliticsData data) {
        if (yamlLoadFailed) {
            // No exception is passed, so this refusal is logged as a warning and not at SEVERE.
            recordFailure("YAML save skipped: " + DATA_FILE + " could not be loaded.", null);
            return false;
        }
        try {
            // Create the data folder only after the backend really needs to write durable state.
            Files.createDirectories(dataFolder.toPath());
            toYaml(data).save(new File(dataFolder, DATA_FILE));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Opens a store on each call and parses the snapshot row as YAML text; a missing row means
     * first use and returns an empty model without recording a failure.
     */
    private VillagePoliticsData loadDatabase() {
        try {
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            // The database row stores YAML text because it already has the complete canonical model.
            Optional<String> payload = store.load(SNAPSHOT_KEY);
            if (payload.isEmpty()) {
                return new VillagePoliticsData();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            // A malformed snapshot throws InvalidConfigurationException, caught below, so a
            // corrupt row produces an empty model and healthy() false.
            yaml.loadFromString(payload.get());
            return fromYaml(yaml);
        } catch (SQLException | InvalidConfigurationException exception) {
            // Unlike loadYaml, this path sets no save block, so a later saveDatabase can replace
            // the unreadable row.
            recordFailure("Database load failed: " + exception.getMessage(), exception);
            return new VillagePoliticsData();
        }
    }

    /**
     * Serializes the model to YAML text and writes it under the snapshot key in a fresh store.
     */
    private boolean saveDatabase(VillagePoliticsData data) {
        try {
            SqlKeyValueStore store = new SqlKeyValueStore(settings, dataFolder, logger, TABLE_NAME);
            // A single snapshot key holds the whole model.
            store.saveAll(Map.of(SNAPSHOT_KEY, toYaml(data).saveToString()));
            return true;
        } catch (SQLException exception) {
            recordFailure("Database save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * Builds the full document in a fixed order: the schema version, then one section per
     * collection. Each section is created even when its collection is empty, so the read side
     * finds all of them.
     */
    private YamlConfiguration toYaml(VillagePoliticsData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        writeVillages(yaml.createSection("villages"), data);
        writeRelationships(yaml.createSection("relationships"), data);
        writeReputations(yaml.createSection("reputations"), data);
        writeEvents(yaml.createSection("events"), data);
        writeElections(yaml.createSection("elections"), data);
        writeTradeRoutes(yaml.createSection("trade-routes"), data);
        return yaml;
    }

    /**
     * Writes one subsection per village under its Base64-encoded id, with the raw id kept in "id"
     * as well. Dotted keys such as "center.x" or "bank.name" become nested sections in YAML.
     */
    private void writeVillages(ConfigurationSection section, VillagePoliticsData data) {
        for (PoliticsVillageState village : data.villages().values()) {
            ConfigurationSection entry = section.createSection(encode(village.id()));
            entry.set("id", village.id());
            entry.set("name", village.name());
            entry.set("world", village.worldName());
            entry.set("center.x", village.centerX());
            entry.set("center.y", village.centerY());
            entry.set("center.z", village.centerZ());
            entry.set("radius", village.radius());
            entry.set("vertical-radius", village.verticalRadius());
            entry.set("influence", village.influence());
            entry.set("security", village.security());
            entry.set("wealth", village.wealth());
            entry.set("unrest", village.unrest());
            entry.set("wariness", village.wariness());
            entry.set("treasury-minor", village.treasuryMinor());
            entry.set("bank.name", village.bankName());
            entry.set("bank.legacy-treasury-migrated", village.legacyTreasuryMigrated());
            entry.set("rentals.enabled", village.rentalsEnabled());
            entry.set("rentals.rent-minor", village.bedRentMinor());
            entry.set("rentals.lease-minor", village.bedLeaseMinor());
            entry.set("rentals.stay-millis", village.bedStayMillis());
            entry.set("rentals.lease-millis", village.bedLeaseMillis());
            entry.set("paused", village.paused());
            entry.set("memory-paused", village.memoryPaused());
            entry.set("discovered-millis", village.discoveredMillis());
            entry.set("last-seen-millis", village.lastSeenMillis());
            // A missing mayor is stored as "", which parseUuid turns back into null when read, so
            // a village with no mayor round-trips unchanged.
            entry.set("mayor.id", village.mayorId() == null ? "" : village.mayorId().toString());
            entry.set("mayor.name", village.mayorName());
            entry.set("mayor.term-start-millis", village.mayorTermStartMillis());
            entry.set("mayor.term-end-millis", village.mayorTermEndMillis());
            entry.set("notice", village.notice());
            entry.set("daily-budget.window-start-millis", village.dailyBudgetWindowStartMillis());
            entry.set("daily-budget.spent-minor", village.dailyBudgetSpentMinor());
            // Signatures are stored as a list of UUID strings; readVillages drops any entry that
            // no longer parses.
            entry.set("recall-signatures", village.recallSignatures().stream().map(UUID::toString).toList());
            entry.set("last-election-millis", village.lastElectionMillis());

            ConfigurationSection policies = entry.createSection("policies");
            // Policies are keyed by policy.key(), which is the form MayorPolicy.parse must accept
            // on read.
            village.policies().forEach((policy, value) -> policies.set(policy.key(), value));

            ConfigurationSection trust = entry.createSection("trust");
            // Other village ids are encoded too, because they are used as YAML keys and may
            // contain dots; readTrust decodes them back.
            village.trustStances().forEach((otherVillageId, stance) -> trust.set(encode(otherVillageId), stance.name()));

            ConfigurationSection cooldowns = entry.createSection("event-cooldowns");
            // Keyed by enum constant name; readEventCooldowns skips names that
            // PoliticsEventType.parse no longer recognizes.
            village.eventCooldowns().forEach((type, value) -> cooldowns.set(type.name(), value));
        }
    }

    /**
     * The section key is the encoded relationship key, but readRelationships rebuilds the map key
     * from "first" and "second", so the section key is only used for layout.
     */
    private void writeRelationships(ConfigurationSection section, VillagePoliticsData data) {
        for (VillageRelationship relationship : data.relationships().values()) {
            ConfigurationSection entry = section.createSection(encode(VillageRelationship.key(
                    relationship.firstVillageId(),
                    relationship.secondVillageId()
            )));
            entry.set("first", relationship.firstVillageId());
            entry.set("second", relationship.secondVillageId());
            entry.set("score", relationship.score());
            entry.set("updated-millis", relationship.updatedMillis());
            entry.set("reason", relationship.reason());
        }
    }

    /**
     * Stores one entry per player and village pair under the encoded PlayerVillageReputation key,
     * along with the action-keyed cooldown and count maps.
     */
    private void writeReputations(ConfigurationSection section, VillagePoliticsData data) {
        for (PlayerVillageReputation reputation : data.reputations().values()) {
            ConfigurationSection entry = section.createSection(encode(PlayerVillageReputation.key(
                    reputation.playerId(),
                    reputation.villageId()
            )));
            // Stored as a string because readReputations parses it back with parseUuid and skips
            // the entry if that fails.
            entry.set("player-id", reputation.playerId().toString());
            entry.set("player-name", reputation.playerName());
            entry.set("village-id", reputation.villageId());
            entry.set("score", reputation.score());
            entry.set("updated-millis", reputation.updatedMillis());
            entry.set("last-reason", reputation.lastReason());

            ConfigurationSection cooldowns = entry.createSection("cooldowns");
            reputation.cooldowns().forEach((action, value) -> cooldowns.set(action.name(), value));
            ConfigurationSection counts = entry.createSection("recent-action-counts");
            reputation.recentActionCounts().forEach((action, value) -> counts.set(action.name(), value));
        }
    }

    /**
     * Events are keyed by their encoded UUID string, and the id is also stored in plain form as
     * "id".
     */
    private void writeEvents(ConfigurationSection section, VillagePoliticsData data) {
        for (PoliticsEvent event : data.events().values()) {
            ConfigurationSection entry = section.createSection(encode(event.id().toString()));
            entry.set("id", event.id().toString());
            entry.set("type", event.type().name());
            entry.set("status", event.status().name());
            entry.set("village-id", event.villageId());
            entry.set("other-village-id", event.otherVillageId());
            entry.set("progress", event.progress());
            entry.set("target", event.target());
            entry.set("started-millis", event.startedMillis());
            entry.set("expires-millis", event.expiresMillis());
            entry.set("generated-quest-id", event.generatedQuestId());
        }
    }

    /**
     * Candidates map a candidate UUID to a display name, and votes map a voter UUID to a candidate
     * UUID, all as strings.
     */
    private void writeElections(ConfigurationSection section, VillagePoliticsData data) {
        for (VillageElection election : data.elections().values()) {
            ConfigurationSection entry = section.createSection(encode(election.id().toString()));
            entry.set("id", election.id().toString());
            entry.set("village-id", election.villageId());
            entry.set("phase", election.phase().name());
            entry.set("nomination-start-millis", election.nominationStartMillis());
            entry.set("nomination-end-millis", election.nominationEndMillis());
            entry.set("voting-start-millis", election.votingStartMillis());
            entry.set("voting-end-millis", election.votingEndMillis());
            entry.set("completed-millis", election.completedMillis());
            // Same empty-string convention as mayor.id: an election with no winner is written as
            // "" and read back as a null winner.
            entry.set("winner-id", election.winnerId() == null ? "" : election.winnerId().toString());
            entry.set("winner-name", election.winnerName());
            entry.set("audit-reason", election.auditReason());

            ConfigurationSection candidates = entry.createSection("candidates");
            election.candidates().forEach((candidateId, candidateName) -> candidates.set(
                    candidateId.toString(), candidateName
            ));

            ConfigurationSection votes = entry.createSection("votes");
            election.votes().forEach((voterId, candidateId) -> votes.set(
                    voterId.toString(), candidateId.toString()
            ));
        }
    }

    /**
     * Writes each trade route under its encoded id, including the schedule fields that
     * readTradeRoutes restores.
     */
    private void writeTradeRoutes(ConfigurationSection section, VillagePoliticsData data) {
        for (VillageTradeRoute route : data.tradeRoutes().values()) {
            ConfigurationSection entry = section.createSection(encode(route.id().toString()));
            entry.set("id", route.id().toString());
            entry.set("source-village-id", route.sourceVillageId());
            entry.set("destination-village-id", route.destinationVillageId());
            entry.set("material-group", route.materialGroup());
            entry.set("amount", route.amount());
            entry.set("price-minor", route.priceMinor());
            entry.set("interval-millis", route.intervalMillis());
            entry.set("next-run-millis", route.nextRunMillis());
            entry.set("enabled", route.enabled());
            entry.set("created-millis", route.createdMillis());
            entry.set("updated-millis", route.updatedMillis());
            entry.set("last-result", route.lastResult());
        }
    }

    /**
     * Always returns a new model; sections that are missing or not maps leave their collections
     * empty. A document without "schema-version" is read as version 1.
     */
    private VillagePoliticsData fromYaml(YamlConfiguration yaml) {
        VillagePoliticsData data = new VillagePoliticsData();
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        readVillages(yaml.getConfigurationSection("villages"), data);
        readRelationships(yaml.getConfigurationSection("relationships"), data);
        readReputations(yaml.getConfigurationSection("reputations"), data);
        readEvents(yaml.getConfigurationSection("events"), data);
        readElections(yaml.getConfigurationSection("elections"), data);
        readTradeRoutes(yaml.getConfigurationSection("trade-routes"), data);
        return data;
    }

    /**
     * Rebuilds each village from its subsection; non-section children are skipped, and every
     * missing field takes a default.
     */
    private void readVillages(ConfigurationSection section, VillagePoliticsData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            // If "id" is absent the section key is decoded; for example a village id "a.b" is
            // written under key "YS5i", which decodes back to "a.b". A key that is not valid
            // Base64 is used as the id unchanged.
            String id = entry.getString("id", decode(key));
            // A missing last-seen time falls back to the current time; the same value later serves
            // as the default for discovered-millis.
            long now = entry.getLong("last-seen-millis", System.currentTimeMillis());
            PoliticsVillageState village = new PoliticsVillageState(
                    id,
                    entry.getString("name", id),
                    entry.getString("world", "unknown"),
                    entry.getInt("center.x", 0),
                    entry.getInt("center.y", 0),
                    entry.getInt("center.z", 0),
                    entry.getInt("radius", 32),
                    entry.getInt("vertical-radius", 18),
                    now
            );
            village.setInfluence(entry.getInt("influence", 50));
            village.setSecurity(entry.getInt("security", 50));
            village.setWealth(entry.getInt("wealth", 50));
            village.setUnrest(entry.getInt("unrest", 0));
            village.setWariness(entry.getInt("wariness", 0));
            village.setTreasuryMinor(entry.getLong("treasury-minor", 0L));
            village.setBankName(entry.getString("bank.name", ""));
            village.setLegacyTreasuryMigrated(entry.getBoolean("bank.legacy-treasury-migrated", false));
            village.setRentalsEnabled(entry.getBoolean("rentals.enabled", true));
            village.setBedRentMinor(entry.getLong("rentals.rent-minor", 100L));
            village.setBedLeaseMinor(entry.getLong("rentals.lease-minor", 500L));
            // Default stay is 86_400_000 ms, which is 24 hours; the lease default below is
            // 604_800_000 ms, which is 7 days.
            village.setBedStayMillis(entry.getLong("rentals.stay-millis", 86_400_000L));
            village.setBedLeaseMillis(entry.getLong("rentals.lease-millis", 604_800_000L));
            village.setPaused(entry.getBoolean("paused", false));
            village.setMemoryPaused(entry.getBoolean("memory-paused", false));
            village.setDiscoveredMillis(entry.getLong("discovered-millis", now));
            // An empty or invalid UUID yields an empty Optional, so the mayor is set to null while
            // the name and term times are still applied.
            Optional<UUID> mayorId = parseUuid(entry.getString("mayor.id", ""));
            village.setMayor(
                    mayorId.orElse(null),
                    entry.getString("mayor.name", ""),
                    entry.getLong("mayor.term-start-millis", 0L),
                    entry.getLong("mayor.term-end-millis", 0L)
            );
            village.setNotice(entry.getString("notice", ""));
            village.setDailyBudgetWindowStartMillis(entry.getLong("daily-budget.window-start-millis", 0L));
            village.setDailyBudgetSpentMinor(entry.getLong("daily-budget.spent-minor", 0L));
            for (String rawSignature : entry.getStringList("recall-signatures")) {
                // Invalid UUID strings are dropped without a failure, so one bad signature does
                // not reject the whole village.
                parseUuid(rawSignature).ifPresent(village.recallSignatures()::add);
            }
            village.setLastElectionMillis(entry.getLong("last-election-millis", 0L));
            readPolicies(entry.getConfigurationSection("policies"), village);
            readTrust(entry.getConfigurationSection("trust"), village);
            readEventCooldowns(entry.getConfigurationSection("event-cooldowns"), village);
            // The map key is the id resolved above, so a later section with the same id replaces
            // the earlier one.
            data.villages().put(id, village);
        }
    }

    /**
     * Reads the policies section; unknown policy keys are skipped, and values that normalizeValue
     * rejects leave that policy unset.
     */
    private void readPolicies(ConfigurationSection section, PoliticsVillageState village) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<MayorPolicy> policy = MayorPolicy.parse(key);
            if (policy.isEmpty()) {
                continue;
            }
            MayorPolicy parsedPolicy = policy.orElseThrow();
            parsedPolicy.normalizeValue(section.getString(key, ""))
                    .ifPresent(value -> village.setPolicy(parsedPolicy, value));
        }
    }

    /**
     * Decodes each key back to the other village's id; a stance that fails to parse leaves no
     * entry for that village.
     */
    private void readTrust(ConfigurationSection section, PoliticsVillageState village) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String otherVillageId = decode(key);
            VillageTrustStance.parse(section.getString(key, ""))
                    .ifPresent(stance -> village.setTrustStance(otherVillageId, stance));
        }
    }

    /**
     * Restores per-event-type cooldown values; a missing number reads as 0.
     */
    private void readEventCooldowns(ConfigurationSection section, PoliticsVillageState village) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            PoliticsEventType.parse(key).ifPresent(type -> village.eventCooldowns()
                    .put(type, section.getLong(key, 0L)));
        }
    }

    /**
     * Skips entries with a blank side or with the same village on both sides, so a village is
     * never related to itself.
     */
    private void readRelationships(ConfigurationSection section, VillagePoliticsData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            String first = entry.getString("first", "");
            String second = entry.getString("second", "");
            if (first.isBlank() || second.isBlank() || first.equals(second)) {
                continue;
            }
            VillageRelationship relationship = new VillageRelationship(
                    first,
                    second,
                    entry.getInt("score", 0),
                    entry.getLong("updated-millis", 0L),
                    entry.getString("reason", "")
            );
            // The map key comes from VillageRelationship.key on the stored ids and not from the
            // section key, so lookups match how the rest of the model builds keys.
            data.relationships().put(VillageRelationship.key(first, second), relationship);
        }
    }

    /**
     * A reputation needs a parseable player UUID and a non-blank village id; anything else is
     * skipped.
     */
    private void readReputations(ConfigurationSection section, VillagePoliticsData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            parseUuid(entry.getString("player-id", "")).ifPresent(playerId -> {
                String villageId = entry.getString("village-id", "");
                if (villageId.isBlank()) {
                    // This return only ends the lambda for the current entry; the loop moves on to
                    // the next key.
                    return;
                }
                PlayerVillageReputation reputation = new PlayerVillageReputation(
                        playerId,
                        entry.getString("player-name", ""),
                        villageId,
                        entry.getInt("score", 0),
                        entry.getLong("updated-millis", 0L),
                        entry.getString("last-reason", "")
                );
                // Both maps are filled in place on the new reputation, and unknown action names
                // are dropped.
                readActionLongMap(entry.getConfigurationSection("cooldowns"), reputation.cooldowns());
                readActionIntMap(entry.getConfigurationSection("recent-action-counts"), reputation.recentActionCounts());
                data.reputations().put(PlayerVillageReputation.key(playerId, villageId), reputation);
            });
        }
    }

    /**
     * Needs a parseable id and a known type; entries missing either are skipped. A missing target
     * defaults to 100 and a missing progress to 0.
     */
    private void readEvents(ConfigurationSection section, VillagePoliticsData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            // The stored "id" is preferred; otherwise the decoded section key is tried, which is
            // the UUID string the writer encoded.
            Optional<UUID> id = parseUuid(entry.getString("id", decode(key)));
            Optional<PoliticsEventType> type = PoliticsEventType.parse(entry.getString("type", ""));
            if (id.isEmpty() || type.isEmpty()) {
                continue;
            }
            // Missing, blank or unrecognized status text becomes ACTIVE, so a bad status does not
            // drop the event.
            PoliticsEventStatus status = parseStatus(entry.getString("status", PoliticsEventStatus.ACTIVE.name()));
            data.events().put(id.orElseThrow(), new PoliticsEvent(
                    id.orElseThrow(),
                    type.orElseThrow(),
                    status,
                    entry.getString("village-id", ""),
                    entry.getString("other-village-id", ""),
                    entry.getDouble("progress", 0D),
                    entry.getDouble("target", 100D),
                    entry.getLong("started-millis", 0L),
                    entry.getLong("expires-millis", 0L),
                    entry.getString("generated-quest-id", "")
            ));
        }
    }

    /**
     * Requires an id, a known phase and a village id before building an election; its timestamps,
     * winner, candidates and votes are then applied from the stored values.
     */
    private void readElections(ConfigurationSection section, VillagePoliticsData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            Optional<UUID> id = parseUuid(entry.getString("id", decode(key)));
            Optional<ElectionPhase> phase = ElectionPhase.parse(entry.getString("phase", ""));
            String villageId = entry.getString("village-id", "");
            if (id.isEmpty() || phase.isEmpty() || villageId.isBlank()) {
                continue;
            }
            VillageElection election = new VillageElection(
                    id.orElseThrow(),
                    villageId,
                    phase.orElseThrow(),
                    entry.getLong("nomination-start-millis", 0L),
                    entry.getLong("nomination-end-millis", 0L),
                    entry.getString("audit-reason", "")
            );
            election.setVotingStartMillis(entry.getLong("voting-start-millis", 0L));
            election.setVotingEndMillis(entry.getLong("voting-end-millis", 0L));
            election.setCompletedMillis(entry.getLong("completed-millis", 0L));
            // An empty or invalid winner-id gives a null winner id, while the winner name is still
            // restored.
            election.setWinner(
                    parseUuid(entry.getString("winner-id", "")).orElse(null),
                    entry.getString("winner-name", "")
            );
            readElectionCandidates(entry.getConfigurationSection("candidates"), election);
            readElectionVotes(entry.getConfigurationSection("votes"), election);
            data.elections().put(election.id(), election);
        }
    }

    /**
     * A route needs an id, both village ids and a material group; missing numbers default to
     * amount 1, price 1 and an interval of 3_600_000 ms, which is one hour.
     */
    private void readTradeRoutes(ConfigurationSection section, VillagePoliticsData data) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            Optional<UUID> id = parseUuid(entry.getString("id", decode(key)));
            String sourceVillageId = entry.getString("source-village-id", "");
            String destinationVillageId = entry.getString("destination-village-id", "");
            String materialGroup = entry.getString("material-group", "");
            if (id.isEmpty() || sourceVillageId.isBlank() || destinationVillageId.isBlank() || materialGroup.isBlank()) {
                continue;
            }
            // A missing creation time falls back to now, and that value also drives the defaults
            // for the next run and the update time below.
            long createdMillis = entry.getLong("created-millis", System.currentTimeMillis());
            VillageTradeRoute route = new VillageTradeRoute(
                    id.orElseThrow(),
                    sourceVillageId,
                    destinationVillageId,
                    materialGroup,
                    entry.getInt("amount", 1),
                    entry.getLong("price-minor", 1L),
                    entry.getLong("interval-millis", 3_600_000L),
                    createdMillis
            );
            // Without a stored next run, the first run is one interval after creation. For
            // example, created at 1_000 with the default interval, the next run is 3_601_000.
            route.setNextRunMillis(entry.getLong("next-run-millis", createdMillis + route.intervalMillis()));
            route.setEnabled(entry.getBoolean("enabled", true));
            route.setCreatedMillis(createdMillis);
            route.setUpdatedMillis(entry.getLong("updated-millis", createdMillis));
            route.setLastResult(entry.getString("last-result", ""));
            data.tradeRoutes().put(route.id(), route);
        }
    }

    /**
     * Keys that are not UUIDs are skipped; a candidate without a stored name gets its UUID string
     * as the name.
     */
    private void readElectionCandidates(ConfigurationSection section, VillageElection election) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            parseUuid(key).ifPresent(candidateId -> election.candidates().put(
                    candidateId,
                    section.getString(key, candidateId.toString())
            ));
        }
    }

    /**
     * A vote is kept only when both the voter key and the candidate value parse as UUIDs.
     */
    private void readElectionVotes(ConfigurationSection section, VillageElection election) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> voterId = parseUuid(key);
            Optional<UUID> candidateId = parseUuid(section.getString(key, ""));
            if (voterId.isPresent() && candidateId.isPresent()) {
                election.votes().put(voterId.orElseThrow(), candidateId.orElseThrow());
            }
        }
    }

    /**
     * Shared by reputation cooldowns: fills the given map in place, skipping unknown action names,
     * and reads a missing value as 0.
     */
    private void readActionLongMap(ConfigurationSection section, Map<PoliticsAction, Long> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            PoliticsAction.parse(key).ifPresent(action -> target.put(action, section.getLong(key, 0L)));
        }
    }

    /**
     * The int twin of readActionLongMap, used for the recent action counts.
     */
    private void readActionIntMap(ConfigurationSection section, Map<PoliticsAction, Integer> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            PoliticsAction.parse(key).ifPresent(action -> target.put(action, section.getInt(key, 0)));
        }
    }

    /**
     * The single place that marks the storage unhealthy. Failures without an exception are logged
     * as warnings, and failures with one are logged as SEVERE with the stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        // A null message is stored as "", so lastFailureMessage() never returns null.
        lastFailureMessage = message == null ? "" : message;
        if (exception == null) {
            logger.warning(lastFailureMessage);
        } else {
            logger.log(Level.SEVERE, lastFailureMessage, exception);
        }
    }

    /**
     * URL-safe Base64 without padding uses only letters, digits, "-" and "_", so an encoded key
     * has no dots and never nests. For example "a.b" encodes to "YS5i".
     */
    private static String encode(String value) {
        // File-backed YAML section paths treat dots as nesting, so raw village ids need safe key encoding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encode. Any key that is not valid URL-safe Base64 comes back unchanged instead of
     * throwing.
     */
    private static String decode(String value) {
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return value;
        }
    }

    /**
     * Turns null, blank and malformed text into an empty Optional, which lets every reader skip
     * bad ids with no exception handling.
     */
    private static Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Trims and uppercases before the enum lookup, so " active " resolves to ACTIVE; anything
     * unknown also becomes ACTIVE.
     */
    private static PoliticsEventStatus parseStatus(String raw) {
        if (raw == null || raw.isBlank()) {
            return PoliticsEventStatus.ACTIVE;
        }
        try {
            return PoliticsEventStatus.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return PoliticsEventStatus.ACTIVE;
        }
    }

    /**
     * Builds YAML-backend settings from DatabaseStorageSettings.yaml() with the type set
     * explicitly to YAML.
     */
    public static DatabaseStorageSettings yamlSettingsForTests() {
        return DatabaseStorageSettings.yaml().withType(StorageBackend.YAML);
    }
}
