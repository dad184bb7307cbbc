/*
 * Builds an immutable tree of settings records from the plugin's configuration in a single pass.
 * fromConfig reads every key through small helpers that check inclusive ranges, and a value
 * outside its range is replaced by its default with a logged warning rather than clamped. List and
 * map helpers drop unrecognised entries one at a time, again with a warning. Durations given in
 * seconds are stored as milliseconds. The nested records add derived getters for squared distances
 * and nanosecond budgets. The static normalizers are used both while parsing and at lookup time,
 * so stored and queried names compare the same way.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.StorageBackend;
import dev.thunder.minecraftplugins.villagememory.ResourceMode;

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
 * Top-level settings snapshot with one nested record per configuration section. It is meant to be
 * built by fromConfig, which applies all range checks and normalization. Once built, the records
 * hold final values in ready-to-use units (ticks, milliseconds, per-tick speeds), so readers never
 * re-validate.
 */
public record VillageGrowthSettings(boolean enabled, Storage storage, Planning planning, Templates templates,
                                    Building building, Safety safety, Cleanup cleanup, Resources resources,
                                    Messages messages) {

    /**
     * Builds the whole tree in one constructor expression, with arguments evaluated left to right,
     * so warnings appear in the same order as the keys. The numeric, material and entity helpers
     * in this file never throw on bad input: they log a warning and use a default or skip the
     * entry. A bad value therefore degrades a single setting instead of failing the load.
     */
    public static VillageGrowthSettings fromConfig(FileConfiguration config, Logger logger) {
        // Storage is parsed first by the shared storage helper, which gets the section name and
        // this plugin's default values. Parsing it here lets the backend check below adjust the
        // result before the record is built.
        DatabaseStorageSettings database = DatabaseStorageSettings.fromConfig(
                config,
                logger,
                "storage",
                "villagegrowth.db",
                "villagegrowth_",
                "minecraft_plugins"
        );
        // Only a database-capable backend is accepted. When the parsed type reports it is not a
        // database, the warning is logged and withType is asked for the same settings with the
        // SQLITE type. Loading then continues instead of failing.
        if (!database.type().database()) {
            logger.warning("VillageGrowth requires database storage. Using SQLite.");
            database = database.withType(StorageBackend.SQLITE);
        }
        // Every numeric key is read through intInRange, ticksInRange, doubleInRange or
        // secondsToMillis, each with a default and inclusive bounds. For example,
        // planning.bed-buffer set to 100 exceeds its maximum of 64, so a warning names the key and
        // the record gets 2, not 64. Booleans go straight through getBoolean with their default
        // and are not checked further.
        return new VillageGrowthSettings(
                config.getBoolean("enabled", true),
                new Storage(
                        database,
                        ticksInRange(config, logger, "storage.autosave-interval-ticks", 6000L, 20L, 20L * 60L * 60L)
                ),
                new Planning(
                        config.getBoolean("planning.enabled", true),
                        ticksInRange(config, logger, "planning.scan-interval-ticks", 1200L, 20L, 20L * 60L * 60L),
                        intInRange(config, logger, "planning.bed-buffer", 2, 0, 64),
                        doubleInRange(config, logger, "planning.minimum-employed-ratio-before-job-focus", 0.50D, 0.0D, 1.0D),
                        intInRange(config, logger, "planning.max-active-projects-per-village", 1, 1, 32),
                        intInRange(config, logger, "planning.max-queued-projects-per-village", 2, 1, 128),
                        intInRange(config, logger, "planning.max-village-radius-blocks", 96, 16, 512),
                        config.getBoolean("planning.learn-templates-automatically", false),
                        config.getBoolean("planning.prefer-missing-professions", true)
                ),
                new Templates(
                        TemplateSource.parse(config.getString("templates.source", "vanilla"), TemplateSource.VANILLA, logger, "templates.source"),
                        intInRange(config, logger, "templates.min-copied-blocks", 12, 1, 10000),
                        intInRange(config, logger, "templates.max-copied-blocks", 2500, 1, 100000),
                        config.getBoolean("templates.generated-fallbacks", true),
                        intInRange(config, logger, "templates.default-house-beds", 2, 1, 8),
                        config.getBoolean("templates.include-paths", true),
                        new CopiedTemplates(
                                config.getBoolean("templates.copied.enabled", false),
                                config.getBoolean("templates.copied.require-quality", true)
                        ),
                        new TemplateValidation(
                                intInRange(config, logger, "templates.validation.min-blocks", 32, 1, 10000),
                                doubleInRange(config, logger, "templates.validation.max-stair-wall-ratio", 0.25D, 0.0D, 1.0D),
                                doubleInRange(config, logger, "templates.validation.max-farm-path-ratio", 0.35D, 0.0D, 1.0D)
                        ),
                        new CustomTemplates(
                                config.getBoolean("templates.custom.enabled", true),
                                nonBlank(config.getString("templates.custom.folder"), "templates/custom"),
                                intInRange(config, logger, "templates.custom.min-blocks", 4, 1, 10000),
                                intInRange(config, logger, "templates.custom.max-selection-volume", 32768, 1, 262144),
                                intInRange(config, logger, "templates.custom.max-saved-blocks", 10000, 1, 100000),
                                intInRange(config, logger, "templates.custom.max-air-clears", 5000, 0, 100000),
                                intInRange(config, logger, "templates.custom.detection.radius-blocks", 16, 4, 64),
                                intInRange(config, logger, "templates.custom.detection.vertical-radius-blocks", 10, 4, 64),
                                intInRange(config, logger, "templates.custom.detection.seed-radius-blocks", 12, 1, 64),
                                intInRange(config, logger, "templates.custom.preview-seconds", 12, 1, 60),
                                config.getBoolean("templates.custom.auto-planning.enabled", false),
                                materialSetWithDefaults(
                                        config,
                                        logger,
                                        "templates.custom.excluded-materials",
                                        defaultCustomTemplateExcludedMaterials()
                                )
                        )
                ),
                new Building(
                        config.getBoolean("building.enabled", true),
                        ticksInRange(config, logger, "building.interval-ticks", 10L, 1L, 1200L),
                        intInRange(config, logger, "building.blocks-per-cycle", 8, 1, 10000),
                        config.getBoolean("building.particles", true),
                        config.getBoolean("building.sounds", true),
                        new Diagnostics(
                                secondsToMillis(config, logger, "building.diagnostics.stall-warning-seconds", 30.0D, 5.0D, 3600.0D),
                                config.getBoolean("building.diagnostics.progress-log-enabled", false)
                        ),
                        new Performance(
                                doubleInRange(config, logger, "building.performance.max-millis-per-build-cycle", 2.0D, 0.1D, 50.0D),
                                intInRange(config, logger, "building.performance.placement-checks-per-cycle", 384, 1, 100000),
                                doubleInRange(config, logger, "building.performance.maintenance-max-millis-per-tick", 0.75D, 0.1D, 50.0D),
                                intInRange(config, logger, "building.performance.maintenance-steps-per-tick", 64, 1, 100000),
                                intInRange(config, logger, "building.performance.path-candidate-scan-per-cycle", 128, 1, 100000),
                                intInRange(config, logger, "building.performance.retarget-candidate-scan-per-cycle", 64, 1, 100000)
                        ),
                        new Population(
                                intInRange(config, logger, "building.population.home-reserve-villagers", 2, 0, 128),
                                secondsToMillis(config, logger, "building.population.new-villager-grace-seconds", 120.0D, 0.0D, 3600.0D),
                                intInRange(config, logger, "building.population.minimum-population-for-remote-growth", 4, 0, 128),
                                intInRange(config, logger, "building.population.local-builder-population-divisor", 4, 1, 128),
                                intInRange(config, logger, "building.population.remote-core-buffer-blocks", 12, 0, 128),
                                secondsToMillis(config, logger, "building.population.census-cache-seconds", 5.0D, 1.0D, 60.0D)
                        ),
                        new Workers(
                                workerCap(config, logger, "building.workers.max-active-workers-per-village", 6, 6),
                                doubleInRange(config, logger, "building.workers.movement-speed", 0.65D, 0.1D, 1.5D),
                                doubleInRange(config, logger, "building.workers.worksite-speed", 0.45D, 0.1D, 1.0D),
                                doubleInRange(config, logger, "building.workers.scaffold-climb-speed", 0.30D, 0.05D, 0.75D),
                                doubleInRange(config, logger, "building.workers.reach-distance-blocks", 3.5D, 1.0D, 12.0D),
                                secondsToMillis(config, logger, "building.workers.stuck-timeout-seconds", 8.0D, 1.0D, 600.0D),
                                config.getBoolean("building.workers.direct-fallback-when-stuck", true),
                                config.getBoolean("building.workers.handoff-enabled", true),
                                secondsToMillis(config, logger, "building.workers.handoff-stuck-seconds", 5.0D, 1.0D, 600.0D),
                                secondsToMillis(config, logger, "building.workers.worker-handoff-cooldown-seconds", 60.0D, 0.0D, 3600.0D),
                                intInRange(config, logger, "building.workers.max-handoffs-per-target", 3, 0, 32),
                                secondsToMillis(config, logger, "building.workers.no-placement-timeout-seconds", 5.0D, 1.0D, 600.0D),
                                secondsToMillis(config, logger, "building.workers.no-approach-progress-seconds", 5.0D, 1.0D, 600.0D),
                                intInRange(config, logger, "building.workers.max-target-retries-before-skip", 3, 0, 32),
                                config.getBoolean("building.workers.survival-first", true),
                                intInRange(config, logger, "building.workers.hostile-detection-radius-blocks", 16, 0, 128),
                                intInRange(config, logger, "building.workers.target-hostile-radius-blocks", 12, 0, 128),
                                secondsToMillis(config, logger, "building.workers.danger-cooldown-seconds", 30.0D, 0.0D, 600.0D),
                                config.getBoolean("building.workers.avoid-water-routes", true),
                                entityTypeSet(config, logger, "building.workers.extra-hostile-entity-types"),
                                workerRoleCap(config, logger, "building.workers.max-scouts-per-village", 1, 1),
                                workerRoleCap(config, logger, "building.workers.max-remote-builders-per-village", 6, 6),
                                workerRoleCap(config, logger, "building.workers.max-local-builders-per-village", 6, 6),
                                secondsToMillis(config, logger, "building.workers.path-refresh-seconds", 1.0D, 0.1D, 60.0D),
                                intInRange(config, logger, "building.workers.home-leash-radius-blocks", 48, 8, 512),
                                config.getBoolean("building.workers.persist-origin-village", true),
                                config.getBoolean("building.workers.idle-home-leash-enabled", true),
                                intInRange(config, logger, "building.workers.idle-home-leash-radius-blocks", 64, 8, 512),
                                config.getBoolean("building.workers.idle-home-leash-allow-water-crossings", true),
                                intInRange(config, logger, "building.workers.max-safe-drop-blocks", 1, 0, 3),
                                intInRange(config, logger, "building.workers.site-action-buffer-blocks", 8, 0, 64)
                        ),
                        new Worksites(
                                config.getBoolean("building.worksites.register-village-parts", true),
                                intInRange(config, logger, "building.worksites.part-radius-blocks", 48, 8, 256),
                                intInRange(config, logger, "building.worksites.vertical-radius-blocks", 18, 4, 128)
                        ),
                        new Boats(
                                config.getBoolean("building.boats.enabled", true),
                                intInRange(config, logger, "building.boats.max-active-boats-per-village", 2, 0, 16),
                                intInRange(config, logger, "building.boats.min-water-blocks-to-use-boat", 4, 1, 128),
                                intInRange(config, logger, "building.boats.shore-search-radius-blocks", 8, 2, 64),
                                // configured per second, stored per tick
                                doubleInRange(config, logger, "building.boats.speed-blocks-per-second", 3.0D, 1.0D, 10.0D) / 20.0D,
                                doubleInRange(config, logger, "building.boats.arrival-distance-blocks", 2.0D, 0.5D, 8.0D),
                                secondsToMillis(config, logger, "building.boats.max-ride-seconds", 45.0D, 5.0D, 600.0D),
                                ticksInRange(config, logger, "building.boats.tick-interval-ticks", 5L, 1L, 100L)
                        ),
                        new Scaffolding(
                                config.getBoolean("building.scaffolding.enabled", true),
                                materialInConfig(config, logger, "building.scaffolding.material", Material.SCAFFOLDING),
                                materialInConfig(config, logger, "building.scaffolding.ladder-material", Material.LADDER),
                                intInRange(config, logger, "building.scaffolding.max-temporary-blocks-per-village", 256, 0, 10000),
                                intInRange(config, logger, "building.scaffolding.max-height", 24, 1, 256),
                                config.getBoolean("building.scaffolding.cleanup", true),
                                config.getBoolean("building.scaffolding.protect-owned", true),
                                SupportDropPolicy.parse(config.getString("building.scaffolding.drop-policy", "remove"), SupportDropPolicy.REMOVE, logger, "building.scaffolding.drop-policy"),
                                intInRange(config, logger, "building.scaffolding.max-active-towers-per-village", 4, 1, 64),
                                config.getBoolean("building.scaffolding.reuse-towers", true),
                                secondsToMillis(config, logger, "building.scaffolding.expire-after-seconds", 600.0D, 10.0D, 24.0D * 60.0D * 60.0D),
                                intInRange(config, logger, "building.scaffolding.min-height-requiring-scaffold", 3, 1, 16),
                                intInRange(config, logger, "building.scaffolding.max-route-failures-before-column-reject", 2, 1, 32)
                        ),
                        new ChunkLoading(
                                config.getBoolean("building.chunk-loading.enabled", true),
                                intInRange(config, logger, "building.chunk-loading.max-loaded-chunks-per-village", 8, 1, 256),
                                intInRange(config, logger, "building.chunk-loading.max-loaded-chunks-total", 32, 1, 2048),
                                secondsToMillis(config, logger, "building.chunk-loading.release-delay-seconds", 30.0D, 0.0D, 3600.0D),
                                secondsToMillis(config, logger, "building.chunk-loading.stalled-release-seconds", 15.0D * 60.0D, 60.0D, 24.0D * 60.0D * 60.0D),
                                intInRange(config, logger, "building.chunk-loading.village-anchor-radius-chunks", 0, 0, 4),
                                intInRange(config, logger, "building.chunk-loading.max-next-step-ticket-chunks", 2, 1, 64)
                        ),
                        new Paths(
                                config.getBoolean("building.paths.fast-lane-enabled", true),
                                intInRange(config, logger, "building.paths.fast-lane-blocks-per-cycle", 4, 1, 512),
                                config.getBoolean("building.paths.prefer-near-active-worksite", true),
                                intInRange(config, logger, "building.paths.max-support-depth", 2, 0, 8),
                                config.getBoolean("building.paths.skip-unsafe-gaps", true),
                                config.getBoolean("building.paths.network-enabled", true),
                                intInRange(config, logger, "building.paths.branch-width-blocks", 2, 2, 3),
                                intInRange(config, logger, "building.paths.main-width-blocks", 3, 2, 3),
                                intInRange(config, logger, "building.paths.route-search-radius-blocks", 96, 16, 512),
                                intInRange(config, logger, "building.paths.route-node-budget-per-cycle", 512, 32, 10000),
                                intInRange(config, logger, "building.paths.path-blocks-per-cycle", 8, 1, 512),
                                config.getBoolean("building.paths.cleanup-owned-orphan-paths", true),
                                intInRange(config, logger, "building.paths.max-orphan-cleanup-per-cycle", 16, 1, 512),
                                new PathLights(
                                        config.getBoolean("building.paths.lights.enabled", true),
                                        intInRange(config, logger, "building.paths.lights.spacing-blocks", 10, 4, 64),
                                        intInRange(config, logger, "building.paths.lights.max-per-project", 12, 0, 64)
                                )
                        ),
                        new Warehouse(
                                config.getBoolean("building.warehouse.enabled", true),
                                safeId(config.getString("building.warehouse.template-id", "warehouse"), "warehouse"),
                                intInRange(config, logger, "building.warehouse.max-per-village", 1, 0, 4),
                                config.getBoolean("building.warehouse.storage-enabled", true),
                                intInRange(config, logger, "building.warehouse.max-chests-per-village", 64, 0, 512),
                                config.getBoolean("building.warehouse.prefer-barrels-for-new-templates", false),
                                config.getBoolean("building.warehouse.convert-empty-owned-chests-to-barrels", false),
                                config.getBoolean("building.warehouse.convert-owned-barrels-to-chests", true),
                                config.getBoolean("building.warehouse.show-deposit-effects", true)
                        ),
                        new Logistics(
                                config.getBoolean("building.logistics.enabled", true),
                                intInRange(config, logger, "building.logistics.max-active-transfers-total", 4, 0, 64),
                                intInRange(config, logger, "building.logistics.max-active-transfers-per-village", 1, 0, 16),
                                intInRange(config, logger, "building.logistics.source-reserve-per-group", 64, 0, 10000),
                                secondsToMillis(config, logger, "building.logistics.transfer-timeout-seconds", 300.0D, 30.0D, 3600.0D),
                                config.getBoolean("building.logistics.villager-inventory-deposit-enabled", true),
                                secondsToMillis(config, logger, "building.logistics.villager-inventory-deposit-interval-seconds", 5.0D, 1.0D, 600.0D),
                                intInRange(config, logger, "building.logistics.villager-inventory-deposit-max-villagers-per-cycle", 16, 1, 128),
                                intInRange(config, logger, "building.logistics.villager-inventory-deposit-full-empty-slots", 0, 0, 8),
                                intInRange(config, logger, "building.logistics.villager-inventory-deposit-max-stacks-per-villager", 12, 1, 36),
                                config.getBoolean("building.logistics.villager-inventory-deposit-require-full", false),
                                intInRange(config, logger, "building.logistics.villager-inventory-deposit-min-items", 3, 1, 64 * 36),
                                secondsToMillis(config, logger, "building.logistics.villager-inventory-deposit-success-cooldown-seconds", 60.0D, 0.0D, 3600.0D),
                                secondsToMillis(config, logger, "building.logistics.villager-inventory-deposit-failed-cooldown-seconds", 180.0D, 1.0D, 3600.0D),
                                intInRange(config, logger, "building.logistics.villager-inventory-deposit-max-active-per-village", 1, 1, 32),
                                doubleInRange(config, logger, "building.logistics.villager-inventory-deposit-arrival-distance-blocks", 2.25D, 0.5D, 8.0D),
                                config.getBoolean("building.logistics.nms-enabled", true),
                                config.getBoolean("building.logistics.nms-villager-inventory-enabled", true),
                                config.getBoolean("building.logistics.nms-brain-control-enabled", true),
                                config.getBoolean("building.logistics.force-resource-pickup-enabled", true),
                                config.getBoolean("building.logistics.debug-path-particles", false),
                                config.getBoolean("building.logistics.resource-collection-enabled", true),
                                config.getBoolean("building.logistics.collect-when-resource-mode-infinite", true),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-interval-seconds", 3.0D, 1.0D, 600.0D),
                                intInRange(config, logger, "building.logistics.resource-collection-radius-blocks", 48, 8, 256),
                                intInRange(config, logger, "building.logistics.resource-collection-vertical-radius-blocks", 16, 4, 128),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-player-grace-seconds", 5.0D, 0.0D, 300.0D),
                                intInRange(config, logger, "building.logistics.resource-collection-max-villagers-per-cycle", 8, 1, 128),
                                intInRange(config, logger, "building.logistics.resource-collection-max-items-per-cycle", 32, 1, 512),
                                doubleInRange(config, logger, "building.logistics.resource-collection-arrival-distance-blocks", 2.0D, 0.5D, 8.0D),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-path-refresh-seconds", 2.0D, 0.1D, 60.0D),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-timeout-seconds", 45.0D, 5.0D, 600.0D),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-cargo-timeout-seconds", 120.0D, 5.0D, 3600.0D),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-recent-drop-tracking-seconds", 60.0D, 1.0D, 600.0D),
                                secondsToMillis(config, logger, "building.logistics.resource-collection-path-failure-cooldown-seconds", 15.0D, 1.0D, 600.0D),
                                intInRange(config, logger, "building.logistics.warehouse-access-search-radius-blocks", 8, 1, 32)
                        ),
                        new VillagerSafety(
                                config.getBoolean("building.safety.villager-shelter-enabled", true),
                                ticksInRange(config, logger, "building.safety.shelter-scan-interval-ticks", 20L, 1L, 1200L),
                                intInRange(config, logger, "building.safety.hostile-alert-radius-blocks", 24, 0, 128),
                                intInRange(config, logger, "building.safety.minimum-hostile-distance-blocks", 24, 0, 128),
                                intInRange(config, logger, "building.safety.shelter-search-radius-blocks", 64, 8, 256),
                                doubleInRange(config, logger, "building.safety.panic-speed", 0.85D, 0.1D, 1.5D),
                                config.getBoolean("building.safety.close-doors-behind-villagers", true),
                                ticksInRange(config, logger, "building.safety.door-close-delay-ticks", 20L, 1L, 1200L),
                                intInRange(config, logger, "building.safety.max-shelter-villagers-per-tick", 8, 1, 128),
                                secondsToMillis(config, logger, "building.safety.recovery-seconds", 30.0D, 0.0D, 600.0D),
                                config.getBoolean("building.safety.warehouse-as-shelter-enabled", false),
                                config.getBoolean("building.safety.require-hostile-line-of-sight", true),
                                secondsToMillis(config, logger, "building.safety.shelter-retry-cooldown-seconds", 20.0D, 1.0D, 600.0D),
                                intInRange(config, logger, "building.safety.max-shelter-target-vertical-difference-blocks", 8, 1, 128),
                                config.getBoolean("building.safety.hostile-spawn-protection-enabled", true),
                                intInRange(config, logger, "building.safety.hostile-spawn-protection-radius-blocks", 48, 0, 128),
                                intInRange(config, logger, "building.safety.hostile-spawn-protection-vertical-radius-blocks", 32, 0, 128)
                        )
                ),
                new Safety(
                        blockedWorlds(config),
                        config.getBoolean("safety.protect-non-empty-containers", true),
                        materialSet(config, logger, "safety.protected-materials"),
                        materialSet(config, logger, "safety.replaceable-materials")
                ),
                new Cleanup(
                        config.getBoolean("cleanup.rollback-old-projects-on-upgrade", false),
                        secondsToMillis(config, logger, "cleanup.rollback-retention-seconds", 86400.0D, 60.0D, 365.0D * 24.0D * 60.0D * 60.0D),
                        doubleInRange(config, logger, "cleanup.orphan-item-radius-blocks", 12.0D, 1.0D, 64.0D),
                        intInRange(config, logger, "cleanup.rollback-blocks-per-tick", 64, 1, 10000),
                        doubleInRange(config, logger, "cleanup.max-millis-per-tick", 2.0D, 0.1D, 50.0D),
                        config.getBoolean("cleanup.load-unloaded-chunks", false)
                ),
                Resources.fromConfig(config, logger),
                new Messages(
                        nonBlank(config.getString("messages.prefix"), "&8[&aVillageGrowth&8]&r "),
                        nonBlank(config.getString("messages.no-permission"), "&cYou do not have permission."),
                        nonBlank(config.getString("messages.player-only"), "&cOnly players can use that command."),
                        nonBlank(config.getString("messages.unknown-village"), "&cUnknown village."),
                        nonBlank(config.getString("messages.reloaded"), "&aVillageGrowth reloaded."),
                        nonBlank(config.getString("messages.saved"), "&aVillageGrowth data saved."),
                        nonBlank(config.getString("messages.save-failed"), "&cVillageGrowth data could not be saved. Check console.")
                )
        );
    }

    /**
     * Resource group keys are normalized with safeId, using "misc" as the fallback. So "Oak Logs"
     * and "oak_logs" both become "oak-logs", and any key that fails the id pattern becomes "misc".
     * The map builders store with put, so when keys collide after normalization, the entry read
     * last wins.
     */
    static String normalizeGroup(String raw) {
        return safeId(raw, "misc");
    }

    /**
     * Null becomes the empty string instead of raising an error. Trimming and lowercasing with
     * Locale.ROOT makes " World_Nether " equal to "world_nether", whatever the server's default
     * locale is. Stored names and names checked in blocksWorld both pass through here, so the
     * match ignores case and surrounding spaces.
     */
    static String normalizeWorldName(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Turns free-form text into a lowercase, hyphenated identifier, or returns the fallback when
     * the text can't be made to fit the pattern.
     */
    static String safeId(String raw, String fallback) {
        // Trims and lowercases, then maps spaces and underscores to hyphens, so "Main_Warehouse"
        // becomes "main-warehouse". Null is treated as empty, and the empty string then fails the
        // pattern.
        String normalized = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '-').replace('_', '-');
        // The pattern needs one leading letter or digit followed by 1 to 62 letters, digits or
        // hyphens, which gives a length of 2 to 63. "a" is too short and "wood.planks" has a
        // disallowed dot, so both fall back. A leading hyphen also fails.
        if (normalized.matches("[a-z0-9][a-z0-9-]{1,62}")) {
            return normalized;
        }
        // The fallback is returned exactly as passed, without being normalized or checked against
        // the pattern.
        return fallback;
    }

    /**
     * Builds the set of world names that blocksWorld reports as blocked, combining the built-in
     * list with the configured one.
     */
    private static Set<String> blockedWorlds(FileConfiguration config) {
        // The set is seeded with the built-in names, so configuration can only add worlds. Leaving
        // a default out of safety.blocked-worlds does not unblock it.
        Set<String> worlds = new LinkedHashSet<>(defaultBlockedWorlds());
        // getStringList yields an empty list when the key is absent, so in that case only the
        // defaults remain.
        for (String worldName : config.getStringList("safety.blocked-worlds")) {
            String normalized = normalizeWorldName(worldName);
            // Blank names are skipped, so the empty string never enters the set. As a result, a
            // null world name, which normalizes to "", never matches in blocksWorld.
            if (!normalized.isBlank()) {
                worlds.add(normalized);
            }
        }
        // The result is wrapped read-only, so the Safety record's set cannot be changed by code
        // that receives it.
        return Collections.unmodifiableSet(worlds);
    }

    /**
     * A fixed list of world names that is always blocked. The names are already lowercase, so they
     * match normalized lookups without passing through normalizeWorldName. Set.of returns an
     * immutable set whose iteration order is unspecified.
     */
    static Set<String> defaultBlockedWorlds() {
        return Set.of(
                "stormcourts_court",
                "stormcourts_jail",
                "crimereconstruction",
                "justaprankbro_scenes"
        );
    }

    /**
     * Reads a list of material names into a read-only, insertion-ordered set. An absent key gives
     * an empty set, and each name that Material.matchMaterial can't resolve is logged and skipped.
     */
    private static Set<Material> materialSet(FileConfiguration config, Logger logger, String path) {
        Set<Material> materials = new LinkedHashSet<>();
        for (String rawMaterial : config.getStringList(path)) {
            // A null list entry is turned into the empty string so matchMaterial gets a non-null
            // argument. The empty string resolves to nothing and so takes the warning path below.
            Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());
            if (material == null) {
                logger.warning("Ignoring invalid material in " + path + ": " + rawMaterial);
                continue;
            }
            // Repeated names collapse to one entry in the set.
            materials.add(material);
        }
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Returns a built-in material set that configuration can extend but never shrink.
     */
    private static Set<Material> materialSetWithDefaults(FileConfiguration config, Logger logger, String path, Set<Material> defaults) {
        // Passing true to contains ignores values that come only from configuration defaults, so
        // the built-in set is used unless the key is present in the loaded file itself.
        if (!config.contains(path, true)) {
            // When the key is absent, the defaults object itself is returned, without copying.
            return defaults;
        }
        // The defaults go first and the configured materials are added to them. An empty
        // configured list therefore still yields the full default set, and listing a default again
        // has no effect.
        Set<Material> materials = new LinkedHashSet<>(defaults);
        materials.addAll(materialSet(config, logger, path));
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Scans every Material constant once and collects natural terrain, fluids, crops, plants, ores
     * and raw ore blocks. CustomTemplates exposes this set as excludedMaterials. The scan runs on
     * each config load, and the result is read-only.
     */
    private static Set<Material> defaultCustomTemplateExcludedMaterials() {
        Set<Material> materials = new LinkedHashSet<>();
        for (Material material : Material.values()) {
            String name = material.name();
            // Some materials are compared by constant and others by their enum name. A string test
            // such as equals("SHORT_GRASS") simply fails to match when no constant has that name,
            // so it adds nothing. Suffix tests cover whole families: OAK_LEAVES matches _LEAVES
            // and RED_TULIP matches _TULIP. A name must both start with RAW_ and end with _BLOCK
            // to match, as RAW_IRON_BLOCK does.
            if (material == Material.GRASS_BLOCK
                    || material == Material.DIRT
                    || material == Material.COARSE_DIRT
                    || material == Material.ROOTED_DIRT
                    || material == Material.PODZOL
                    || material == Material.MYCELIUM
                    || material == Material.MOSS_BLOCK
                    || material == Material.STONE
                    || material == Material.DEEPSLATE
                    || material == Material.ANDESITE
                    || material == Material.DIORITE
                    || material == Material.GRANITE
                    || material == Material.TUFF
                    || material == Material.CALCITE
                    || material == Material.GRAVEL
                    || material == Material.SAND
                    || material == Material.RED_SAND
                    || material == Material.WATER
                    || material == Material.LAVA
                    || name.equals("SHORT_GRASS")
                    || name.equals("TALL_GRASS")
                    || name.equals("FERN")
                    || name.equals("LARGE_FERN")
                    || name.equals("DEAD_BUSH")
                    || name.equals("WHEAT")
                    || name.equals("CARROTS")
                    || name.equals("POTATOES")
                    || name.equals("BEETROOTS")
                    || name.equals("SUGAR_CANE")
                    || name.equals("BAMBOO")
                    || name.equals("CACTUS")
                    || name.equals("VINE")
                    || name.equals("SEAGRASS")
                    || name.equals("TALL_SEAGRASS")
                    || name.equals("KELP")
                    || name.equals("KELP_PLANT")
                    || name.endsWith("_ORE")
                    || name.endsWith("_DEEPSLATE_ORE")
                    || (name.startsWith("RAW_") && name.endsWith("_BLOCK"))
                    || name.endsWith("_LEAVES")
                    || name.endsWith("_SAPLING")
                    || name.endsWith("_FLOWER")
                    || name.endsWith("_TULIP")) {
                // A material that matches several tests is added only once, because the set
                // ignores duplicates.
                materials.add(material);
            }
        }
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Reads entity type names into a read-only set. Blank entries are skipped silently, while
     * unknown names are logged and skipped.
     */
    private static Set<EntityType> entityTypeSet(FileConfiguration config, Logger logger, String path) {
        Set<EntityType> types = new LinkedHashSet<>();
        for (String rawType : config.getStringList(path)) {
            // Null or whitespace-only entries are ignored without a warning, unlike names that are
            // present but unknown.
            if (rawType == null || rawType.isBlank()) {
                continue;
            }
            try {
                // The name is trimmed and uppercased, then resolved with the enum's valueOf. So
                // "zombie" becomes ZOMBIE, but "minecraft:zombie" is not an enum constant name and
                // throws.
                types.add(EntityType.valueOf(rawType.trim().toUpperCase(java.util.Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                // Catching the exception keeps one bad entry from aborting the whole list, and the
                // remaining entries are still read.
                logger.warning("Ignoring invalid entity type in " + path + ": " + rawType);
            }
        }
        return Collections.unmodifiableSet(types);
    }

    /**
     * Resolves one material setting that must be a block type, using the given fallback when the
     * value is missing or unusable.
     */
    private static Material materialInConfig(FileConfiguration config, Logger logger, String path, Material fallback) {
        String rawMaterial = config.getString(path);
        // A missing or blank value uses the fallback without logging, since that case is treated
        // as "not configured".
        if (rawMaterial == null || rawMaterial.isBlank()) {
            return fallback;
        }
        // The raw string is passed without trimming, unlike in the set and map helpers.
        Material material = Material.matchMaterial(rawMaterial);
        // The value must resolve to a material that reports isBlock. A name that resolves only to
        // an item is rejected in the same way as an unknown name, and the warning names the
        // fallback.
        if (material == null || !material.isBlock()) {
            logger.warning("Invalid material in " + path + ": " + rawMaterial + ". Using " + fallback + ".");
            return fallback;
        }
        return material;
    }

    /**
     * Reads a section of name-to-count pairs, such as the initial resource stock, keyed by
     * normalized group id.
     */
    private static Map<String, Integer> intMap(FileConfiguration config, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        // A missing section gives an empty immutable map, so callers never receive null.
        if (section == null) {
            return Map.of();
        }
        Map<String, Integer> values = new LinkedHashMap<>();
        // getKeys(false) returns only the section's direct children, so nested subsections are
        // read as single keys rather than flattened.
        for (String key : section.getKeys(false)) {
            // Counts are floored at zero, and a value that isn't a number reads as the default 0.
            // For example, "Oak_Logs: -5" is stored as "oak-logs" with 0, and "stone: 40" as
            // "stone" with 40.
            values.put(normalizeGroup(key), Math.max(0, section.getInt(key, 0)));
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Reads a section that maps each group name to one material, keeping only entries whose
     * material resolves.
     */
    private static Map<String, Material> materialMap(FileConfiguration config, Logger logger, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return Map.of();
        }
        Map<String, Material> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            // getString with the "" default covers a missing value, and the null check after it
            // still guards the matchMaterial call.
            String rawMaterial = section.getString(key, "");
            Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());
            if (material == null) {
                logger.warning("Ignoring invalid representative material in " + path + "." + key + ": " + rawMaterial);
                continue;
            }
            // The group key is normalized only after the material is accepted, so an invalid entry
            // never replaces an earlier valid one that shares the same normalized key.
            values.put(normalizeGroup(key), material);
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Reads a section that maps each group name to a list of materials, building one read-only set
     * per group.
     */
    private static Map<String, Set<Material>> groupMap(FileConfiguration config, Logger logger, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return Map.of();
        }
        Map<String, Set<Material>> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Set<Material> materials = new LinkedHashSet<>();
            // getStringList gives an empty list when the key holds a single value instead of a
            // list, and that group is then dropped below.
            for (String rawMaterial : section.getStringList(key)) {
                Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial.trim());
                if (material == null) {
                    logger.warning("Ignoring invalid material in " + path + "." + key + ": " + rawMaterial);
                    continue;
                }
                materials.add(material);
            }
            // A group with no resolvable materials is left out entirely, so consumers never see an
            // empty group.
            if (!materials.isEmpty()) {
                // Each inner set is wrapped read-only before being stored. With the outer wrapper,
                // neither level of the map can be changed.
                values.put(normalizeGroup(key), Collections.unmodifiableSet(materials));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Reads an int setting and accepts it only within inclusive bounds, returning the fallback
     * otherwise.
     */
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        // A missing or non-numeric key returns the fallback directly. The fallback is not
        // range-checked itself, so each call site's default must already lie in its bounds.
        int value = config.getInt(path, fallback);
        // Both bounds are inclusive. With a range of 0 to 64, the values 0 and 64 pass and 65
        // fails.
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            // An out-of-range value is replaced by the default, not clamped to the nearest bound.
            return fallback;
        }
        return value;
    }

    /**
     * Applies a hard ceiling after the general 1 to 64 range check. With a fallback and maximum of
     * 6, a setting of 20 passes the range check and is reduced to 6 without a warning. A setting
     * of 100 or 0 fails the range check, logs a warning and also ends up as 6.
     */
    private static int workerCap(FileConfiguration config, Logger logger, String path, int fallback, int maximum) {
        return Math.min(maximum, intInRange(config, logger, path, fallback, 1, 64));
    }

    /**
     * Works like workerCap but allows zero, so a role can be switched off. For scouts, whose
     * maximum is 1, a setting of 0 stays 0 and a setting of 3 becomes 1 without a warning.
     */
    private static int workerRoleCap(FileConfiguration config, Logger logger, String path, int fallback, int maximum) {
        return Math.min(maximum, intInRange(config, logger, path, fallback, 0, 64));
    }

    /**
     * Long counterpart of intInRange, used for tick counts. At 20 ticks per second, the common
     * upper bound of 20 × 60 × 60 = 72000 ticks is one hour.
     */
    private static long ticksInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid tick value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Reads a decimal setting and accepts it only within inclusive bounds, returning the fallback
     * otherwise.
     */
    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // The isFinite test comes first because NaN fails both comparisons and would otherwise be
        // accepted. Infinity would fail the range check anyway, but it is rejected here as well.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Validates a duration against bounds given in seconds and returns it in milliseconds. The
     * fallback is converted in the same way, so callers always receive milliseconds.
     */
    private static long secondsToMillis(FileConfiguration config, Logger logger, String path, double fallbackSeconds, double minimumSeconds, double maximumSeconds) {
        double seconds = config.getDouble(path, fallbackSeconds);
        // The bounds apply to the seconds value before conversion. For example, a minimum of 0.1
        // seconds means 100 milliseconds is the smallest result.
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > maximumSeconds) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            // Math.round rounds to the nearest millisecond, so a default of 2.5 seconds becomes
            // 2500.
            return Math.round(fallbackSeconds * 1000.0D);
        }
        // A configured 0.25 seconds becomes 250 and 900 seconds becomes 900000. The result fits
        // comfortably in a long for every bound used here.
        return Math.round(seconds * 1000.0D);
    }

    /**
     * Returns the trimmed value when it has any visible text, or the fallback otherwise.
     */
    private static String nonBlank(String value, String fallback) {
        // Only configured values are trimmed, and fallbacks are returned untouched. The default
        // message prefix keeps its trailing space, while a configured prefix loses any trailing
        // space.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Holds the database settings after the backend correction above, plus the autosave interval
     * in ticks.
     */
    public record Storage(DatabaseStorageSettings database, long autosaveIntervalTicks) {}

    /**
     * Planning limits for each village. The scan interval is in ticks, and the employed ratio is a
     * fraction from 0 to 1.
     */
    public record Planning(
            boolean enabled,
            long scanIntervalTicks,
            int bedBuffer,
            double minimumEmployedRatioBeforeJobFocus,
            int maxActiveProjectsPerVillage,
            int maxQueuedProjectsPerVillage,
            int maxVillageRadiusBlocks,
            boolean learnTemplatesAutomatically,
            boolean preferMissingProfessions
    ) {}

    /**
     * Template sourcing and size limits. minCopiedBlocks and maxCopiedBlocks are validated
     * independently of each other.
     */
    public record Templates(
            TemplateSource source,
            int minCopiedBlocks,
            int maxCopiedBlocks,
            boolean generatedFallbacks,
            int defaultHouseBeds,
            boolean includePaths,
            CopiedTemplates copied,
            TemplateValidation validation,
            CustomTemplates custom
    ) {}

    /**
     * Two flags for copied templates, both read with plain getBoolean defaults.
     */
    public record CopiedTemplates(boolean enabled, boolean requireQuality) {}

    /**
     * Thresholds for accepting a template. The two ratios are fractions from 0 to 1, and minBlocks
     * is a block count.
     */
    public record TemplateValidation(int minBlocks, double maxStairWallRatio, double maxFarmPathRatio) {}

    /**
     * Limits for custom templates. folder always holds non-blank, trimmed text, and
     * excludedMaterials always contains the built-in excluded set plus any configured additions.
     */
    public record CustomTemplates(
            boolean enabled,
            String folder,
            int minBlocks,
            int maxSelectionVolume,
            int maxSavedBlocks,
            int maxAirClears,
            int detectionRadiusBlocks,
            int detectionVerticalRadiusBlocks,
            int detectionSeedRadiusBlocks,
            int previewSeconds,
            boolean autoPlanningEnabled,
            Set<Material> excludedMaterials
    ) {}

    /**
     * Groups all construction settings. intervalTicks is a tick count between 1 and 1200, and the
     * nested records cover workers, logistics, scaffolding and the other building subsystems.
     */
    public record Building(
            boolean enabled,
            long intervalTicks,
            int blocksPerCycle,
            boolean particles,
            boolean sounds,
            Diagnostics diagnostics,
            Performance performance,
            Population population,
            Workers workers,
            Worksites worksites,
            Boats boats,
            Scaffolding scaffolding,
            ChunkLoading chunkLoading,
            Paths paths,
            Warehouse warehouse,
            Logistics logistics,
            VillagerSafety safety
    ) {}

    /**
     * Population thresholds. The grace and census-cache fields are in milliseconds.
     * localBuilderPopulationDivisor is at least 1, so it is never zero.
     */
    public record Population(
            int homeReserveVillagers,
            long newVillagerGraceMillis,
            int minimumPopulationForRemoteGrowth,
            int localBuilderPopulationDivisor,
            int remoteCoreBufferBlocks,
            long censusCacheMillis
    ) {}

    /**
     * stallWarningMillis comes from seconds limited to 5 through 3600, giving 5000 to 3,600,000
     * milliseconds.
     */
    public record Diagnostics(long stallWarningMillis, boolean progressLogEnabled) {}

    /**
     * Per-cycle and per-tick work budgets. The time limits are kept in milliseconds and converted
     * to nanoseconds on demand.
     */
    public record Performance(
            double maxMillisPerBuildCycle,
            int placementChecksPerCycle,
            double maintenanceMaxMillisPerTick,
            int maintenanceStepsPerTick,
            int pathCandidateScanPerCycle,
            int retargetCandidateScanPerCycle
    ) {
        /**
         * Converts the millisecond budget to nanoseconds, truncating any fraction. The default of
         * 2.0 ms gives 2,000,000. The lower bound of 1 keeps the budget positive whatever value
         * the record holds.
         */
        public long maxNanosPerBuildCycle() {
            return Math.max(1L, (long) (this.maxMillisPerBuildCycle * 1_000_000.0D));
        }

        /**
         * Uses the same conversion as maxNanosPerBuildCycle. The default of 0.75 ms gives 750,000
         * nanoseconds.
         */
        public long maintenanceMaxNanosPerTick() {
            return Math.max(1L, (long) (this.maintenanceMaxMillisPerTick * 1_000_000.0D));
        }
    }

    /**
     * Worker behaviour settings. The *Millis fields are durations converted from seconds, and
     * radii are whole blocks. maxActiveWorkersPerVillage is between 1 and 6, and the remote and
     * local builder caps are between 0 and 6.
     */
    public record Workers(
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
            long noPlacementTimeoutMillis,
            long noApproachProgressMillis,
            int maxTargetRetriesBeforeSkip,
            boolean survivalFirst,
            int hostileDetectionRadiusBlocks,
            int targetHostileRadiusBlocks,
            long dangerCooldownMillis,
            boolean avoidWaterRoutes,
            Set<EntityType> extraHostileEntityTypes,
            int maxScoutsPerVillage,
            int maxRemoteBuildersPerVillage,
            int maxLocalBuildersPerVillage,
            long pathRefreshMillis,
            int homeLeashRadiusBlocks,
            boolean persistOriginVillage,
            boolean idleHomeLeashEnabled,
            int idleHomeLeashRadiusBlocks,
            boolean idleHomeLeashAllowWaterCrossings,
            int maxSafeDropBlocks,
            int siteActionBufferBlocks
    ) {
        /**
         * Squares the reach so callers can compare it against squared distances without taking a
         * square root. A reach of 3.5 blocks gives 12.25.
         */
        public double reachDistanceSquared() {
            return this.reachDistanceBlocks * this.reachDistanceBlocks;
        }
    }

    /**
     * Radii used when registering village parts as worksites: horizontal 8 to 256 blocks and
     * vertical 4 to 128.
     */
    public record Worksites(boolean registerVillageParts, int partRadiusBlocks, int verticalRadiusBlocks) {}

    /**
     * Boat travel settings. speedBlocksPerTick is the configured per-second speed divided by 20
     * after validation, so the default of 3.0 becomes 0.15, and the accepted 1 to 10 per second
     * becomes 0.05 to 0.5 per tick. maxRideMillis comes from seconds.
     */
    public record Boats(
            boolean enabled,
            int maxActiveBoatsPerVillage,
            int minWaterBlocksToUseBoat,
            int shoreSearchRadiusBlocks,
            double speedBlocksPerTick,
            double arrivalDistanceBlocks,
            long maxRideMillis,
            long tickIntervalTicks
    ) {
        /**
         * Squared arrival radius for comparison with squared distances. The default of 2.0 blocks
         * gives 4.0.
         */
        public double arrivalDistanceSquared() {
            return this.arrivalDistanceBlocks * this.arrivalDistanceBlocks;
        }
    }

    /**
     * Scaffolding settings. Both material fields are guaranteed block types, since
     * materialInConfig falls back to SCAFFOLDING or LADDER otherwise. expireAfterMillis covers 10
     * seconds up to 24 hours.
     */
    public record Scaffolding(
            boolean enabled,
            Material material,
            Material ladderMaterial,
            int maxTemporaryBlocksPerVillage,
            int maxHeight,
            boolean cleanup,
            boolean protectOwned,
            SupportDropPolicy dropPolicy,
            int maxActiveTowersPerVillage,
            boolean reuseTowers,
            long expireAfterMillis,
            int minHeightRequiringScaffold,
            int maxRouteFailuresBeforeColumnReject
    ) {}

    /**
     * Chunk-loading limits per village and in total. The default stalled release of 900 seconds is
     * stored as 900000 milliseconds.
     */
    public record ChunkLoading(
            boolean enabled,
            int maxLoadedChunksPerVillage,
            int maxLoadedChunksTotal,
            long releaseDelayMillis,
            long stalledReleaseMillis,
            int villageAnchorRadiusChunks,
            int maxNextStepTicketChunks
    ) {}

    /**
     * Path-building settings. Both width fields are limited to 2 or 3 blocks, and lights holds the
     * lamp spacing and the number of lights allowed per project.
     */
    public record Paths(
            boolean fastLaneEnabled,
            int fastLaneBlocksPerCycle,
            boolean preferNearActiveWorksite,
            int maxSupportDepth,
            boolean skipUnsafeGaps,
            boolean networkEnabled,
            int branchWidthBlocks,
            int mainWidthBlocks,
            int routeSearchRadiusBlocks,
            int routeNodeBudgetPerCycle,
            int pathBlocksPerCycle,
            boolean cleanupOwnedOrphanPaths,
            int maxOrphanCleanupPerCycle,
            PathLights lights
    ) {}

    /**
     * Light spacing is between 4 and 64 blocks. maxPerProject may be 0, which allows no lights.
     */
    public record PathLights(
            boolean enabled,
            int spacingBlocks,
            int maxPerProject
    ) {}

    /**
     * Warehouse settings. templateId always matches the safeId pattern, because an unusable
     * configured id falls back to "warehouse".
     */
    public record Warehouse(
            boolean enabled,
            String templateId,
            int maxPerVillage,
            boolean storageEnabled,
            int maxChestsPerVillage,
            boolean preferBarrelsForNewTemplates,
            boolean convertEmptyOwnedChestsToBarrels,
            boolean convertOwnedBarrelsToChests,
            boolean showDepositEffects
    ) {}

    /**
     * Logistics settings. The time fields are milliseconds, distances are blocks, and
     * villagerInventoryDepositMinItems ranges up to 64 × 36 = 2304 items.
     */
    public record Logistics(
            boolean enabled,
            int maxActiveTransfersTotal,
            int maxActiveTransfersPerVillage,
            int sourceReservePerGroup,
            long transferTimeoutMillis,
            boolean villagerInventoryDepositEnabled,
            long villagerInventoryDepositIntervalMillis,
            int villagerInventoryDepositMaxVillagersPerCycle,
            int villagerInventoryDepositFullEmptySlots,
            int villagerInventoryDepositMaxStacksPerVillager,
            boolean villagerInventoryDepositRequireFull,
            int villagerInventoryDepositMinItems,
            long villagerInventoryDepositSuccessCooldownMillis,
            long villagerInventoryDepositFailedCooldownMillis,
            int villagerInventoryDepositMaxActivePerVillage,
            double villagerInventoryDepositArrivalDistanceBlocks,
            boolean nmsEnabled,
            boolean nmsVillagerInventoryEnabled,
            boolean nmsBrainControlEnabled,
            boolean forceResourcePickupEnabled,
            boolean debugPathParticles,
            boolean resourceCollectionEnabled,
            boolean collectWhenResourceModeInfinite,
            long resourceCollectionIntervalMillis,
            int resourceCollectionRadiusBlocks,
            int resourceCollectionVerticalRadiusBlocks,
            long resourceCollectionPlayerGraceMillis,
            int resourceCollectionMaxVillagersPerCycle,
            int resourceCollectionMaxItemsPerCycle,
            double resourceCollectionArrivalDistanceBlocks,
            long resourceCollectionPathRefreshMillis,
            long resourceCollectionTimeoutMillis,
            long resourceCollectionCargoTimeoutMillis,
            long resourceCollectionRecentDropTrackingMillis,
            long resourceCollectionPathFailureCooldownMillis,
            int warehouseAccessSearchRadiusBlocks
    ) {
        // Squared deposit arrival distance for comparison with squared distances. The default of
        // 2.25 blocks gives 5.0625.
        public double villagerInventoryDepositArrivalDistanceSquared() {
            return this.villagerInventoryDepositArrivalDistanceBlocks * this.villagerInventoryDepositArrivalDistanceBlocks;
        }
    }

    /**
     * Villager shelter settings. They mix tick-based fields (the scan interval and door delay)
     * with millisecond fields (recovery and retry cooldown), so each needs the matching time
     * source.
     */
    public record VillagerSafety(
            boolean villagerShelterEnabled,
            long shelterScanIntervalTicks,
            int hostileAlertRadiusBlocks,
            int minimumHostileDistanceBlocks,
            int shelterSearchRadiusBlocks,
            double panicSpeed,
            boolean closeDoorsBehindVillagers,
            long doorCloseDelayTicks,
            int maxShelterVillagersPerTick,
            long recoveryMillis,
            boolean warehouseAsShelterEnabled,
            boolean requireHostileLineOfSight,
            long shelterRetryCooldownMillis,
            int maxShelterTargetVerticalDifferenceBlocks,
            boolean hostileSpawnProtectionEnabled,
            int hostileSpawnProtectionRadiusBlocks,
            int hostileSpawnProtectionVerticalRadiusBlocks
    ) {}

    /**
     * Safety rules. blockedWorlds holds normalized names that always include the built-in list,
     * and the two material sets are read-only and may be empty.
     */
    public record Safety(
            Set<String> blockedWorlds,
            boolean protectNonEmptyContainers,
            Set<Material> protectedMaterials,
            Set<Material> replaceableMaterials
    ) {
        /**
         * Normalizes the queried name in the same way as the stored ones. So " World " matches the
         * entry "world", and null matches nothing.
         */
        public boolean blocksWorld(String worldName) {
            return blockedWorlds.contains(normalizeWorldName(worldName));
        }
    }

    /**
     * Cleanup settings. rollbackRetentionMillis comes from seconds between 60 and one year, with a
     * default of 86400 seconds stored as 86,400,000 milliseconds.
     */
    public record Cleanup(
            boolean rollbackOldProjectsOnUpgrade,
            long rollbackRetentionMillis,
            double orphanItemRadiusBlocks,
            int rollbackBlocksPerTick,
            double maxMillisPerTick,
            boolean loadUnloadedChunks
    ) {
        /**
         * Squared orphan-item radius for comparison with squared distances. The default of 12
         * blocks gives 144.
         */
        public double orphanItemRadiusSquared() {
            return this.orphanItemRadiusBlocks * this.orphanItemRadiusBlocks;
        }

        /**
         * Converts the per-tick cleanup budget to nanoseconds, truncating with a floor of 1. The
         * default of 2.0 ms gives 2,000,000.
         */
        public long maxNanosPerTick() {
            return Math.max(1L, (long) (this.maxMillisPerTick * 1_000_000.0D));
        }
    }

    /**
     * Resource settings. The three maps are keyed by normalized group ids, are read-only and are
     * empty when their section is missing.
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
         * Builds the resources record through the same helpers as the outer fromConfig, so it
         * follows the same log-and-default rules.
         */
        static Resources fromConfig(FileConfiguration config, Logger logger) {
            // The mode string goes to ResourceMode.parse with INFINITE as its fallback, along with
            // the logger and key path.
            return new Resources(
                    ResourceMode.parse(config.getString("resources.mode", "infinite"), ResourceMode.INFINITE, logger, "resources.mode"),
                    intMap(config, "resources.initial-stock"),
                    intInRange(config, logger, "resources.trade-amount", 16, 1, 64),
                    intInRange(config, logger, "resources.max-trades-per-villager", 5, 0, 16),
                    nonBlank(config.getString("resources.receipt-name"), "Village Growth Supplies"),
                    materialMap(config, logger, "resources.group-representatives"),
                    groupMap(config, logger, "resources.groups")
            );
        }
    }

    /**
     * User-facing message texts. Each one is non-blank after loading and keeps the color codes
     * exactly as written.
     */
    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String unknownVillage,
            String reloaded,
            String saved,
            String saveFailed
    ) {}
}
