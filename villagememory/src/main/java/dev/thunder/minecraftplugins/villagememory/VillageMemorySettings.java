/*
 * Turns the plugin's Bukkit configuration into one immutable tree of nested records, built in a
 * single pass by fromConfig and then only read. Every scalar goes through a small reader that
 * returns the configured value when it lies inside inclusive bounds, and otherwise logs a warning
 * and returns the default unchanged, so a bad value does not stop loading. List and section
 * readers log and skip bad entries and return unmodifiable collections in configuration order. The
 * id and name normalizers are package-visible, so other code can key groups, world names and ids
 * the same way the loader does.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.StorageBackend;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Root of the settings tree, where each component groups one configuration section. Keys given in
 * seconds are stored here as milliseconds, while keys given in ticks stay in ticks.
 */
public record VillageMemorySettings(
        boolean enabled,
        Storage storage,
        Detection detection,
        Snapshot snapshot,
        Repair repair,
        Resources resources,
        Alignment alignment,
        Integrations integrations,
        Messages messages
) {
    /**
     * Builds a complete new tree on each call. Missing keys take their built-in defaults, and
     * out-of-range or unreadable values are logged and replaced, so one bad key only affects its
     * own setting.
     */
    public static VillageMemorySettings fromConfig(FileConfiguration config, Logger logger) {
        // Storage settings come from the shared loader under the storage section; of its result,
        // only the backend type is checked here.
        DatabaseStorageSettings database = DatabaseStorageSettings.fromConfig(
                config,
                logger,
                "storage",
                "villagememory.db",
                "villagememory_",
                "minecraft_plugins"
        );
        // The plugin requires database-backed storage, so a non-database backend type is replaced
        // by SQLite through withType and a warning is logged.
        if (!database.type().database()) {
            logger.warning("VillageMemory requires database storage. Using SQLite.");
            database = database.withType(StorageBackend.SQLITE);
        }

        // Read ahead of the constructor because it is also the default for origin tracking's link
        // distance: with a parts distance of 200 and no origin-tracking key, origin tracking also
        // gets 200. Both keys share the 16 to 512 range, so that default always passes its own
        // check.
        int partsLinkDistance = intInRange(config, logger, "detection.parts.max-link-distance-blocks", 96, 16, 512);
        // Arguments are evaluated top to bottom, so warnings reach the log in this order.
        // Out-of-range values fall back to the default, not to the nearest bound:
        // repair.interval-ticks 5 gives 100, not 20. Seconds keys end up in milliseconds, for
        // example snapshot.stable-learn-seconds 3600 becomes 3,600,000.
        return new VillageMemorySettings(
                config.getBoolean("enabled", true),
                new Storage(
                        database,
                        ticksInRange(config, logger, "storage.autosave-interval-ticks", 6_000L, 20L, 72_000L)
                ),
                new Detection(
                        config.getBoolean("detection.auto-scan", true),
                        ticksInRange(config, logger, "detection.auto-scan-interval-ticks", 600L, 20L, 72_000L),
                        intInRange(config, logger, "detection.cluster-radius-blocks", 48, 8, 512),
                        intInRange(config, logger, "detection.village-radius-blocks", 32, 8, 256),
                        intInRange(config, logger, "detection.vertical-radius-blocks", 18, 4, 128),
                        intInRange(config, logger, "detection.min-villagers", 1, 1, 100),
                        new DetectionParts(
                                config.getBoolean("detection.parts.enabled", true),
                                partsLinkDistance,
                                intInRange(config, logger, "detection.parts.max-part-radius-blocks", 48, 8, 256),
                                intInRange(config, logger, "detection.parts.split-gap-blocks", 32, 4, 256)
                        ),
                        new OriginTracking(
                                config.getBoolean("detection.origin-tracking.enabled", true),
                                intInRange(
                                        config,
                                        logger,
                                        "detection.origin-tracking.max-link-distance-blocks",
                                        partsLinkDistance,
                                        16,
                                        512
                                )
                        ),
                        new ManagedWorlds(
                                config.getBoolean("detection.managed-worlds.detect-stormcourts", true),
                                config.getBoolean("detection.managed-worlds.detect-justaprankbro", true),
                                worldNameSet(config, "detection.managed-worlds.extra-blocked-worlds")
                        )
                ),
                new Snapshot(
                        intInRange(config, logger, "snapshot.max-blocks-per-village", 50_000, 1, 2_000_000),
                        config.getBoolean("snapshot.stable-learn-enabled", true),
                        secondsToMillis(config, logger, "snapshot.stable-learn-seconds", 3600.0, 30.0, 604_800.0),
                        config.getBoolean("snapshot.include-crops", false),
                        config.getBoolean("snapshot.terrain-filtering", true),
                        config.getBoolean("snapshot.include-farm-water", true),
                        config.getBoolean("snapshot.auto-resnapshot-capped-villages", true),
                        config.getBoolean("snapshot.warn-capped-snapshots", true),
                        new IncrementalSnapshot(
                                config.getBoolean("snapshot.incremental.enabled", true),
                                intInRange(config, logger, "snapshot.incremental.max-blocks-per-tick", 128, 32, 100_000),
                                doubleInRange(config, logger, "snapshot.incremental.max-millis-per-tick", 0.5, 0.1, 50.0),
                                config.getBoolean("snapshot.incremental.loaded-chunks-only", true)
                        ),
                        materialSet(config, logger, "snapshot.excluded-materials")
                ),
                new Repair(
                        config.getBoolean("repair.enabled", true),
                        ticksInRange(config, logger, "repair.interval-ticks", 100L, 20L, 1_200L),
                        intInRange(config, logger, "repair.blocks-per-cycle", 8, 1, 10_000),
                        config.getBoolean("repair.protect-non-empty-containers", true),
                        config.getBoolean("repair.particles", true),
                        config.getBoolean("repair.sounds", true),
                        new Diagnostics(
                                secondsToMillis(config, logger, "repair.diagnostics.stall-warning-seconds", 30.0, 5.0, 3600.0),
                                config.getBoolean("repair.diagnostics.progress-log-enabled", false)
                        ),
                        new WorkerRepair(
                                safeId(config.getString("repair.workers.mode", "villager-workers"), "villager-workers"),
                                workerCap(config, logger, "repair.workers.max-active-workers-per-village", 1, 1),
                                doubleInRange(config, logger, "repair.workers.movement-speed", 1.1, 0.1, 5.0),
                                doubleInRange(config, logger, "repair.workers.worksite-speed", 0.55, 0.1, 2.0),
                                doubleInRange(config, logger, "repair.workers.scaffold-climb-speed", 0.30, 0.05, 1.0),
                                doubleInRange(config, logger, "repair.workers.reach-distance-blocks", 3.5, 1.0, 12.0),
                                secondsToMillis(config, logger, "repair.workers.stuck-timeout-seconds", 20.0, 1.0, 600.0),
                                config.getBoolean("repair.workers.direct-fallback-when-stuck", true),
                                config.getBoolean("repair.workers.handoff-enabled", true),
                                secondsToMillis(config, logger, "repair.workers.handoff-stuck-seconds", 20.0, 1.0, 600.0),
                                secondsToMillis(config, logger, "repair.workers.worker-handoff-cooldown-seconds", 60.0, 0.0, 3600.0),
                                intInRange(config, logger, "repair.workers.max-handoffs-per-target", 3, 0, 32),
                                config.getBoolean("repair.workers.survival-first", true),
                                intInRange(config, logger, "repair.workers.hostile-detection-radius-blocks", 16, 0, 128),
                                intInRange(config, logger, "repair.workers.target-hostile-radius-blocks", 12, 0, 128),
                                secondsToMillis(config, logger, "repair.workers.danger-cooldown-seconds", 30.0, 0.0, 600.0),
                                config.getBoolean("repair.workers.avoid-water-routes", true),
                                entityTypeSet(config, logger, "repair.workers.extra-hostile-entity-types"),
                                intInRange(config, logger, "repair.workers.max-safe-drop-blocks", 1, 0, 3),
                                intInRange(config, logger, "repair.workers.site-action-buffer-blocks", 8, 0, 64),
                                config.getBoolean("repair.workers.include-support-terrain-targets", false)
                        ),
                        new Scaffolding(
                                config.getBoolean("repair.scaffolding.enabled", true),
                                materialInConfig(config, logger, "repair.scaffolding.material", Material.SCAFFOLDING),
                                materialInConfig(config, logger, "repair.scaffolding.ladder-material", Material.LADDER),
                                intInRange(config, logger, "repair.scaffolding.max-temporary-blocks-per-village", 256, 0, 10_000),
                                intInRange(config, logger, "repair.scaffolding.max-height", 24, 1, 256),
                                config.getBoolean("repair.scaffolding.cleanup", true),
                                config.getBoolean("repair.scaffolding.protect-owned", true),
                                secondsToMillis(config, logger, "repair.scaffolding.expire-after-seconds", 600.0, 10.0, 86_400.0),
                                intInRange(config, logger, "repair.scaffolding.min-height-requiring-scaffold", 3, 1, 16),
                                intInRange(config, logger, "repair.scaffolding.max-route-failures-before-column-reject", 2, 1, 32)
                        ),
                        new ChunkLoading(
                                config.getBoolean("repair.chunk-loading.enabled", true),
                                intInRange(config, logger, "repair.chunk-loading.max-loaded-chunks-per-village", 8, 1, 256),
                                intInRange(config, logger, "repair.chunk-loading.max-loaded-chunks-total", 32, 1, 2048),
                                secondsToMillis(config, logger, "repair.chunk-loading.release-delay-seconds", 30.0, 0.0, 3600.0),
                                secondsToMillis(config, logger, "repair.chunk-loading.stalled-release-seconds", 900.0, 60.0, 86_400.0),
                                intInRange(config, logger, "repair.chunk-loading.village-anchor-radius-chunks", 0, 0, 4),
                                intInRange(config, logger, "repair.chunk-loading.max-nearby-target-ticket-chunks", 2, 1, 64)
                        ),
                        new PathRepair(
                                intInRange(config, logger, "repair.paths.max-support-depth", 2, 0, 8),
                                secondsToMillis(config, logger, "repair.paths.blocked-target-cooldown-seconds", 120.0, 5.0, 3600.0),
                                config.getBoolean("repair.paths.block-growth-for-unsafe-paths", false),
                                materialInConfig(config, logger, "repair.paths.support-material", Material.DIRT)
                        ),
                        materialSet(config, logger, "repair.protected-materials")
                ),
                Resources.fromConfig(config, logger),
                new Alignment(
                        config.getBoolean("alignment.enabled", true),
                        intInRange(config, logger, "alignment.positive-daily-cap-per-village", 128, 0, 1_000_000),
                        secondsToMillis(config, logger, "alignment.recent-harm-window-seconds", 86_400.0, 0.0, 604_800.0),
                        secondsToMillis(config, logger, "alignment.negative-cooldown-seconds", 300.0, 0.0, 86_400.0)
                ),
                new Integrations(
                        config.getBoolean("integrations.alignments", true),
                        new StormQuestsIntegration(
                                config.getBoolean("integrations.stormquests.enabled", true),
                                safeId(config.getString("integrations.stormquests.quest-prefix", "villagememory"), "villagememory"),
                                safeId(config.getString("integrations.stormquests.objective-id", "rebuild"), "rebuild"),
                                nonBlank(config.getString("integrations.stormquests.objective-target-prefix"), "villagememory:"),
                                doubleInRange(config, logger, "integrations.stormquests.default-objective-amount", 64.0, 1.0, 1_000_000.0),
                                secondsToMillis(config, logger, "integrations.stormquests.quest-sync-ttl-seconds", 600.0, 30.0, 86_400.0)
                        )
                ),
                new Messages(
                        nonBlank(config.getString("messages.prefix"), "&8[&aVillageMemory&8]&r "),
                        nonBlank(config.getString("messages.no-permission"), "&cYou do not have permission."),
                        nonBlank(config.getString("messages.player-only"), "&cOnly players can use that command."),
                        nonBlank(config.getString("messages.unknown-village"), "&cUnknown village."),
                        nonBlank(config.getString("messages.reloaded"), "&aVillageMemory reloaded."),
                        nonBlank(config.getString("messages.saved"), "&aVillageMemory data saved."),
                        nonBlank(config.getString("messages.save-failed"), "&cVillageMemory data could not be saved. Check console.")
                )
        );
    }

    /**
     * Matches each trimmed list entry with Material.matchMaterial into an ordered set. Null or
     * unknown entries are logged and skipped, and repeated materials collapse to one entry. A
     * missing key gives an empty set, because getStringList returns an empty list in that case.
     */
    private static Set<Material> materialSet(FileConfiguration config, Logger logger, String path) {
        Set<Material> materials = new LinkedHashSet<>();
        for (String rawMaterial : config.getStringList(path)) {
            Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());
            if (material == null) {
                logger.warning("Ignoring invalid material in " + path + ": " + rawMaterial);
                continue;
            }
            materials.add(material);
        }
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Looks up each trimmed, upper-cased entry by exact enum constant name, so " zombie" becomes
     * ZOMBIE. A namespaced name such as "minecraft:zombie" fails valueOf and is logged. Blank or
     * null entries are skipped without a warning, unlike materialSet, where an empty name reaches
     * matchMaterial and is logged.
     */
    private static Set<EntityType> entityTypeSet(FileConfiguration config, Logger logger, String path) {
        Set<EntityType> types = new LinkedHashSet<>();
        for (String rawType : config.getStringList(path)) {
            if (rawType == null || rawType.isBlank()) {
                continue;
            }
            try {
                types.add(EntityType.valueOf(rawType.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid entity type in " + path + ": " + rawType);
            }
        }
        return Collections.unmodifiableSet(types);
    }

    /**
     * Reads a single material that must be a block type. A missing or blank key returns the
     * fallback silently. An unknown name, or a material that is not a block, logs a warning and
     * returns the fallback. The raw string is passed here without trimming, unlike in the list
     * readers.
     */
    private static Material materialInConfig(FileConfiguration config, Logger logger, String path, Material fallback) {
        String rawMaterial = config.getString(path);
        if (rawMaterial == null || rawMaterial.isBlank()) {
            return fallback;
        }
        Material material = Material.matchMaterial(rawMaterial);
        if (material == null || !material.isBlock()) {
            logger.warning("Invalid material in " + path + ": " + config.getString(path) + ". Using " + fallback + ".");
            return fallback;
        }
        return material;
    }

    /**
     * Maps normalized section keys to non-negative counts: "Oak Logs: 32" becomes oak-logs → 32,
     * and a value of -5 becomes 0. Keys that fail safeId become misc. When two keys normalize to
     * the same id, the later one's value wins, because put overwrites. A missing section yields an
     * empty immutable map.
     */
    private static Map<String, Integer> intMap(FileConfiguration config, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return Map.of();
        }

        Map<String, Integer> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            values.put(normalizeGroup(key), Math.max(0, section.getInt(key, 0)));
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Uses the same key handling as intMap, but each value must name a material. An invalid value
     * is logged, and its key is left out of the map rather than mapped to a default.
     */
    private static Map<String, Material> materialMap(FileConfiguration config, Logger logger, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return Map.of();
        }

        Map<String, Material> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            String rawMaterial = section.getString(key, "");
            Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());
            if (material == null) {
                logger.warning("Ignoring invalid representative material in " + path + "." + key + ": " + rawMaterial);
                continue;
            }
            values.put(normalizeGroup(key), material);
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Each key holds a list of materials, and invalid names in it are logged and skipped. A key
     * whose list leaves no valid material is omitted entirely, so every group in the result is
     * non-empty. Both the inner sets and the outer map are unmodifiable, and keys that normalize
     * alike keep the later group.
     */
    private static Map<String, Set<Material>> groupMap(FileConfiguration config, Logger logger, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return Map.of();
        }

        Map<String, Set<Material>> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Set<Material> materials = new LinkedHashSet<>();
            for (String rawMaterial : section.getStringList(key)) {
                Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());
                if (material == null) {
                    logger.warning("Ignoring invalid material in " + path + "." + key + ": " + rawMaterial);
                    continue;
                }
                materials.add(material);
            }
            if (!materials.isEmpty()) {
                values.put(normalizeGroup(key), Collections.unmodifiableSet(materials));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Bounds are inclusive, and the fallback is returned as is, without being checked against
     * them. A missing key gives the fallback through getInt's default, without any warning.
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
     * Caps the result at maximum after the usual 1 to 64 check. fromConfig passes a fallback and
     * maximum of 1, so a configured 8 passes intInRange and is then reduced to 1 by Math.min. A
     * configured 100 is out of range and falls back to 1.
     */
    private static int workerCap(
            FileConfiguration config,
            Logger logger,
            String path,
            int fallback,
            int maximum
    ) {
        return Math.min(maximum, intInRange(config, logger, path, fallback, 1, 64));
    }

    /**
     * Long variant for tick durations, with the same inclusive bounds and fallback behavior. At
     * the server's 20 ticks per second, the 6000-tick autosave default is five minutes.
     */
    private static long ticksInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            long fallback,
            long minimum,
            long maximum
    ) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid tick value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Validates the value in seconds and returns milliseconds rounded to the nearest whole one:
     * 2.5 becomes 2500, and 0.0004 becomes 0. NaN and infinities are rejected before the range
     * test, because every comparison with NaN is false and NaN would otherwise pass both bound
     * checks.
     */
    private static long secondsToMillis(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallbackSeconds,
            double minimumSeconds,
            double maximumSeconds
    ) {
        double seconds = config.getDouble(path, fallbackSeconds);
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > maximumSeconds) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            return Math.round(fallbackSeconds * 1000.0D);
        }
        return Math.round(seconds * 1000.0D);
    }

    /**
     * Applies the same finite and inclusive-range test as secondsToMillis, but returns the value
     * without converting it.
     */
    private static double doubleInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallback,
            double minimum,
            double maximum
    ) {
        double value = config.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Group keys that do not form a valid id all collapse to misc, so several malformed keys end
     * up sharing one entry.
     */
    static String normalizeGroup(String raw) {
        return safeId(raw, "misc");
    }

    static String normalizeWorldName(String raw) {
        return ManagedWorldRegistry.normalizeWorldName(raw);
    }

    static Set<String> defaultManagedWorlds() {
        return ManagedWorldRegistry.fallbackWorldNames();
    }

    /**
     * Normalizes each listed world name and drops any that come out blank. The set keeps
     * first-seen order, and names that match after normalization are merged.
     */
    private static Set<String> worldNameSet(FileConfiguration config, String path) {
        Set<String> worlds = new LinkedHashSet<>();
        for (String rawWorld : config.getStringList(path)) {
            String normalized = normalizeWorldName(rawWorld);
            if (!normalized.isBlank()) {
                worlds.add(normalized);
            }
        }
        return Collections.unmodifiableSet(worlds);
    }

    /**
     * Trims and lower-cases the input and turns spaces and underscores into hyphens. It then
     * requires 2 to 63 characters of lowercase letters, digits and hyphens, starting with a letter
     * or digit. "Villager_Workers" becomes villager-workers, while "a", "-x", null and
     * "villagememory:" all return the fallback. The fallback itself is returned without this
     * check.
     */
    static String safeId(String raw, String fallback) {
        String normalized = raw == null ? "" : raw.trim()
                .toLowerCase(Locale.ROOT)
                .replace(' ', '-')
                .replace('_', '-');
        if (!normalized.matches("[a-z0-9][a-z0-9-]{1,62}")) {
            return fallback;
        }
        return normalized;
    }

    /**
     * Trims a configured value but returns the fallback untouched. The default message prefix
     * therefore keeps its trailing space, while a configured prefix of "x " becomes "x".
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    public record Storage(DatabaseStorageSettings database, long autosaveIntervalTicks) {
    }

    /**
     * Radii are in blocks and the scan interval is in ticks. After validation, minVillagers is
     * between 1 and 100.
     */
    public record Detection(
            boolean autoScan,
            long autoScanIntervalTicks,
            int clusterRadiusBlocks,
            int villageRadiusBlocks,
            int verticalRadiusBlocks,
            int minVillagers,
            DetectionParts parts,
            OriginTracking originTracking,
            ManagedWorlds managedWorlds
    ) {
    }

    public record DetectionParts(
            boolean enabled,
            int maxLinkDistanceBlocks,
            int maxPartRadiusBlocks,
            int splitGapBlocks
    ) {
    }

    /**
     * When its key is absent, maxLinkDistanceBlocks equals DetectionParts.maxLinkDistanceBlocks.
     */
    public record OriginTracking(
            boolean enabled,
            int maxLinkDistanceBlocks
    ) {
    }

    /**
     * extraBlockedWorlds holds names already passed through normalizeWorldName, so a world name
     * must be normalized the same way before it is looked up.
     */
    public record ManagedWorlds(
            boolean detectStormCourts,
            boolean detectJustAPrankBro,
            Set<String> extraBlockedWorlds
    ) {
    }

    /**
     * stableLearnMillis is the converted stable-learn-seconds value, and excludedMaterials is an
     * unmodifiable set.
     */
    public record Snapshot(
            int maxBlocksPerVillage,
            boolean stableLearnEnabled,
            long stableLearnMillis,
            boolean includeCrops,
            boolean terrainFiltering,
            boolean includeFarmWater,
            boolean autoResnapshotCappedVillages,
            boolean warnCappedSnapshots,
            IncrementalSnapshot incremental,
            Set<Material> excludedMaterials
    ) {
    }

    /**
     * Holds two per-tick limits: a block count of 32 to 100,000 and a fractional millisecond
     * budget of 0.1 to 50, with a default of 0.5.
     */
    public record IncrementalSnapshot(
            boolean enabled,
            int maxBlocksPerTick,
            double maxMillisPerTick,
            boolean loadedChunksOnly
    ) {
    }

    /**
     * intervalTicks is limited to 20 to 1200 ticks, which is 1 to 60 seconds at 20 ticks per
     * second. protectedMaterials is unmodifiable.
     */
    public record Repair(
            boolean enabled,
            long intervalTicks,
            int blocksPerCycle,
            boolean protectNonEmptyContainers,
            boolean particles,
            boolean sounds,
            Diagnostics diagnostics,
            WorkerRepair workers,
            Scaffolding scaffolding,
            ChunkLoading chunkLoading,
            PathRepair paths,
            Set<Material> protectedMaterials
    ) {
    }

    /**
     * stallWarningMillis comes from a seconds key limited to 5 to 3600, so it lies between 5000
     * and 3,600,000.
     */
    public record Diagnostics(
            long stallWarningMillis,
            boolean progressLogEnabled
    ) {
    }

    /**
     * Every timeout and cooldown here is in milliseconds. mode is a safeId-normalized string, and
     * maxActiveWorkersPerVillage is the workerCap result.
     */
    public record WorkerRepair(
            String mode,
            int maxActiveWorkersPerVillage,
            double movementSpeed,
            double worksiteSpeed,
            double scaffoldClimbSpeed,
            double reachDistanceBlocks,
            long stuckTimeoutMillis,
            boolean directFallbackWhenStuck,
            boolean handoffEnabled,
            long handoffStuckMillis,
            long workerHandoffCooldownMillis,
            int maxHandoffsPerTarget,
            boolean survivalFirst,
            int hostileDetectionRadiusBlocks,
            int targetHostileRadiusBlocks,
            long dangerCooldownMillis,
            boolean avoidWaterRoutes,
            Set<EntityType> extraHostileEntityTypes,
            int maxSafeDropBlocks,
            int siteActionBufferBlocks,
            boolean includeSupportTerrainTargets
    ) {
        /**
         * Any mode other than exactly "direct" counts as worker mode, including the
         * villager-workers fallback. Because safeId lower-cases the mode first, a configured
         * "DIRECT" also turns worker mode off.
         */
        public boolean villagerWorkers() {
            return !"direct".equals(mode);
        }

        /**
         * Squaring lets callers compare against squared distances without a square root; for
         * example, 3.5 blocks gives 12.25.
         */
        public double reachDistanceSquared() {
            return reachDistanceBlocks * reachDistanceBlocks;
        }
    }

    /**
     * material and ladderMaterial are always block types, because materialInConfig only returns a
     * block material or the scaffolding and ladder defaults.
     */
    public record Scaffolding(
            boolean enabled,
            Material material,
            Material ladderMaterial,
            int maxTemporaryBlocksPerVillage,
            int maxHeight,
            boolean cleanup,
            boolean protectOwned,
            long expireAfterMillis,
            int minHeightRequiringScaffold,
            int maxRouteFailuresBeforeColumnReject
    ) {
    }

    /**
     * Delays are in milliseconds. The per-village cap (1 to 256) and the total cap (1 to 2048) are
     * validated independently of each other.
     */
    public record ChunkLoading(
            boolean enabled,
            int maxLoadedChunksPerVillage,
            int maxLoadedChunksTotal,
            long releaseDelayMillis,
            long stalledReleaseMillis,
            int villageAnchorRadiusChunks,
            int maxNearbyTargetTicketChunks
    ) {
    }

    /**
     * supportMaterial is a block material read through materialInConfig, and it defaults to dirt.
     */
    public record PathRepair(
            int maxSupportDepth,
            long blockedTargetCooldownMillis,
            boolean blockGrowthForUnsafePaths,
            Material supportMaterial
    ) {
    }

    /**
     * Keys in initialStock, groupRepresentatives and groups all pass through normalizeGroup, so
     * the three maps can be matched against each other by group id. All of these maps are
     * unmodifiable.
     */
    public record Resources(
            ResourceMode mode,
            Map<String, Integer> initialStock,
            int tradeAmount,
            int maxTradesPerVillager,
            String receiptName,
            Map<String, Material> groupRepresentatives,
            Map<String, Set<Material>> groups
    ) {
        /**
         * resources.mode is handed to ResourceMode.parse with INFINITE as its fallback. The
         * numeric keys use the same range readers as the other sections.
         */
        static Resources fromConfig(FileConfiguration config, Logger logger) {
            return new Resources(
                    ResourceMode.parse(config.getString("resources.mode", "infinite"), ResourceMode.INFINITE, logger, "resources.mode"),
                    intMap(config, "resources.initial-stock"),
                    intInRange(config, logger, "resources.trade-amount", 16, 1, 64),
                    intInRange(config, logger, "resources.max-trades-per-villager", 5, 0, 16),
                    nonBlank(config.getString("resources.receipt-name"), "Village Repair Supplies"),
                    materialMap(config, logger, "resources.group-representatives"),
                    groupMap(config, logger, "resources.groups")
            );
        }
    }

    /**
     * Both windows are in milliseconds, and zero is allowed by their lower bound of 0.
     */
    public record Alignment(
            boolean enabled,
            int positiveDailyCapPerVillage,
            long recentHarmWindowMillis,
            long negativeCooldownMillis
    ) {
    }

    public record Integrations(
            boolean alignments,
            StormQuestsIntegration stormQuests
    ) {
    }

    /**
     * questPrefix and objectiveId must have the safeId shape, but objectiveTargetPrefix only needs
     * to be non-blank. That lets its default keep the colon that safeId's pattern would reject.
     */
    public record StormQuestsIntegration(
            boolean enabled,
            String questPrefix,
            String objectiveId,
            String objectiveTargetPrefix,
            double defaultObjectiveAmount,
            long questSyncTtlMillis
    ) {
    }

    /**
     * The texts are kept raw, with their ampersand color codes intact. A blank or missing key
     * takes the built-in text.
     */
    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String unknownVillage,
            String reloaded,
            String saved,
            String saveFailed
    ) {
    }
}
