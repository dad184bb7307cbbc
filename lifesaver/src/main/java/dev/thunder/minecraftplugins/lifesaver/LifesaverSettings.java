/*
 * Immutable snapshot of every plugin option, built in one pass by fromConfig from the Bukkit
 * configuration. Each value is read with a default. Small helpers check numeric, enum, colour and
 * entity-type values, and on bad input they log a warning and use the default instead of failing.
 * Time settings are turned from seconds into milliseconds at load, and world names are lowercased
 * so worldAllowed matches them case-insensitively. Nested records hold the options for each reward
 * action.
 */
package dev.thunder.minecraftplugins.lifesaver;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

public record LifesaverSettings(
        boolean enabled,
        boolean trackPlayers,
        boolean trackHostileMobs,
        boolean trackNeutralMobs,
        boolean attributeTamedMobsToOwner,
        boolean trackProjectiles,
        long trackingExpirationMillis,
        int maxVictimsPerAttacker,
        Set<EntityType> additionalHostileEntityTypes,
        Set<EntityType> neutralEntityTypes,
        boolean useCustomMobNames,
        boolean ignoreCreativePlayers,
        boolean ignoreSpectatorPlayers,
        boolean ignoreDeadPlayers,
        boolean ignoreVanishedMetadata,
        WorldListMode worldListMode,
        Set<String> worldNames,
        boolean announceSaves,
        boolean announceProtections,
        MultiVictimMode multiVictimMode,
        LifesaverSettings.DeliveryMode deliveryMode,
        boolean sendToConsole,
        String protectionMessage,
        String saveMessage,
        int maxDisplayedVictims,
        NamedTextColor protectionColor,
        NamedTextColor saveColor,
        double saveRemainingHealthThreshold,
        boolean saveIncludeAbsorption,
        double minimumFinalDamage,
        double minimumFinalDamageForSave,
        boolean selfSaveEnabled,
        boolean requireRecentProtectorDamage,
        long protectorCreditMillis,
        double minimumProtectorDamage,
        boolean cooldownEnabled,
        long cooldownMillis,
        boolean cooldownProtector,
        boolean cooldownVictim,
        boolean clearAttackMemoryOnReload,
        boolean clearCooldownsOnReload,
        boolean emitBukkitEvents,
        boolean historyEnabled,
        int historyMaxEntries,
        boolean historySaveAfterAnnouncement,
        long historySaveIntervalTicks,
        DatabaseStorageSettings storage,
        LifesaverSettings.RewardSettings rewards
) {

    // Defaults in seconds, used when a configured value is missing or rejected;
    // MAX_REASONABLE_SECONDS caps every seconds setting at one day.
    private static final double DEFAULT_TRACKING_EXPIRATION_SECONDS = 15.0D;
    private static final double DEFAULT_COOLDOWN_SECONDS = 30.0D;
    private static final double DEFAULT_SAVE_HEALTH_THRESHOLD = 4.0D;
    private static final double MAX_REASONABLE_SECONDS = 86_400.0D;

    // The arguments are passed in record-component order, so each line must line up with its
    // component. Where two keys appear, the inner key's value is the default for the outer one:
    // the outer key wins when both are set, and the inner key applies only when the outer is
    // absent. Checking never throws; each bad value is logged and replaced, so a faulty config
    // still yields usable settings.
    public static LifesaverSettings fromConfig(FileConfiguration config, Logger logger) {
        return new LifesaverSettings(
                config.getBoolean("enabled", true),
                config.getBoolean("tracking.include-player-attackers", config.getBoolean("tracking.players", true)),
                config.getBoolean("tracking.include-hostile-mobs", config.getBoolean("tracking.hostile-mobs", true)),
                config.getBoolean("tracking.include-neutral-mobs", false),
                config.getBoolean("tracking.include-tamed-mobs-as-owner", true),
                config.getBoolean("tracking.projectiles", true),
                secondsToMillis(config, logger, "tracking.expire-after-seconds", DEFAULT_TRACKING_EXPIRATION_SECONDS, 1.0D),
                intInRange(config, logger, "tracking.max-victims-per-attacker", 20, 1, 200),
                parseEntityTypes(config, logger, "tracking.additional-hostile-entity-types"),
                parseEntityTypes(config, logger, "tracking.neutral-entity-types"),
                config.getBoolean("tracking.use-custom-mob-names", true),
                config.getBoolean("players.ignore-creative", true),
                config.getBoolean("players.ignore-spectator", true),
                config.getBoolean("players.ignore-dead", true),
                config.getBoolean("players.ignore-vanished-metadata", true),
                parseWorldListMode(config.getString("worlds.mode", "blacklist"), logger),
                parseWorldNames(config),
                config.getBoolean("saves.announce", true),
                config.getBoolean("protections.announce", true),
                parseMultiVictimMode(config.getString("messages.victim-list.mode", "PREFER_SAVE_RECENT"), logger),
                parseDeliveryMode(config.getString("messages.delivery", "GLOBAL"), logger),
                config.getBoolean("messages.send-to-console", true),
                nonBlank(config.getString("messages.protection.text"), "{protector} protected {victims} from {attacker}"),
                nonBlank(config.getString("messages.save.text"), "{protector} saved {victims} from {attacker}"),
                intInRange(config, logger, "messages.victim-list.max-displayed", 2, 1, 50),
                parseColor(config.getString("messages.protection.color", "green"), NamedTextColor.GREEN, logger, "messages.protection.color"),
                parseColor(config.getString("messages.save.color", "gold"), NamedTextColor.GOLD, logger, "messages.save.color"),
                nonNegativeDouble(config, logger, "saves.remaining-health-threshold", DEFAULT_SAVE_HEALTH_THRESHOLD),
                config.getBoolean("saves.include-absorption", true),
                doubleInRange(config, logger, "saves.minimum-final-damage", 0.1D, 0.0D, 1_000.0D),
                doubleInRange(config, logger, "saves.minimum-final-damage-for-save", 1.0D, 0.0D, 1_000.0D),
                config.getBoolean("self-save.enabled", false),
                config.getBoolean("protector-credit.require-recent-damage", true),
                secondsToMillis(config, logger, "protector-credit.recent-damage-seconds", 5.0D, 0.0D),
                doubleInRange(config, logger, "protector-credit.minimum-final-damage", 0.1D, 0.0D, 1_000.0D),
                config.getBoolean("cooldown.enabled", true),
                secondsToMillis(config, logger, "cooldown.seconds", DEFAULT_COOLDOWN_SECONDS, 0.0D),
                config.getBoolean("cooldown.apply-to-protector", true),
                config.getBoolean("cooldown.apply-to-victim", true),
                config.getBoolean("reload.clear-attack-memory", false),
                config.getBoolean("reload.clear-cooldowns", false),
                config.getBoolean("integrations.emit-bukkit-events", true),
                config.getBoolean("history.enabled", true),
                intInRange(config, logger, "history.max-entries", 1_000, 1, 100_000),
                config.getBoolean("history.save-after-announcement", true),
                longInRange(config, logger, "history.save-interval-ticks", 1_200L, 100L, 36_000L),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "history.db", "lifesaver_", "minecraft_plugins"),
                RewardSettings.fromConfig(config, logger)
        );
    }

    // Names were lowercased at parse time, so the lookup lowercases too. With worlds.list
    // ["world_nether"] in blacklist mode, "World_Nether" is listed and so denied; in whitelist
    // mode that same world would be the only one allowed. An empty list in whitelist mode denies
    // every world.
    public boolean worldAllowed(String worldName) {
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));
        return worldListMode == WorldListMode.WHITELIST ? listed : !listed;
    }

    // Entries are trimmed and uppercased, and hyphens become underscores, so "zombie-villager"
    // becomes ZOMBIE_VILLAGER. Blank entries are skipped, and unknown names are logged and
    // dropped. The result is an unmodifiable EnumSet view, empty when the key is missing.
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

    // Blank entries are skipped and the rest are trimmed and lowercased to match how worldAllowed
    // looks names up; entries that differ only in case collapse into one.
    private static Set<String> parseWorldNames(FileConfiguration config) {
        Set<String> worldNames = new HashSet<>();
        for (String worldName : config.getStringList("worlds.list")) {
            if (!worldName.isBlank()) {
                worldNames.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(worldNames);
    }

    // Uses the same normalization as entity types, so "prefer-save-recent" parses; a null value
    // becomes an empty string, which valueOf rejects, so it ends in the fallback.
    private static MultiVictimMode parseMultiVictimMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        try {
            return MultiVictimMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid messages.victim-list.mode value '" + rawMode + "'. Using PREFER_SAVE_RECENT.");
            return MultiVictimMode.PREFER_SAVE_RECENT;
        }
    }

    // Any value that is not a WorldListMode constant after normalization logs a warning and falls
    // back to BLACKLIST.
    private static WorldListMode parseWorldListMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        try {
            return WorldListMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + rawMode + "'. Using BLACKLIST.");
            return WorldListMode.BLACKLIST;
        }
    }

    // Same pattern as the other modes; an unrecognized value falls back to GLOBAL.
    private static DeliveryMode parseDeliveryMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null ? "" : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        try {
            return DeliveryMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid messages.delivery value '" + rawMode + "'. Using GLOBAL.");
            return DeliveryMode.GLOBAL;
        }
    }

    // Matches the sixteen named colours by lowercase name, with hyphens mapped to underscores, so
    // "Dark-Red" gives DARK_RED; anything else, null included, logs a warning and returns the
    // caller's fallback.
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

        logger.warning("Invalid color in " + path + ": " + rawColor + ". Using " + fallback);
        return fallback;
    }

    // Reads seconds as a double and rounds to the nearest millisecond. Values that are not finite,
    // below minimumSeconds or above one day are replaced by the fallback, not clamped. For
    // tracking.expire-after-seconds, 0.5 is under the 1.0 minimum, so 15.0 is used and 15000 is
    // returned, while 2.5 gives 2500.
    private static long secondsToMillis(FileConfiguration config, Logger logger, String path, double fallbackSeconds, double minimumSeconds) {
        double seconds = config.getDouble(path, fallbackSeconds);
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > MAX_REASONABLE_SECONDS) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            seconds = fallbackSeconds;
        }
        return Math.round(seconds * 1_000.0D);
    }

    // Out-of-range values are replaced, not clamped: tracking.max-victims-per-attacker set to 250
    // is over 200, so it yields the fallback of 20.
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Same replace-on-error rule for longs: a history.save-interval-ticks of 50 is below 100 and
    // becomes 1200.
    private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Rejects negatives, NaN and infinities; there is no upper bound, so any finite non-negative
    // threshold is kept.
    private static double nonNegativeDouble(FileConfiguration config, Logger logger, String path, double fallback) {
        double value = config.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < 0.0D) {
            logger.warning("Invalid non-negative value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Both bounds are inclusive, so 0.0 and 1000.0 are each accepted.
    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // Null and whitespace-only text are treated alike, so an empty message in the config still
    // gives the default template.
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    // Chosen from messages.delivery; GLOBAL is the fallback for unrecognized values.
    public enum DeliveryMode {
        GLOBAL,
        INVOLVED
    }

    // Options for one reward action, read from rewards.protection or rewards.save. By default a
    // reward is disabled, with a 300-second cooldown and an empty message; the command lists are
    // copied into unmodifiable lists.
    public record RewardActionSettings(
            boolean enabled,
            long cooldownMillis,
            List<String> consoleCommands,
            List<String> playerCommands,
            String message
    ) {
        private static RewardActionSettings fromConfig(FileConfiguration config, Logger logger, String path) {
            return new RewardActionSettings(
                    config.getBoolean(path + ".enabled", false),
                    LifesaverSettings.secondsToMillis(config, logger, path + ".cooldown-seconds", 300.0D, 0.0D),
                    List.copyOf(config.getStringList(path + ".console-commands")),
                    List.copyOf(config.getStringList(path + ".player-commands")),
                    config.getString(path + ".message", "")
            );
        }
    }

    // Groups the protection and save reward options; fromConfig is private, so these are built
    // only through LifesaverSettings.fromConfig.
    public record RewardSettings(RewardActionSettings protection, RewardActionSettings save) {
        private static RewardSettings fromConfig(FileConfiguration config, Logger logger) {
            return new RewardSettings(
                    RewardActionSettings.fromConfig(config, logger, "rewards.protection"),
                    RewardActionSettings.fromConfig(config, logger, "rewards.save")
            );
        }
    }
}
