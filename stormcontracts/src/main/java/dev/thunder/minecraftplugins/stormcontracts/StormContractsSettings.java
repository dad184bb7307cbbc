/*
 * Immutable snapshot of the plugin's config, built in one pass from a FileConfiguration. Each
 * nested record reads its own section with fixed defaults. Numeric values go through range helpers
 * that log a warning and substitute the default when a configured value is outside its bounds,
 * instead of clamping it. Durations are configured in seconds and stored in milliseconds. Each
 * value is checked on its own against the fixed bounds listed in the calls below.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * A reload builds a new instance; nothing here changes after construction.
 */
public record StormContractsSettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        Integrations integrations,
        Contracts contracts,
        Messages messages) {
    public static StormContractsSettings fromConfig(FileConfiguration config, Logger logger) {
        return new StormContractsSettings(
                config.getBoolean("enabled", true),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "stormcontracts.db", "stormcontracts_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 72000),
                Integrations.fromConfig(config),
                Contracts.fromConfig(config, logger),
                Messages.fromConfig(config));
    }

    /**
     * Out-of-range values fall back to the default, not to the nearest bound: with bounds
     * 20..72000, an autosave interval of 10 becomes 6000, not 20.
     */
    static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value >= minimum && value <= maximum) {
            return value;
        }
        logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
        return fallback;
    }

    /**
     * Negative or too-large values fall back to the default; a valid 604800 seconds returns
     * 604800000 ms. The largest allowed value, 31536000 seconds, gives 31536000000 ms, which fits
     * easily in a long.
     */
    static long secondsToMillis(FileConfiguration config, Logger logger, String path, long fallbackSeconds, long maxSeconds) {
        long seconds = config.getLong(path, fallbackSeconds);
        if (seconds >= 0L && seconds <= maxSeconds) {
            return seconds * 1000L;
        }
        logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
        return fallbackSeconds * 1000L;
    }

    /**
     * All three switches default to true when the keys are absent.
     */
    public record Integrations(boolean thunderPerms, boolean stormQuests, boolean emitBukkitEvents) {
        static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.thunderperms", true),
                    config.getBoolean("integrations.stormquests", true),
                    config.getBoolean("integrations.emit-bukkit-events", true));
        }
    }

    /**
     * Money fields are in minor currency units; every expiry and timeout field holds milliseconds
     * converted from seconds.
     */
    public record Contracts(
            boolean autoPublish,
            int maxActivePerCreator,
            int maxTrackedPerPlayer,
            int maxObjectives,
            long defaultExpiryMillis,
            long maxExpiryMillis,
            long reviewTimeoutMillis,
            long minMoneyRewardMinor,
            long maxMoneyRewardMinor,
            int maxRewardItemStacks,
            int maxClaimBoxItemStacks,
            int titleMinLength,
            int titleMaxLength,
            int descriptionMaxLength,
            PlayerBounties playerBounties) {
        static Contracts fromConfig(FileConfiguration config, Logger logger) {
            return new Contracts(
                    config.getBoolean("contracts.auto-publish", true),
                    intInRange(config, logger, "contracts.max-active-per-creator", 5, 1, 100),
                    intInRange(config, logger, "contracts.max-tracked-per-player", 10, 1, 100),
                    intInRange(config, logger, "contracts.max-objectives", 3, 1, 12),
                    secondsToMillis(config, logger, "contracts.default-expiry-seconds", 604800L, 31536000L),
                    secondsToMillis(config, logger, "contracts.max-expiry-seconds", 2592000L, 31536000L),
                    secondsToMillis(config, logger, "contracts.review-timeout-seconds", 172800L, 2592000L),
                    longInRange(config, logger, "contracts.min-money-reward-minor", 0L, 0L, Long.MAX_VALUE >> 2),
                    longInRange(config, logger, "contracts.max-money-reward-minor", 100000000L, 0L, Long.MAX_VALUE >> 2),
                    intInRange(config, logger, "contracts.max-reward-item-stacks", 9, 0, 54),
                    intInRange(config, logger, "contracts.max-claimbox-item-stacks", 54, 1, 540),
                    intInRange(config, logger, "contracts.title-min-length", 3, 1, 48),
                    intInRange(config, logger, "contracts.title-max-length", 48, 8, 96),
                    intInRange(config, logger, "contracts.description-max-length", 240, 32, 1000),
                    PlayerBounties.fromConfig(config));
        }

        /**
         * Same fallback rule as intInRange, for long values.
         */
        private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
            long value = config.getLong(path, fallback);
            if (value >= minimum && value <= maximum) {
                return value;
            }
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }

        /**
         * All six flags default to true when their keys are absent.
         */
        public record PlayerBounties(
                boolean enabled,
                boolean allowKill,
                boolean allowCapture,
                boolean broadcast,
                boolean autoSubmitOnCompletion,
                boolean requireStormCourtsForCapture) {
            static PlayerBounties fromConfig(FileConfiguration config) {
                return new PlayerBounties(
                        config.getBoolean("contracts.player-bounties.enabled", true),
                        config.getBoolean("contracts.player-bounties.allow-kill", true),
                        config.getBoolean("contracts.player-bounties.allow-capture", true),
                        config.getBoolean("contracts.player-bounties.broadcast", true),
                        config.getBoolean("contracts.player-bounties.auto-submit-on-completion", true),
                        config.getBoolean("contracts.player-bounties.require-stormcourts-for-capture", true));
            }
        }
    }

    /**
     * Message strings are stored raw with their & colour codes; a configured value replaces the
     * default only when its key is present.
     */
    public record Messages(String prefix, String noPermission, String playerOnly, String contractNotFound, String reloaded) {
        static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&bStormContracts&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.contract-not-found", "&cContract not found."),
                    config.getString("messages.reloaded", "&aStormContracts reloaded."));
        }
    }
}
