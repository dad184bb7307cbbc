/*
 * Stores the court plugin's whole data set in one YAML file inside the data folder and rebuilds it
 * from that file. load reads the file and hands it to fromYaml, while save and backup both
 * serialise through toYaml. save writes to a temporary file and moves it over the real one; backup
 * writes a copy stamped with the current time under a backups subfolder. Each write helper maps
 * one collection to a keyed YAML section, and most read helpers drop an entry when an identifier
 * it needs is blank or not a valid UUID. The healthy flag and lastFailureMessage are shared: load
 * and save reset them on entry, and recordFailure sets them when an operation fails.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlStormCourtsStorage implements StormCourtsStorage {
    /**
     * Resolved against dataFolder by dataFile(). The temporary save file and the corrupt-file
     * copies are named by appending a suffix to this name.
     */
    private static final String DATA_FILE = "stormcourts.yml";
    private final File dataFolder;
    private final Logger logger;
    /**
     * Reflects the latest load or save, since those two reset it. A failed backup also clears it,
     * and it stays false until the next load or save, because backup never resets it.
     */
    private boolean healthy = true;
    /**
     * Empty until recordFailure stores the message of a failed operation.
     */
    private String lastFailureMessage = "";

    public YamlStormCourtsStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public StormCourtsData load() {
        // Reset first, so the status describes this call only, not an earlier failed save or
        // backup.
        healthy = true;
        lastFailureMessage = "";
        File file = dataFile();
        if (!file.isFile()) {
            return new StormCourtsData();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return fromYaml(yaml, logger);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("YAML StormCourts load failed: " + exception.getMessage(), exception);
            // Renaming the bad file keeps its contents at a .corrupt path. The next save then
            // writes a fresh file instead of overwriting it, and the next load sees no file and
            // starts cleanly.
            backupCorrupt(file);
            return new StormCourtsData();
        }
    }

    @Override
    public boolean save(StormCourtsData data) {
        healthy = true;
        lastFailureMessage = "";
        try {
            // Makes sure the folder exists before the temporary file is written. If the folder is
            // already present, this changes nothing.
            Files.createDirectories(dataFolder.toPath());
            File target = dataFile();
            // The temporary file sits in the same folder as the target, so the later move is a
            // rename within one directory.
            File temp = new File(dataFolder, target.getName() + ".tmp");
            // toYaml builds a new configuration from the data alone, so records removed from the
            // data also disappear from the file. Writing to the temporary file first means a
            // failure part way through leaves the previous stormcourts.yml untouched.
            toYaml(data).save(temp);
            try {
                // With ATOMIC_MOVE, a reader sees either the old file or the complete new one,
                // never a half-written file.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicException) {
                // Fall back to a plain replace where atomic moves are unsupported.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            // Only IOException is caught here, so the failure state is set for directory, write
            // and move errors.
            recordFailure("YAML StormCourts save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(StormCourtsData data) {
        try {
            File backupFolder = new File(dataFolder, "backups");
            Files.createDirectories(backupFolder.toPath());
            toYaml(data).save(new File(backupFolder, "stormcourts-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormCourts backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
        // A readable label: the prefix YAML: followed by the absolute path of the data file.
        return "YAML:" + dataFile().getAbsolutePath();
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
     * Static, so a configuration can be produced without a storage instance. Each helper adds one
     * top-level section (cases, evidence, profiles, warrants, sentences, prisoners,
     * village-offenses, audits) beside schema-version. These are the same section names that
     * fromYaml reads back.
     */
    public static YamlConfiguration toYaml(StormCourtsData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        writeCases(yaml, data);
        writeEvidence(yaml, data);
        writeProfiles(yaml, data);
        writeWarrants(yaml, data);
        writeSentences(yaml, data);
        writePrisoners(yaml, data);
        writeVillageOffenses(yaml, data);
        writeAudits(yaml, data);
        return yaml;
    }

    /**
     * Reads the version with a default of 1 and stores it on the data without using it to change
     * how anything else is read. Each reader receives the section returned by
     * getConfigurationSection, which is null when the section is absent; a null section adds
     * nothing.
     */
    public static StormCourtsData fromYaml(YamlConfiguration yaml, Logger logger) {
        StormCourtsData data = new StormCourtsData();
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        readCases(yaml.getConfigurationSection("cases"), data, logger);
        readEvidence(yaml.getConfigurationSection("evidence"), data, logger);
        readProfiles(yaml.getConfigurationSection("profiles"), data, logger);
        readWarrants(yaml.getConfigurationSection("warrants"), data, logger);
        readSentences(yaml.getConfigurationSection("sentences"), data, logger);
        readPrisoners(yaml.getConfigurationSection("prisoners"), data, logger);
        readVillageOffenses(yaml.getConfigurationSection("village-offenses"), data, logger);
        readAudits(yaml.getConfigurationSection("audits"), data, logger);
        return data;
    }

    /**
     * Each case lives under cases.<id>. Bukkit treats '.' as a path separator, so an id containing
     * a dot would be split into nested sections.
     */
    private static void writeCases(YamlConfiguration yaml, StormCourtsData data) {
        for (CourtCase courtCase : data.cases().values()) {
            String path = "cases." + courtCase.id();
            yaml.set(path + ".accuser", courtCase.accuserId().toString());
            yaml.set(path + ".accuser-name", courtCase.accuserName());
            yaml.set(path + ".accused", courtCase.accusedId().toString());
            yaml.set(path + ".accused-name", courtCase.accusedName());
            yaml.set(path + ".reason", courtCase.reason());
            yaml.set(path + ".status", courtCase.status().name());
            yaml.set(path + ".created", courtCase.createdMillis());
            yaml.set(path + ".updated", courtCase.updatedMillis());
            // A null role holder is written as an empty string. parseUuid treats a blank value as
            // absent without logging, so on reading, the role stays unassigned.
            yaml.set(path + ".judge", courtCase.judgeId() == null ? "" : courtCase.judgeId().toString());
            yaml.set(path + ".judge-name", courtCase.judgeName());
            yaml.set(path + ".prosecutor", courtCase.prosecutorId() == null ? "" : courtCase.prosecutorId().toString());
            yaml.set(path + ".prosecutor-name", courtCase.prosecutorName());
            yaml.set(path + ".defence", courtCase.defenceId() == null ? "" : courtCase.defenceId().toString());
            yaml.set(path + ".defence-name", courtCase.defenceName());
            // A missing verdict is stored as an empty string, so the key stays in the file.
            yaml.set(path + ".verdict", courtCase.verdict() == null ? "" : courtCase.verdict().name());
            yaml.set(path + ".trial-deadline", courtCase.trialDeadlineMillis());
            // Jurors map a player UUID to a stored string, and votes map a player UUID to the
            // vote's enum name. readJurors and readVotes read these same sub-sections back.
            for (Map.Entry<UUID, String> entry : courtCase.jurors().entrySet()) {
                yaml.set(path + ".jurors." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<UUID, TrialVote> entry : courtCase.juryVotes().entrySet()) {
                yaml.set(path + ".votes." + entry.getKey(), entry.getValue().name());
            }
        }
    }

    private static void writeEvidence(YamlConfiguration yaml, StormCourtsData data) {
        for (CourtEvidence evidence : data.evidence().values()) {
            // Evidence is keyed by its UUID id, which readEvidence parses from the section key.
            // The case reference is written as a plain string.
            String path = "evidence." + evidence.id();
            yaml.set(path + ".case", evidence.caseId());
            yaml.set(path + ".type", evidence.type().name());
            yaml.set(path + ".submitter", evidence.submitterId() == null ? "" : evidence.submitterId().toString());
            yaml.set(path + ".submitter-name", evidence.submitterName());
            yaml.set(path + ".text", evidence.text());
            yaml.set(path + ".reference", evidence.reference());
            yaml.set(path + ".created", evidence.createdMillis());
        }
    }

    private static void writeProfiles(YamlConfiguration yaml, StormCourtsData data) {
        for (PlayerCourtProfile profile : data.profiles().values()) {
            // Profiles are keyed by player UUID, which readProfiles parses back from the key.
            String path = "profiles." + profile.playerId();
            yaml.set(path + ".name", profile.playerName());
            // Opted roles are saved as a list of enum names. On load, each name goes through
            // CourtRole.parse, and unrecognised names are skipped.
            yaml.set(path + ".roles", profile.optedRoles().stream().map(Enum::name).toList());
            yaml.set(path + ".convictions", profile.convictionCount());
            yaml.set(path + ".last-conviction", profile.lastConvictionMillis());
        }
    }

    private static void writeWarrants(YamlConfiguration yaml, StormCourtsData data) {
        for (CourtWarrant warrant : data.warrants().values()) {
            // Warrants are keyed by warrant UUID. readWarrants requires both this key and the
            // target field to parse.
            String path = "warrants." + warrant.id();
            yaml.set(path + ".case", warrant.caseId());
            yaml.set(path + ".target", warrant.targetId().toString());
            yaml.set(path + ".target-name", warrant.targetName());
            yaml.set(path + ".issuer", warrant.issuerId() == null ? "" : warrant.issuerId().toString());
            yaml.set(path + ".issuer-name", warrant.issuerName());
            yaml.set(path + ".status", warrant.status().name());
            yaml.set(path + ".created", warrant.createdMillis());
            yaml.set(path + ".expires", warrant.expiresMillis());
            yaml.set(path + ".captured", warrant.capturedMillis());
            yaml.set(path + ".reason", warrant.reason());
        }
    }

    private static void writeSentences(YamlConfiguration yaml, StormCourtsData data) {
        for (CourtSentence sentence : data.sentences().values()) {
            String path = "sentences." + sentence.id();
            yaml.set(path + ".case", sentence.caseId());
            yaml.set(path + ".target", sentence.targetId().toString());
            yaml.set(path + ".target-name", sentence.targetName());
            yaml.set(path + ".type", sentence.type().name());
            yaml.set(path + ".status", sentence.status().name());
            yaml.set(path + ".actor", sentence.actorId() == null ? "" : sentence.actorId().toString());
            yaml.set(path + ".actor-name", sentence.actorName());
            yaml.set(path + ".victim", sentence.victimId() == null ? "" : sentence.victimId().toString());
            yaml.set(path + ".victim-name", sentence.victimName());
            yaml.set(path + ".created", sentence.createdMillis());
            yaml.set(path + ".expires", sentence.expiresMillis());
            yaml.set(path + ".amount-minor", sentence.amountMinor());
            yaml.set(path + ".value", sentence.value());
            yaml.set(path + ".reason", sentence.reason());
            yaml.set(path + ".assignment", sentence.assignmentId());
            // The escrow payloads are saved as a YAML list. readSentences restores them with
            // getStringList and addAll.
            yaml.set(path + ".escrow", sentence.escrowPayloads());
        }
    }

    private static void writePrisoners(YamlConfiguration yaml, StormCourtsData data) {
        for (PrisonerRecord prisoner : data.prisoners().values()) {
            // Prisoners are keyed by player UUID, so the file can hold at most one record per
            // player.
            String path = "prisoners." + prisoner.playerId();
            yaml.set(path + ".name", prisoner.playerName());
            yaml.set(path + ".case", prisoner.caseId());
            yaml.set(path + ".sentence", prisoner.sentenceId() == null ? "" : prisoner.sentenceId().toString());
            yaml.set(path + ".assignment-type", prisoner.assignmentType().name());
            yaml.set(path + ".cell", prisoner.cellId());
            yaml.set(path + ".jailed", prisoner.jailedMillis());
            yaml.set(path + ".release", prisoner.releaseMillis());
            // The return position is nested under .return. When it is null, writePosition writes
            // nothing, and readPosition later yields no position.
            writePosition(yaml, path + ".return", prisoner.returnPosition());
        }
    }

    private static void writeVillageOffenses(YamlConfiguration yaml, StormCourtsData data) {
        for (VillageOffenseRecord offense : data.villageOffenses().values()) {
            // The section key joins the player UUID and the normalised village id with an
            // underscore. The reader never parses this key; it rebuilds the map key from the
            // player and village fields.
            String path = "village-offenses." + offense.playerId() + "_" + CourtCase.normalizeId(offense.villageId());
            yaml.set(path + ".player", offense.playerId().toString());
            yaml.set(path + ".player-name", offense.playerName());
            yaml.set(path + ".village", offense.villageId());
            yaml.set(path + ".village-name", offense.villageName());
            yaml.set(path + ".score", offense.score());
            yaml.set(path + ".damage-count", offense.damageCount());
            yaml.set(path + ".theft-count", offense.theftCount());
            yaml.set(path + ".attack-count", offense.attackCount());
            yaml.set(path + ".first", offense.firstMillis());
            yaml.set(path + ".last", offense.lastMillis());
            yaml.set(path + ".case", offense.caseId());
            yaml.set(path + ".contract", offense.contractId());
            yaml.set(path + ".warrant-issued", offense.warrantIssued());
        }
    }

    private static void writeAudits(YamlConfiguration yaml, StormCourtsData data) {
        // Audits are numbered by list index, for example audits.0 and audits.1, so the order of
        // the list is kept in the file.
        for (int index = 0; index < data.audits().size(); index++) {
            CourtAuditRecord audit = data.audits().get(index);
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
     * An entry becomes a case only when both accuser and accused parse as UUIDs. The section key
     * itself becomes the case id.
     */
    private static void readCases(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> accuserId = parseUuid(section.getString(key + ".accuser", ""), logger);
            Optional<UUID> accusedId = parseUuid(section.getString(key + ".accused", ""), logger);
            // A case with a blank or malformed party is dropped entirely. A malformed value logs a
            // warning; a blank one is skipped silently.
            if (accuserId.isEmpty() || accusedId.isEmpty()) {
                continue;
            }
            CourtCase courtCase = new CourtCase(
                    key,
                    accuserId.orElseThrow(),
                    section.getString(key + ".accuser-name", ""),
                    accusedId.orElseThrow(),
                    section.getString(key + ".accused-name", ""),
                    section.getString(key + ".reason", ""),
                    section.getLong(key + ".created", 0L)
            );
            // Passes OPEN as the fallback for a status that is missing or not recognised.
            courtCase.setStatus(CourtEnumParser.parse(
                    CourtCaseStatus.class,
                    section.getString(key + ".status", ""),
                    CourtCaseStatus.OPEN
            ));
            // Defaults to the creation time. For example, a case with created 5000 and no updated
            // key gets an updated value of 5000.
            courtCase.setUpdatedMillis(section.getLong(key + ".updated", courtCase.createdMillis()));
            // A role holder's name is read only when its UUID parses, so a stored name without a
            // valid id is discarded.
            parseUuid(section.getString(key + ".judge", ""), logger)
                    .ifPresent(value -> courtCase.assignJudge(value, section.getString(key + ".judge-name", "")));
            parseUuid(section.getString(key + ".prosecutor", ""), logger)
                    .ifPresent(value -> courtCase.assignProsecutor(value, section.getString(key + ".prosecutor-name", "")));
            parseUuid(section.getString(key + ".defence", ""), logger)
                    .ifPresent(value -> courtCase.assignDefence(value, section.getString(key + ".defence-name", "")));
            // A blank or unrecognised verdict ends up as null through orElse.
            courtCase.setVerdict(CourtEnumParser.parseOptional(TrialVote.class, section.getString(key + ".verdict", "")).orElse(null));
            courtCase.setTrialDeadlineMillis(section.getLong(key + ".trial-deadline", 0L));
            // Jurors and votes are attached to this case object before it is placed in the map
            // under its own id.
            readJurors(section.getConfigurationSection(key + ".jurors"), courtCase, logger);
            readVotes(section.getConfigurationSection(key + ".votes"), courtCase, logger);
            data.cases().put(courtCase.id(), courtCase);
        }
    }

    private static void readEvidence(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Evidence entries whose key is not a UUID are skipped, and a malformed key is logged
            // by parseUuid.
            Optional<UUID> id = parseUuid(key, logger);
            if (id.isEmpty()) {
                continue;
            }
            // A type that cannot be parsed falls back to STATEMENT, and a submitter that is blank
            // or malformed becomes null.
            data.evidence().put(id.orElseThrow(), new CourtEvidence(
                    id.orElseThrow(),
                    section.getString(key + ".case", ""),
                    EvidenceType.parse(section.getString(key + ".type", "")).orElse(EvidenceType.STATEMENT),
                    parseUuid(section.getString(key + ".submitter", ""), logger).orElse(null),
                    section.getString(key + ".submitter-name", ""),
                    section.getString(key + ".text", ""),
                    section.getString(key + ".reference", ""),
                    section.getLong(key + ".created", 0L)
            ));
        }
    }

    private static void readProfiles(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> playerId = parseUuid(key, logger);
            if (playerId.isEmpty()) {
                continue;
            }
            PlayerCourtProfile profile = new PlayerCourtProfile(playerId.orElseThrow(), section.getString(key + ".name", ""));
            // getStringList returns an empty list when the roles key is absent, leaving the
            // profile with no opted roles. Unknown role names are skipped without a warning.
            for (String roleName : section.getStringList(key + ".roles")) {
                CourtRole.parse(roleName).ifPresent(role -> profile.setOpted(role, true));
            }
            profile.setConvictionCount(section.getInt(key + ".convictions", 0));
            profile.setLastConvictionMillis(section.getLong(key + ".last-conviction", 0L));
            data.profiles().put(profile.playerId(), profile);
        }
    }

    private static void readWarrants(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> id = parseUuid(key, logger);
            // Both the warrant id in the key and the target UUID are required; the issuer is
            // optional and becomes null.
            Optional<UUID> target = parseUuid(section.getString(key + ".target", ""), logger);
            if (id.isEmpty() || target.isEmpty()) {
                continue;
            }
            CourtWarrant warrant = new CourtWarrant(
                    id.orElseThrow(),
                    section.getString(key + ".case", ""),
                    target.orElseThrow(),
                    section.getString(key + ".target-name", ""),
                    parseUuid(section.getString(key + ".issuer", ""), logger).orElse(null),
                    section.getString(key + ".issuer-name", ""),
                    section.getString(key + ".reason", ""),
                    section.getLong(key + ".created", 0L),
                    section.getLong(key + ".expires", 0L)
            );
            // Passes ACTIVE as the fallback for a status that is missing or not recognised.
            warrant.setStatus(CourtEnumParser.parse(
                    WarrantStatus.class,
                    section.getString(key + ".status", ""),
                    WarrantStatus.ACTIVE
            ));
            // The captured time defaults to 0 when the key is absent.
            warrant.setCapturedMillis(section.getLong(key + ".captured", 0L));
            data.warrants().put(warrant.id(), warrant);
        }
    }

    private static void readSentences(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> id = parseUuid(key, logger);
            // Both the sentence id and the target are required. A sentence type that cannot be
            // parsed falls back to JAIL.
            Optional<UUID> target = parseUuid(section.getString(key + ".target", ""), logger);
            if (id.isEmpty() || target.isEmpty()) {
                continue;
            }
            CourtSentence sentence = new CourtSentence(
                    id.orElseThrow(),
                    section.getString(key + ".case", ""),
                    target.orElseThrow(),
                    section.getString(key + ".target-name", ""),
                    SentenceType.parse(section.getString(key + ".type", "")).orElse(SentenceType.JAIL),
                    section.getLong(key + ".created", 0L)
            );
            // Passes ACTIVE as the fallback status.
            sentence.setStatus(CourtEnumParser.parse(
                    SentenceStatus.class,
                    section.getString(key + ".status", ""),
                    SentenceStatus.ACTIVE
            ));
            // The actor and victim may each be null when their stored UUID is blank or invalid,
            // and their names are still kept.
            sentence.setActor(
                    parseUuid(section.getString(key + ".actor", ""), logger).orElse(null),
                    section.getString(key + ".actor-name", "")
            );
            sentence.setVictim(
                    parseUuid(section.getString(key + ".victim", ""), logger).orElse(null),
                    section.getString(key + ".victim-name", "")
            );
            sentence.setExpiresMillis(section.getLong(key + ".expires", 0L));
            sentence.setAmountMinor(section.getLong(key + ".amount-minor", 0L));
            sentence.setValue(section.getString(key + ".value", ""));
            sentence.setReason(section.getString(key + ".reason", ""));
            sentence.setAssignmentId(section.getString(key + ".assignment", ""));
            // Appends to the sentence's own escrow list. An absent key adds nothing, because
            // getStringList returns an empty list.
            sentence.escrowPayloads().addAll(section.getStringList(key + ".escrow"));
            data.sentences().put(sentence.id(), sentence);
        }
    }

    private static void readPrisoners(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> playerId = parseUuid(key, logger);
            if (playerId.isEmpty()) {
                continue;
            }
            // The sentence link is optional. A blank value yields null without a warning, and a
            // malformed one yields null with a warning.
            Optional<UUID> sentenceId = parseUuid(section.getString(key + ".sentence", ""), logger);
            PrisonerRecord prisoner = new PrisonerRecord(
                    playerId.orElseThrow(),
                    section.getString(key + ".name", ""),
                    section.getString(key + ".case", ""),
                    sentenceId.orElse(null),
                    CourtEnumParser.parse(
                            JailAssignmentType.class,
                            section.getString(key + ".assignment-type", ""),
                            JailAssignmentType.HOLDING
                    ),
                    section.getString(key + ".cell", ""),
                    section.getLong(key + ".jailed", 0L),
                    section.getLong(key + ".release", 0L)
            );
            // When the .return section is missing or has a blank world, the prisoner gets a null
            // return position.
            prisoner.setReturnPosition(readPosition(section.getConfigurationSection(key + ".return")).orElse(null));
            data.prisoners().put(prisoner.playerId(), prisoner);
        }
    }

    private static void readVillageOffenses(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // The player and village come from fields rather than the section key. An entry with
            // either one missing or invalid is skipped.
            Optional<UUID> playerId = parseUuid(section.getString(key + ".player", ""), logger);
            String villageId = section.getString(key + ".village", "");
            if (playerId.isEmpty() || villageId.isBlank()) {
                continue;
            }
            VillageOffenseRecord offense = new VillageOffenseRecord(
                    playerId.orElseThrow(),
                    section.getString(key + ".player-name", ""),
                    villageId,
                    section.getString(key + ".village-name", ""),
                    section.getLong(key + ".first", 0L)
            );
            offense.setScore(section.getInt(key + ".score", 0));
            offense.setDamageCount(section.getInt(key + ".damage-count", 0));
            offense.setTheftCount(section.getInt(key + ".theft-count", 0));
            offense.setAttackCount(section.getInt(key + ".attack-count", 0));
            // The last time defaults to the first. For example, first 2000 with no last key gives
            // a last value of 2000.
            offense.setLastMillis(section.getLong(key + ".last", offense.firstMillis()));
            offense.setCaseId(section.getString(key + ".case", ""));
            offense.setContractId(section.getString(key + ".contract", ""));
            offense.setWarrantIssued(section.getBoolean(key + ".warrant-issued", false));
            // The map key is recomputed by VillageOffenseRecord.key, not taken from the YAML key,
            // so the map always uses that method's format.
            data.villageOffenses().put(VillageOffenseRecord.key(offense.playerId(), offense.villageId()), offense);
        }
    }

    private static void readAudits(ConfigurationSection section, StormCourtsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // The audit id comes from the .id field, because the section key is only a list index.
            Optional<UUID> id = parseUuid(section.getString(key + ".id", ""), logger);
            if (id.isEmpty()) {
                continue;
            }
            // Records are appended in the order getKeys returns them. Skipped entries leave gaps
            // that close up, since writeAudits renumbers from 0 on the next save.
            data.audits().add(new CourtAuditRecord(
                    id.orElseThrow(),
                    parseUuid(section.getString(key + ".actor", ""), logger).orElse(null),
                    section.getString(key + ".actor-name", ""),
                    section.getString(key + ".action", ""),
                    section.getString(key + ".target", ""),
                    section.getString(key + ".detail", ""),
                    section.getLong(key + ".created", 0L)
            ));
        }
    }

    /**
     * Each key is a juror UUID and its value is a stored string. Keys that do not parse are
     * skipped.
     */
    private static void readJurors(ConfigurationSection section, CourtCase courtCase, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            parseUuid(key, logger).ifPresent(playerId -> courtCase.jurors().put(playerId, section.getString(key, "")));
        }
    }

    /**
     * A vote is kept only when both the player key and the vote value parse; otherwise the pair is
     * dropped.
     */
    private static void readVotes(ConfigurationSection section, CourtCase courtCase, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Optional<UUID> playerId = parseUuid(key, logger);
            Optional<TrialVote> vote = TrialVote.parse(section.getString(key, ""));
            if (playerId.isPresent() && vote.isPresent()) {
                courtCase.juryVotes().put(playerId.orElseThrow(), vote.orElseThrow());
            }
        }
    }

    /**
     * A null position writes no keys at all, which leaves readPosition with no section to read.
     */
    private static void writePosition(YamlConfiguration yaml, String path, StoredPosition position) {
        if (position == null) {
            return;
        }
        yaml.set(path + ".world", position.world());
        yaml.set(path + ".x", position.x());
        yaml.set(path + ".y", position.y());
        yaml.set(path + ".z", position.z());
        yaml.set(path + ".yaw", position.yaw());
        yaml.set(path + ".pitch", position.pitch());
    }

    private static Optional<StoredPosition> readPosition(ConfigurationSection section) {
        // The world is treated as the required field. Coordinates that are missing come back as
        // 0.0, since getDouble has that default.
        if (section == null || section.getString("world", "").isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new StoredPosition(
                section.getString("world", ""),
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch")
        ));
    }

    /**
     * Converts a stored string to a UUID. Null or blank input gives an empty Optional silently.
     * Input that is not in UUID form, such as "abc", logs a warning naming the value and also
     * gives an empty Optional, so one bad entry never stops the rest of the load.
     */
    private static Optional<UUID> parseUuid(String raw, Logger logger) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid UUID in StormCourts data: " + raw);
            return Optional.empty();
        }
    }

    /**
     * Builds the path each time from dataFolder and the fixed file name.
     */
    private File dataFile() {
        return new File(dataFolder, DATA_FILE);
    }

    /**
     * Renames the unreadable file to the same name plus .corrupt- and the current millis,
     * replacing any file already at that name. If the rename fails, the error is only logged, and
     * the failure already recorded by load stays in place.
     */
    private void backupCorrupt(File file) {
        if (!file.isFile()) {
            return;
        }
        File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt StormCourts data.", exception);
        }
    }

    /**
     * Marks the storage as unhealthy, keeps the message for lastFailureMessage, and logs it at
     * warning level together with the exception's stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
