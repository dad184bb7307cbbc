/*
 * Stores StormContractsData in one YAML file in the plugin data folder and reads it back. The
 * static toYaml and fromYaml methods convert between data and YAML, each split into one writer or
 * reader per section: contracts, progress, claims, claim box and audits. The instance methods add
 * file handling around them. Saving writes a temporary file and moves it over the target. When
 * loading fails, the error is logged, the broken file is moved aside and empty data is returned.
 * healthy and lastFailureMessage are reset at the start of each load and save, so they describe
 * the latest such call, though a failed backup also sets them.
 */
package dev.thunder.minecraftplugins.stormcontracts;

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

public final class YamlStormContractsStorage implements StormContractsStorage {
    private static final String DATA_FILE = "stormcontracts.yml";

    private final File dataFolder;
    private final Logger logger;
    private boolean healthy = true;
    private String lastFailureMessage = "";

    public YamlStormContractsStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public StormContractsData load() {
        // Reset first so the health state reflects only this load.
        healthy = true;
        lastFailureMessage = "";
        File file = dataFile();
        // A missing file, as on first start, is not a failure: empty data is returned and the
        // store stays healthy.
        if (!file.isFile()) {
            return new StormContractsData();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return fromYaml(yaml, logger);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("YAML StormContracts load failed: " + exception.getMessage(), exception);
            backupCorrupt(file);
            return new StormContractsData();
        }
    }

