/*
 * Turns a Bukkit FileConfiguration into one record of the plugin's options, built once by
 * fromConfig and then only read. Numeric options read here go through small range helpers that log
 * a warning and use the built-in default instead of failing, so a bad value never stops loading.
 * Entity types, materials and the world-list mode are matched by name and fall back the same way.
 * Collections are wrapped as unmodifiable before they are stored. The finished record answers
 * per-world and per-type health lookups, and the nested Messages record holds the chat text with
 * its defaults.
 */
package dev.thunder.minecraftplugins.bodyguard;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * The components hold values already checked by fromConfig; the record has no compact constructor,
 * so an instance built directly with the canonical constructor gets no range or fallback checks.
 */
public record BodyguardSettings(
        boolean enabled,
        int maxBodyguardsPerPlayer,
        WorldListMode worldListMode,
        Set<String> worldNames,
        EntityType defaultType,
        Set<EntityType> allowedTypes,
        boolean fakePlayersEnabled,
        EntityType fakePlayerControllerType,
        boolean hideFakePlayerController,
        boolean requireNpcsPluginForFakePlayers,
        boolean fakePlayerFallbackToMobController,
        String defaultName,
        boolean cleanupOnDisable,
        boolean despawnWhenOwnerOffline,
        boolean invulnerable,
        boolean preventSunlightBurning,
        boolean removeDrops,
        boolean nameVisible,
        int maxNameLength,
        Map<EntityType, Double> healthByType,
        Material humanoidHelmet,
        Material humanoidChestplate,
        Material humanoidMainHand,
        Material pillagerMainHand,
        Material skeletonMainHand,
        double targetRadius,
        double minimumRadius,
        double maximumRadius,
        double teleportDistance,
        long updateIntervalTicks,
        double followSpeed,
        boolean disableCollision,
        double preferredAngleDegrees,
        boolean hardRepositionWhenTooClose,
        double personalSpaceRadius,
        double viewBlockingDistance,
        double viewBlockingDotThreshold,
        boolean combatEnabled,
        BodyguardMode defaultMode,
        double combatTargetRadius,
        long retargetIntervalTicks,
        boolean attackHostileMobs,
        boolean attackMobsTargetingOwner,
        boolean attackNeutralMobsTargetingOwner,
        boolean attackPlayers,
        AggressiveTargetMode aggressiveTargetMode,
        boolean forceAttackWhenClose,
        double forceAttackRange,
        boolean friendlyFire,
        long hostileMemoryMillis,
        double minimumFinalDamage,
        boolean ignoreCreativePlayers,
        boolean ignoreSpectatorPlayers,
        Set<EntityType> additionalHostileTypes,
        boolean lifesaverEnabled,
        long lifesaverMemoryMillis,
        double lifesaverCriticalHealthThreshold,
        boolean lifesaverIncludeAbsorption,
        boolean lifesaverFallbackMessageIfUnavailable,
        DatabaseStorageSettings storage,
        long storageSaveIntervalTicks,
        boolean storageSaveAfterMutations,
        boolean restoreDespawnedOnJoin,
        boolean restoreMissingActiveBodyguards,
        Messages messages
) {
    // Values that other values depend on are read first: allowed types before the default type,
    // and target radius before personal space radius. The constructor call then passes its
    // arguments in component order, and many neighbours are plain booleans or doubles, so two
    // swapped arguments would still compile.
    public static BodyguardSettings fromConfig(FileConfiguration config, Logger logger) {
        Set<EntityType> configuredAllowedTypes = parseEntityTypes(config, logger, "bodyguards.allowed-types");
        // An empty result, from a missing key or from a list where every entry failed to parse,
        // becomes wolf plus vindicator. allowedTypes is therefore never empty, which the
        // iterator().next() call below depends on.
        Set<EntityType> allowedTypes = configuredAllowedTypes.isEmpty()
                ? Set.of(EntityType.WOLF, EntityType.VINDICATOR)
                : configuredAllowedTypes;
        EntityType configuredDefaultType = parseEntityType(
                config.getString("bodyguards.default-type", "wolf"), EntityType.WOLF, logger, "bodyguards.default-type"
        );
        // A default type that is not in the allowed set is replaced by the first element the set
        // yields. For a parsed EnumSet that is the lowest enum constant; for the Set.of fallback
        // the iteration order is unspecified.
        EntityType defaultType = allowedTypes.contains(configuredDefaultType) ? configuredDefaultType : allowedTypes.iterator().next();
        EntityType fakePlayerControllerType = parseEntityType(
                config.getString("bodyguards.fake-player.controller-type", "vindicator"),
                EntityType.VINDICATOR,
                logger,
                "bodyguards.fake-player.controller-type"
        );
        double targetRadius = doubleInRange(config, logger, "follow.target-radius", 2.75D, 0.5D, 16.0D);
        // The upper bound is targetRadius minus 0.1, never below 0.1, and the default is the
        // smaller of 1.8 and that bound. With targetRadius 2.75 the bound is 2.65 and the default
        // is 1.8. With targetRadius 0.5 both the bound and the default are 0.4, so a configured
        // 1.0 is out of range and becomes 0.4.
        double personalSpaceRadius = doubleInRange(config, logger, "follow.personal-space-radius", Math.min(1.8D, Math.max(0.1D, targetRadius - 0.1D)), 0.1D, Math.max(0.1D, targetRadius - 0.1D));

        // Apart from personal space, each range check looks at one key alone, so minimum-radius,
        // maximum-radius and target-radius are not compared with each other. An unrecognised
        // combat.default-mode becomes DEFENSIVE.
        return new BodyguardSettings(
                config.getBoolean("enabled", true),
                intInRange(config, logger, "limits.max-bodyguards-per-player", 1, 1, 20),
                parseWorldListMode(config.getString("worlds.mode", "blacklist"), logger),
                parseWorldNames(config),
                defaultType,
                allowedTypes,
                config.getBoolean("bodyguards.fake-player.enabled", true),
                fakePlayerControllerType,
                config.getBoolean("bodyguards.fake-player.hide-controller-mob", true),
                config.getBoolean("bodyguards.fake-player.require-npcs-plugin", true),
                config.getBoolean("bodyguards.fake-player.fallback-to-mob-controller", false),
                nonBlank(config.getString("bodyguards.default-name"), "{owner}'s Bodyguard"),
                config.getBoolean("bodyguards.cleanup-on-disable", false),
                config.getBoolean("bodyguards.despawn-when-owner-offline", true),
                config.getBoolean("bodyguards.invulnerable", false),
                config.getBoolean("bodyguards.prevent-sunlight-burning", true),
                config.getBoolean("bodyguards.remove-drops", true),
                config.getBoolean("bodyguards.name-visible", true),
                intInRange(config, logger, "bodyguards.max-name-length", 32, 8, 96),
                parseHealthByType(config, logger),
                material(config, logger, "bodyguards.equipment.humanoid-helmet", Material.IRON_HELMET),
                material(config, logger, "bodyguards.equipment.humanoid-chestplate", Material.IRON_CHESTPLATE),
                material(config, logger, "bodyguards.equipment.humanoid-main-hand", Material.IRON_SWORD),
                material(config, logger, "bodyguards.equipment.pillager-main-hand", Material.CROSSBOW),
                material(config, logger, "bodyguards.equipment.skeleton-main-hand", Material.BOW),
                targetRadius,
                doubleInRange(config, logger, "follow.minimum-radius", 2.0D, 0.1D, 16.0D),
                doubleInRange(config, logger, "follow.maximum-radius", 9.0D, 1.0D, 64.0D),
                doubleInRange(config, logger, "follow.teleport-distance", 32.0D, 4.0D, 512.0D),
                longInRange(config, logger, "follow.update-interval-ticks", 10L, 1L, 1_200L),
                doubleInRange(config, logger, "follow.speed", 1.25D, 0.1D, 4.0D),
                config.getBoolean("follow.disable-collision", true),
                doubleInRange(config, logger, "follow.preferred-angle-degrees", 135.0D, -180.0D, 180.0D),
                config.getBoolean("follow.hard-reposition-when-too-close", true),
                personalSpaceRadius,
                doubleInRange(config, logger, "follow.view-blocking-distance", 4.0D, 0.0D, 32.0D),
                doubleInRange(config, logger, "follow.view-blocking-dot-threshold", 0.15D, -1.0D, 1.0D),
                config.getBoolean("combat.enabled", true),
                BodyguardMode.parse(config.getString("combat.default-mode", "defensive")).orElse(BodyguardMode.DEFENSIVE),
                doubleInRange(config, logger, "combat.target-radius", 18.0D, 1.0D, 64.0D),
                longInRange(config, logger, "combat.retarget-interval-ticks", 10L, 1L, 1_200L),
                config.getBoolean("combat.attack-hostile-mobs", true),
                config.getBoolean("combat.attack-mobs-targeting-owner", true),
                config.getBoolean("combat.attack-neutral-mobs-targeting-owner", true),
                config.getBoolean("combat.attack-players", false),
                AggressiveTargetMode.parse(config.getString("combat.aggressive-target-mode", "closest_to_owner")),
                config.getBoolean("combat.force-attack-when-close", true),
                doubleInRange(config, logger, "combat.force-attack-range", 3.0D, 1.0D, 16.0D),
                config.getBoolean("combat.friendly-fire", false),
                secondsToMillis(config, logger, "combat.hostile-memory-seconds", 15.0D, 1.0D),
                doubleInRange(config, logger, "combat.minimum-final-damage", 0.1D, 0.0D, 1_000.0D),
                config.getBoolean("combat.ignore-creative-players", true),
                config.getBoolean("combat.ignore-spectator-players", true),
                parseEntityTypes(config, logger, "combat.additional-hostile-entity-types"),
                config.getBoolean("lifesaver.enabled", true),
                secondsToMillis(config, logger, "lifesaver.memory-seconds", 15.0D, 1.0D),
                doubleInRange(config, logger, "lifesaver.critical-health-threshold", 4.0D, 0.0D, 1_000.0D),
                config.getBoolean("lifesaver.include-absorption", true),
                config.getBoolean("lifesaver.fallback-message-if-unavailable", true),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "bodyguards.db", "bodyguard_", "minecraft_plugins"),
                longInRange(config, logger, "storage.save-interval-ticks", 1_200L, 100L, 36_000L),
                config.getBoolean("storage.save-after-mutations", true),
                config.getBoolean("storage.restore-despawned-on-join", true),
                config.getBoolean("storage.restore-missing-active-bodyguards", false),
                Messages.fromConfig(config)
        );
    }

    // World names are stored in lower case, so the argument is lower-cased with the ROOT locale to
    // make the match case-insensitive. In WHITELIST mode only listed worlds pass; otherwise every
    // world except the listed ones passes. With an empty list, whitelist mode blocks all worlds
    // and blacklist mode allows all of them.
    public boolean worldAllowed(String worldName) {
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));
        return worldListMode == WorldListMode.WHITELIST ? listed : !listed;
    }

    // parseHealthByType stores only positive values, so a result of 0.0 means no positive health
    // was configured for that type.
    public double healthFor(EntityType type) {
        return healthByType.getOrDefault(type, 0.0D);
    }

    // A missing bodyguards.health section gives an empty map. Each key is matched as an entity
    // type with no fallback, and a key that does not parse is logged and skipped. The value is
    // read through doubleInRange with a default of 0, so zero, negative or values over 1000 are
    // not stored. For example, "iron-golem: 100" is stored as IRON_GOLEM mapped to 100.0, while
    // "zombie: 2000" logs a warning and is left out.
    private static Map<EntityType, Double> parseHealthByType(FileConfiguration config, Logger logger) {
        EnumMap<EntityType, Double> values = new EnumMap<>(EntityType.class);
        String path = "bodyguards.health";
        if (!config.isConfigurationSection(path)) {
            return Collections.unmodifiableMap(values);
        }
        for (String key : config.getConfigurationSection(path).getKeys(false)) {
            EntityType type = parseEntityType(key, null, logger, path + "." + key);
            if (type == null) {
                continue;
            }
            double health = doubleInRange(config, logger, path + "." + key, 0.0D, 0.0D, 1_000.0D);
            if (health > 0.0D) {
                values.put(type, health);
            }
        }
        return Collections.unmodifiableMap(values);
    }

    // Bukkit's getStringList returns an empty list for a missing key, so the result can be empty.
    // Entries that do not parse are logged and dropped, and duplicates collapse in the EnumSet.
    private static Set<EntityType> parseEntityTypes(FileConfiguration config, Logger logger, String path) {
        EnumSet<EntityType> types = EnumSet.noneOf(EntityType.class);
        for (String rawType : config.getStringList(path)) {
            EntityType type = parseEntityType(rawType, null, logger, path);
            if (type != null) {
                types.add(type);
            }
        }
        return Collections.unmodifiableSet(types);
    }

    // Before the enum lookup the name is trimmed, upper-cased with the ROOT locale, and has its
    // hyphens turned into underscores, so " cave-spider" becomes CAVE_SPIDER. A null or blank name
    // returns the fallback without a warning. An unknown name logs a warning and returns the
    // fallback, which callers parsing lists and health keys set to null.
    private static EntityType parseEntityType(String rawType, EntityType fallback, Logger logger, String path) {
        String normalized = rawType == null ? "" : rawType.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (normalized.isEmpty()) {
            return fallback;
        }
        try {
            return EntityType.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid entity type in " + path + ": " + rawType + ".");
            return fallback;
        }
    }

    // When the key is missing, the default name is the fallback's own enum name. A null string is
    // replaced with an empty one so matchMaterial always gets a name; any name it cannot match
    // logs a warning and returns the fallback.
    private static Material material(FileConfiguration config, Logger logger, String path, Material fallback) {
        String rawMaterial = config.getString(path, fallback.name());
        Material material = Material.matchMaterial(rawMaterial == null ? "" : rawMaterial);
        if (material == null) {
            logger.warning("Invalid material in " + path + ": " + rawMaterial + ". Using " + fallback + ".");
            return fallback;
        }
        return material;
    }

    // Blank entries are skipped, and the rest are trimmed and lower-cased to match how
    // worldAllowed looks names up. Names that differ only in case or surrounding spaces collapse
    // into one entry.
    private static Set<String> parseWorldNames(FileConfiguration config) {
        Set<String> names = new HashSet<>();
        for (String worldName : config.getStringList("worlds.list")) {
            if (!worldName.isBlank()) {
                names.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(names);
    }

    // Uses the same normalisation as entity types, so "white-list" would look up WHITE_LIST. A
    // null mode becomes an empty name, which valueOf rejects. That case, like any unknown name,
    // logs a warning and falls back to BLACKLIST.
    private static WorldListMode parseWorldListMode(String rawMode, Logger logger) {
        String normalized = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return WorldListMode.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + rawMode + "'. Using BLACKLIST.");
            return WorldListMode.BLACKLIST;
        }
    }

    // Both bounds are inclusive, and an out-of-range value is replaced with the fallback rather
    // than clamped to the nearest bound. For example, a max-bodyguards-per-player of 50 against
    // the range 1 to 20 logs a warning and yields 1, not 20.
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Works like intInRange for tick counts. For example, an update interval of 0 is below the
    // minimum of 1, so it logs a warning and becomes 10.
    private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // The isFinite check comes first because NaN fails both the less-than and greater-than
    // comparisons, so without it NaN would pass the range test. Infinities are rejected the same
    // way. For example, a teleport distance of 1000 is above 512 and becomes 32.0.
    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // The lower bound comes from the caller and the upper bound is fixed at 86400 seconds. The
    // result is rounded to the nearest millisecond: 15 seconds gives 15000 and 2.5 gives 2500. A
    // value of 0.5 against a minimum of 1 logs a warning and gives the fallback, 15000.
    private static long secondsToMillis(FileConfiguration config, Logger logger, String path, double fallbackSeconds, double minimumSeconds) {
        double seconds = config.getDouble(path, fallbackSeconds);
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > 86_400.0D) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            return Math.round(fallbackSeconds * 1_000.0D);
        }
        return Math.round(seconds * 1_000.0D);
    }

    // A null or whitespace-only value is replaced with the fallback. A non-blank value is returned
    // as given, without trimming.
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    // Holds raw message text read from the messages section; nothing here substitutes the
    // brace-delimited tokens that appear in the defaults or formats the text in any other way.
    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String disabled,
            String worldDisabled,
            String unknownType,
            String fakePlayerUnavailable,
            String fakePlayerFallback,
            String limitReached,
            String spawned,
            String dismissed,
            String recalled,
            String modeSet,
            String listEmpty,
            String listHeader,
            String listLine,
            String unknownBodyguard,
            String ambiguousBodyguard,
            String infoHeader,
            String infoLine,
            String reload,
            String save,
            String restored,
            String status,
            List<String> help,
            String lifesaverFallbackProtection,
            String lifesaverFallbackSave
    ) {
        /**
         * A configured empty string is kept as it is, since getString only uses the default for a
         * missing key. A missing help list gives an empty, unmodifiable copy.
         */
        private static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&6Bodyguard&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.disabled", "&cBodyguard is currently disabled."),
                    config.getString("messages.world-disabled", "&cBodyguards are disabled in this world."),
                    config.getString("messages.unknown-type", "&cUnknown or disallowed bodyguard type."),
                    config.getString("messages.fake-player-unavailable", "&cFake-player bodyguards require the NPCs plugin to be installed and enabled."),
                    config.getString("messages.fake-player-fallback", "&eNPCs is unavailable, so {name} was spawned as a visible {type} controller."),
                    config.getString("messages.limit-reached", "&cYou already have the maximum number of bodyguards."),
                    config.getString("messages.spawned", "&aSpawned {name}&a."),
                    config.getString("messages.dismissed", "&7Dismissed {count} bodyguard(s)."),
                    config.getString("messages.recalled", "&aRecalled {count} bodyguard(s)."),
                    config.getString("messages.mode-set", "&aBodyguard mode set to {mode}."),
                    config.getString("messages.list-empty", "&7You have no active bodyguards."),
                    config.getString("messages.list-header", "&eYour bodyguards:"),
                    config.getString("messages.list-line", "&7- &f{name} &8(&7{id}, {type}, {mode}&8)"),
                    config.getString("messages.unknown-bodyguard", "&cUnknown bodyguard."),
                    config.getString("messages.ambiguous-bodyguard", "&cThat selector matches multiple bodyguards: {matches}"),
                    config.getString("messages.info-header", "&eBodyguard info for &f{name}&e:"),
                    config.getString("messages.info-line", "&7ID: &f{id}&7, Type: &f{type}&7, Appearance: &f{appearance}&7, Mode: &f{mode}&7, Owner: &f{owner}"),
                    config.getString("messages.reload", "&aBodyguard config reloaded."),
                    config.getString("messages.save", "&aBodyguards saved."),
                    config.getString("messages.restored", "&aRestored {count} bodyguard(s)."),
                    config.getString("messages.status", "&7Active: &f{active}&7, Saved: &f{saved}&7, Storage: &f{storage}"),
                    List.copyOf(config.getStringList("messages.help")),
                    config.getString("messages.lifesaver-fallback-protection", "&a{name} protected you from {attacker}."),
                    config.getString("messages.lifesaver-fallback-save", "&6{name} saved you from {attacker}.")
            );
        }
    }
}
