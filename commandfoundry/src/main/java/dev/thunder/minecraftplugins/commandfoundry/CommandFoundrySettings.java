/*
 * Turns the plugin's Bukkit configuration into one settings tree, built by fromConfig from a
 * nested record for each feature area. Numeric options pass range checks that log a warning and
 * use the default instead of clamping. Durations are read as seconds and stored as milliseconds,
 * and regexes fall back to a pattern that is known to compile. World names and blocked commands
 * are trimmed and lowercased at load time, and economy keys are lowercased, so each lookup helper
 * only has to normalize its argument the same way before matching.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Top-level settings; each component comes from the matching parser in fromConfig, and storage
 * comes from the shared storage parser.
 */
public record CommandFoundrySettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        Modules modules,
        Integrations integrations,
        Teleports teleports,
        Homes homes,
        Warps warps,
        Kits kits,
        Moderation moderation,
        Economy economy,
        Messages messages
) {

    /**
     * Missing keys take the default given in each call, and enabled defaults to true; any rejected
     * value produces one warning on the logger.
     */
    public static CommandFoundrySettings fromConfig(FileConfiguration config, Logger logger) {
        // Storage is parsed with the "storage" section and plugin-specific default strings, but
        // the autosave interval under that section is checked here: 20 to 72000 ticks, default
        // 6000.
        return new CommandFoundrySettings(
                config.getBoolean("enabled", true),
                DatabaseStorageSettings.fromConfig(
                        config,
                        logger,
                        "storage",
                        "commandfoundry.db",
                        "commandfoundry_",
                        "minecraft_plugins"
                ),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 72000),
                Modules.fromConfig(config),
                Integrations.fromConfig(config),
                Teleports.fromConfig(config, logger),
                Homes.fromConfig(config, logger),
                Warps.fromConfig(config, logger),
                Kits.fromConfig(config, logger),
                Moderation.fromConfig(config, logger),
                Economy.fromConfig(config, logger),
                Messages.fromConfig(config)
        );
    }

    /**
     * Accepts a value only inside the inclusive range min..max; anything outside is replaced by
     * the fallback, not clamped, so an autosave interval of 10 becomes 6000 rather than 20. The
     * fallback itself is not range-checked.
     */
    static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int min, int max) {
        int value = config.getInt(path, fallback);
        if (value < min || value > max) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Reads whole seconds and returns milliseconds; a negative value or one above maxSeconds is
     * swapped for fallbackSeconds before conversion, so a cooldown of 15 gives 15000 and -1 gives
     * the 10 second default, 10000.
     */
    static long secondsToMillis(FileConfiguration config, Logger logger, String path, long fallbackSeconds, long maxSeconds) {
        long value = config.getLong(path, fallbackSeconds);
        if (value < 0L || value > maxSeconds) {
            logger.warning("Invalid seconds value for " + path + ": " + value + ". Using " + fallbackSeconds + ".");
            value = fallbackSeconds;
        }
        // The range check keeps this product small: the largest maximum used here, 31536000
        // seconds, gives 31536000000 ms, well inside a long.
        return value * 1_000L;
    }

    /**
     * A missing or blank value uses the fallback directly; an uncompilable one logs a warning and
     * also uses the fallback, which must itself compile or the second call throws.
     */
    private static Pattern pattern(FileConfiguration config, Logger logger, String path, String fallback) {
        String raw = config.getString(path, fallback);
        try {
            return Pattern.compile(raw == null || raw.isBlank() ? fallback : raw);
        } catch (PatternSyntaxException exception) {
            logger.warning("Invalid regex for " + path + ". Using " + fallback + ".");
            return Pattern.compile(fallback);
        }
    }

    /**
     * Feature switches, one per command group; every module defaults to enabled except signs,
     * which defaults to off.
     */
    public record Modules(
            boolean teleports,
            boolean homes,
            boolean warps,
            boolean spawn,
            boolean kits,
            boolean messaging,
            boolean mail,
            boolean playerUtilities,
            boolean infoCommands,
            boolean itemCommands,
            boolean worldTools,
            boolean workstations,
            boolean teleportExtras,
            boolean chaosTools,
            boolean compatibilityAliases,
            boolean moderation,
            boolean staffTools,
            boolean signs
    ) {
        static Modules fromConfig(FileConfiguration config) {
            return new Modules(
                    config.getBoolean("modules.teleports", true),
                    config.getBoolean("modules.homes", true),
                    config.getBoolean("modules.warps", true),
                    config.getBoolean("modules.spawn", true),
                    config.getBoolean("modules.kits", true),
                    config.getBoolean("modules.messaging", true),
                    config.getBoolean("modules.mail", true),
                    config.getBoolean("modules.player-utilities", true),
                    config.getBoolean("modules.info-commands", true),
                    config.getBoolean("modules.item-commands", true),
                    config.getBoolean("modules.world-tools", true),
                    config.getBoolean("modules.workstations", true),
                    config.getBoolean("modules.teleport-extras", true),
                    config.getBoolean("modules.chaos-tools", true),
                    config.getBoolean("modules.compatibility-aliases", true),
                    config.getBoolean("modules.moderation", true),
                    config.getBoolean("modules.staff-tools", true),
                    config.getBoolean("modules.signs", false)
            );
        }
    }

    /**
     * Integration toggles, each enabled unless the config sets it to false.
     */
    public record Integrations(
            boolean thunderPerms,
            boolean stormEconomy,
            boolean detectSoftDependencies,
            boolean emitBukkitEvents
    ) {
        static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.thunderperms", true),
                    config.getBoolean("integrations.stormeconomy", true),
                    config.getBoolean("integrations.detect-softdepend-plugins", true),
                    config.getBoolean("integrations.emit-bukkit-events", true)
            );
        }
    }

    /**
     * Teleport tuning: warmup is in ticks, cooldown and request timeout in milliseconds; accepted
     * ranges and defaults are set in fromConfig.
     */
    public record Teleports(
            int warmupTicks,
            long cooldownMillis,
            long requestTimeoutMillis,
            boolean cancelOnMove,
            boolean cancelOnDamage,
            boolean allowCrossWorld,
            boolean allowCrossDimension,
            boolean deathBack,
            int safeLandingScanRadius,
            int randomTeleportRadius,
            int randomTeleportAttempts,
            Set<String> ignoredBackWorlds
    ) {
        /**
         * Normalizes whatever set is passed, so direct construction gets the same form as
         * fromConfig: null becomes empty, blank entries are dropped, the rest are trimmed and
         * lowercased, and an unmodifiable copy is kept. Example: {" Nether ", "nether", ""}
         * becomes {"nether"}.
         */
        public Teleports {
            Set<String> normalized = new LinkedHashSet<>();
            if (ignoredBackWorlds != null) {
                for (String world : ignoredBackWorlds) {
                    if (world != null && !world.isBlank()) {
                        normalized.add(world.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
            ignoredBackWorlds = Set.copyOf(normalized);
        }

        /**
         * Warmup accepts 0 to 1200 ticks (default 60); cooldown and request timeout accept up to
         * one day in seconds (defaults 10 and 120); scan radius 1..64, random radius 16..30000,
         * attempts 1..128. A missing or empty ignored-worlds list falls back to a single default
         * world name.
         */
        static Teleports fromConfig(FileConfiguration config, Logger logger) {
            return new Teleports(
                    intInRange(config, logger, "teleports.warmup-ticks", 60, 0, 1200),
                    secondsToMillis(config, logger, "teleports.cooldown-seconds", 10L, 86_400L),
                    secondsToMillis(config, logger, "teleports.request-timeout-seconds", 120L, 86_400L),
                    config.getBoolean("teleports.cancel-on-move", true),
                    config.getBoolean("teleports.cancel-on-damage", true),
                    config.getBoolean("teleports.allow-cross-world", true),
                    config.getBoolean("teleports.allow-cross-dimension", true),
                    config.getBoolean("teleports.death-back", true),
                    intInRange(config, logger, "teleports.safe-landing-scan-radius", 8, 1, 64),
                    intInRange(config, logger, "teleports.random-teleport-radius", 2_500, 16, 30_000),
                    intInRange(config, logger, "teleports.random-teleport-attempts", 16, 1, 128),
                    normalizedWorlds(config.getStringList("teleports.ignored-back-worlds"), List.of("crimereconstruction"))
            );
        }

        /**
         * Applies the constructor's trim and lowercase to the argument before matching, so " World
         * " matches "world"; a null name is never ignored.
         */
        boolean ignoredBackWorld(String worldName) {
            return worldName != null && ignoredBackWorlds.contains(worldName.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Max homes accepts 1 to 250 (default 5); names are checked against a regex that defaults to 1
     * to 32 letters, digits, underscores or hyphens.
     */
    public record Homes(int maxHomes, Pattern namePattern) {
        static Homes fromConfig(FileConfiguration config, Logger logger) {
            return new Homes(
                    intInRange(config, logger, "homes.max-homes", 5, 1, 250),
                    pattern(config, logger, "homes.name-pattern", "[A-Za-z0-9_-]{1,32}")
            );
        }
    }

    /**
     * Warp names use the same default pattern as homes but are configured under their own key.
     */
    public record Warps(Pattern namePattern) {
        static Warps fromConfig(FileConfiguration config, Logger logger) {
            return new Warps(pattern(config, logger, "warps.name-pattern", "[A-Za-z0-9_-]{1,32}"));
        }
    }

    /**
     * Default kit cooldown of one day; values up to 31536000 seconds, 365 days, are accepted.
     */
    public record Kits(long defaultCooldownMillis) {
        static Kits fromConfig(FileConfiguration config, Logger logger) {
            return new Kits(secondsToMillis(config, logger, "kits.default-cooldown-seconds", 86_400L, 31_536_000L));
        }
    }

    /**
     * Both blocklists are stored lowercased, with one leading slash removed, and without blanks or
     * duplicates.
     */
    public record Moderation(
            int maxReasonLength,
            List<String> muteCommandBlocklist,
            List<String> secretCommandBlocklist
    ) {
        static Moderation fromConfig(FileConfiguration config, Logger logger) {
            return new Moderation(
                    intInRange(config, logger, "moderation.max-reason-length", 180, 16, 1_000),
                    normalizeCommands(config.getStringList("moderation.mute-command-blocklist")),
                    normalizeCommands(config.getStringList("moderation.secret-command-blocklist"))
            );
        }

        /**
         * Matches either exactly or as a listed command followed by a space, after the same
         * normalization as the list. With "msg" listed, "/MSG bob hi" matches but "/msgall" does
         * not, so arguments cannot hide a listed command while longer command names stay
         * unmatched.
         */
        public boolean secretCommand(String message) {
            String normalized = normalizedCommandMessage(message);
            for (String blocked : secretCommandBlocklist) {
                if (normalized.equals(blocked) || normalized.startsWith(blocked + " ")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same matching as secretCommand against the mute list; a null message normalizes to empty
         * and matches nothing because blank entries were filtered from the list.
         */
        public boolean mutedCommand(String message) {
            String normalized = normalizedCommandMessage(message);
            for (String blocked : muteCommandBlocklist) {
                if (normalized.equals(blocked) || normalized.startsWith(blocked + " ")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Normalizes first, then filters blanks and de-duplicates, so "/Msg" and "msg" collapse
         * into one entry and a lone "/" disappears.
         */
        private static List<String> normalizeCommands(List<String> rawValues) {
            return rawValues.stream()
                    .map(Moderation::normalizedCommandMessage)
                    .filter(value -> !value.isBlank())
                    .distinct()
                    .toList();
        }

        /**
         * Trims, lowercases and strips only one leading slash, so "//tp" becomes "/tp"; null
         * yields empty instead of throwing.
         */
        private static String normalizedCommandMessage(String raw) {
            if (raw == null) {
                return "";
            }
            String trimmed = raw.trim().toLowerCase(Locale.ROOT);
            return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
        }
    }

    /**
     * The fallback is used only when the configured list is null or empty; a configured list
     * holding only blank names yields an empty set, not the fallback.
     */
    private static Set<String> normalizedWorlds(List<String> configured, List<String> fallback) {
        List<String> source = configured == null || configured.isEmpty() ? fallback : configured;
        Set<String> worlds = new LinkedHashSet<>();
        for (String world : source) {
            if (world != null && !world.isBlank()) {
                worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(worlds);
    }

    /**
     * Per-command costs kept as non-negative longs under lowercased command names.
     */
    public record Economy(Map<String, Long> commandCostsMinor) {
        /**
         * Reads each direct child key of the section; a negative cost logs a warning and is stored
         * as 0, and keys differing only in case collapse to one entry, the later key winning. A
         * missing section leaves the map empty, so every command costs 0.
         */
        static Economy fromConfig(FileConfiguration config, Logger logger) {
            Map<String, Long> costs = new LinkedHashMap<>();
            ConfigurationSection section = config.getConfigurationSection("economy.command-costs-minor");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    long cost = section.getLong(key, 0L);
                    if (cost < 0L) {
                        logger.warning("Invalid negative economy.command-costs-minor." + key + ". Using 0.");
                    }
                    costs.put(key.toLowerCase(Locale.ROOT), Math.max(0L, cost));
                }
            }
            return new Economy(Map.copyOf(costs));
        }

        /**
         * Case-insensitive lookup that returns 0 for unlisted commands; commandName must be
         * non-null, since it is lowercased before the lookup.
         */
        public long cost(String commandName) {
            return commandCostsMinor.getOrDefault(commandName.toLowerCase(Locale.ROOT), 0L);
        }
    }

    /**
     * Chat prefix defaults to an ampersand color-coded tag; motd and rules lines are taken as
     * configured.
     */
    public record Messages(String prefix, List<String> motd, List<String> rules) {
        static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&6CommandFoundry&8]&r "),
                    config.getStringList("messages.motd"),
                    config.getStringList("messages.rules")
            );
        }
    }
}