    @Override
    public boolean save(StormContractsData data) {
        healthy = true;
        lastFailureMessage = "";
        try {
            Files.createDirectories(dataFolder.toPath());
            File target = dataFile();
            // The temporary file sits in the same folder as the target, so the move stays on one
            // file system, where an atomic replace can be possible.
            File temp = new File(dataFolder, target.getName() + ".tmp");
            toYaml(data).save(temp);
            // If the file system refuses an atomic move, it signals this with an IOException, and
            // a plain replacing move is tried instead. If that also fails, the outer catch records
            // the failure.
            try {
                Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormContracts save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(StormContractsData data) {
        try {
            File backupFolder = new File(dataFolder, "backups");
            Files.createDirectories(backupFolder.toPath());
            toYaml(data).save(new File(backupFolder, "stormcontracts-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormContracts backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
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

    public static YamlConfiguration toYaml(StormContractsData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        // fromYaml reads this key with a default of 1.
        yaml.set("schema-version", data.schemaVersion());
        writeContracts(yaml, data);
        writeProgress(yaml, data);
        writeClaims(yaml, data);
        writeClaimBox(yaml, data);
        writeAudits(yaml, data);
        return yaml;
    }

    /**
     * A missing section is simply skipped, so an empty or partial file yields a partly filled data
     * object instead of an error.
     */
    public static StormContractsData fromYaml(YamlConfiguration yaml, Logger logger) {
        StormContractsData data = new StormContractsData();
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        readContracts(yaml.getConfigurationSection("contracts"), data, logger);
        readProgress(yaml.getConfigurationSection("progress"), data, logger);
        readClaims(yaml.getConfigurationSection("claims"), data, logger);
        readClaimBox(yaml.getConfigurationSection("claim-box"), data, logger);
        readAudits(yaml.getConfigurationSection("audits"), data, logger);
        return data;
    }

    private static void writeContracts(YamlConfiguration yaml, StormContractsData data) {
        for (ContractListing contract : data.contracts().values()) {
            // The contract id becomes a YAML key, and '.' separates path levels. Ids that match
            // the validation pattern contain no dots, so each contract stays a single key.
            String path = "contracts." + contract.id();
            yaml.set(path + ".creator", contract.creatorId().toString());
            yaml.set(path + ".creator-name", contract.creatorName());
            yaml.set(path + ".title", contract.title());
            yaml.set(path + ".description", contract.description());
            yaml.set(path + ".review-mode", contract.reviewMode().name());
            yaml.set(path + ".status", contract.status().name());
            yaml.set(path + ".reward-money-minor", contract.rewardMoneyMinor());
            yaml.set(path + ".reward-items", contract.rewardItemPayloads());
            yaml.set(path + ".created", contract.createdMillis());
            yaml.set(path + ".expires", contract.expiresMillis());
            yaml.set(path + ".review-deadline", contract.reviewDeadlineMillis());
            yaml.set(path + ".system", contract.system());
            // Objectives are keyed by their id, so when two objectives share an id the later one
            // overwrites the earlier one in the file.
            for (ContractObjective objective : contract.objectives()) {
                String objectivePath = path + ".objectives." + objective.id();
                yaml.set(objectivePath + ".type", objective.type().name());
                yaml.set(objectivePath + ".target", objective.target());
                yaml.set(objectivePath + ".amount", objective.amount());
            }
        }
    }

    private static void writeProgress(YamlConfiguration yaml, StormContractsData data) {
        for (ContractProgress progress : data.progress().values()) {
            // Progress is nested by player UUID and then by contract id, which is the two-level
            // layout readProgress walks.
            String path = "progress." + progress.playerId() + "." + progress.contractId();
            yaml.set(path + ".tracked", progress.trackedMillis());
            yaml.set(path + ".delivered-items", progress.deliveredItemPayloads());
            for (Map.Entry<String, Double> entry : progress.progress().entrySet()) {
                yaml.set(path + ".objectives." + entry.getKey(), entry.getValue());
            }
        }
    }

    private static void writeClaims(YamlConfiguration yaml, StormContractsData data) {
        for (ContractClaim claim : data.claims().values()) {
            String path = "claims." + claim.id();
            yaml.set(path + ".contract", claim.contractId());
            yaml.set(path + ".fulfiller", claim.fulfillerId().toString());
            yaml.set(path + ".fulfiller-name", claim.fulfillerName());
            yaml.set(path + ".status", claim.status().name());
            yaml.set(path + ".submitted", claim.submittedMillis());
            yaml.set(path + ".review-deadline", claim.reviewDeadlineMillis());
            yaml.set(path + ".reviewed", claim.reviewedMillis());
            // A missing reviewer is written as an empty string, which parseUuid turns back into a
            // null reviewer on load.
            yaml.set(path + ".reviewer", claim.reviewerId() == null ? "" : claim.reviewerId().toString());
            yaml.set(path + ".reviewer-name", claim.reviewerName());
            yaml.set(path + ".reason", claim.reason());
            yaml.set(path + ".delivered-items", claim.deliveredItemPayloads());
        }
    }

    private static void writeClaimBox(YamlConfiguration yaml, StormContractsData data) {
        // The claim box list is written as a section keyed 0, 1, 2 and so on. The reader appends
        // entries in the order getKeys returns them and ignores the index values.
        for (int index = 0; index < data.claimBox().size(); index++) {
            ClaimBoxEntry entry = data.claimBox().get(index);
            String path = "claim-box." + index;
            yaml.set(path + ".id", entry.id().toString());
            yaml.set(path + ".owner", entry.ownerId().toString());
            yaml.set(path + ".type", entry.type().name());
            yaml.set(path + ".source", entry.source());
            yaml.set(path + ".item", entry.itemPayload());
            yaml.set(path + ".created", entry.createdMillis());
        }
    }

    private static void writeAudits(YamlConfiguration yaml, StormContractsData data) {
        for (int index = 0; index < data.audits().size(); index++) {
            ContractAuditRecord audit = data.audits().get(index);
            String path = "audits." + index;
            yaml.set(path + ".id", audit.id().toString());
            // A null actor is written as an empty string, which readAudits turns back into null.
            yaml.set(path + ".actor", audit.actorId() == null ? "" : audit.actorId().toString());
            yaml.set(path + ".actor-name", audit.actorName());
            yaml.set(path + ".action", audit.action());
            yaml.set(path + ".target", audit.target());
            yaml.set(path + ".detail", audit.detail());
            yaml.set(path + ".created", audit.createdMillis());
        }
    }

    private static void readContracts(ConfigurationSection section, StormContractsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // A contract with a blank creator is dropped without a warning; one with a malformed
            // creator is dropped after parseUuid logs a warning.
            Optional<UUID> creatorId = parseUuid(section.getString(key + ".creator", ""), logger);
            if (creatorId.isEmpty()) {
                continue;
            }
            // The YAML key becomes the contract id, and when the title is missing the key is used
            // as the title.
            ContractListing contract = new ContractListing(
                    key,
                    creatorId.orElseThrow(),
                    section.getString(key + ".creator-name", ""),
                    section.getString(key + ".title", key));
            contract.setDescription(section.getString(key + ".description", ""));
            // An unknown review mode falls back to AUTO, and an unknown status falls back to
            // ACTIVE through parseEnum.
            contract.setReviewMode(ReviewMode.parse(section.getString(key + ".review-mode", "AUTO"))
                    .orElse(ReviewMode.AUTO));
            contract.setStatus(parseEnum(ContractStatus.class,
                    section.getString(key + ".status", "ACTIVE"),
                    ContractStatus.ACTIVE));
            contract.setRewardMoneyMinor(section.getLong(key + ".reward-money-minor", 0L));
            // Bukkit returns an empty list for a missing path, so a contract without reward items
            // adds nothing here.
            contract.rewardItemPayloads().addAll(section.getStringList(key + ".reward-items"));
            contract.setCreatedMillis(section.getLong(key + ".created", 0L));
            contract.setExpiresMillis(section.getLong(key + ".expires", 0L));
            contract.setReviewDeadlineMillis(section.getLong(key + ".review-deadline", 0L));
            contract.setSystem(section.getBoolean(key + ".system", false));
            // The contract is stored even if none of its objectives survive reading.
            readObjectives(section.getConfigurationSection(key + ".objectives"), contract, logger);
            data.contracts().put(contract.id(), contract);
        }
    }

    private static void readObjectives(ConfigurationSection section, ContractListing contract, Logger logger) {
        if (section == null) {
            return;
        }
        for (String objectiveId : section.getKeys(false)) {
            // An objective whose type cannot be parsed is skipped with a warning. Otherwise a
            // missing target defaults to the "*" wildcard and a missing amount defaults to 1.0.
            Optional<ContractObjectiveType> type = ContractObjectiveType.parse(
                    section.getString(objectiveId + ".type", ""));
            if (type.isEmpty()) {
                logger.warning("Skipping invalid StormContracts objective: " + contract.id() + "/" + objectiveId);
                continue;
            }
            contract.objectives().add(new ContractObjective(
                    objectiveId,
                    type.orElseThrow(),
                    section.getString(objectiveId + ".target", "*"),
                    section.getDouble(objectiveId + ".amount", 1.0D)));
        }
    }

    private static void readProgress(ConfigurationSection section, StormContractsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String playerKey : section.getKeys(false)) {
            // A player key that is not a UUID, or a value that is not a section, is skipped along
            // with all of that player's progress.
            Optional<UUID> playerId = parseUuid(playerKey, logger);
            ConfigurationSection playerSection = section.getConfigurationSection(playerKey);
            if (playerId.isEmpty() || playerSection == null) {
                continue;
            }
            for (String contractId : playerSection.getKeys(false)) {
                ContractProgress progress = new ContractProgress(
                        playerId.orElseThrow(),
                        contractId,
                        playerSection.getLong(contractId + ".tracked", 0L));
                progress.deliveredItemPayloads().addAll(playerSection.getStringList(contractId + ".delivered-items"));
                ConfigurationSection objectives = playerSection.getConfigurationSection(contractId + ".objectives");
                if (objectives != null) {
                    for (String objectiveId : objectives.getKeys(false)) {
                        // Objective keys are normalized on read, so a stored key "Kill Zombies" is
                        // kept as "kill-zombies". A missing or non-numeric amount reads as 0.
                        progress.progress().put(
                                StormContractsValidation.normalizeId(objectiveId),
                                objectives.getDouble(objectiveId, 0D));
                    }
                }
                // The map key comes from the progress object itself, not from the YAML path.
                data.progress().put(progress.key(), progress);
            }
        }
    }

    private static void readClaims(ConfigurationSection section, StormContractsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // The claim's own YAML key must be a UUID, and so must its fulfiller; if either is
            // not, the claim is skipped.
            Optional<UUID> id = parseUuid(key, logger);
            Optional<UUID> fulfiller = parseUuid(section.getString(key + ".fulfiller", ""), logger);
            if (id.isEmpty() || fulfiller.isEmpty()) {
                continue;
            }
            ContractClaim claim = new ContractClaim(
                    id.orElseThrow(),
                    section.getString(key + ".contract", ""),
                    fulfiller.orElseThrow(),
                    section.getString(key + ".fulfiller-name", ""),
                    parseEnum(ClaimStatus.class,
                            section.getString(key + ".status", "PENDING_REVIEW"),
                            ClaimStatus.PENDING_REVIEW));
            claim.setSubmittedMillis(section.getLong(key + ".submitted", 0L));
            claim.setReviewDeadlineMillis(section.getLong(key + ".review-deadline", 0L));
            claim.setReviewedMillis(section.getLong(key + ".reviewed", 0L));
            // A blank or malformed reviewer becomes null, so a claim with no reviewer still loads.
            claim.setReviewerId(parseUuid(section.getString(key + ".reviewer", ""), logger).orElse(null));
            claim.setReviewerName(section.getString(key + ".reviewer-name", ""));
            claim.setReason(section.getString(key + ".reason", ""));
            claim.deliveredItemPayloads().addAll(section.getStringList(key + ".delivered-items"));
            data.claims().put(claim.id(), claim);
        }
    }

    private static void readClaimBox(ConfigurationSection section, StormContractsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Both the entry id and the owner must parse. A missing or unknown type falls back to
            // REWARD_ITEM.
            Optional<UUID> id = parseUuid(section.getString(key + ".id", ""), logger);
            Optional<UUID> owner = parseUuid(section.getString(key + ".owner", ""), logger);
            if (id.isEmpty() || owner.isEmpty()) {
                continue;
            }
            data.claimBox().add(new ClaimBoxEntry(
                    id.orElseThrow(),
                    owner.orElseThrow(),
                    parseEnum(ClaimBoxEntryType.class,
                            section.getString(key + ".type", "REWARD_ITEM"),
                            ClaimBoxEntryType.REWARD_ITEM),
                    section.getString(key + ".source", ""),
                    section.getString(key + ".item", ""),
                    section.getLong(key + ".created", 0L)));
        }
    }

    private static void readAudits(ConfigurationSection section, StormContractsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Only the audit id is required; a blank or malformed actor is stored as null.
            Optional<UUID> id = parseUuid(section.getString(key + ".id", ""), logger);
            if (id.isEmpty()) {
                continue;
            }
            data.audits().add(new ContractAuditRecord(
                    id.orElseThrow(),
                    parseUuid(section.getString(key + ".actor", ""), logger).orElse(null),
                    section.getString(key + ".actor-name", ""),
                    section.getString(key + ".action", ""),
                    section.getString(key + ".target", ""),
                    section.getString(key + ".detail", ""),
                    section.getLong(key + ".created", 0L)));
        }
    }

    /**
     * Blank input returns empty without a warning, so optional fields written as "" load quietly.
     * Malformed text is logged and also returns empty.
     */
    private static Optional<UUID> parseUuid(String raw, Logger logger) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid UUID in StormContracts data: " + raw);
            return Optional.empty();
        }
    }

    /**
     * Null input uses the fallback's name. valueOf is case-sensitive, so text such as "active"
     * does not match ACTIVE and yields the fallback.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String raw, T fallback) {
        try {
            return Enum.valueOf(type, raw == null ? fallback.name() : raw);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    private File dataFile() {
        return new File(dataFolder, DATA_FILE);
    }

    /**
     * The copy's name has a millisecond timestamp added, so repeated failures leave separate
     * copies. A failed move is only logged, because recordFailure has already marked the store as
     * unhealthy.
     */
    private void backupCorrupt(File file) {
        if (!file.isFile()) {
            return;
        }
        File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt StormContracts data.", exception);
        }
    }

    /**
     * Shared by load, save and backup: it marks the store unhealthy, keeps the message for
     * lastFailureMessage, and logs the exception with its stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
