/*
 * Turns the plugin's YAML config into one immutable record of typed, range-checked values. A
 * numeric key outside its allowed range is replaced by its built-in default, with a warning
 * logged. Durations are read in seconds, hours or days and stored as milliseconds. Regex keys fall
 * back to a default when blank or invalid, and world lists are normalised to lowercase
 * unmodifiable sets. Protection toggles sit in a nested record. The whole record is rebuilt on
 * every load, and worldAllowed is the query that applies the world lists.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public record StormFactionsSettings(
        boolean enabled,
        Pattern namePattern,
        String namePatternText,
        Pattern tagPattern,
        String tagPatternText,
        int maxMembers,
        long inviteExpiryMillis,
        boolean backupBeforeDestructiveActions,
        int auditLimit,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        double startingPower,
        double maxPower,
        double minPower,
        double deathLoss,
        double regenAmount,
        long regenIntervalMillis,
        double claimPowerCost,
        long memberHistoryRetentionMillis,
        boolean restoreMemberPowerOnRejoin,
        int powerDecimals,
        String claimCapacityRounding,
        String messageStyle,
        boolean clickableActions,
        int defaultPageSize,
        int maxRadiusCommand,
        boolean overclaimRequiresAdjacent,
        FactionRelation overclaimRelation,
        Set<String> worldAllowList,
        Set<String> worldDenyList,
        int maxAllies,
        int maxTruces,
        boolean friendlyFireAllies,
        boolean friendlyFireTruces,
        boolean enemyDamageInOwnLand,
        boolean economyEnabled,
        boolean requireProviderForCosts,
        long createCostMinor,
        long claimCostMinor,
        long setHomeCostMinor,
        long setWarpCostMinor,
        long upkeepIntervalMillis,
        long upkeepCostPerClaimMinor,
        int upkeepGracePeriods,
        long teleportWarmupMillis,
        long teleportCooldownMillis,
        boolean teleportCancelOnMove,
        boolean teleportCancelOnDamage,
        int maxWarps,
        Protection protection,
        boolean thunderPermsIntegration,
        boolean stormEconomyIntegration,
        boolean stormPartyIntegration,
        boolean teamworkIntegration,
        boolean emitBukkitEvents
) {
    public static StormFactionsSettings fromConfig(FileConfiguration config, Logger logger) {
        // getString returns the default only when the key is absent. An explicitly blank value
        // comes through as blank, which is why blank text is handled again below.
        String namePattern = config.getString("factions.name-pattern", "[A-Za-z0-9_]{3,32}");
        String tagPattern = config.getString("factions.tag-pattern", "[A-Za-z0-9_]{2,8}");
        return new StormFactionsSettings(
                config.getBoolean("enabled", true),
                compilePattern(namePattern, "[A-Za-z0-9_]{3,32}", logger, "factions.name-pattern"),
                namePattern == null || namePattern.isBlank() ? "[A-Za-z0-9_]{3,32}" : namePattern,
                compilePattern(tagPattern, "[A-Za-z0-9_]{2,8}", logger, "factions.tag-pattern"),
                tagPattern == null || tagPattern.isBlank() ? "[A-Za-z0-9_]{2,8}" : tagPattern,
                intInRange(config, logger, "factions.max-members", 50, 1, 500),
                seconds(config, logger, "factions.invite-expiry-seconds", 120, 1, 86400),
                config.getBoolean("factions.backup-before-destructive-actions", true),
                intInRange(config, logger, "factions.audit-limit", 500, 0, 50000),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "stormfactions.db", "stormfactions_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 72000),
                doubleInRange(config, logger, "power.starting-power", 5.0, -1_000_000.0, 1_000_000.0),
                doubleInRange(config, logger, "power.max-power", 10.0, 0.1, 1_000_000.0),
                doubleInRange(config, logger, "power.min-power", -10.0, -1_000_000.0, 1_000_000.0),
                doubleInRange(config, logger, "power.death-loss", 2.0, 0.0, 1_000_000.0),
                doubleInRange(config, logger, "power.regen-amount", 1.0, 0.0, 1_000_000.0),
                seconds(config, logger, "power.regen-interval-seconds", 300, 1, 86400),
                doubleInRange(config, logger, "power.claim-power-cost", 1.0, 0.001, 1_000_000.0),
                days(config, logger, "power.member-history-retention-days", 180, 1, 3650),
                config.getBoolean("power.restore-member-power-on-rejoin", true),
                intInRange(config, logger, "power.show-decimals", 1, 0, 4),
                cleanChoice(config.getString("power.claim-capacity-rounding", "floor"), "floor", Set.of("floor")),
                cleanChoice(config.getString("messages.style", "clean-rpg"), "clean-rpg", Set.of("clean-rpg")),
                config.getBoolean("messages.clickable-actions", true),
                intInRange(config, logger, "commands.default-page-size", 8, 1, 20),
                intInRange(config, logger, "claims.max-radius-command", 5, 0, 32),
                config.getBoolean("claims.overclaim-requires-adjacent", true),
                FactionRelation.parse(config.getString("claims.overclaim-relation", "enemy")).orElse(FactionRelation.ENEMY),
                stringSet(config.getStringList("claims.world-allow-list")),
                stringSet(config.getStringList("claims.world-deny-list")),
                intInRange(config, logger, "diplomacy.max-allies", 10, 0, 10000),
                intInRange(config, logger, "diplomacy.max-truces", 10, 0, 10000),
                config.getBoolean("diplomacy.friendly-fire-allies", false),
                config.getBoolean("diplomacy.friendly-fire-truces", false),
                config.getBoolean("diplomacy.enemy-damage-in-own-land", true),
                config.getBoolean("economy.enabled", true),
                config.getBoolean("economy.require-provider-for-costs", false),
                longInRange(config, logger, "economy.create-cost-minor", 1000, 0, Long.MAX_VALUE / 4),
                longInRange(config, logger, "economy.claim-cost-minor", 100, 0, Long.MAX_VALUE / 4),
                longInRange(config, logger, "economy.sethome-cost-minor", 50, 0, Long.MAX_VALUE / 4),
                longInRange(config, logger, "economy.setwarp-cost-minor", 50, 0, Long.MAX_VALUE / 4),
                hours(config, logger, "economy.upkeep-interval-hours", 24, 1, 8760),
                longInRange(config, logger, "economy.upkeep-cost-per-claim-minor", 10, 0, Long.MAX_VALUE / 4),
                intInRange(config, logger, "economy.upkeep-grace-periods", 3, 0, 365),
                seconds(config, logger, "teleport.warmup-seconds", 5, 0, 3600),
                seconds(config, logger, "teleport.cooldown-seconds", 30, 0, 86400),
                config.getBoolean("teleport.cancel-on-move", true),
                config.getBoolean("teleport.cancel-on-damage", true),
                intInRange(config, logger, "teleport.max-warps", 5, 0, 1000),
                Protection.fromConfig(config),
                config.getBoolean("integrations.thunderperms", true),
                config.getBoolean("integrations.stormeconomy", true),
                config.getBoolean("integrations.stormparty", true),
                config.getBoolean("integrations.teamwork", true),
                config.getBoolean("integrations.emit-bukkit-events", true));
    }

    // The deny list wins over the allow list, and an empty allow list admits every world not
    // denied. Matching ignores case. Example: with the allow list holding "world", the name
    // "World" passes. A null name becomes "", which never appears in either set because stringSet
    // drops blanks. So null is allowed only when the allow list is empty.
    public boolean worldAllowed(String worldName) {
        String normalized = worldName == null ? "" : worldName.toLowerCase(Locale.ROOT);
        return !worldDenyList.contains(normalized) && (worldAllowList.isEmpty() || worldAllowList.contains(normalized));
    }

    // A null or blank pattern uses the fallback. If the configured text fails to compile, a
    // warning is logged and the fallback is compiled instead.
    private static Pattern compilePattern(String rawPattern, String fallback, Logger logger, String path) {
        try {
            return Pattern.compile(rawPattern == null || rawPattern.isBlank() ? fallback : rawPattern);
        } catch (PatternSyntaxException exception) {
            logger.warning("Invalid " + path + ". Using " + fallback + ".");
            return Pattern.compile(fallback);
        }
    }

    // Blank and null entries are removed before collecting because toUnmodifiableSet rejects
    // nulls. Entries that become equal after trimming and lowercasing, such as " World " and
    // "world", collapse into one element.
    private static Set<String> stringSet(List<String> values) {
        return values.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }

    // Both bounds are inclusive. The fallback is returned when the value is out of range and is
    // used by getInt when the key is missing.
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // The isFinite check is needed because every comparison with NaN is false. Without it, NaN
    // would pass the range test and reach the record.
    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // The value is converted to milliseconds only after the range check. With a maximum of 86400
    // seconds this reaches at most 86,400,000, far from overflow.
    private static long seconds(FileConfiguration config, Logger logger, String path, long fallbackSeconds, long minimumSeconds, long maximumSeconds) {
        return longInRange(config, logger, path, fallbackSeconds, minimumSeconds, maximumSeconds) * 1000L;
    }

    // At the largest allowed value, 8760 hours gives 31,536,000,000 milliseconds.
    private static long hours(FileConfiguration config, Logger logger, String path, long fallbackHours, long minimumHours, long maximumHours) {
        return longInRange(config, logger, path, fallbackHours, minimumHours, maximumHours) * 3_600_000L;
    }

    // At the largest allowed value, 3650 days gives 315,360,000,000 milliseconds.
    private static long days(FileConfiguration config, Logger logger, String path, long fallbackDays, long minimumDays, long maximumDays) {
        return longInRange(config, logger, path, fallbackDays, minimumDays, maximumDays) * 86_400_000L;
    }

    private static String cleanChoice(String raw, String fallback, Set<String> choices) {
        // A null raw value becomes "", which falls back unless "" is listed as a choice. Matching
        // ignores surrounding spaces and case.
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return choices.contains(normalized) ? normalized : fallback;
    }

    // Groups thirteen independent land-protection switches read from the protection section.
    public record Protection(
            boolean protectBlocks,
            boolean protectContainers,
            boolean protectInteractions,
            boolean protectEntities,
            boolean protectBuckets,
            boolean protectFluids,
            boolean protectPistons,
            boolean protectFire,
            boolean protectExplosions,
            boolean protectPortals,
            boolean protectCropTrampling,
            boolean protectMobGriefing,
            boolean explosionsInVulnerableLand
    ) {
        /**
         * Every switch defaults to true when its key is absent, so protection is on unless the
         * config turns it off.
         */
        private static Protection fromConfig(FileConfiguration config) {
            return new Protection(
                    config.getBoolean("protection.protect-blocks", true),
                    config.getBoolean("protection.protect-containers", true),
                    config.getBoolean("protection.protect-interactions", true),
                    config.getBoolean("protection.protect-entities", true),
                    config.getBoolean("protection.protect-buckets", true),
                    config.getBoolean("protection.protect-fluids", true),
                    config.getBoolean("protection.protect-pistons", true),
                    config.getBoolean("protection.protect-fire", true),
                    config.getBoolean("protection.protect-explosions", true),
                    config.getBoolean("protection.protect-portals", true),
                    config.getBoolean("protection.protect-crop-trampling", true),
                    config.getBoolean("protection.protect-mob-griefing", true),
                    config.getBoolean("protection.explosions-in-vulnerable-land", true));
        }
    }
}
