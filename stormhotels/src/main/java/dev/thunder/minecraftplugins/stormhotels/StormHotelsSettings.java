/*
 * Turns the plugin's FileConfiguration into an immutable tree of nested records: top-level flags
 * and timer intervals, storage settings from DatabaseStorageSettings, integration toggles, hotel
 * rules and message strings. fromConfig is the entry point; it hands each section to the nested
 * record's own fromConfig, and the numeric readers all go through the shared range helpers below.
 * A value outside its inclusive range is logged and replaced by its fallback, so a bad entry never
 * stops loading. Durations are configured in seconds and kept as milliseconds.
 */
package dev.thunder.minecraftplugins.stormhotels;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Settings read from the plugin configuration for StormHotels.
 */
public record StormHotelsSettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        int leaseCheckIntervalTicks,
        Integrations integrations,
        HotelRules hotelRules,
        Messages messages
) {

    /**
     * Arguments follow record-component order; the storage section is delegated with the "storage"
     * path and three string defaults, and both timer intervals are measured in ticks.
     */
    public static StormHotelsSettings fromConfig(FileConfiguration config, Logger logger) {
        return new StormHotelsSettings(
                config.getBoolean("enabled", true),
                DatabaseStorageSettings.fromConfig(
                        config,
                        logger,
                        "storage",
                        "stormhotels.db",
                        "stormhotels_",
                        "minecraft_plugins"
                ),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 72000),
                intInRange(config, logger, "storage.lease-check-interval-ticks", 1200, 20, 72000),
                Integrations.fromConfig(config),
                HotelRules.fromConfig(config, logger),
                Messages.fromConfig(config)
        );
    }

    /**
     * Rejects rather than clamps: with the autosave bounds 20..72000, a configured 10 yields the
     * fallback 6000, not 20. A missing key also gives the fallback, and the fallback itself is
     * never checked against the range.
     */
    static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Same reject-to-fallback rule as intInRange, for long values.
     */
    static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum,
                            long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Validates in seconds before multiplying, so the range applies to what the admin wrote; 3,600
     * s becomes 3,600,000 ms, and even the 31,536,000 s maximum gives 31,536,000,000 ms, far
     * inside a long.
     */
    static long secondsToMillis(FileConfiguration config, Logger logger, String path, long fallbackSeconds,
                                long minimumSeconds, long maximumSeconds) {
        long seconds = config.getLong(path, fallbackSeconds);
        if (seconds < minimumSeconds || seconds > maximumSeconds) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            return fallbackSeconds * 1000L;
        }
        return seconds * 1000L;
    }

    /**
     * Each toggle defaults to true when its key is absent.
     */
    public record Integrations(
            boolean stormEconomy,
            boolean npcs,
            boolean emitBukkitEvents
    ) {
        static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.stormeconomy", true),
                    config.getBoolean("integrations.npcs", true),
                    config.getBoolean("integrations.emit-bukkit-events", true)
            );
        }
    }

    /**
     * Duration fields hold milliseconds and basis-point fields lie in 0..10,000. Each bound is
     * read on its own, so a minimum is not compared with its matching maximum here.
     */
    public record HotelRules(
            int maxHotelsPerOwner,
            int maxRoomsPerHotel,
            long maxHotelVolumeBlocks,
            long maxRoomVolumeBlocks,
            long minStayMillis,
            long defaultStayMillis,
            long maxStayMillis,
            long minLeasePeriodMillis,
            long defaultLeasePeriodMillis,
            long maxLeasePeriodMillis,
            long leaseGraceMillis,
            long maxRentMinor,
            int hotelTaxBasisPoints,
            int maxClaimBoxItemStacks,
            long upgradeBaseCostMinor,
            long upgradeCostStepMinor,
            int maxUpgradeLevel,
            int autoPriceOccupancyWeightBasisPoints,
            int autoPriceRatingWeightBasisPoints,
            Set<String> allowedWorlds
    ) {

        /**
         * Null and blank entries are dropped and the rest trimmed; duplicates collapse in the set.
         * If the key is missing the set stays empty, which worldAllowed treats as "every world".
         */
        static HotelRules fromConfig(FileConfiguration config, Logger logger) {
            Set<String> worlds = new LinkedHashSet<>();
            for (String world : config.getStringList("hotels.allowed-worlds")) {
                if (world != null && !world.isBlank()) {
                    worlds.add(world.trim());
                }
            }

            // Used only as the fallback for max-rent-minor.
            final long maxRent = 100_000_000L;
            return new HotelRules(
                    intInRange(config, logger, "hotels.max-hotels-per-owner", 5, 1, 100),
                    intInRange(config, logger, "hotels.max-rooms-per-hotel", 64, 1, 512),
                    longInRange(config, logger, "hotels.max-hotel-volume-blocks", 262_144L, 1_000L, 100_000_000L),
                    longInRange(config, logger, "hotels.max-room-volume-blocks", 8_192L, 8L, 10_000_000L),
                    secondsToMillis(config, logger, "hotels.min-stay-seconds", 3_600L, 60L, 31_536_000L),
                    secondsToMillis(config, logger, "hotels.default-stay-seconds", 86_400L, 60L, 31_536_000L),
                    secondsToMillis(config, logger, "hotels.max-stay-seconds", 2_592_000L, 60L, 31_536_000L),
                    secondsToMillis(config, logger, "hotels.min-lease-period-seconds", 3_600L, 60L, 31_536_000L),
                    secondsToMillis(config, logger, "hotels.default-lease-period-seconds", 604_800L, 60L, 31_536_000L),
                    secondsToMillis(config, logger, "hotels.max-lease-period-seconds", 2_592_000L, 60L, 31_536_000L),
                    secondsToMillis(config, logger, "hotels.lease-grace-seconds", 86_400L, 60L, 31_536_000L),
                    longInRange(config, logger, "hotels.max-rent-minor", maxRent, 1L,
                            2305843009213693951L),
                    intInRange(config, logger, "hotels.hotel-tax-basis-points", 0, 0, 10_000),
                    intInRange(config, logger, "hotels.max-claimbox-item-stacks", 108, 1, 540),
                    longInRange(config, logger, "hotels.upgrade-base-cost-minor", 25_000L, 0L,
                            2305843009213693951L),
                    longInRange(config, logger, "hotels.upgrade-cost-step-minor", 15_000L, 0L,
                            2305843009213693951L),
                    intInRange(config, logger, "hotels.max-upgrade-level", 5, 0, 25),
                    intInRange(config, logger, "hotels.auto-price-occupancy-weight-basis-points", 2500, 0, 10_000),
                    intInRange(config, logger, "hotels.auto-price-rating-weight-basis-points", 1000, 0, 10_000),
                    Set.copyOf(worlds)
            );
        }

        /**
         * An empty set allows all worlds; otherwise the name must match a trimmed configured entry
         * exactly, including case.
         */
        public boolean worldAllowed(String worldName) {
            return allowedWorlds.isEmpty() || allowedWorlds.contains(worldName);
        }

        /**
         * With the defaults (min 3,600,000 ms, max 2,592,000,000 ms), a 60,000 ms request becomes
         * 3,600,000 and a 5,000,000,000 ms request becomes 2,592,000,000.
         */
        public long clampStayMillis(long requested) {
            return Math.max(minStayMillis, Math.min(maxStayMillis, requested));
        }

        /**
         * Same clamp as clampStayMillis over the lease bounds; with the defaults, a 1,800,000 ms
         * request becomes 3,600,000.
         */
        public long clampLeaseMillis(long requested) {
            return Math.max(minLeasePeriodMillis, Math.min(maxLeasePeriodMillis, requested));
        }

        /**
         * Linear in level: with the defaults, level 2 costs 25,000 + 2 × 15,000 = 55,000. A
         * negative level is treated as 0, and the outer max keeps the result at 0 or above.
         */
        public long upgradeCost(int currentLevel) {
            return Math.max(0L, upgradeBaseCostMinor + (long) Math.max(0, currentLevel) * upgradeCostStepMinor);
        }
    }

    /**
     * Strings are kept as written, & codes included; any translation happens elsewhere.
     */
    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String reloaded
    ) {

        /**
         * A missing key gives the default shown.
         */
        static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&bStormHotels&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.reloaded", "&aStormHotels reloaded.")
            );
        }
    }
}
