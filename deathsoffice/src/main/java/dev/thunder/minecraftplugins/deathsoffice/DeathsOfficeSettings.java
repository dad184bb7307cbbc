/*
 * Turns the plugin's config file into one settings tree made of records. Each section is read by
 * its nested record's own fromConfig. The shared range helpers swap any unparseable or
 * out-of-range number for its default and log a warning, so a bad entry never stops loading. Money
 * is held as whole minor units through MoneyParser, the grave duration in milliseconds and fee
 * rates in basis points.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record DeathsOfficeSettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        Worlds worlds,
        Capture capture,
        Fees fees,
        Integrations integrations,
        Office office,
        Messages messages
) {
    /**
     * Reads every section in one pass. Storage settings come from the shared storage helper with
     * this plugin's own default names. The autosave interval is limited to 20 through 72,000
     * ticks, with 6,000 as its default.
     */
    public static DeathsOfficeSettings fromConfig(FileConfiguration config, Logger logger) {
        return new DeathsOfficeSettings(
                config.getBoolean("enabled", true),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "deathsoffice.db", "deathsoffice_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 72000),
                Worlds.fromConfig(config),
                Capture.fromConfig(config, logger),
                Fees.fromConfig(config, logger),
                Integrations.fromConfig(config),
                Office.fromConfig(config, logger),
                Messages.fromConfig(config)
        );
    }

    /**
     * A missing key yields the fallback silently through getInt. A present value outside the
     * inclusive range is logged and replaced: for example, an autosave interval of 10 against
     * 20..72000 becomes 6000.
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
     * Same rule as intInRange for longs. The grave duration uses 1..31,536,000 seconds, so a
     * configured 0 falls back to 900.
     */
    static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value >= minimum && value <= maximum) {
            return value;
        }
        logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
        return fallback;
    }

    /**
     * Rejects values that fail MoneyParser, such as "12.345", and any amount above maximum. The
     * fallback string is then parsed again, so "100.00" gives 10000; if even the fallback fails to
     * parse, the result is 0.
     */
    static long moneyInRange(FileConfiguration config, Logger logger, String path, String fallback, long maximum) {
        String raw = config.getString(path, fallback);
        java.util.OptionalLong parsed = MoneyParser.parseMinor(raw);
        if (parsed.isEmpty() || parsed.orElseThrow() > maximum) {
            logger.warning("Invalid money value for " + path + ": " + raw + ". Using " + fallback + ".");
            return MoneyParser.parseMinor(fallback).orElse(0L);
        }
        return parsed.orElseThrow();
    }

    public record Worlds(Set<String> disabled) {
        /**
         * Names are stored trimmed and lower-cased in Locale.ROOT, so lookups ignore case. Blank
         * entries are dropped, and Set.copyOf makes the result unmodifiable.
         */
        static Worlds fromConfig(FileConfiguration config) {
            Set<String> disabled = new HashSet<>();
            for (String world : config.getStringList("worlds.disabled")) {
                if (world != null && !world.isBlank()) {
                    disabled.add(world.trim().toLowerCase(Locale.ROOT));
                }
            }
            return new Worlds(Set.copyOf(disabled));
        }

        /**
         * A null name counts as disabled. The candidate is lower-cased before the lookup, so
         * "World_Nether" matches a configured "world_nether".
         */
        public boolean enabled(String worldName) {
            return worldName != null && !disabled.contains(worldName.toLowerCase(Locale.ROOT));
        }
    }

    public record Capture(boolean pvpDeaths, boolean respectKeepInventory, boolean storeDroppedExperience, long graveDurationMillis) {
        /**
         * The duration is configured in seconds and multiplied by 1000 here, so the default 900
         * becomes 900,000 ms. Even the largest allowed value fits easily in a long after
         * multiplying.
         */
        static Capture fromConfig(FileConfiguration config, Logger logger) {
            return new Capture(
                    config.getBoolean("capture.pvp-deaths", false),
                    config.getBoolean("capture.respect-keep-inventory", true),
                    config.getBoolean("capture.store-dropped-experience", true),
                    DeathsOfficeSettings.longInRange(config, logger, "capture.grave-duration-seconds", 900, 1, 31_536_000) * 1000L
            );
        }
    }

    /**
     * Rates are basis points, where 10,000 means 100%. The grave and office fees allow 0..10,000,
     * while the coffer rate may reach 100,000, so its default of 10,500 means 105%. Thresholds and
     * the values map hold minor units.
     */
    public record Fees(
            long freeValueThresholdMinor,
            int graveFeeBasisPoints,
            int officeFeeBasisPoints,
            long cofferMinValueMinor,
            int cofferValueBasisPoints,
            Map<Material, Long> values
    ) {
        static Fees fromConfig(FileConfiguration config, Logger logger) {
            return new Fees(
                    moneyInRange(config, logger, "fees.free-value-threshold", "0.00", 2305843009213693951L),
                    DeathsOfficeSettings.intInRange(config, logger, "fees.grave-fee-basis-points", 100, 0, 10_000),
                    DeathsOfficeSettings.intInRange(config, logger, "fees.office-fee-basis-points", 500, 0, 10_000),
                    moneyInRange(config, logger, "fees.coffer-min-value", "100.00", 2305843009213693951L),
                    DeathsOfficeSettings.intInRange(config, logger, "fees.coffer-value-basis-points", 10_500, 0, 100_000),
                    materialValues(config, logger)
            );
        }

        /**
         * Builds the per-material price table from the keys directly under fees.values; a missing
         * section gives an empty map. Keys that name no material or an air variant, or whose
         * amount does not parse, are logged and skipped rather than failing the load.
         */
        private static Map<Material, Long> materialValues(FileConfiguration config, Logger logger) {
            EnumMap<Material, Long> values = new EnumMap<>(Material.class);
            ConfigurationSection section = config.getConfigurationSection("fees.values");
            if (section == null) {
                return Map.copyOf(values);
            }
            for (String key : section.getKeys(false)) {
                Material material = Material.matchMaterial(key);
                if (material == null || airMaterial(material)) {
                    logger.warning("Ignoring invalid Death's Office material value key: " + key);
                    continue;
                }
                java.util.OptionalLong amount = MoneyParser.parseMinor(section.getString(key, ""));
                if (amount.isEmpty()) {
                    logger.warning("Ignoring invalid Death's Office value for " + key + ".");
                    continue;
                }
                values.put(material, amount.orElseThrow());
            }
            return Map.copyOf(values);
        }

        /**
         * Matches AIR and every material whose name ends in "_AIR", such as CAVE_AIR and VOID_AIR,
         * so none of them can be given a price.
         */
        private static boolean airMaterial(Material material) {
            return material == Material.AIR || material.name().endsWith("_AIR");
        }
    }

    public record Integrations(boolean stormEconomy, boolean npcs, boolean villageMemory, boolean emitBukkitEvents) {
        static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.storm-economy", true),
                    config.getBoolean("integrations.npcs", true),
                    config.getBoolean("integrations.village-memory", true),
                    config.getBoolean("integrations.emit-bukkit-events", true)
            );
        }
    }

    public record Office(String worldName, int baseY, String deathName, boolean rebuildOnLoad) {
        /**
         * World and Death names fall back to "DeathsOffice" and "Death" when missing or blank, and
         * are trimmed otherwise. Base Y is limited to -32..256, with 80 as default.
         */
        static Office fromConfig(FileConfiguration config, Logger logger) {
            String worldName = nonBlank(config.getString("office.world-name"), "DeathsOffice");
            return new Office(
                    worldName,
                    DeathsOfficeSettings.intInRange(config, logger, "office.base-y", 80, -32, 256),
                    nonBlank(config.getString("office.death-name"), "Death"),
                    config.getBoolean("office.rebuild-on-load", true)
            );
        }
    }

    public record Messages(String prefix, String noPermission, String playerOnly, String reloaded) {
        /**
         * Texts use & colour codes that MessageFormatter renders. Defaults apply only when a key
         * is absent, so an explicit empty string stays empty.
         */
        static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&5Death's Office&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.reloaded", "&aDeath's Office reloaded.")
            );
        }
    }

    /**
     * Null or whitespace-only input gives the fallback; anything else comes back trimmed, so "
     * Reaper " becomes "Reaper".
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
