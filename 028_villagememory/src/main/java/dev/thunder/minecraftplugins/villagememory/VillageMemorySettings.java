/*
 * Reads the plugin's FileConfiguration into one tree of nested records, built in a single
 * expression by fromConfig. Each value is read through a small set of helpers. A number outside
 * its allowed range is logged and replaced by the given default rather than clamped, and seconds
 * are converted to whole milliseconds. In material, entity-type and group lists, an entry that
 * cannot be resolved is skipped with a warning, while blank entity-type entries are skipped
 * silently. The helpers share no state: each reads the config directly and writes only to the
 * logger. Collection fields are wrapped unmodifiable, and ids and group keys are normalised
 * through safeId.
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
 * Root settings record. `enabled` comes from the top-level 'enabled' key with a default of true,
 * and each other component holds one config section already checked by fromConfig.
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
     * Builds the whole tree in one pass. Each key read by this file's helpers carries its own
     * default, so a missing or unusable value is replaced rather than failing the load. Java
     * evaluates constructor arguments left to right, so the warnings appear in the same order as
     * the tree is built.
     */
    public static VillageMemorySettings fromConfig(FileConfiguration config, Logger logger) {
        // The shared parser reads the 'storage' section, and the three strings that follow are
        // plugin-specific defaults passed through to it.
        DatabaseStorageSettings database = DatabaseStorageSettings.fromConfig(
                config,
                logger,
                "storage",
                "villagememory.db",
                "villagememory_",
                "minecraft_plugins"
        );
        // Only backends whose type reports database() are accepted. Any other type is swapped for
        // SQLite with a warning instead of aborting, so loading continues with SQLite.
        if (!database.type().database()) {
            logger.warning("VillageMemory requires database storage. Using SQLite.");
            database = database.withType(StorageBackend.SQLITE);
        }

        // Origin tracking's link distance defaults to the checked parts link distance, so leaving
        // it unset mirrors that setting. The incremental snapshot time budget
        // of 0.5 to 50 ms is measured against a 50 ms server tick at 20 ticks per second. The
        // stable-learn default of 3600 seconds is one hour, with a one-week ceiling. Scaffolding
        // expires after ten minutes by default, and stalled chunk tickets are released after 900
        // seconds (fifteen minutes). The StormQuests target prefix goes through nonBlank rather
        // than safeId because its default ends in a colon, which safeId would reject.
        int partsLinkDistance = intInRange(
                config,
                logger,
                "detection.parts.max-link-distance-blocks",
                96,
                16,
                512
        );
        // The record constructors take positional arguments, so each helper call below must stay
        // in the same position as its record component. Swapping two values of the same type, such
        // as two int radii, would still compile but would silently misassign them.
        return new VillageMemorySettings(
                config.getBoolean("enabled", true),
                new Storage(
                        database,
                        ticksInRange(
                                config,
                                logger,
                                "storage.autosave-interval-ticks",
                                6000,
                                20,
                                72000
                        )
                ),
                new Detection(
                        config.getBoolean("detection.auto-scan", true),
                        ticksInRange(
                                config,
                                logger,
                                "detection.auto-scan-interval-ticks",
                                6000,
                                20,
                                72000
                        ),
                        intInRange(
                                config,
                                logger,
                                "detection.cluster-radius-blocks",
                                48,
                                8,
                                512
                        ),
                        intInRange(
                                config,
                                logger,
                                "detection.village-radius-blocks",
                                32,
                                8,
                                256
                        ),
                        intInRange(
                                config,
                                logger,
                                "detection.vertical-radius-blocks",
                                18,
                                4,
                                128
                        ),
                        intInRange(
                                config,
                                logger,
                                "detection.min-villagers",
                                1,
                                1,
                                100
                        ),
                        new DetectionParts(
                                config.getBoolean("detection.parts.enabled", true),
                                partsLinkDistance,
                                intInRange(
                                        config,
                                        logger,
                                        "detection.parts.max-part-radius-blocks",
                                        48,
                                        8,
                                        256
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "detection.parts.split-gap-blocks",
                                        32,
                                        4,
                                        256
                                )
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
                        )
                ),
                new Snapshot(
                        intInRange(config, logger, "snapshot.max-blocks-per-village", 50000, 1, 2000000),
                        config.getBoolean("snapshot.stable-learn-enabled", true),
                        secondsToMillis(
                                config,
                                logger,
                                "snapshot.stable-learn-seconds",
                                60 * 60,
                                30,
                                7 * 24 * 60 * 60
                        ),
                        config.getBoolean("snapshot.include-crops", false),
                        config.getBoolean("snapshot.terrain-filtering", true),
                        config.getBoolean("snapshot.include-farm-water", true),
                        config.getBoolean("snapshot.auto-resnapshot-capped-villages", true),
                        config.getBoolean("snapshot.warn-capped-snapshots", true),
                        new IncrementalSnapshot(
                                config.getBoolean("snapshot.incremental.enabled", true),
                                intInRange(
                                        config,
                                        logger,
                                        "snapshot.incremental.max-blocks-per-tick",
                                        4096,
                                        128,
                                        100000
                                ),
                                doubleInRange(
                                        config,
                                        logger,
                                        "snapshot.incremental.max-millis-per-tick",
                                        4.0D,
                                        0.5D,
                                        50.0D
                                ),
                                config.getBoolean("snapshot.incremental.loaded-chunks-only", true)
                        ),
                        materialSet(config, logger, "snapshot.excluded-materials")
                ),
                new Repair(
                        config.getBoolean("repair.enabled", true),
                        ticksInRange(config, logger, "repair.interval-ticks", 100, 20, 1200),
                        intInRange(config, logger, "repair.blocks-per-cycle", 8, 1, 10000),
                        config.getBoolean("repair.protect-non-empty-containers", true),
                        config.getBoolean("repair.particles", true),
                        config.getBoolean("repair.sounds", true),
                        new Diagnostics(
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.diagnostics.stall-warning-seconds",
                                        30.0D,
                                        5.0D,
                                        3600.0D
                                ),
                                config.getBoolean("repair.diagnostics.progress-log-enabled", false)
                        ),
                        new WorkerRepair(
                                safeId(config.getString("repair.workers.mode", "villager-workers"), "villager-workers"),
                                workerCap(
                                        config,
                                        logger,
                                        "repair.workers.max-active-workers-per-village",
                                        1,
                                        1
                                ),
                                doubleInRange(
                                        config,
                                        logger,
                                        "repair.workers.movement-speed",
                                        1.10D,
                                        0.10D,
                                        5.0D
                                ),
                                doubleInRange(
                                        config,
                                        logger,
                                        "repair.workers.worksite-speed",
                                        0.55D,
                                        0.10D,
                                        2.0D
                                ),
                                doubleInRange(
                                        config,
                                        logger,
                                        "repair.workers.scaffold-climb-speed",
                                        0.30D,
                                        0.05D,
                                        1.0D
                                ),
                                doubleInRange(
                                        config,
                                        logger,
                                        "repair.workers.reach-distance-blocks",
                                        3.5D,
                                        1.0D,
                                        12.0D
                                ),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.workers.stuck-timeout-seconds",
                                        20.0D,
                                        1.0D,
                                        600.0D
                                ),
                                config.getBoolean("repair.workers.direct-fallback-when-stuck", true),
                                config.getBoolean("repair.workers.handoff-enabled", true),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.workers.handoff-stuck-seconds",
                                        20.0D,
                                        1.0D,
                                        600.0D
                                ),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.workers.worker-handoff-cooldown-seconds",
                                        60.0D,
                                        0.0D,
                                        3600.0D
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.workers.max-handoffs-per-target",
                                        3,
                                        0,
                                        32
                                ),
                                config.getBoolean("repair.workers.survival-first", true),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.workers.hostile-detection-radius-blocks",
                                        16,
                                        0,
                                        128
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.workers.target-hostile-radius-blocks",
                                        12,
                                        0,
                                        128
                                ),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.workers.danger-cooldown-seconds",
                                        30.0D,
                                        0.0D,
                                        600.0D
                                ),
                                config.getBoolean("repair.workers.avoid-water-routes", true),
                                entityTypeSet(config, logger, "repair.workers.extra-hostile-entity-types"),
                                intInRange(config, logger, "repair.workers.max-safe-drop-blocks", 1, 0, 3),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.workers.site-action-buffer-blocks",
                                        8,
                                        0,
                                        64
                                ),
                                config.getBoolean("repair.workers.include-support-terrain-targets", false)
                        ),
                        new Scaffolding(
                                config.getBoolean("repair.scaffolding.enabled", true),
                                materialInConfig(
                                        config,
                                        logger,
                                        "repair.scaffolding.material",
                                        Material.SCAFFOLDING
                                ),
                                materialInConfig(
                                        config,
                                        logger,
                                        "repair.scaffolding.ladder-material",
                                        Material.LADDER
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.scaffolding.max-temporary-blocks-per-village",
                                        256,
                                        0,
                                        10000
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.scaffolding.max-height",
                                        24,
                                        1,
                                        256
                                ),
                                config.getBoolean("repair.scaffolding.cleanup", true),
                                config.getBoolean("repair.scaffolding.protect-owned", true),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.scaffolding.expire-after-seconds",
                                        10D * 60D,
                                        10.0D,
                                        24.0D * 60.0D * 60.0D
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.scaffolding.min-height-requiring-scaffold",
                                        3,
                                        1,
                                        16
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.scaffolding.max-route-failures-before-column-reject",
                                        2,
                                        1,
                                        32
                                )
                        ),
                        new ChunkLoading(
                                config.getBoolean("repair.chunk-loading.enabled", true),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.chunk-loading.max-loaded-chunks-per-village",
                                        8,
                                        1,
                                        256
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.chunk-loading.max-loaded-chunks-total",
                                        32,
                                        1,
                                        2048
                                ),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.chunk-loading.release-delay-seconds",
                                        30.0D,
                                        0.0D,
                                        3600.0D
                                ),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.chunk-loading.stalled-release-seconds",
                                        900.0D,
                                        60.0D,
                                        86_400.0D
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.chunk-loading.village-anchor-radius-chunks",
                                        0,
                                        0,
                                        4
                                ),
                                intInRange(
                                        config,
                                        logger,
                                        "repair.chunk-loading.max-nearby-target-ticket-chunks",
                                        2,
                                        1,
                                        64
                                )
                        ),
                        new PathRepair(
                                intInRange(config, logger, "repair.paths.max-support-depth", 2, 0, 8),
                                secondsToMillis(
                                        config,
                                        logger,
                                        "repair.paths.blocked-target-cooldown-seconds",
                                        120.0D,
                                        5.0D,
                                        3600.0D
                                ),
                                config.getBoolean("repair.paths.block-growth-for-unsafe-paths", false),
                                materialInConfig(
                                        config,
                                        logger,
                                        "repair.paths.support-material",
                                        Material.DIRT
                                )
                        ),
                        materialSet(config, logger, "repair.protected-materials")
                ),
                Resources.fromConfig(config, logger),
                new Alignment(
                        config.getBoolean("alignment.enabled", true),
                        intInRange(config, logger, "alignment.positive-daily-cap-per-village", 128, 0, 1000000),
                        secondsToMillis(
                                config,
                                logger,
                                "alignment.recent-harm-window-seconds",
                                24.0D * 60.0D * 60.0D,
                                0.0D,
                                7.0D * 24.0D * 60.0D * 60.0D
                        ),
                        secondsToMillis(
                                config,
                                logger,
                                "alignment.negative-cooldown-seconds",
                                300.0D,
                                0.0D,
                                24.0D * 60.0D * 60.0D
                        )
                ),
                new Integrations(
                        config.getBoolean("integrations.alignments", true),
                        new StormQuestsIntegration(
                                config.getBoolean("integrations.stormquests.enabled", true),
                                safeId(
                                        config.getString("integrations.stormquests.quest-prefix", "villagememory"),
                                        "villagememory"
                                ),
                                safeId(
                                        config.getString("integrations.stormquests.objective-id", "rebuild"),
                                        "rebuild"
                                ),
                                nonBlank(
                                        config.getString("integrations.stormquests.objective-target-prefix"),
                                        "villagememory:"
                                ),
                                doubleInRange(
                                        config,
                                        logger,
                                        "integrations.stormquests.default-objective-amount",
                                        64.0D,
                                        1.0D,
                                        1_000_000.0D
                                )
                        )
                ),
                new Messages(
                        nonBlank(
                                config.getString("messages.prefix"),
                                "&8[&aVillageMemory&8]&r "
                        ),
                        nonBlank(
                                config.getString("messages.no-permission"),
                                "&cYou do not have permission."
                        ),
                        nonBlank(
                                config.getString("messages.player-only"),
                                "&cOnly players can use that command."
                        ),
                        nonBlank(
                                config.getString("messages.unknown-village"),
                                "&cUnknown village."
                        ),
                        nonBlank(
                                config.getString("messages.reloaded"),
                                "&aVillageMemory reloaded."
                        ),
                        nonBlank(
                                config.getString("messages.saved"),
                                "&aVillageMemory data saved."
                        ),
                        nonBlank(
                                config.getString("messages.save-failed"),
                                "&cVillageMemory data could not be saved. Check console."
                        )
                )
        );
    }

    /**
     * Resolves a YAML string list to materials, keeping the listed order and dropping duplicates.
     * For example, ['stone', ' OAK_LOG ', 'bogus', 'stone'] gives {STONE, OAK_LOG} and one warning
     * for 'bogus'.
     */
    private static Set<Material> materialSet(
            FileConfiguration config,
            Logger logger,
            String path
    ) {
        // A LinkedHashSet keeps the configured order for anything that iterates the set, while
        // still collapsing repeated names.
        Set<Material> materials = new LinkedHashSet<>();

        for (String rawMaterial : config.getStringList(path)) {
            // Entries are trimmed before lookup, so stray spaces in the YAML do not make a valid
            // name fail. A null entry is looked up as an empty name instead of being passed on as
            // null.
            Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());

            // Unresolvable names are skipped one at a time, so a single typo does not discard the
            // rest of the list.
            if (material == null) {
                logger.warning("Ignoring invalid material in " + path + ": " + rawMaterial);
                continue;
            }

            materials.add(material);
        }

        // The set is wrapped unmodifiable, so the set held by the settings record cannot be
        // changed through that reference after loading.
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Follows the same pattern as materialSet, but matches the enum's exact constant names after
     * trimming and upper-casing. For example, ' zombie ' becomes ZOMBIE.
     */
    private static Set<EntityType> entityTypeSet(
            FileConfiguration config,
            Logger logger,
            String path
    ) {
        Set<EntityType> types = new LinkedHashSet<>();

        for (String rawType : config.getStringList(path)) {
            // Blank entries are skipped without a warning, unlike unknown names, which are logged
            // below.
            if (rawType == null || rawType.isBlank()) {
                continue;
            }
            try {
                // Locale.ROOT keeps upper-casing independent of the server's default locale, since
                // some locales map letters such as 'i' differently and would break the constant
                // lookup.
                types.add(EntityType.valueOf(rawType.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                // valueOf throws IllegalArgumentException for a name that is not a constant.
                // Catching it here skips only that entry and keeps the rest.
                logger.warning("Ignoring invalid entity type in " + path + ": " + rawType);
            }
        }

        return Collections.unmodifiableSet(types);
    }

    /**
     * Reads one block material. It returns the fallback quietly when the key is absent or blank,
     * and with a warning when the name is unknown or does not name a block. For example,
     * 'oak_planks' resolves, but an item-only name such as 'diamond' is rejected because isBlock()
     * is false.
     */
    private static Material materialInConfig(
            FileConfiguration config,
            Logger logger,
            String path,
            Material fallback
    ) {
        String rawMaterial = config.getString(path);
        if (rawMaterial == null || rawMaterial.isBlank()) {
            return fallback;
        }

        Material material = Material.matchMaterial(rawMaterial);
        // Requiring isBlock() means every Scaffolding and PathRepair material held by the settings
        // is a block type.
        if (material == null || !material.isBlock()) {
            logger.warning("Invalid material in " + path + ": " + config.getString(path)
                    + ". Using " + fallback + ".");
            return fallback;
        }

        return material;
    }

    /**
     * Reads a section of name-to-count pairs (resources.initial-stock), normalising each key and
     * flooring each count at 0. For example, {Oak_Logs: 32, stone: -5} becomes {oak-logs=32,
     * stone=0}. A non-numeric value reads as 0 through getInt's default.
     */
    private static Map<String, Integer> intMap(FileConfiguration config, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        // A missing section returns an empty immutable map, not null, so lookups need no null
        // check.
        if (section == null) {
            return Map.of();
        }
        Map<String, Integer> values = new LinkedHashMap<>();
        // getKeys(false) lists only the direct children of the section, so nested subsections are
        // not flattened into the map.
        for (String key : section.getKeys(false)) {
            // Keys that normalise to the same id collide, such as 'Oak_Logs' and 'oak logs'. The
            // later value replaces the earlier one but keeps the earlier key's position. Every key
            // that fails safeId is filed under 'misc'.
            values.put(normalizeGroup(key), Math.max(0, section.getInt(key, 0)));
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Maps each group name to one representative material (resources.group-representatives). An
     * entry whose value is not a known material is logged and left out, and keys are normalised as
     * in intMap.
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
     * Maps each group name to the set of materials listed under it (resources.groups). Invalid
     * names inside a group are logged and dropped one by one.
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
            // A group is stored only if at least one of its materials resolves. A group listing
            // only typos is therefore absent from the map, just like an undefined group, rather
            // than present with an empty set.
            if (!materials.isEmpty()) {
                values.put(normalizeGroup(key), Collections.unmodifiableSet(materials));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Reads an int and returns it unchanged if it lies in [minimum, maximum] inclusive; otherwise
     * it logs and returns the fallback rather than clamping. For example, a cluster radius of 600
     * exceeds 512 and yields 48, not 512. The fallback itself is not range-checked, and every call
     * in fromConfig passes a fallback inside its bounds.
     */
    private static int intInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            int fallback,
            int minimum,
            int maximum
    ) {
        // getInt returns the fallback when the key is missing or not numeric, and that fallback
        // then passes the range check without a warning.
        int value = config.getInt(path, fallback);

        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }

        return value;
    }

    /**
     * Applies the general 1..64 range and then caps the result at maximum. With the arguments
     * fromConfig passes (fallback 1, maximum 1), a configured 8 becomes min(1, 8) = 1 and an
     * invalid 0 falls back to 1, so the result is 1 whatever the config holds.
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
     * Long counterpart of intInRange for tick counts, with the same replace-not-clamp rule. For
     * example, an autosave interval of 10 ticks is below 20 and becomes 6000, which is five
     * minutes at 20 ticks per second.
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
     * Reads a duration in seconds, allowing fractions, and returns whole milliseconds. For
     * example, a stuck timeout of 2.5 gives 2500 ms. A value of 0.5 is below that key's minimum of
     * 1, so the 20-second fallback is used and the result is 20000 ms.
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

        // The isFinite test is needed because every comparison with NaN is false, so NaN would
        // otherwise pass both bound checks.
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > maximumSeconds) {
            logger.warning(
                    "Invalid seconds value for " + path + ": " + seconds + ". Using "
                            + fallbackSeconds + "."
            );
            // The value logged and then used is the fallback in seconds; the conversion to
            // milliseconds happens only once, below, for both paths.
            seconds = fallbackSeconds;
        }

        // Math.round takes the nearest millisecond, so fractions below half a millisecond vanish:
        // 0.0004 s becomes 0 ms. With the largest maximum used here, 604800 seconds, the product
        // stays far below long overflow.
        return Math.round(seconds * 1000D);
    }

    /**
     * Applies the same replace-not-clamp rule to plain doubles such as speeds and distances. For
     * example, a movement speed of 7.0 exceeds 5.0 and becomes 1.10, and NaN is rejected by the
     * isFinite check.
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
            logger.warning(
                    "Invalid numeric value for " + path + ": " + value + ". Using " + fallback + "."
            );
            return fallback;
        }

        return value;
    }

    /**
     * Group keys follow safeId's rules, and any key that cannot form a valid id becomes 'misc'.
     */
    static String normalizeGroup(String raw) {
        return safeId(raw, "misc");
    }

    /**
     * Turns a free-form name into a lower-case, hyphenated id, or returns the fallback if the
     * result is not a valid id. For example, ' Quest_Line 1 ' becomes 'quest-line-1'.
     */
    static String safeId(String raw, String fallback) {
        // Lower-casing with Locale.ROOT avoids locale-specific letter mappings. Spaces and
        // underscores both become hyphens, so 'a b' and 'a_b' normalise to the same id.
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '-').replace('_', '-');
        // The whole string must be 2 to 63 characters: a first letter or digit, followed only by
        // letters, digits or hyphens. So 'x' is too short, '-abc' starts with a hyphen and 'café'
        // has a non-ASCII letter, and all three return the fallback. The fallback is returned as
        // given, without this check.
        return normalized.matches("[a-z0-9][a-z0-9-]{1,62}") ? normalized : fallback;
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace. Unlike
     * safeId, it keeps case and every character, so the '&' codes in the message defaults survive.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * autosaveIntervalTicks lies in 20..72000, which is one second to one hour at 20 ticks per
     * second; the default of 6000 is five minutes.
     */
    public record Storage(
            DatabaseStorageSettings database,
            long autosaveIntervalTicks
    ) {
    }

    /**
     * Village detection settings, already range-checked in fromConfig. For example,
     * verticalRadiusBlocks lies in 4..128 and minVillagers in 1..100, so minVillagers is never 0.
     */
    public record Detection(
            boolean autoScan,
            long autoScanIntervalTicks,
            int clusterRadiusBlocks,
            int villageRadiusBlocks,
            int verticalRadiusBlocks,
            int minVillagers,
            DetectionParts parts,
            OriginTracking originTracking
    ) {
    }

    /**
     * Part-splitting limits in blocks: link distance 16..512, part radius 8..256 and split gap
     * 4..256.
     */
    public record DetectionParts(
            boolean enabled,
            int maxLinkDistanceBlocks,
            int maxPartRadiusBlocks,
            int splitGapBlocks
    ) {
    }

    /**
     * maxLinkDistanceBlocks lies in 16..512, the same bounds as DetectionParts' link distance.
     */
    public record OriginTracking(boolean enabled, int maxLinkDistanceBlocks) {
    }

    /**
     * stableLearnMillis is already in milliseconds, with a default of 3,600,000. excludedMaterials
     * is an unmodifiable and possibly empty set, kept in the configured order.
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
     * maxMillisPerTick stays a double so that budgets below one millisecond, such as 0.5, are kept
     * intact; maxBlocksPerTick lies in 128..100000.
     */
    public record IncrementalSnapshot(
            boolean enabled,
            int maxBlocksPerTick,
            double maxMillisPerTick,
            boolean loadedChunksOnly
    ) {
    }

    /**
     * intervalTicks lies in 20..1200 and blocksPerCycle in 1..10000. protectedMaterials is
     * unmodifiable and built the same way as Snapshot.excludedMaterials.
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
     * stallWarningMillis defaults to 30000 and lies between 5000 and 3,600,000.
     */
    public record Diagnostics(long stallWarningMillis, boolean progressLogEnabled) {
    }

    /**
     * Worker settings. Every time field is milliseconds converted from seconds, and cooldowns,
     * handoff counts and hostile radii may be 0. mode is a safeId-normalised string that defaults
     * to 'villager-workers'.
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
         * Any mode other than exactly 'direct' counts as villager workers, including ids that
         * nothing else recognises. Because mode went through safeId, ' Direct ' in the config also
         * matches 'direct'.
         */
        public boolean villagerWorkers() { return !"direct".equals(mode); }
        /**
         * Squaring the reach lets it be compared against squared distances such as
         * VillagePart.horizontalDistanceSquared without a square root; the default 3.5 gives
         * 12.25.
         */
        public double reachDistanceSquared() { return reachDistanceBlocks * reachDistanceBlocks; }
    }

    /**
     * Both materials passed the isBlock() check. maxTemporaryBlocksPerVillage may be 0, and
     * expireAfterMillis lies in 10,000..86,400,000.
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
     * Chunk limits are 1..256 per village and 1..2048 in total, and both delays are in
     * milliseconds. villageAnchorRadiusChunks defaults to 0 within the range 0..4.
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
     * maxSupportDepth may be 0 within 0..8. supportMaterial defaults to DIRT and always passes the
     * isBlock() check.
     */
    public record PathRepair(
            int maxSupportDepth,
            long blockedTargetCooldownMillis,
            boolean blockGrowthForUnsafePaths,
            Material supportMaterial
    ) {
    }

    /**
     * Resource settings. The three maps are unmodifiable, keyed by normalised group ids, and empty
     * when their section is missing.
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
         * Lives inside the record but reuses the outer class's static helpers. ResourceMode.parse
         * receives PARTIAL as the fallback, together with the logger and the config path.
         * trade-amount is limited to 1..64 and max-trades-per-villager to 0..16.
         */
        static Resources fromConfig(FileConfiguration config, Logger logger) {
            return new Resources(
                    ResourceMode.parse(
                            config.getString("resources.mode", "partial"),
                            ResourceMode.PARTIAL,
                            logger,
                            "resources.mode"
                    ),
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
     * Windows are in milliseconds: recentHarmWindowMillis defaults to 86,400,000 (one day) and may
     * be 0, and positiveDailyCapPerVillage may also be 0.
     */
    public record Alignment(
            boolean enabled,
            int positiveDailyCapPerVillage,
            long recentHarmWindowMillis,
            long negativeCooldownMillis
    ) {
    }

    public record Integrations(boolean alignments, StormQuestsIntegration stormQuests) { }
    /**
     * questPrefix and objectiveId are safeId-normalised, while objectiveTargetPrefix is only
     * trimmed. defaultObjectiveAmount is a double in 1..1,000,000.
     */
    public record StormQuestsIntegration(boolean enabled, String questPrefix,
                                         String objectiveId, String objectiveTargetPrefix,
                                         double defaultObjectiveAmount) { }

    /**
     * Each text is trimmed and never blank, falling back to its built-in default, and any '&'
     * codes are kept as written.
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
