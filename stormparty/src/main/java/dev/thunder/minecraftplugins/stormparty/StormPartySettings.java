/*
 * Holds StormParty's runtime configuration as one record built by fromConfig from a Bukkit
 * FileConfiguration. Each numeric key passes through a range helper that logs a warning and
 * returns the built-in default when the value is outside its inclusive bounds. Second-based
 * durations are converted to milliseconds. The party name pattern is compiled with a fallback to
 * the default regex.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.file.FileConfiguration;

/** Runtime configuration for StormParty. */
public record StormPartySettings(
        boolean enabled,
        int maxMembers,
        Pattern namePattern,
        String namePatternText,
        long inviteExpiryMillis,
        boolean backupBeforeDestructiveActions,
        boolean defaultFriendlyFire,
        boolean allowGuestSharing,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        boolean sharingEnabled,
        double sharingRangeBlocks,
        double sharingRangeSquared,
        double xpBonusPercent,
        double moneyBonusPercent,
        double maxXpBonus,
        long maxMoneyBonusMinor,
        String sourcePrefix,
        long teleportRequestExpiryMillis,
        long teleportWarmupMillis,
        long teleportCooldownMillis,
        boolean teleportCancelOnMove,
        boolean teleportCancelOnDamage,
        boolean thunderPermsIntegration,
        boolean stormEconomyIntegration,
        boolean stormMmoIntegration,
        boolean teamworkIntegration,
        boolean emitBukkitEvents
) {
    public static StormPartySettings fromConfig(FileConfiguration config, Logger logger) {
        // The range is read once so that the radius and its square agree, e.g. the default 32.0
        // gives sharingRangeSquared 1024.0.
        double sharingRange = doubleInRange(config, logger, "sharing.range-blocks", 32.0D, 1.0D, 512.0D);

        // The name pattern key is read twice: the compiled Pattern falls back to the default regex
        // when the text is blank or fails to compile, but namePatternText keeps the configured
        // string as written, so the two can differ. sourcePrefix is trimmed, and it becomes
        // "stormparty:" when missing or blank.
        return new StormPartySettings(
                config.getBoolean("enabled", true),
                intInRange(config, logger, "parties.max-members", 8, 2, 200),
                compilePattern(config.getString("parties.name-pattern", "[A-Za-z0-9_]{3,32}"), logger),
                config.getString("parties.name-pattern", "[A-Za-z0-9_]{3,32}"),
                seconds(config, logger, "parties.invite-expiry-seconds", 60L, 1L, 86_400L),
                config.getBoolean("parties.backup-before-destructive-actions", true),
                config.getBoolean("parties.default-friendly-fire", false),
                config.getBoolean("parties.allow-guest-sharing", false),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "stormparty.db", "stormparty_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6_000, 20, 72_000),
                config.getBoolean("sharing.enabled", true),
                sharingRange,
                sharingRange * sharingRange,
                doubleInRange(config, logger, "sharing.xp-bonus-percent", 0.25D, 0.0D, 10.0D),
                doubleInRange(config, logger, "sharing.money-bonus-percent", 0.25D, 0.0D, 10.0D),
                doubleInRange(config, logger, "sharing.max-xp-bonus", 500.0D, 0.0D, 1_000_000.0D),
                longInRange(config, logger, "sharing.max-money-bonus-minor", 10_000L, 0L, Long.MAX_VALUE / 4L),
                nonBlank(config.getString("sharing.source-prefix"), "stormparty:"),
                seconds(config, logger, "teleport.request-expiry-seconds", 30L, 1L, 3_600L),
                seconds(config, logger, "teleport.warmup-seconds", 5L, 0L, 3_600L),
                seconds(config, logger, "teleport.cooldown-seconds", 60L, 0L, 86_400L),
                config.getBoolean("teleport.cancel-on-move", true),
                config.getBoolean("teleport.cancel-on-damage", true),
                config.getBoolean("integrations.thunderperms", true),
                config.getBoolean("integrations.stormeconomy", true),
                config.getBoolean("integrations.stormmmo", true),
                config.getBoolean("integrations.teamwork", true),
                config.getBoolean("integrations.emit-bukkit-events", true)
        );
    }

    /**
     * A null or blank pattern uses the default silently, while a syntax error logs a warning
     * before the same default is compiled.
     */
    private static Pattern compilePattern(String rawPattern, Logger logger) {
        try {
            return Pattern.compile(rawPattern == null || rawPattern.isBlank() ? "[A-Za-z0-9_]{3,32}" : rawPattern);
        } catch (PatternSyntaxException exception) {
            logger.warning("Invalid parties.name-pattern. Using [A-Za-z0-9_]{3,32}.");
            return Pattern.compile("[A-Za-z0-9_]{3,32}");
        }
    }

    /**
     * An out-of-range value is replaced by the fallback, not by the nearest bound. For example,
     * parties.max-members set to 1 becomes 8, not 2.
     */
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Bounds are inclusive. sharing.max-money-bonus-minor is capped at Long.MAX_VALUE / 4 by its
     * caller.
     */
    private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // The isFinite test is needed because NaN fails both comparisons and would otherwise pass
        // as valid. Infinities are also rejected here.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static long seconds(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        // The range is checked on the seconds before conversion. For example, 60 becomes 60000 ms,
        // and the largest allowed 86,400 becomes 86,400,000, far from long overflow.
        return longInRange(config, logger, path, fallback, minimum, maximum) * 1000L;
    }

    private static String nonBlank(String value, String fallback) {
        // Surrounding whitespace is trimmed only from a usable value, e.g. " sp: " becomes "sp:".
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
