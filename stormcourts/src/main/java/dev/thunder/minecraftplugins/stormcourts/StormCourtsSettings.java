/*
 * Reads the plugin's configuration into one record per config section, built in a single pass by
 * fromConfig. Numeric settings go through range helpers that log a warning and return the fallback
 * when a value is outside its bounds, so a bad number never stops loading. Durations given in
 * seconds or days are turned into milliseconds. Text values are trimmed, with blanks replaced by
 * defaults. The material list and the command list are normalised before they are stored. The
 * helpers are package-visible so every section record reads its values with the same logger and
 * the same rules.
 */
package dev.thunder.minecraftplugins.stormcourts;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Top-level settings snapshot with one component per config section; autosaveIntervalTicks is the
 * exception, read from a key under the storage section but held here at the top level.
 */
public record StormCourtsSettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        Integrations integrations,
        CourtWorld courtWorld,
        Reconstruction reconstruction,
        Court court,
        Warrants warrants,
        Sentences sentences,
        VillageEnforcement villageEnforcement,
        Jail jail,
        Performance performance,
        Messages messages
) {
    /**
     * Builds every section in record component order, passing the same logger down so warnings
     * from all sections go to one place. The storage section is handed to DatabaseStorageSettings
     * with the "storage" path and its own default strings.
     */
    public static StormCourtsSettings fromConfig(FileConfiguration config, Logger logger) {
        // Arguments are positional, so a new component needs its reader inserted at the matching
        // position; the autosave interval accepts 20 to 72,000 ticks and defaults to 6,000.
        return new StormCourtsSettings(
                config.getBoolean("enabled", true),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "stormcourts.db", "stormcourts_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6_000, 20, 72_000),
                Integrations.fromConfig(config),
                CourtWorld.fromConfig(config, logger),
                Reconstruction.fromConfig(config),
                Court.fromConfig(config, logger),
                Warrants.fromConfig(config, logger),
                Sentences.fromConfig(config, logger),
                VillageEnforcement.fromConfig(config, logger),
                Jail.fromConfig(config, logger),
                Performance.fromConfig(config, logger),
                Messages.fromConfig(config)
        );
    }

    /**
     * Reads an int, using the fallback when the key is absent, and accepts it only if minimum <=
     * value <= maximum, with both ends inclusive. An out-of-range value logs a warning naming the
     * path and returns the fallback, not the nearer bound: jury-size 15 against 1..12 yields 3,
     * not 12. The fallback is returned unchecked, so callers must pick one that lies inside the
     * range.
     */
    static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value >= minimum && value <= maximum) {
            return value;
        }
        logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
        return fallback;
    }

    /**
     * Same inclusive check and fallback-on-failure rule as intInRange, used for day counts, minor
     * currency amounts and, through secondsToMillis, second counts.
     */
    static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value >= minimum && value <= maximum) {
            return value;
        }
        logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
        return fallback;
    }

    /**
     * Same fallback-on-failure rule for decimals; for example, capture-damage 0.1 against 0.25..40
     * logs a warning and returns 3.0.
     */
    static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // The finiteness check is needed because NaN compares false against both bounds, so the
        // negated comparisons alone would let NaN through; infinities are also rejected here.
        if (Double.isFinite(value) && !(value < minimum) && !(value > maximum)) {
            return value;
        }
        logger.warning("Invalid double value for " + path + ": " + value + ". Using " + fallback + ".");
        return fallback;
    }

    /**
     * Reads a whole-second duration bounded to 0..maxSeconds and scales it to milliseconds, so 0
     * is allowed and gives 0 ms. The largest maxSeconds passed in is one year, 31,536,000 s, which
     * gives 31,536,000,000 ms and stays far from long overflow. For example, the
     * trial-fill-deadline default of 900 s becomes 900,000 ms.
     */
    static long secondsToMillis(
            FileConfiguration config,
            Logger logger,
            String path,
            long fallbackSeconds,
            long maxSeconds
    ) {
        long seconds = longInRange(config, logger, path, fallbackSeconds, 0, maxSeconds);
        return seconds * 1_000L;
    }

    /**
     * Returns the trimmed value, or the fallback when the lookup yields null or only whitespace;
     * the fallback itself is returned as given, without trimming.
     */
    static String nonBlank(FileConfiguration config, String path, String fallback) {
        String value = config.getString(path, fallback);
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Per-integration on/off switches; each one defaults to true when its key is absent, and no
     * further validation applies since they are plain booleans.
     */
    public record Integrations(
            boolean blockLedger,
            boolean npcs,
            boolean stormEconomy,
            boolean thunderPerms,
            boolean commandFoundry,
            boolean coreProtect,
            boolean stormQuests,
            boolean alignments,
            boolean stormFactions,
            boolean villageMemory,
            boolean villagePolitics,
            boolean stormContracts,
            boolean emitBukkitEvents
    ) {
        static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.block-ledger", true),
                    config.getBoolean("integrations.npcs", true),
                    config.getBoolean("integrations.storm-economy", true),
                    config.getBoolean("integrations.thunder-perms", true),
                    config.getBoolean("integrations.command-foundry", true),
                    config.getBoolean("integrations.coreprotect", true),
                    config.getBoolean("integrations.storm-quests", true),
                    config.getBoolean("integrations.alignments", true),
                    config.getBoolean("integrations.storm-factions", true),
                    config.getBoolean("integrations.village-memory", true),
                    config.getBoolean("integrations.village-politics", true),
                    config.getBoolean("integrations.storm-contracts", true),
                    config.getBoolean("integrations.emit-bukkit-events", true)
            );
        }
    }

    public record CourtWorld(
            String worldName,
            int baseY
    ) {
        /**
         * The world name is trimmed and falls back to its default when blank; baseY is held to
         * 16..240 with a fallback of 80.
         */
        static CourtWorld fromConfig(FileConfiguration config, Logger logger) {
            return new CourtWorld(
                    nonBlank(config, "court-world.world-name", "stormcourts_court"),
                    intInRange(config, logger, "court-world.base-y", 80, 16, 240)
            );
        }
    }

    public record Reconstruction(
            boolean enabled,
            boolean autoPlayOnTrialStart,
            String failurePolicy,
            String audience
    ) {
        /**
         * failurePolicy and audience are kept as lowercased free text, and no check against a
         * known set of words happens at this stage. Locale.ROOT makes "WARN" become "warn"
         * whatever the server's default locale is.
         */
        static Reconstruction fromConfig(FileConfiguration config) {
            return new Reconstruction(
                    config.getBoolean("reconstruction.enabled", true),
                    config.getBoolean("reconstruction.auto-play-on-trial-start", true),
                    nonBlank(config, "reconstruction.failure-policy", "warn").toLowerCase(Locale.ROOT),
                    nonBlank(config, "reconstruction.audience", "judge-jury-parties").toLowerCase(Locale.ROOT)
            );
        }
    }

    /**
     * Durations are held in milliseconds, while counts, sizes and lengths are bounded ints.
     */
    public record Court(
            int jurySize,
            long trialFillDeadlineMillis,
            boolean villagerFallbackEnabled,
            long villagerHearingDelayMillis,
            long cleanRecordLookbackMillis,
            int maxOpenCasesPerAccuser,
            int maxEvidencePerCase,
            int playerStatementMaxLength,
            int autoEvidenceRadius,
            long autoEvidenceLookbackMillis,
            int autoEvidenceMaxEntries,
            int autoEvidenceMaxSuspects
    ) {
        static Court fromConfig(FileConfiguration config, Logger logger) {
            // clean-record-lookback-days is checked against 0..3,650 first and only then
            // multiplied by 86,400,000 ms per day. The default of 30 days therefore becomes
            // 2,592,000,000 ms, and the 3,650-day maximum stays well inside long range. The
            // villager hearing delay is capped at one hour and the trial fill deadline at one day,
            // while the auto-evidence lookback may reach a year.
            return new Court(
                    intInRange(config, logger, "court.jury-size", 3, 1, 12),
                    secondsToMillis(config, logger, "court.trial-fill-deadline-seconds", 15 * 60L, 24 * 60L * 60L),
                    config.getBoolean("court.villager-fallback-enabled", true),
                    secondsToMillis(config, logger, "court.villager-hearing-delay-seconds", 15L, 60L * 60L),
                    longInRange(config, logger, "court.clean-record-lookback-days", 30L, 0L, 3_650L) * 86_400_000L,
                    intInRange(config, logger, "court.max-open-cases-per-accuser", 5, 1, 100),
                    intInRange(config, logger, "court.max-evidence-per-case", 24, 1, 500),
                    intInRange(config, logger, "court.player-statement-max-length", 280, 32, 2000),
                    intInRange(config, logger, "court.auto-evidence-radius", 18, 1, 128),
                    secondsToMillis(config, logger, "court.auto-evidence-lookback-seconds", 24 * 60L * 60L, 365L * 24L * 60L * 60L),
                    intInRange(config, logger, "court.auto-evidence-max-entries", 48, 1, 500),
                    intInRange(config, logger, "court.auto-evidence-max-suspects", 4, 1, 16)
            );
        }
    }

    /**
     * Capture and pursuit tuning; distances and steps are in blocks, pursuit timings in server
     * ticks.
     */
    public record Warrants(
            boolean playerJudgesCanIssue,
            long activeDurationMillis,
            double captureHealthThreshold,
            double captureDamage,
            double captureAttackRange,
            double pursuitSpawnDistance,
            double pursuitStepBlocks,
            long pursuitTickIntervalTicks,
            long pursuitInitialAttackDelayTicks,
            int maxActivePursuits
    ) {
        static Warrants fromConfig(FileConfiguration config, Logger logger) {
            // The pursuit tick interval and initial attack delay are read as bounded ints and
            // widened to the long components. Both max-active-pursuits and the initial attack
            // delay accept 0. The capture health threshold defaults to its own minimum of 1.0.
            return new Warrants(
                    config.getBoolean("warrants.player-judges-can-issue", true),
                    secondsToMillis(config, logger, "warrants.active-duration-seconds", 24 * 60L * 60L, 365L * 24L * 60L * 60L),
                    doubleInRange(config, logger, "warrants.capture-health-threshold", 1.0D, 1.0D, 20.0D),
                    doubleInRange(config, logger, "warrants.capture-damage", 3.0D, 0.25D, 40.0D),
                    doubleInRange(config, logger, "warrants.capture-attack-range", 2.6D, 1.0D, 12.0D),
                    doubleInRange(config, logger, "warrants.pursuit-spawn-distance", 32.0D, 2.0D, 64.0D),
                    doubleInRange(config, logger, "warrants.pursuit-step-blocks", 0.45D, 0.1D, 8.0D),
                    intInRange(config, logger, "warrants.pursuit-tick-interval-ticks", 2, 1, 1_200),
                    intInRange(config, logger, "warrants.pursuit-initial-attack-delay-ticks", 80, 0, 1_200),
                    intInRange(config, logger, "warrants.max-active-pursuits", 12, 0, 100)
            );
        }
    }

    public record Sentences(
            long defaultJailMillis,
            long villagerAutoJailMillis,
            long maxJailMillis,
            long defaultFreezeMillis,
            long defaultMuteMillis,
            long maxFineMinor,
            double jailSleepCreditMultiplier,
            boolean allowInventorySeizure,
            boolean allowExile,
            boolean allowBan,
            boolean allowReputationPenalties
    ) {
        static Sentences fromConfig(FileConfiguration config, Logger logger) {
            // Each jail, freeze and mute duration is bounded to 0..one year on its own; the
            // default and villager jail times are not compared with maxJailMillis here. The four
            // allow switches default to false when absent. The sleep credit multiplier accepts
            // 1..100 with a default of 6.
            return new Sentences(
                    secondsToMillis(config, logger, "sentences.default-jail-seconds", 30 * 60L, 365L * 24L * 60L * 60L),
                    secondsToMillis(config, logger, "sentences.villager-auto-jail-seconds", 5 * 60L, 365L * 24L * 60L * 60L),
                    secondsToMillis(config, logger, "sentences.max-jail-seconds", 24 * 60L * 60L, 365L * 24L * 60L * 60L),
                    secondsToMillis(config, logger, "sentences.default-freeze-seconds", 5 * 60L, 365L * 24L * 60L * 60L),
                    secondsToMillis(config, logger, "sentences.default-mute-seconds", 15 * 60L, 365L * 24L * 60L * 60L),
                    longInRange(config, logger, "sentences.max-fine-minor", 100_000L, 0L, 2_305_843_009_213_693_951L),
                    doubleInRange(config, logger, "sentences.jail-sleep-credit-multiplier", 6.0D, 1.0D, 100.0D),
                    config.getBoolean("sentences.allow-inventory-seizure", false),
                    config.getBoolean("sentences.allow-exile", false),
                    config.getBoolean("sentences.allow-ban", false),
                    config.getBoolean("sentences.allow-reputation-penalties", false)
            );
        }
    }

    /**
     * Village crime scoring, bounty and hunter squad tuning, with point values as ints, money in
     * minor units as long, and durations in milliseconds.
     */
    public record VillageEnforcement(
            boolean enabled,
            int damagePoints,
            int theftPoints,
            int villagerAttackPoints,
            int golemAttackPoints,
            int warrantThreshold,
            int highBountyThreshold,
            long bountyMinorPerPoint,
            boolean contractBountiesEnabled,
            long contractExpiryMillis,
            boolean wildernessBountyHunters,
            int wildernessSpawnChancePercent,
            long wildernessCheckIntervalTicks,
            long wildernessHunterCooldownMillis,
            long wildernessPursuitRestMillis,
            long villageHunterWaveCooldownMillis,
            int pursuitUndergroundDepthBlocks,
            long pursuitTrackingMemoryMillis,
            Set<Material> ignoredDamageMaterials,
            int bountyHunterPointsPerExtra,
            int bountyHunterMaxSquadSize,
            double bountyHunterArcherRange,
            double bountyHunterArcherDamage,
            double bountyHunterMeleeDamage,
            int linkedBountyHunterKillPoints,
            int linkedHunterGuardKillPoints,
            int linkedHunterArcherKillPoints,
            int linkedIronMercenaryKillPoints,
            int linkedDiamondMercenaryKillPoints,
            int linkedCourtGuardKillPoints,
            int wildernessHunterThreshold,
            int wildernessHunterPointsPerExtra,
            int wildernessHunterMaxCount,
            int wildernessIronMercenaryThreshold,
            int wildernessIronMercenaryPointsPerExtra,
            int wildernessIronMercenaryMaxCount,
            int wildernessDiamondMercenaryThreshold,
            int wildernessDiamondMercenaryPointsPerExtra,
            int wildernessDiamondMercenaryMaxCount,
            int wildernessMaxSquadSize,
            double mercenaryMeleeDamage,
            double mercenaryArrowDamage,
            double mercenaryBowRange,
            boolean alliedVillagesEnforce,
            boolean clearBountyOnNotGuilty,
            boolean clearBountyOnRelease
    ) {
        // Offence points and thresholds must be at least 1, while the linked kill points accept 0.
        // bounty-hunter-max-squad-size accepts only 1..3, so any value above 3 falls back to 3
        // rather than being accepted. The wilderness spawn chance is bounded as a 0..100
        // percentage, and the wilderness max counts may be 0.
        static VillageEnforcement fromConfig(FileConfiguration config, Logger logger) {
            // The ignored-damage materials use the built-in list of plant names only when the
            // config has no list at that key; the tick intervals are read as ints and widened to
            // long.
            return new VillageEnforcement(
                    config.getBoolean("village-enforcement.enabled", true),
                    intInRange(config, logger, "village-enforcement.damage-points", 12, 1, 10_000),
                    intInRange(config, logger, "village-enforcement.theft-points", 35, 1, 10_000),
                    intInRange(config, logger, "village-enforcement.villager-attack-points", 45, 1, 10_000),
                    intInRange(config, logger, "village-enforcement.golem-attack-points", 45, 1, 10_000),
                    intInRange(config, logger, "village-enforcement.warrant-threshold", 100, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.high-bounty-threshold", 160, 1, 1_000_000),
                    longInRange(config, logger, "village-enforcement.bounty-minor-per-point", 25L, 0L, 2_305_843_009_213_693_951L),
                    config.getBoolean("village-enforcement.contract-bounties-enabled", true),
                    secondsToMillis(config, logger, "village-enforcement.contract-expiry-seconds", 24 * 60L * 60L, 365L * 24L * 60L * 60L),
                    config.getBoolean("village-enforcement.wilderness-bounty-hunters", true),
                    intInRange(config, logger, "village-enforcement.wilderness-spawn-chance-percent", 10, 0, 100),
                    intInRange(config, logger, "village-enforcement.wilderness-check-interval-ticks", 1_200, 20, 72_000),
                    secondsToMillis(config, logger, "village-enforcement.wilderness-hunter-cooldown-seconds", 3L * 60L, 24L * 60L * 60L),
                    secondsToMillis(config, logger, "village-enforcement.wilderness-pursuit-rest-seconds", 3L * 60L, 24L * 60L * 60L),
                    secondsToMillis(config, logger, "village-enforcement.village-hunter-wave-cooldown-seconds", 2L * 60L, 24L * 60L * 60L),
                    intInRange(config, logger, "village-enforcement.pursuit-underground-depth-blocks", 8, 0, 128),
                    secondsToMillis(config, logger, "village-enforcement.pursuit-tracking-memory-seconds", 45L, 60L * 60L),
                    materialSet(
                            config,
                            logger,
                            "village-enforcement.ignored-damage-materials",
                            List.of(
                                    "SHORT_GRASS",
                                    "TALL_GRASS",
                                    "FERN",
                                    "LARGE_FERN",
                                    "DEAD_BUSH",
                                    "SEAGRASS",
                                    "TALL_SEAGRASS",
                                    "WILDFLOWERS",
                                    "LEAF_LITTER",
                                    "FIREFLY_BUSH",
                                    "BUSH"
                            )
                    ),
                    intInRange(config, logger, "village-enforcement.bounty-hunter-points-per-extra", 80, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.bounty-hunter-max-squad-size", 3, 1, 3),
                    doubleInRange(config, logger, "village-enforcement.bounty-hunter-archer-range", 10.0D, 4.0D, 24.0D),
                    doubleInRange(config, logger, "village-enforcement.bounty-hunter-archer-damage", 2.0D, 0.25D, 10.0D),
                    doubleInRange(config, logger, "village-enforcement.bounty-hunter-melee-damage", 3.0D, 0.25D, 10.0D),
                    intInRange(config, logger, "village-enforcement.linked-bounty-hunter-kill-points", 60, 0, 1_000_000),
                    intInRange(config, logger, "village-enforcement.linked-hunter-guard-kill-points", 80, 0, 1_000_000),
                    intInRange(config, logger, "village-enforcement.linked-hunter-archer-kill-points", 80, 0, 1_000_000),
                    intInRange(config, logger, "village-enforcement.linked-iron-mercenary-kill-points", 120, 0, 1_000_000),
                    intInRange(config, logger, "village-enforcement.linked-diamond-mercenary-kill-points", 180, 0, 1_000_000),
                    intInRange(config, logger, "village-enforcement.linked-court-guard-kill-points", 100, 0, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-hunter-threshold", 160, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-hunter-points-per-extra", 80, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-hunter-max-count", 3, 0, 20),
                    intInRange(config, logger, "village-enforcement.wilderness-iron-mercenary-threshold", 400, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-iron-mercenary-points-per-extra", 160, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-iron-mercenary-max-count", 2, 0, 20),
                    intInRange(config, logger, "village-enforcement.wilderness-diamond-mercenary-threshold", 760, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-diamond-mercenary-points-per-extra", 180, 1, 1_000_000),
                    intInRange(config, logger, "village-enforcement.wilderness-diamond-mercenary-max-count", 3, 0, 20),
                    intInRange(config, logger, "village-enforcement.wilderness-max-squad-size", 5, 1, 20),
                    doubleInRange(config, logger, "village-enforcement.mercenary-melee-damage", 5.0D, 0.25D, 20.0D),
                    doubleInRange(config, logger, "village-enforcement.mercenary-arrow-damage", 3.0D, 0.25D, 20.0D),
                    doubleInRange(config, logger, "village-enforcement.mercenary-bow-range", 16.0D, 4.0D, 40.0D),
                    config.getBoolean("village-enforcement.allied-villages-enforce", true),
                    config.getBoolean("village-enforcement.clear-bounty-on-not-guilty", true),
                    config.getBoolean("village-enforcement.clear-bounty-on-release", true)
            );
        }
    }

    /**
     * Turns a configured list of material names into a set, skipping blank entries and logging
     * each name that cannot be resolved instead of failing. Duplicates collapse to one entry, and
     * so do two spellings that resolve to the same material.
     */
    private static Set<Material> materialSet(
            FileConfiguration config,
            Logger logger,
            String path,
            List<String> defaults
    ) {
        // An explicit list replaces the defaults entirely, even an empty one, which yields an
        // empty set; only a missing key or a non-list value falls back to the defaults.
        List<String> raw = config.isList(path) ? config.getStringList(path) : defaults;
        Set<Material> materials = new LinkedHashSet<>();
        for (String value : raw) {
            // Null and whitespace-only entries are skipped without a warning.
            if (value == null || value.isBlank()) {
                continue;
            }
            Material material = resolveConfiguredMaterial(value);
            // An unknown name gives one warning per entry and is dropped, so a typo shrinks the
            // set but does not stop loading.
            if (material == null) {
                logger.warning("Invalid material '" + value + "' at " + path + "; ignoring it.");
                continue;
            }
            materials.add(material);
        }
        // Set.copyOf returns an unmodifiable set, so the configured materials cannot be changed
        // after load; it does not keep the LinkedHashSet's insertion order.
        return Set.copyOf(materials);
    }

    /**
     * Normalises the name to upper case with hyphens and spaces turned into underscores, so
     * "tall-grass" and "Tall Grass" both become TALL_GRASS. A few alternative grass spellings are
     * mapped by hand; anything else goes to Material.matchMaterial, which returns null for unknown
     * names.
     */
    private static Material resolveConfiguredMaterial(String value) {
        String key = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (key) {
            // Example: " grass " trims and upper-cases to GRASS and resolves here to SHORT_GRASS.
            case "GRASS", "SHORTGRASS" -> Material.SHORT_GRASS;
            case "LONG_GRASS", "LONGGRASS", "TALLGRASS" -> Material.TALL_GRASS;
            default -> Material.matchMaterial(key);
        };
    }

    public record Jail(
            String worldName,
            int baseY,
            int cellsPerRow,
            String guardName,
            long guardPatrolIntervalMillis,
            double guardStepBlocks,
            boolean mobPrisonersEnabled,
            int mobPrisonerCount,
            boolean restrictCommands,
            List<String> allowedCommands
    ) {
        static Jail fromConfig(FileConfiguration config, Logger logger) {
            // Command entries are trimmed and lowercased, and blanks are dropped. A missing key
            // gives an empty list from getStringList, as does a list with only blank entries.
            List<String> commands = config.getStringList("jail.allowed-commands").stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.trim().toLowerCase(Locale.ROOT))
                    .toList();
            // If no usable command remains, the three court command names are used instead, so
            // allowedCommands is never empty. The guard patrol interval may be 0 and is capped at
            // one day, and the mob prisoner count may be 0.
            return new Jail(
                    nonBlank(config, "jail.world-name", "stormcourts_jail"),
                    intInRange(config, logger, "jail.base-y", 80, 16, 240),
                    intInRange(config, logger, "jail.cells-per-row", 12, 1, 64),
                    nonBlank(config, "jail.guard-name", "Guard"),
                    secondsToMillis(config, logger, "jail.guard-patrol-interval-seconds", 2L * 60L, 24L * 60L * 60L),
                    doubleInRange(config, logger, "jail.guard-step-blocks", 1.0D, 0.1D, 8.0D),
                    config.getBoolean("jail.mob-prisoners-enabled", true),
                    intInRange(config, logger, "jail.mob-prisoner-count", 4, 0, 24),
                    config.getBoolean("jail.restrict-commands", true),
                    commands.isEmpty() ? List.of("court", "courts", "stormcourts") : commands
            );
        }
    }

    public record Performance(
            boolean asyncSaves,
            long saveDebounceTicks,
            long managedWorldCleanupIntervalTicks,
            int maxPursuitMembersPerTick
    ) {
        static Performance fromConfig(FileConfiguration config, Logger logger) {
            // The debounce and cleanup intervals are read as bounded ints and widened to the long
            // components; the cleanup interval cannot go below 20 ticks.
            return new Performance(
                    config.getBoolean("performance.async-saves", true),
                    intInRange(config, logger, "performance.save-debounce-ticks", 40, 1, 1_200),
                    intInRange(config, logger, "performance.managed-world-cleanup-interval-ticks", 200, 20, 72_000),
                    intInRange(config, logger, "performance.max-pursuit-members-per-tick", 3, 1, 100)
            );
        }
    }

    public record Messages(String prefix, String noPermission, String playerOnly, String caseNotFound, String reloaded) {
        static Messages fromConfig(FileConfiguration config) {
            // Messages bypass nonBlank, so they are not trimmed, an empty string is kept as given,
            // and the & colour codes are stored untranslated.
            return new Messages(
                    config.getString("messages.prefix", "&8[&6StormCourts&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.case-not-found", "&cCourt case not found."),
                    config.getString("messages.reloaded", "&aStormCourts reloaded.")
            );
        }
    }
}
