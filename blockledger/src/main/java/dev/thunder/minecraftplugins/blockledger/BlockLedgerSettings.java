/*
 * Turns a Bukkit FileConfiguration into an immutable tree of settings records. fromConfig reads
 * each config section through small static helpers that parse enums, build normalized sets and
 * range-check numbers, and it builds one nested record per section. The shown helpers log a
 * warning through the passed Logger and substitute a default instead of throwing, so loading
 * continues past bad entries. String lists are trimmed and lowercased, command lists gain a
 * leading slash plus built-in defaults, and material lists become unmodifiable EnumSet views. The
 * finished record then answers per-world and per-material filter checks through worldAllowed and
 * materialAllowed.
 */
package dev.thunder.minecraftplugins.blockledger;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Components are stored exactly as passed, and the record adds no checks of its own. The
 * normalization and range rules described below therefore hold only for instances built by
 * fromConfig.
 */
public record BlockLedgerSettings(
        boolean enabled,
        StorageSettings storage,
        ConsumerSettings consumer,
        LookupSettings lookup,
        RollbackSettings rollback,
        PurgeSettings purge,
        AlertSettings alerts,
        WorldListMode worldListMode,
        Set<String> worldNames,
        LoggingSettings logging,
        ReconstructionSettings reconstruction,
        BlacklistSettings blacklist,
        MessageSettings messages) {

    /**
     * Used with String.matches, which must match the whole string. A prefix of 0 to 48 letters,
     * digits or underscores passes, so an empty prefix is accepted, while "a.b" or a 49-character
     * name is rejected.
     */
    private static final String TABLE_PREFIX_PATTERN = "[A-Za-z0-9_]{0,48}";
    
    /**
     * Default command blacklist, always included alongside the configured commands.
     * These are authentication and account commands.
     */
    private static final Set<String> DEFAULT_COMMAND_BLACKLIST = Set.of(
            "/login", "/l",
            "/register", "/reg",
            "/changepassword", "/changepw",
            "/password", "/passwd",
            "/auth", "/authme",
            "/2fa", "/totp",
            "/email", "/captcha",
            "/unregister"
    );

    /**
     * Every key is read with a default, and numeric keys go through the range helpers. A missing
     * or invalid key therefore yields its default and, for checked keys, a warning, rather than an
     * exception from the helpers here.
     */
    public static BlockLedgerSettings fromConfig(FileConfiguration config, Logger logger) {
        // storageSettings logs its JDBC URL warnings for the selected database type. Because it
        // runs first, those warnings reach the log before any other section's warnings, which
        // follow in argument order.
        StorageSettings storage = storageSettings(config, logger);
        // Ranges are inclusive, and out-of-range values are replaced by the default rather than
        // clamped: consumer.batch-size 0 or 20000 both become 250. default-lines-per-page is not
        // checked against max-lines-per-page, so a default of 80 with a maximum of 50 is accepted.
        // The lookup time is the only key read as a double and converted, so 86400 seconds becomes
        // 86,400,000 milliseconds.
        return new BlockLedgerSettings(
                config.getBoolean("enabled", true),
                storage,
                new ConsumerSettings(
                        config.getBoolean("consumer.enabled", true),
                        intInRange(config, logger, "consumer.batch-size", 250, 1, 10_000)
                ),
                new LookupSettings(
                        intInRange(config, logger, "lookup.default-lines-per-page", 8, 1, 100),
                        intInRange(config, logger, "lookup.max-lines-per-page", 50, 1, 500),
                        intInRange(config, logger, "lookup.max-results", 1000, 1, 100_000),
                        intInRange(config, logger, "lookup.default-rollback-radius", 10, 0, 10_000),
                        secondsToMillis(config, logger, "lookup.default-lookup-time-seconds", 86400, 0),
                        intInRange(config, logger, "lookup.inspector-nearby-fallback-radius-blocks", 8, 0, 64),
                        intInRange(config, logger, "lookup.inspector-nearby-fallback-max-results", 100, 1, 1000),
                        config.getBoolean("lookup.inspector-check-clicked-face-block", true),
                        config.getBoolean("lookup.inspector-destructive-fallback-only", true)
                ),
                new RollbackSettings(
                        intInRange(config, logger, "rollback.max-records-per-operation", 5000, 1, 500_000),
                        config.getBoolean("rollback.require-time-parameter", true),
                        config.getBoolean("rollback.protect-bedrock", true),
                        materialSet(config, logger, "rollback.skip-blocks"),
                        config.getBoolean("rollback.preview-by-default", false),
                        config.getBoolean("rollback.require-current-state-match", false)
                ),
                new PurgeSettings(
                        intInRange(config, logger, "purge.minimum-age-days-in-game", 30, 1, 3650),
                        intInRange(config, logger, "purge.minimum-age-hours-console", 24, 1, 87_600)
                ),
                AlertSettings.fromConfig(config, logger),
                parseWorldListMode(config.getString("worlds.mode", "blacklist"), logger),
                stringSet(config, "worlds.list"),
                LoggingSettings.fromConfig(config, logger),
                ReconstructionSettings.fromConfig(config, logger),
                new BlacklistSettings(
                        stringSet(config, "blacklist.users"),
                        commandSet(config, "blacklist.commands"),
                        materialSet(config, logger, "blacklist.blocks"),
                        stringSet(config, "blacklist.entities"),
                        stringSet(config, "blacklist.filtered")
                ),
                MessageSettings.fromConfig(config)
        );
    }

    /**
     * World names in worldNames were trimmed and lowercased by stringSet, so the incoming name is
     * lowercased with Locale.ROOT to compare without regard to case. "World_Nether" matches a
     * listed "world_nether". A null name throws NullPointerException.
     */
    public boolean worldAllowed(String worldName) {
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));
        // In WHITELIST mode only listed worlds pass, and every other mode, including the BLACKLIST
        // fallback, lets through exactly the worlds not listed. With an empty list, a whitelist
        // blocks every world and a blacklist allows every world.
        return worldListMode == WorldListMode.WHITELIST ? listed : !listed;
    }

    /**
     * Membership test against the blacklist.blocks EnumSet only; materials named in
     * rollback.skip-blocks are not consulted here.
     */
    public boolean materialAllowed(Material material) {
        return !blacklist.blocks().contains(material);
    }

    /**
     * The type check only produces warnings: an empty or questionable URL for the selected
     * database still leaves that type selected. URLs and credentials for both MySQL and MariaDB
     * are kept whichever type is chosen.
     */
    private static StorageSettings storageSettings(FileConfiguration config, Logger logger) {
        StorageType type = parseStorageType(config.getString("storage.type", "sqlite"), logger);
        String mysqlJdbcUrl = config.getString("storage.mysql.jdbc-url", "");
        String mariadbJdbcUrl = config.getString("storage.mariadb.jdbc-url", "");
        // The else-if gives one check per type: a blank URL gets the empty-URL warning, and only a
        // non-blank URL is handed to warnIfInsecureUrl.
        if (type == StorageType.MYSQL && mysqlJdbcUrl.isBlank()) {
            logger.warning("storage.mysql.jdbc-url is empty while MySQL storage is enabled.");
        } else if (type == StorageType.MYSQL) {
            DatabaseStorageSettings.warnIfInsecureUrl(mysqlJdbcUrl, logger, "MySQL");
        }
        // Same pairing for MariaDB. At most one of the two blocks can fire, because type holds a
        // single value.
        if (type == StorageType.MARIADB && mariadbJdbcUrl.isBlank()) {
            logger.warning("storage.mariadb.jdbc-url is empty while MariaDB storage is enabled.");
        } else if (type == StorageType.MARIADB) {
            DatabaseStorageSettings.warnIfInsecureUrl(mariadbJdbcUrl, logger, "MariaDB");
        }
        // sqlite-file falls back only when null or blank and is otherwise kept untrimmed, while
        // the table prefix is trimmed and pattern-checked. queue-warning-size must lie in 100 to
        // 1,000,000 and flush-interval-ticks in 1 to 1200, or the defaults 5000 and 20 apply.
        return new StorageSettings(
                type,
                nonBlank(config.getString("storage.sqlite-file"), "blockledger.db"),
                safeTablePrefix(config.getString("storage.table-prefix"), "blockledger_", logger),
                mysqlJdbcUrl,
                config.getString("storage.mysql.username", ""),
                config.getString("storage.mysql.password", ""),
                mariadbJdbcUrl,
                config.getString("storage.mariadb.username", ""),
                config.getString("storage.mariadb.password", ""),
                intInRange(config, logger, "storage.queue-warning-size", 5000, 100, 1_000_000),
                longInRange(config, logger, "storage.flush-interval-ticks", 20, 1, 1200)
        );
    }

    /**
     * Normalization lets " sqlite ", "Sqlite" or "mariadb" resolve to their constants, with
     * hyphens turned into underscores before lookup. A null is mapped to the empty string because
     * Enum.valueOf throws NullPointerException on null, which this catch would not handle. The
     * empty name instead throws IllegalArgumentException and falls back to SQLITE with a warning.
     */
    private static StorageType parseStorageType(String rawType, Logger logger) {
        String normalized = rawType == null ? "" : rawType.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return StorageType.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid storage.type value '" + rawType + "'. Using SQLITE.");
            return StorageType.SQLITE;
        }
    }

    /**
     * Same normalization and null handling as parseStorageType. An unrecognized or missing mode
     * logs a warning and yields BLACKLIST.
     */
    private static WorldListMode parseWorldListMode(String rawMode, Logger logger) {
        String normalized = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return WorldListMode.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + rawMode + "'. Using BLACKLIST.");
            return WorldListMode.BLACKLIST;
        }
    }

    /**
     * Blank entries are dropped, and the rest are trimmed and lowercased with Locale.ROOT, so
     * entries that differ only in case or spacing collapse into one. getStringList gives an empty
     * list for a missing path, so an absent key yields an empty set. The returned view is
     * read-only.
     */
    private static Set<String> stringSet(FileConfiguration config, String path) {
        Set<String> values = new HashSet<>();
        for (String value : config.getStringList(path)) {
            if (!value.isBlank()) {
                values.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(values);
    }

    /**
     * Loads the blacklisted commands set, stored lowercase.
     * Normalizes commands to lowercase with leading slash.
     * Includes default blacklist plus any user-configured commands.
     */
    private static Set<String> commandSet(FileConfiguration config, String path) {
        // Seeding from the defaults means configuration can add commands but never remove a
        // default one. A configured "LOGIN" normalizes to "/login" and merges with the existing
        // entry.
        Set<String> values = new HashSet<>(DEFAULT_COMMAND_BLACKLIST);
        for (String value : config.getStringList(path)) {
            // normalizeCommand returns "" for null or blank input, and the isBlank check below
            // then drops it.
            String command = normalizeCommand(value);
            if (!command.isBlank()) {
                values.add(command);
            }
        }
        return Collections.unmodifiableSet(values);
    }

    /**
     * Normalizes a command string to lowercase with leading slash.
     * Examples: "login" -> "/login", "/register" -> "/register", "LOGIN" -> "/login"
     */
    private static String normalizeCommand(String value) {
        // Null or blank yields the empty string, which commandSet uses as the signal to skip the
        // entry.
        if (value == null || value.isBlank()) {
            return "";
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        // Extract first token (command without arguments)
        String[] parts = trimmed.split("\\s+", 2);
        // split with limit 2 keeps only the first whitespace-separated token, so "/Tp  player 10"
        // becomes "/tp". Because the string was trimmed and is not blank, parts[0] is never empty
        // here.
        String command = parts[0];
        // Ensure leading slash
        return command.startsWith("/") ? command : "/" + command;
    }

    /**
     * Material.matchMaterial resolves each entry by name. An unmatched entry is logged with its
     * path and skipped rather than replaced, so a list made only of bad names yields an empty set.
     * The EnumSet is returned behind an unmodifiable view.
     */
    private static Set<Material> materialSet(FileConfiguration config, Logger logger, String path) {
        EnumSet<Material> values = EnumSet.noneOf(Material.class);
        for (String value : config.getStringList(path)) {
            Material material = Material.matchMaterial(value);
            if (material == null) {
                logger.warning("Ignoring invalid material in " + path + ": " + value);
                continue;
            }
            values.add(material);
        }
        return Collections.unmodifiableSet(values);
    }

    /**
     * Reads the key via getInt with the fallback as default, then checks the inclusive range from
     * minimum to maximum. An out-of-range value is replaced by the fallback, not clamped:
     * alerts.window-seconds 2 against 5..3600 logs a warning and returns 60. A non-numeric entry
     * comes back from getInt as the fallback with no warning. The fallback itself is never
     * range-checked.
     */
    private static int intInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            int fallback,
            int minimum,
            int maximum
    ) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Long counterpart of intInRange with the same replace-not-clamp rule:
     * storage.flush-interval-ticks 0 falls outside 1..1200 and becomes 20.
     */
    private static long longInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            long fallback,
            long minimum,
            long maximum
    ) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Accepts fractional seconds and returns whole milliseconds rounded by Math.round, so 1.5
     * becomes 1500 and 0.0004 becomes 0. The upper limit of 31,536,000 seconds is 365 days. NaN is
     * rejected by the isFinite test, because the two comparisons alone are both false for NaN and
     * would let it through.
     */
    private static long secondsToMillis(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallbackSeconds,
            double minimumSeconds
    ) {
        double seconds = config.getDouble(path, fallbackSeconds);
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > 31_536_000D) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using "
                    + fallbackSeconds + ".");
            return Math.round(fallbackSeconds * 1000D);
        }
        return Math.round(seconds * 1000D);
    }

    /**
     * Returns the value untrimmed when it has any non-whitespace character. Only null or
     * whitespace-only input falls back.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A missing key (null) takes the fallback directly, and the fallback satisfies the pattern. A
     * configured value is trimmed before the check, so " game_ " becomes "game_". An invalid one
     * such as "my-prefix" is replaced whole by the fallback, with a warning.
     */
    private static String safeTablePrefix(String configured, String fallback, Logger logger) {
        String value = configured == null ? fallback : configured.trim();
        if (!value.matches(TABLE_PREFIX_PATTERN)) {
            logger.warning("Invalid storage.table-prefix value. Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Holds connection details for every supported backend at once, whichever type is selected.
     * The username and password fields default to empty strings when their keys are absent.
     */
    public record StorageSettings(
            StorageType type,
            String sqliteFile,
            String tablePrefix,
            String mysqlJdbcUrl,
            String mysqlUsername,
            String mysqlPassword,
            String mariadbJdbcUrl,
            String mariadbUsername,
            String mariadbPassword,
            int queueWarningSize,
            long flushIntervalTicks
    ) {
    }

    public record ConsumerSettings(boolean enabled, int batchSize) {
    }

    /**
     * defaultLookupTimeMillis is already in milliseconds, converted from the seconds key. Zero
     * passes the checks for it, for the default rollback radius and for the inspector fallback
     * radius.
     */
    public record LookupSettings(
            int defaultLinesPerPage,
            int maxLinesPerPage,
            int maxResults,
            int defaultRollbackRadius,
            long defaultLookupTimeMillis,
            int inspectorNearbyFallbackRadiusBlocks,
            int inspectorNearbyFallbackMaxResults,
            boolean inspectorCheckClickedFaceBlock,
            boolean inspectorDestructiveFallbackOnly
    ) {
    }

    /**
     * maxRecordsPerOperation lies in 1..500,000. skipBlocks is a read-only material set from which
     * unknown names were dropped at load.
     */
    public record RollbackSettings(
            int maxRecordsPerOperation,
            boolean requireTimeParameter,
            boolean protectBedrock,
            Set<Material> skipBlocks,
            boolean previewByDefault,
            boolean requireCurrentStateMatch
    ) {
    }

    /**
     * minimumAgeDaysInGame accepts 1 to 3650 (default 30). minimumAgeHoursConsole accepts 1 to
     * 87,600, the same span expressed in hours (default 24).
     */
    public record PurgeSettings(int minimumAgeDaysInGame, int minimumAgeHoursConsole) {
    }

    /**
     * Tick-based fields are longs read through longInRange, while the world name falls back only
     * when null or blank and is not trimmed.
     */
    public record ReconstructionSettings(
            boolean enabled,
            String worldName,
            boolean requireNpcs,
            boolean allowLegacyBestEffort,
            int contextRadius,
            int contextVerticalRadius,
            int maxContextBlocks,
            int maxRecords,
            int maxSceneRadius,
            int maxActiveSessions,
            int buildBlocksPerTick,
            int buildChunksPerTick,
            long playbackTickRate,
            long cleanupTimeoutTicks,
            boolean returnViewers
    ) {

        /**
         * Each bound is inclusive, and a violation restores the default. For example,
         * reconstruction.max-scene-radius 2 lies below its minimum of 4 and becomes 48, and
         * cleanup-timeout-ticks must lie between 20 and 72,000.
         */
        private static ReconstructionSettings fromConfig(FileConfiguration config, Logger logger) {
            return new ReconstructionSettings(
                    config.getBoolean("reconstruction.enabled", true),
                    nonBlank(config.getString("reconstruction.world-name"), "CrimeReconstruction"),
                    config.getBoolean("reconstruction.require-npcs", true),
                    config.getBoolean("reconstruction.allow-legacy-best-effort", false),
                    intInRange(config, logger, "reconstruction.context-radius", 10, 0, 32),
                    intInRange(config, logger, "reconstruction.context-vertical-radius", 6, 0, 16),
                    intInRange(config, logger, "reconstruction.max-context-blocks", 1500, 0, 10_000),
                    intInRange(config, logger, "reconstruction.max-records", 250, 1, 5000),
                    intInRange(config, logger, "reconstruction.max-scene-radius", 48, 4, 256),
                    intInRange(config, logger, "reconstruction.max-active-sessions", 3, 1, 32),
                    intInRange(config, logger, "reconstruction.build-blocks-per-tick", 512, 32, 10_000),
                    intInRange(config, logger, "reconstruction.build-chunks-per-tick", 2, 1, 32),
                    longInRange(config, logger, "reconstruction.playback-tick-rate", 40, 1, 1200),
                    longInRange(config, logger, "reconstruction.cleanup-timeout-ticks", 12_000, 20, 72_000),
                    config.getBoolean("reconstruction.return-viewers", true)
            );
        }
    }

    public record AlertSettings(
            boolean enabled,
            int windowSeconds,
            int blockChangeThreshold,
            int explosionThreshold,
            int hazardThreshold,
            int containerRemoveThreshold,
            int entityHarmThreshold
    ) {

        /**
         * window-seconds is limited to 5..3600 (default 60). Every threshold must be at least 1,
         * so none can be set to zero.
         */
        private static AlertSettings fromConfig(FileConfiguration config, Logger logger) {
            return new AlertSettings(
                    config.getBoolean("alerts.enabled", true),
                    intInRange(config, logger, "alerts.window-seconds", 60, 5, 3600),
                    intInRange(config, logger, "alerts.thresholds.block-changes", 80, 1, 100_000),
                    intInRange(config, logger, "alerts.thresholds.explosions", 6, 1, 100_000),
                    intInRange(config, logger, "alerts.thresholds.hazards", 25, 1, 100_000),
                    intInRange(config, logger, "alerts.thresholds.container-removes", 30, 1, 100_000),
                    intInRange(config, logger, "alerts.thresholds.entity-harm", 12, 1, 100_000)
            );
        }
    }

    /**
     * One flag per logged event kind plus physicsSnapshotRadius, read from the blocks, player,
     * inventory and entities subsections. The nested attribution block is built by its own
     * fromConfig.
     */
    public record LoggingSettings(
            boolean blockPlace,
            boolean blockBreak,
            boolean naturalBreak,
            boolean bucket,
            boolean liquidFlow,
            boolean treeGrowth,
            boolean mushroomGrowth,
            boolean vineGrowth,
            boolean blockForm,
            boolean spongeAbsorb,
            boolean moistureChange,
            boolean cauldronChange,
            boolean dispensers,
            boolean explosions,
            boolean fireIgnite,
            boolean fireBurn,
            boolean entityChange,
            boolean blockMovement,
            boolean leafDecay,
            boolean netherPortal,
            boolean pistons,
            boolean cropTrample,
            boolean snowGolem,
            boolean physicsNeighborChanges,
            int physicsSnapshotRadius,
            boolean interactions,
            boolean signs,
            boolean chat,
            boolean commands,
            boolean commandArguments,
            boolean sessions,
            boolean deaths,
            boolean usernameChanges,
            boolean containers,
            boolean automatedContainerMoves,
            boolean playerInventory,
            boolean itemDropPickup,
            boolean crafting,
            boolean villagerTrades,
            boolean entityKills,
            boolean paintingsAndItemFrames,
            boolean placedEntities,
            boolean vehicles,
            boolean entitySnapshotChanges,
            boolean entityTransforms,
            boolean lightning,
            boolean leashAndMountChanges,
            boolean bucketedEntities,
            boolean shearing,
            boolean restorableEntityDeaths,
            boolean restoreAllLivingEntityDeaths,
            boolean restoreArmorStands,
            boolean restoreVillagers,
            boolean restoreTamedPets,
            boolean restoreNamedMobs,
            AttributionSettings attribution
    ) {

        // Every flag defaults to true except command-arguments and
        // restore-all-living-entity-deaths, which default to false. physics-snapshot-radius is the
        // only number here and accepts just 1, 2 or 3 (default 2).
        private static LoggingSettings fromConfig(FileConfiguration config, Logger logger) {
            return new LoggingSettings(
                    config.getBoolean("logging.blocks.place", true),
                    config.getBoolean("logging.blocks.break", true),
                    config.getBoolean("logging.blocks.natural-break", true),
                    config.getBoolean("logging.blocks.bucket", true),
                    config.getBoolean("logging.blocks.liquid-flow", true),
                    config.getBoolean("logging.blocks.tree-growth", true),
                    config.getBoolean("logging.blocks.mushroom-growth", true),
                    config.getBoolean("logging.blocks.vine-growth", true),
                    config.getBoolean("logging.blocks.block-form", true),
                    config.getBoolean("logging.blocks.sponge-absorb", true),
                    config.getBoolean("logging.blocks.moisture-change", true),
                    config.getBoolean("logging.blocks.cauldron-change", true),
                    config.getBoolean("logging.blocks.dispensers", true),
                    config.getBoolean("logging.blocks.explosions", true),
                    config.getBoolean("logging.blocks.fire-ignite", true),
                    config.getBoolean("logging.blocks.fire-burn", true),
                    config.getBoolean("logging.blocks.entity-change", true),
                    config.getBoolean("logging.blocks.block-movement", true),
                    config.getBoolean("logging.blocks.leaf-decay", true),
                    config.getBoolean("logging.blocks.nether-portal", true),
                    config.getBoolean("logging.blocks.pistons", true),
                    config.getBoolean("logging.blocks.crop-trample", true),
                    config.getBoolean("logging.blocks.snow-golem", true),
                    config.getBoolean("logging.blocks.physics-neighbor-changes", true),
                    intInRange(config, logger, "logging.blocks.physics-snapshot-radius", 2, 1, 3),
                    config.getBoolean("logging.player.interactions", true),
                    config.getBoolean("logging.player.signs", true),
                    config.getBoolean("logging.player.chat", true),
                    config.getBoolean("logging.player.commands", true),
                    config.getBoolean("logging.player.command-arguments", false),
                    config.getBoolean("logging.player.sessions", true),
                    config.getBoolean("logging.player.deaths", true),
                    config.getBoolean("logging.player.username-changes", true),
                    config.getBoolean("logging.inventory.containers", true),
                    config.getBoolean("logging.inventory.automated-container-moves", true),
                    config.getBoolean("logging.inventory.player-inventory", true),
                    config.getBoolean("logging.inventory.item-drop-pickup", true),
                    config.getBoolean("logging.inventory.crafting", true),
                    config.getBoolean("logging.inventory.villager-trades", true),
                    config.getBoolean("logging.entities.kills", true),
                    config.getBoolean("logging.entities.paintings-and-item-frames", true),
                    config.getBoolean("logging.entities.placed-entities", true),
                    config.getBoolean("logging.entities.vehicles", true),
                    config.getBoolean("logging.entities.snapshot-changes", true),
                    config.getBoolean("logging.entities.transforms", true),
                    config.getBoolean("logging.entities.lightning", true),
                    config.getBoolean("logging.entities.leash-and-mount-changes", true),
                    config.getBoolean("logging.entities.bucketed-entities", true),
                    config.getBoolean("logging.entities.shearing", true),
                    config.getBoolean("logging.entities.restorable-deaths", true),
                    config.getBoolean("logging.entities.restore-all-living-entity-deaths", false),
                    config.getBoolean("logging.entities.restore-armor-stands", true),
                    config.getBoolean("logging.entities.restore-villagers", true),
                    config.getBoolean("logging.entities.restore-tamed-pets", true),
                    config.getBoolean("logging.entities.restore-named-mobs", true),
                    AttributionSettings.fromConfig(config, logger)
            );
        }
    }

    public record AttributionSettings(
            boolean enabled,
            boolean verboseMetadata,
            int ttlSeconds,
            int projectileTtlSeconds,
            int maxTrackedCauses,
            int chainReactionSeconds,
            int chainSearchRadiusBlocks,
            int maxChainDepth,
            boolean logProjectileLaunchHit,
            boolean inferRedstoneDispenserActor,
            boolean inspectorVerboseCause
    ) {

        /**
         * Bounds are inclusive, and max-chain-depth is the only attribution number whose minimum
         * is 0. max-tracked-causes must be at least 100 and defaults to 10,000. ttl-seconds 5000
         * exceeds its 3600 limit and becomes 120.
         */
        private static AttributionSettings fromConfig(FileConfiguration config, Logger logger) {
            return new AttributionSettings(
                    config.getBoolean("logging.attribution.enabled", true),
                    config.getBoolean("logging.attribution.verbose-metadata", true),
                    intInRange(config, logger, "logging.attribution.ttl-seconds", 120, 1, 3600),
                    intInRange(config, logger, "logging.attribution.projectile-ttl-seconds", 300, 1, 7200),
                    intInRange(config, logger, "logging.attribution.max-tracked-causes", 10_000, 100, 1_000_000),
                    intInRange(config, logger, "logging.attribution.chain-reaction-seconds", 10, 1, 300),
                    intInRange(config, logger, "logging.attribution.chain-search-radius-blocks", 8, 1, 64),
                    intInRange(config, logger, "logging.attribution.max-chain-depth", 16, 0, 128),
                    config.getBoolean("logging.attribution.log-projectile-launch-hit", true),
                    config.getBoolean("logging.attribution.infer-redstone-dispenser-actor", true),
                    config.getBoolean("logging.attribution.inspector-verbose-cause", true)
            );
        }
    }

    /**
     * users, entities and filtered hold trimmed lowercase strings, so lookups against them must
     * lowercase first. commands holds lowercase slash-prefixed first tokens, including the
     * defaults, and blocks holds parsed materials. Entity names are kept as text without being
     * matched to any type.
     */
    public record BlacklistSettings(
            Set<String> users,
            Set<String> commands,
            Set<Material> blocks,
            Set<String> entities,
            Set<String> filtered
    ) {
    }

    public record MessageSettings(
            String prefix,
            String noPermission,
            String playerOnly,
            String reloaded,
            String inspectOn,
            String inspectOff,
            String noResults,
            String lookupHeader,
            String rollbackPreview,
            String rollbackComplete,
            String restoreComplete,
            String purgePreview,
            String purgeComplete,
            String status,
            String consumerEnabled,
            String consumerDisabled,
            String flushComplete
    ) {

        /**
         * Message text is read as given, with no validation or logging, which is why no Logger is
         * taken. A missing key gets the built-in default, while a present value, even an empty
         * one, is kept. Brace placeholders are left in the text untouched here.
         */
        private static MessageSettings fromConfig(FileConfiguration config) {
            return new MessageSettings(
                    config.getString("messages.prefix", "&8[&bBlockLedger&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.reloaded", "&aBlockLedger config reloaded."),
                    config.getString("messages.inspect-on", "&aInspector enabled."),
                    config.getString("messages.inspect-off", "&7Inspector disabled."),
                    config.getString("messages.no-results", "&7No ledger records found."),
                    config.getString("messages.lookup-header", "&eBlockLedger lookup &7(page {page}/{pages}, {count} record(s))"),
                    config.getString("messages.rollback-preview", "&ePreview: {count} record(s) would be changed."),
                    config.getString("messages.rollback-complete", "&aRollback complete. Changed {changed}/{count} record(s)."),
                    config.getString("messages.restore-complete", "&aRestore complete. Changed {changed}/{count} record(s)."),
                    config.getString("messages.purge-preview", "&ePreview: {count} record(s) would be purged."),
                    config.getString("messages.purge-complete", "&aPurged {count} old record(s)."),
                    config.getString("messages.status", "&eBlockLedger: &f{status}&7, queue={queue}, rows={rows}, rolled_back={rolled-back}, database={database}"),
                    config.getString("messages.consumer-enabled", "&aConsumer processing enabled."),
                    config.getString("messages.consumer-disabled", "&eConsumer processing paused."),
                    config.getString("messages.flush-complete", "&aFlushed {count} queued record(s). Queue={queue}.")
            );
        }
    }
}
