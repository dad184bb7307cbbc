/*
 * An immutable snapshot of the plugin configuration, built by fromConfig from a Bukkit
 * FileConfiguration. Each numeric key is checked against a range, and an out-of-range or
 * non-finite value logs a warning and falls back to its default instead of being clamped.
 * progression.max-level is the exception and is held to the hard ceiling. Durations configured in
 * seconds are converted to milliseconds here, and world names are lowercased so worldAllowed
 * matches case-insensitively.
 */
package dev.thunder.minecraftplugins.stormmmo;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * When built by fromConfig, every duration component is in milliseconds and maxLevel is between 1
 * and 100.
 */
public record StormMmoSettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        ProgressionFormula progressionFormula,
        int maxLevel,
        double globalXpMultiplier,
        int levelUpBroadcastEvery,
        boolean actionbarProgress,
        boolean ignoreCreative,
        boolean ignoreSpectator,
        boolean ignoreAfkMetadata,
        boolean ignoreVanishedMetadata,
        WorldListMode worldListMode,
        Set<String> worldNames,
        boolean ignorePlayerPlacedBlocks,
        int maxTrackedPlayerPlacedBlocks,
        boolean suppressSpawnerMobXp,
        double acrobaticsRepeatRadiusBlocks,
        int acrobaticsRepeatLimit,
        long acrobaticsTeleportLockoutMillis,
        long combatSameTargetXpCooldownMillis,
        boolean rightClickReadiesAbilities,
        long readyWindowMillis,
        long baseDurationMillis,
        int durationLevelDivisor,
        long maxDurationMillis,
        long cooldownMillis,
        int enchantBuffLevel,
        boolean abilityParticles,
        boolean abilitySounds,
        int treeFellerMaxBlocks,
        boolean blastMiningEnabled,
        boolean limitBreakPve,
        boolean bonusDrops,
        boolean excavationTreasures,
        boolean fishingTreasures,
        boolean hylianLuck,
        boolean repairKeepsEnchants,
        boolean salvageExtractsEnchants,
        boolean thunderPermsIntegration,
        boolean emitBukkitEvents,
        boolean detectSoftDependencies
) {
    public static StormMmoSettings fromConfig(FileConfiguration config, Logger logger) {
        // Arguments must follow the record's component order. Many neighbouring components are
        // booleans, so the compiler catches few swapped arguments.
        return new StormMmoSettings(
                config.getBoolean("enabled", true),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "stormmmo.db", "stormmmo_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 20 * 60 * 60),
                ProgressionFormula.parse(config.getString("progression.formula", "standard"), logger),
                maxLevel(config, logger),
                doubleInRange(config, logger, "progression.global-xp-multiplier", 1.0, 0.0, 1000.0),
                intInRange(config, logger, "progression.level-up-broadcast-every", 100, 0, 100000),
                config.getBoolean("progression.actionbar-progress", true),
                config.getBoolean("players.ignore-creative", true),
                config.getBoolean("players.ignore-spectator", true),
                config.getBoolean("players.ignore-afk-metadata", true),
                config.getBoolean("players.ignore-vanished-metadata", true),
                WorldListMode.parse(config.getString("worlds.mode", "blacklist"), logger),
                parseWorldNames(config),
                config.getBoolean("anti-exploit.ignore-player-placed-blocks", true),
                intInRange(config, logger, "anti-exploit.max-tracked-player-placed-blocks", 75_000, 1, 1_000_000),
                config.getBoolean("anti-exploit.suppress-spawner-mob-xp", true),
                doubleInRange(config, logger, "anti-exploit.acrobatics-repeat-radius-blocks", 2.5, 0.0, 32.0),
                intInRange(config, logger, "anti-exploit.acrobatics-repeat-limit", 3, 1, 100),
                secondsToMillis(config, logger, "anti-exploit.acrobatics-teleport-lockout-seconds", 5.0, 0.0, 3600.0),
                millisInRange(config, logger, "anti-exploit.combat-same-target-xp-cooldown-millis", 350L, 0L, 60_000L),
                config.getBoolean("abilities.right-click-readies", true),
                secondsToMillis(config, logger, "abilities.ready-window-seconds", 4.0, 1.0, 60.0),
                secondsToMillis(config, logger, "abilities.base-duration-seconds", 2.0, 0.0, 120.0),
                intInRange(config, logger, "abilities.duration-level-divisor", 5, 1, 100),
                secondsToMillis(config, logger, "abilities.max-duration-seconds", 22.0, 1.0, 600.0),
                secondsToMillis(config, logger, "abilities.cooldown-seconds", 240.0, 0.0, 24 * 60 * 60.0),
                intInRange(config, logger, "abilities.enchant-buff-level", 5, 1, 255),
                config.getBoolean("abilities.particles", true),
                config.getBoolean("abilities.sounds", true),
                intInRange(config, logger, "abilities.tree-feller-max-blocks", 512, 1, 10_000),
                config.getBoolean("abilities.blast-mining-enabled", true),
                config.getBoolean("abilities.limit-break-pve", false),
                config.getBoolean("loot.bonus-drops", true),
                config.getBoolean("loot.excavation-treasures", true),
                config.getBoolean("loot.fishing-treasures", true),
                config.getBoolean("loot.hylian-luck", true),
                config.getBoolean("loot.repair-keeps-enchants", true),
                config.getBoolean("loot.salvage-extracts-enchants", true),
                config.getBoolean("integrations.thunderperms", true),
                config.getBoolean("integrations.emit-bukkit-events", true),
                config.getBoolean("integrations.detect-softdepend-plugins", true)
        );
    }

    public boolean worldAllowed(String worldName) {
        // The name is lowercased to match parseWorldNames. In whitelist mode only listed worlds
        // are allowed; in any other mode listed worlds are the ones excluded. For example, a
        // blacklist holding world_nether rejects World_Nether.
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));
        return worldListMode == WorldListMode.WHITELIST ? listed : !listed;
    }

    private static Set<String> parseWorldNames(FileConfiguration config) {
        // Null and blank entries are skipped and the rest are trimmed and lowercased, so "
        // Survival " and "survival" collapse into one entry. Set.copyOf makes the result
        // unmodifiable.
        Set<String> names = new HashSet<>();
        for (String raw : config.getStringList("worlds.list")) {
            if (raw != null && !raw.isBlank()) {
                names.add(raw.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(names);
    }

    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        // Out-of-range values are replaced by the fallback, not clamped. An autosave interval of
        // 10 ticks therefore becomes 6000, not 20.
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static int maxLevel(FileConfiguration config, Logger logger) {
        // Values above the ceiling are capped at 100 with only an info log, while values below 1
        // fall back to 100 with a warning. So both 0 and 250 become 100.
        int value = config.getInt("progression.max-level", StormMmoProgression.MAX_SKILL_LEVEL);
        if (value < 1) {
            logger.warning("Invalid integer value for progression.max-level: " + value
                    + ". Using " + StormMmoProgression.MAX_SKILL_LEVEL + ".");
            return StormMmoProgression.MAX_SKILL_LEVEL;
        }
        if (value > StormMmoProgression.MAX_SKILL_LEVEL) {
            logger.info("StormMMO caps progression.max-level at "
                    + StormMmoProgression.MAX_SKILL_LEVEL + " for 0.2.0 progression.");
            return StormMmoProgression.MAX_SKILL_LEVEL;
        }
        return value;
    }

    private static long millisInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        // Follows the same fallback rule as intInRange for long millisecond values. For example,
        // the combat cooldown accepts 0 to 60000 and defaults to 350.
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid millisecond value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // NaN must be rejected explicitly, because every comparison with NaN is false and the
        // range test alone would let it through.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static long secondsToMillis(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        // The seconds value is range-checked before conversion, then rounded to whole
        // milliseconds: 2.5 seconds gives 2500 and 0.0004 gives 0.
        return Math.round(doubleInRange(config, logger, path, fallback, minimum, maximum) * 1000.0);
    }
}
