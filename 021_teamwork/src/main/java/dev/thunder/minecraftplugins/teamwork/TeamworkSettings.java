/*
 * Turns a Bukkit FileConfiguration into one immutable settings record for the teamwork feature.
 * fromConfig reads every key through small validators that log a warning and use the key's default
 * when a value is out of range, not finite or unknown. Tracking values are grouped into a
 * TeamworkTuning and buff values into a TeamworkBuffTuning, and both are stored inside the record.
 * Some keys depend on keys read before them (drop radius, maximum trust score, prune time,
 * per-pair gain), so the reads in fromConfig must keep their order. Once built, activityScore and
 * worldAllowed answer lookups from the parsed map and world list.
 */
package dev.thunder.minecraftplugins.teamwork;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * fromConfig fills radiusSquared and dropRadiusSquared as the squares of radiusBlocks and
 * dropRadiusBlocks, so code that builds this record any other way has to keep those pairs
 * consistent itself.
 */
public record TeamworkSettings(
        boolean enabled,
        int scanIntervalTicks,
        double radiusBlocks,
        double radiusSquared,
        double verticalLimitBlocks,
        double dropRadiusBlocks,
        double dropRadiusSquared,
        double spatialBucketSizeBlocks,
        boolean requireLineOfSight,
        TeamworkTuning tuning,
        boolean ignoreSpectator,
        boolean ignoreCreative,
        boolean ignoreDead,
        boolean ignoreAfkMetadata,
        boolean ignoreVanishedMetadata,
        WorldListMode worldListMode,
        Set<String> worldNames,
        PersistenceMode persistenceMode,
        String persistenceFileName,
        int persistenceSaveIntervalTicks,
        DatabaseStorageSettings storage,
        boolean activitiesEnabled,
        boolean ignoreCreativeActivity,
        boolean ignoreCancelledActivity,
        boolean ignorePlayerPlacedBlockBreaks,
        int maxTrackedPlayerPlacedBlocks,
        boolean useTrackingRadiusForActivities,
        int maxActivityRecipients,
        long perMobActivityCooldownMillis,
        boolean countNeutralMobsAsHostile,
        Set<EntityType> additionalHostileEntityTypes,
        Set<EntityType> neutralHostileEntityTypes,
        Map<TeamworkActivity, Integer> activityScores,
        TeamworkBuffTuning buffTuning,
        double minimumPvpDamage,
        long indirectDamageMemoryMillis,
        double environmentalAttributionRadiusBlocks,
        int hasteDurationTicks,
        boolean hasteAmbient,
        boolean hasteParticles,
        boolean hasteIcon,
        boolean actionbarEnabled,
        boolean actionbarOnlyOnChange,
        String actionbarText,
        NamedTextColor actionbarColor,
        boolean statusShowsTrustedTeammates,
        boolean emitIntegrationEvents
) {
    // Upper bound for every seconds-valued key read through secondsToMillis, and the default prune
    // time: 86,400 seconds becomes 86,400,000 milliseconds.
    private static final double MAX_REASONABLE_SECONDS = 86_400.0D;

    // Bad values are replaced by the default, never clamped to the nearest bound, and each
    // replacement logs one warning. Values that depend on earlier ones are read after them.
    public static TeamworkSettings fromConfig(FileConfiguration config, Logger logger) {
        int scanIntervalTicks = intInRange(config, logger, "tracking.scan-interval-ticks", 40, 1, 1_200);
        double radiusBlocks = doubleInRange(config, logger, "tracking.radius-blocks", 16.0D, 1.0D, 128.0D);
        double verticalLimitBlocks = doubleInRange(config, logger, "tracking.vertical-limit-blocks", 8.0D, 1.0D, 384.0D);
        // The drop radius can never be smaller than the tracking radius, and its default also
        // follows the radius. With radius 20 and no drop key the default is max(18, 20) = 20. A
        // configured drop radius of 10 passes the range check, but max(20, 10) still gives 20.
        double dropRadiusBlocks = Math.max(
                radiusBlocks,
                doubleInRange(config, logger, "tracking.drop-radius-blocks", Math.max(18.0D, radiusBlocks), 1.0D, 192.0D));
        // The default bucket size follows the radius: radius 16 gives max(8, 16) = 16. A value
        // configured outside 1 to 256 falls back to that derived default.
        double spatialBucketSizeBlocks = doubleInRange(
                config,
                logger,
                "tracking.spatial-bucket-size-blocks",
                Math.max(8.0D, radiusBlocks),
                1.0D,
                256.0D);

        int trustThreshold = intInRange(config, logger, "tracking.trust-threshold", 100, 1, 1_000_000);
        // Keeps the maximum trust score at or above the threshold: threshold 500 with a maximum of
        // 300 yields 500.
        int maxTrustScore = Math.max(
                trustThreshold,
                intInRange(config, logger, "tracking.max-trust-score", 300, 1, 1_000_000));
        long staleAfterMillis = secondsToMillis(config, logger, "tracking.stale-after-seconds", 20.0D, 1.0D);
        // Prune time is forced to at least the stale time. Its default is the full 24-hour
        // ceiling, so without the key entries are pruned only after a day.
        long pruneAfterMillis = Math.max(
                staleAfterMillis,
                secondsToMillis(config, logger, "tracking.prune-after-seconds", MAX_REASONABLE_SECONDS, 1.0D));

        ContributionMode contributionMode = parseContributionMode(
                config.getString("activities.contribution-mode", "BALANCED"),
                logger);
        // The upper bound is the maximum trust score read just above, so a per-pair gain larger
        // than that score is rejected and replaced by 10.
        int maxGainPerPairPerMinute = intInRange(
                config,
                logger,
                "activities.max-gain-per-pair-per-minute",
                10,
                1,
                maxTrustScore);

        // Arguments are positional and must follow the TeamworkTuning component order. Passive and
        // decay scores per scan are capped by maxTrustScore. A minimum of 0 seconds lets the
        // nearby and grace times be turned off entirely.
        TeamworkTuning tuning = new TeamworkTuning(
                secondsToMillis(config, logger, "tracking.required-nearby-seconds", 45.0D, 0.0D),
                secondsToMillis(config, logger, "tracking.separation-grace-seconds", 12.0D, 0.0D),
                staleAfterMillis,
                pruneAfterMillis,
                trustThreshold,
                maxTrustScore,
                intInRange(config, logger, "tracking.passive-score-per-scan", 2, 0, maxTrustScore),
                intInRange(config, logger, "tracking.decay-score-per-scan", 3, 0, maxTrustScore),
                intInRange(config, logger, "tracking.max-counted-teammates", 5, 1, 50),
                secondsToMillis(config, logger, "conflict.pvp-lockout-seconds", 180.0D, 0.0D),
                config.getBoolean("conflict.reset-trust-on-pvp", true),
                contributionMode,
                secondsToMillis(config, logger, "activities.contribution-window-seconds", 60.0D, 1.0D),
                maxGainPerPairPerMinute);
        // The two percent values are fractions, not whole percents: 0.03 means 3% per teammate and
        // 0.15 a 15% cap. Haste amplifier may be 0, while the teammate counts must be at least 1.
        TeamworkBuffTuning buffTuning = new TeamworkBuffTuning(
                config.getBoolean("buffs.damage-reduction.enabled", true),
                config.getBoolean("buffs.damage-reduction.apply-to-player-damage", false),
                config.getBoolean("buffs.damage-reduction.apply-to-environmental", false),
                config.getBoolean("buffs.damage-reduction.apply-to-fall", false),
                config.getBoolean("buffs.damage-reduction.apply-to-void", false),
                config.getBoolean("buffs.damage-reduction.apply-to-explosions", false),
                config.getBoolean("buffs.damage-reduction.apply-to-hostile-melee", true),
                config.getBoolean("buffs.damage-reduction.apply-to-hostile-projectiles", true),
                config.getBoolean("buffs.damage-reduction.apply-to-magic", false),
                config.getBoolean("buffs.damage-reduction.apply-to-sonic-boom", false),
                percent(config, logger, "buffs.damage-reduction.percent-per-teammate", 0.03D),
                percent(config, logger, "buffs.damage-reduction.max-percent", 0.15D),
                config.getBoolean("buffs.haste.enabled", true),
                intInRange(config, logger, "buffs.haste.minimum-teammates", 1, 1, 50),
                intInRange(config, logger, "buffs.haste.teammates-per-level", 2, 1, 50),
                intInRange(config, logger, "buffs.haste.max-amplifier", 1, 0, 10),
                config.getBoolean("buffs.haste.protect-existing-effects", true),
                config.getBoolean("buffs.haste.allow-upgrade-existing-effects", false));

        // Read before storage because the storage settings take their backend type from the
        // persistence mode, through withType, whatever the storage section itself says.
        PersistenceMode persistenceMode = parsePersistenceMode(config.getString("tracking.persistence-mode", "MEMORY_ONLY"), logger);
        DatabaseStorageSettings storage = DatabaseStorageSettings.fromConfig(
                config,
                logger,
                "storage",
                "teamwork.db",
                "teamwork_",
                "minecraft_plugins").withType(persistenceMode.storageBackend());

        // Record components are positional, so this list must match the declaration order exactly.
        // The squared radii are computed once here, for example a 16-block radius gives 256.
        return new TeamworkSettings(
                config.getBoolean("enabled", true),
                scanIntervalTicks,
                radiusBlocks,
                radiusBlocks * radiusBlocks,
                verticalLimitBlocks,
                dropRadiusBlocks,
                dropRadiusBlocks * dropRadiusBlocks,
                spatialBucketSizeBlocks,
                config.getBoolean("tracking.require-line-of-sight", false),
                tuning,
                config.getBoolean("players.ignore-spectator", true),
                config.getBoolean("players.ignore-creative", true),
                config.getBoolean("players.ignore-dead", true),
                config.getBoolean("players.ignore-afk-metadata", true),
                config.getBoolean("players.ignore-vanished-metadata", true),
                parseWorldListMode(config.getString("worlds.mode", "blacklist"), logger),
                parseWorldNames(config),
                persistenceMode,
                nonBlank(config.getString("tracking.persistence-file"), "teamwork-data.yml"),
                intInRange(config, logger, "tracking.persistence-save-interval-ticks", 6_000, 20, 72_000),
                storage,
                config.getBoolean("activities.enabled", true),
                config.getBoolean("activities.ignore-creative", true),
                config.getBoolean("activities.ignore-cancelled-events", true),
                config.getBoolean("activities.ignore-player-placed-block-breaks", true),
                intInRange(config, logger, "activities.max-tracked-player-placed-blocks", 50_000, 1, 1_000_000),
                config.getBoolean("activities.use-tracking-radius", true),
                intInRange(config, logger, "activities.max-nearby-recipients", 5, 1, 50),
                secondsToMillis(config, logger, "activities.per-mob-activity-cooldown-seconds", 5.0D, 0.0D),
                config.getBoolean("activities.hostile-classification.count-neutral-mobs", false),
                parseEntityTypes(config, logger, "activities.additional-hostile-entity-types"),
                parseEntityTypes(config, logger, "activities.hostile-classification.neutral-entity-types"),
                parseActivityScores(config, logger),
                buffTuning,
                doubleInRange(config, logger, "conflict.minimum-damage", 0.5D, 0.0D, 1_000.0D),
                secondsToMillis(config, logger, "conflict.indirect-damage-memory-seconds", 15.0D, 0.0D),
                doubleInRange(config, logger, "conflict.environment-attribution-radius-blocks", 3.0D, 0.0D, 16.0D),
                intInRange(config, logger, "buffs.haste.duration-ticks", 120, 1, 1_200),
                config.getBoolean("buffs.haste.ambient", true),
                config.getBoolean("buffs.haste.particles", false),
                config.getBoolean("buffs.haste.icon", true),
                config.getBoolean("messages.actionbar.enabled", true),
                config.getBoolean("messages.actionbar.only-on-change", true),
                nonBlank(config.getString("messages.actionbar.text"), "Teamwork x{teammates}: -{damage_reduction_percent}% damage"),
                parseColor(config.getString("messages.actionbar.color", "aqua"), NamedTextColor.AQUA, logger, "messages.actionbar.color"),
                config.getBoolean("messages.status-command.show-trusted-teammates", true),
                config.getBoolean("integrations.emit-bukkit-events", true));
    }

    // Activities with no entry in the map score 0. parseActivityScores fills five activities.
    public int activityScore(TeamworkActivity activity) {
        return activityScores.getOrDefault(activity, 0);
    }

    // The world name must not be null. It is lower-cased with the root locale to match the entries
    // stored by parseWorldNames. In WHITELIST mode only listed worlds pass; in any other mode
    // listed worlds are refused. For example, with list entry "World_Nether" stored as
    // "world_nether", blacklist mode returns false for "WORLD_NETHER". An empty list allows every
    // world in blacklist mode and none in whitelist mode.
    public boolean worldAllowed(String worldName) {
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));
        return worldListMode == WorldListMode.WHITELIST ? listed : !listed;
    }

    // Each score must lie in 0 to 1000 or falls back to its default. The EnumMap is wrapped
    // read-only, so callers cannot change scores after loading.
    private static Map<TeamworkActivity, Integer> parseActivityScores(FileConfiguration config, Logger logger) {
        EnumMap<TeamworkActivity, Integer> scores = new EnumMap<>(TeamworkActivity.class);
        scores.put(
                TeamworkActivity.GENERIC_BLOCK_BREAK,
                intInRange(config, logger, "activities.scores.generic-block-break", 4, 0, 1_000));
        scores.put(TeamworkActivity.MINING, intInRange(config, logger, "activities.scores.mining", 7, 0, 1_000));
        scores.put(TeamworkActivity.CUTTING, intInRange(config, logger, "activities.scores.cutting", 7, 0, 1_000));
        scores.put(TeamworkActivity.HOSTILE_HIT, intInRange(config, logger, "activities.scores.hostile-hit", 8, 0, 1_000));
        scores.put(TeamworkActivity.HOSTILE_KILL, intInRange(config, logger, "activities.scores.hostile-kill", 14, 0, 1_000));
        return Collections.unmodifiableMap(scores);
    }

    // Entries are trimmed, upper-cased and have hyphens turned into underscores, so "
    // zombie-villager " is looked up as ZOMBIE_VILLAGER. Blank entries are skipped without a
    // warning, unknown names are logged and dropped, and duplicates collapse in the set. A missing
    // list gives an empty set.
    private static Set<EntityType> parseEntityTypes(FileConfiguration config, Logger logger, String path) {
        EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);
        for (String rawType : config.getStringList(path)) {
            String normalizedType = rawType.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            if (normalizedType.isEmpty()) {
                continue;
            }
            try {
                entityTypes.add(EntityType.valueOf(normalizedType));
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid entity type in " + path + ": " + rawType);
            }
        }
        return Collections.unmodifiableSet(entityTypes);
    }

    // Blank entries are dropped, and the rest are trimmed and lower-cased so that worldAllowed can
    // compare case-insensitively.
    private static Set<String> parseWorldNames(FileConfiguration config) {
        Set<String> worldNames = new HashSet<>();
        for (String worldName : config.getStringList("worlds.list")) {
            if (!worldName.isBlank()) {
                worldNames.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(worldNames);
    }

    // A null value is mapped to an empty string so that valueOf throws IllegalArgumentException
    // rather than NullPointerException, and it then takes the same fallback path as any unknown
    // name. Input like "balanced" or "Balanced" is accepted after normalization.
    private static ContributionMode parseContributionMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return ContributionMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid activities.contribution-mode value '" + rawMode + "'. Using BALANCED.");
            return ContributionMode.BALANCED;
        }
    }

    // Uses the same normalization as the contribution mode, so "whitelist" and "White-List" are
    // handled alike. Null or unknown input falls back to BLACKLIST.
    private static WorldListMode parseWorldListMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return WorldListMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + rawMode + "'. Using BLACKLIST.");
            return WorldListMode.BLACKLIST;
        }
    }

    // Hyphens become underscores, so "memory-only" resolves to MEMORY_ONLY. Null or unknown values
    // also fall back to MEMORY_ONLY.
    private static PersistenceMode parsePersistenceMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return PersistenceMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid tracking.persistence-mode value '" + rawMode + "'. Using MEMORY_ONLY.");
            return PersistenceMode.MEMORY_ONLY;
        }
    }

    // The fallback itself is never range-checked. A value outside the bounds is swapped for the
    // fallback, not moved to the nearest bound: a max-counted-teammates of 80 against 1 to 50 logs
    // a warning and returns 5.
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // NaN fails both comparisons and would otherwise pass, so it is rejected explicitly along
        // with the infinities.
        if (!Double.isFinite(value) || (value < minimum) || (value > maximum)) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Rounds to the nearest millisecond, so 12.5 seconds becomes 12,500 and 0.0004 seconds becomes
    // 0. The 86,400-second ceiling keeps the product well inside a long.
    private static long secondsToMillis(FileConfiguration config, Logger logger, String path, double fallbackSeconds, double minimumSeconds) {
        double seconds = doubleInRange(config, logger, path, fallbackSeconds, minimumSeconds, MAX_REASONABLE_SECONDS);
        return Math.round(seconds * 1_000.0D);
    }

    // Accepts fractions from 0 to 0.95, so writing 15 for fifteen percent is rejected and the
    // fallback is used.
    private static double percent(FileConfiguration config, Logger logger, String path, double fallback) {
        return doubleInRange(config, logger, path, fallback, 0.0D, 0.95D);
    }

    // Only the sixteen names in the switch are accepted, after lower-casing and turning hyphens
    // into underscores, so "Dark-Blue" matches dark_blue. A null value becomes the empty string,
    // misses every case and logs a warning before the fallback is returned.
    private static NamedTextColor parseColor(String rawColor, NamedTextColor fallback, Logger logger, String path) {
        String normalizedColor = rawColor == null ? "" : rawColor.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        NamedTextColor color = switch (normalizedColor) {
            case "black" -> NamedTextColor.BLACK;
            case "dark_blue" -> NamedTextColor.DARK_BLUE;
            case "dark_green" -> NamedTextColor.DARK_GREEN;
            case "dark_aqua" -> NamedTextColor.DARK_AQUA;
            case "dark_red" -> NamedTextColor.DARK_RED;
            case "dark_purple" -> NamedTextColor.DARK_PURPLE;
            case "gold" -> NamedTextColor.GOLD;
            case "gray" -> NamedTextColor.GRAY;
            case "dark_gray" -> NamedTextColor.DARK_GRAY;
            case "blue" -> NamedTextColor.BLUE;
            case "green" -> NamedTextColor.GREEN;
            case "aqua" -> NamedTextColor.AQUA;
            case "red" -> NamedTextColor.RED;
            case "light_purple" -> NamedTextColor.LIGHT_PURPLE;
            case "yellow" -> NamedTextColor.YELLOW;
            case "white" -> NamedTextColor.WHITE;
            default -> null;
        };
        if (color != null) {
            return color;
        }
        logger.warning("Invalid color in " + path + ": " + rawColor + ". Using " + fallback + ".");
        return fallback;
    }

    // A non-blank value is returned as given, without trimming. Null or whitespace-only input
    // returns the fallback.
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
