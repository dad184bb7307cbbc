/*
 * Turns a Bukkit FileConfiguration into one immutable settings record for teamwork tracking,
 * conflicts, activities, buffs, messages and integrations. fromConfig reads each key through small
 * helpers: a number outside its allowed range is logged and replaced with the built-in default
 * rather than clamped. Mode and color strings are normalized before lookup, with a warning and a
 * default on failure. Several values are read in a set order because later bounds or defaults
 * depend on earlier ones, such as the radius, the trust threshold and the stale time. Collections
 * are wrapped unmodifiable, and activityScore and worldAllowed are the runtime lookups over them.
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

/** Immutable runtime configuration for teamwork tracking, conflicts and buffs. */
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
        boolean emitIntegrationEvents,
        boolean externalActivityApiEnabled,
        boolean accoladesIntegrationEnabled) {
    // Upper bound for every seconds setting read through secondsToMillis, and the default prune
    // time; 86,400 seconds is one day, which becomes 86,400,000 milliseconds.
    private static final double MAX_REASONABLE_SECONDS = 86_400.0D;

    // Only this factory validates; the canonical record constructor accepts any values. A missing
    // key yields its default, while a present but out-of-range key logs a warning and also yields
    // the default, so a radius of 200 becomes 16.0 rather than 128.
    public static TeamworkSettings fromConfig(FileConfiguration config, Logger logger) {
        int scanIntervalTicks = intInRange(config, logger, "tracking.scan-interval-ticks", 40, 1, 1_200);
        double radiusBlocks = doubleInRange(config, logger, "tracking.radius-blocks", 16.0D, 1.0D, 128.0D);
        double verticalLimitBlocks = doubleInRange(config, logger, "tracking.vertical-limit-blocks", 8.0D, 1.0D, 384.0D);
        // The drop radius is never smaller than the tracking radius: its default is at least 18
        // and any smaller accepted value is lifted, so radius 16 with a configured 10 gives 16,
        // while 24 stays 24.
        double dropRadiusBlocks = Math.max(radiusBlocks, doubleInRange(
                config, logger, "tracking.drop-radius-blocks", Math.max(18.0D, radiusBlocks), 1.0D, 192.0D));
        // The default bucket size follows the radius but is at least 8, so radius 16 gives 16 and
        // radius 5 gives 8.
        double spatialBucketSizeBlocks = doubleInRange(
                config,
                logger,
                "tracking.spatial-bucket-size-blocks",
                Math.max(8.0D, radiusBlocks),
                1.0D,
                256.0D);
        int trustThreshold = intInRange(config, logger, "tracking.trust-threshold", 100, 1, 1_000_000);
        // Max trust is lifted to at least the threshold, so threshold 100 with a configured max of
        // 50 becomes 100; the per-scan and per-minute bounds below use this result.
        int maxTrustScore = Math.max(trustThreshold, intInRange(
                config, logger, "tracking.max-trust-score", 300, 1, 1_000_000));
        long staleAfterMillis = secondsToMillis(config, logger, "tracking.stale-after-seconds", 20.0D, 1.0D);
        // Prune time is at least the stale time and defaults to one day; a stale time of 20 s with
        // a prune time of 5 s gives 20,000 ms for both.
        long pruneAfterMillis = Math.max(staleAfterMillis, secondsToMillis(
                config, logger, "tracking.prune-after-seconds", MAX_REASONABLE_SECONDS, 1.0D));
        ContributionMode contributionMode = parseContributionMode(
                config.getString("activities.contribution-mode", "BALANCED"), logger);
        // Bounded by maxTrustScore, so it has to be read after that value is settled.
        int maxGainPerPairPerMinute = intInRange(
                config,
                logger,
                "activities.max-gain-per-pair-per-minute",
                10,
                1,
                maxTrustScore);
        // Arguments are positional and follow the TeamworkTuning component order; times are in
        // milliseconds, and the passive and decay per-scan scores may be 0 but never above
        // maxTrustScore.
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
                secondsToMillis(
                        config, logger, "activities.contribution-window-seconds", 60.0D, 1.0D),
                maxGainPerPairPerMinute);
        // Both damage-reduction fractions are accepted only between 0 and 0.95, so a configured
        // 1.5 falls back to 0.03 or 0.15; haste counts are bounded to 1 to 50 and the amplifier to
        // 0 to 10.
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
        // Parsed before the storage settings because they take their type from this mode's storage
        // backend.
        PersistenceMode persistenceMode = parsePersistenceMode(
                config.getString("tracking.persistence-mode", "MEMORY_ONLY"), logger);
        DatabaseStorageSettings storage = DatabaseStorageSettings.fromConfig(
                        config, logger, "storage", "teamwork.db", "teamwork_", "minecraft_plugins")
                .withType(persistenceMode.storageBackend());

        // Arguments are positional against the record components; the two squared radii are
        // derived here, so radius 16 gives 256 and drop radius 18 gives 324.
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
                parseEntityTypes(
                        config, logger, "activities.hostile-classification.neutral-entity-types"),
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
                nonBlank(config.getString("messages.actionbar.text"),
                        "Teamwork x{teammates}: -{damage_reduction_percent}% damage"),
                parseColor(config.getString("messages.actionbar.color", "aqua"), NamedTextColor.AQUA, logger, "messages.actionbar.color"),
                config.getBoolean("messages.status-command.show-trusted-teammates", true),
                config.getBoolean("integrations.emit-bukkit-events", true),
                config.getBoolean("integrations.external-api.enabled", true),
                config.getBoolean("integrations.accolades.enabled", true));
    }

    // parseActivityScores gives every current activity constant an entry, so the 0 default only
    // applies to a map supplied some other way, such as through the record constructor.
    public int activityScore(TeamworkActivity activity) {
        return activityScores.getOrDefault(activity, 0);
    }

    // Names are stored lower-cased and the lookup lower-cases too, so matching ignores case. Any
    // mode other than WHITELIST inverts the match: a blacklist holding nether blocks NETHER, and
    // an empty blacklist allows every world, while an empty whitelist allows none.
    public boolean worldAllowed(String worldName) {
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));
        return worldListMode == WorldListMode.WHITELIST ? listed : !listed;
    }

    // Fills one entry per activity kind, each from 0 to 1,000, with defaults such as 4 for a
    // generic block break and 14 for a hostile kill or an accolades save; the returned map is
    // read-only.
    private static Map<TeamworkActivity, Integer> parseActivityScores(
            FileConfiguration config, Logger logger) {
        EnumMap<TeamworkActivity, Integer> scores = new EnumMap<>(TeamworkActivity.class);
        scores.put(TeamworkActivity.GENERIC_BLOCK_BREAK,
                intInRange(config, logger, "activities.scores.generic-block-break", 4, 0, 1_000));
        scores.put(TeamworkActivity.MINING,
                intInRange(config, logger, "activities.scores.mining", 7, 0, 1_000));
        scores.put(TeamworkActivity.CUTTING,
                intInRange(config, logger, "activities.scores.cutting", 7, 0, 1_000));
        scores.put(TeamworkActivity.HOSTILE_HIT,
                intInRange(config, logger, "activities.scores.hostile-hit", 8, 0, 1_000));
        scores.put(TeamworkActivity.HOSTILE_KILL,
                intInRange(config, logger, "activities.scores.hostile-kill", 14, 0, 1_000));
        scores.put(TeamworkActivity.EXTERNAL_COOPERATION,
                intInRange(config, logger, "activities.scores.external-cooperation", 5, 0, 1_000));
        scores.put(TeamworkActivity.ACCOLADES_PROTECTION,
                intInRange(config, logger, "activities.scores.accolades-protection", 10, 0, 1_000));
        scores.put(TeamworkActivity.ACCOLADES_SAVE,
                intInRange(config, logger, "activities.scores.accolades-save", 14, 0, 1_000));
        scores.put(TeamworkActivity.ACCOLADES_AVENGER,
                intInRange(config, logger, "activities.scores.accolades-avenger", 8, 0, 1_000));
        scores.put(TeamworkActivity.PARTY_REWARD_SHARE,
                intInRange(config, logger, "activities.scores.party-reward-share", 8, 0, 1_000));
        scores.put(TeamworkActivity.FACTION_SUPPORT,
                intInRange(config, logger, "activities.scores.faction-support", 6, 0, 1_000));
        return Collections.unmodifiableMap(scores);
    }

    // Reads a list of entity type names into a read-only EnumSet; a missing key gives an empty
    // list and so an empty set.
    private static Set<EntityType> parseEntityTypes(
            FileConfiguration config, Logger logger, String path) {
        EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);
        for (String rawType : config.getStringList(path)) {
            // Normalizes so that " zombie-villager " becomes ZOMBIE_VILLAGER before the
            // EntityType.valueOf lookup.
            String normalizedType = rawType.trim()
                    .toUpperCase(Locale.ROOT)
                    .replace('-', '_');
            // Blank entries are skipped quietly; otherwise valueOf would reject them and log a
            // warning.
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

    // Trims and lower-cases each name to match worldAllowed; blank entries are dropped, and "
    // World " and "world" become one entry.
    private static Set<String> parseWorldNames(FileConfiguration config) {
        Set<String> worldNames = new HashSet<>();
        for (String worldName : config.getStringList("worlds.list")) {
            if (!worldName.isBlank()) {
                worldNames.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(worldNames);
    }

    // A null or empty value normalizes to an empty string, which valueOf rejects, so it falls back
    // to BALANCED with a warning like any unknown name; " balanced " parses directly.
    private static ContributionMode parseContributionMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null
                ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return ContributionMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid activities.contribution-mode value '" + rawMode
                    + "'. Using BALANCED.");
            return ContributionMode.BALANCED;
        }
    }

    // Uses the same normalization as the other mode parsers: "whitelist" becomes WHITELIST, and
    // anything unrecognized becomes BLACKLIST with a warning.
    private static WorldListMode parseWorldListMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null
                ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return WorldListMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + rawMode + "'. Using BLACKLIST.");
            return WorldListMode.BLACKLIST;
        }
    }

    // "memory-only" normalizes to MEMORY_ONLY; an unknown value logs a warning and falls back to
    // MEMORY_ONLY.
    private static PersistenceMode parsePersistenceMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null
                ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return PersistenceMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid tracking.persistence-mode value '" + rawMode
                    + "'. Using MEMORY_ONLY.");
            return PersistenceMode.MEMORY_ONLY;
        }
    }

    // Returns the configured integer only when it lies within minimum and maximum inclusive;
    // otherwise it logs and returns the fallback unchanged, so a scan interval of 0 against the
    // range 1 to 1,200 yields 40.
    private static int intInRange(
            FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static double doubleInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallback,
            double minimum,
            double maximum) {
        double value = config.getDouble(path, fallback);
        // NaN and infinity are rejected along with out-of-range values; every comparison with NaN
        // is false, so the range checks alone would let it through.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value
                    + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Rounds the validated seconds to milliseconds, so 12.5 s gives 12,500 ms and 0.0004 s gives
    // 0; the one-day upper bound keeps the result at most 86,400,000.
    private static long secondsToMillis(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallbackSeconds,
            double minimumSeconds) {
        double seconds = doubleInRange(
                config, logger, path, fallbackSeconds, minimumSeconds, MAX_REASONABLE_SECONDS);
        return Math.round(seconds * 1_000.0D);
    }

    // Accepts 0 to 0.95 inclusive; a configured 1.2 logs a warning and yields the fallback.
    private static double percent(FileConfiguration config, Logger logger, String path, double fallback) {
        return doubleInRange(config, logger, path, fallback, 0.0D, 0.95D);
    }

    // Maps the sixteen named colors after trimming, lower-casing and turning hyphens into
    // underscores, so "Dark-Red" gives DARK_RED.
    private static NamedTextColor parseColor(
            String rawColor, NamedTextColor fallback, Logger logger, String path) {
        String normalizedColor = rawColor == null
                ? "" : rawColor.trim().toLowerCase(Locale.ROOT).replace('-', '_');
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
            // Unknown names, an empty string and a null input all reach this branch and end in the
            // logged fallback.
            default -> null;
        };
        if (color != null) {
            return color;
        }
        logger.warning("Invalid color in " + path + ": " + rawColor + ". Using " + fallback + ".");
        return fallback;
    }

    // Null, empty and whitespace-only strings yield the fallback; any other value is returned as
    // given, without trimming.
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
