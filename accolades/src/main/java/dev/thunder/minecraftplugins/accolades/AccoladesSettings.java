/*
 * Reads the plugin configuration into one record of tracking, announcement, reward, history and
 * storage options. fromConfig builds the components in declaration order, passing each key, its
 * default and often an allowed range to small helpers. Those helpers log a warning and use the
 * default instead of failing when a value is out of range or unparseable. Nested records group the
 * options of single features and are built through the same helpers. After loading, the per-kind
 * lookups switch over AccoladeKind to pick the matching field, and worldAllowed tests a world name
 * against the parsed world list.
 */
package dev.thunder.minecraftplugins.accolades;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.ArrayList;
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

public record AccoladesSettings(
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
        boolean announceSharpshooter,
        boolean announceShutdown,
        boolean announceHotStreak,
        boolean announceAvenger,
        MultiVictimMode multiVictimMode,
        DeliveryMode deliveryMode,
        boolean sendToConsole,
        String protectionMessage,
        String saveMessage,
        String sharpshooterMessage,
        String shutdownMessage,
        String hotStreakMessage,
        String avengerMessage,
        int maxDisplayedVictims,
        NamedTextColor protectionColor,
        NamedTextColor saveColor,
        NamedTextColor sharpshooterColor,
        NamedTextColor shutdownColor,
        NamedTextColor hotStreakColor,
        NamedTextColor avengerColor,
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
        SharpshooterSettings sharpshooter,
        ShutdownSettings shutdown,
        HotStreakSettings hotStreak,
        AvengerSettings avenger,
        boolean clearAttackMemoryOnReload,
        boolean clearCooldownsOnReload,
        boolean emitBukkitEvents,
        boolean historyEnabled,
        int historyMaxEntries,
        boolean historySaveAfterAnnouncement,
        long historySaveIntervalTicks,
        DatabaseStorageSettings storage,
        List<String> blockedRewardCommandPrefixes,
        RewardSettings rewards
) {
    // Default tracking window in seconds; secondsToMillis turns it into 15000 ms.
    private static final double DEFAULT_TRACKING_EXPIRATION_SECONDS = 15.0;
    private static final double DEFAULT_COOLDOWN_SECONDS = 30.0;
    private static final double DEFAULT_SAVE_HEALTH_THRESHOLD = 4.0;
    // Upper bound shared by every secondsToMillis call: 86,400 seconds, so a value above one day
    // falls back to that key's default.
    private static final double MAX_REASONABLE_SECONDS = 86_400.0;

    // Each argument is read from its own key with a default, so a missing key yields the built-in
    // value. Two tracking options first try the newer key and use the older key's value as the
    // default, e.g. "tracking.include-player-attackers" falls back to "tracking.players". A traced
    // value: "tracking.expire-after-seconds: 2.5" becomes 2500 ms, while 0.5 is below the minimum
    // of 1 and becomes 15000 ms with a warning.
    public static AccoladesSettings fromConfig(FileConfiguration config, Logger logger) {
        // The record constructor is positional, so the argument order here must match the
        // component list exactly; swapping two booleans or two colors would still compile.
        return new AccoladesSettings(
                config.getBoolean("enabled", true),
                config.getBoolean("tracking.include-player-attackers", config.getBoolean("tracking.players", true)),
                config.getBoolean("tracking.include-hostile-mobs", config.getBoolean("tracking.hostile-mobs", true)),
                config.getBoolean("tracking.include-neutral-mobs", false),
                config.getBoolean("tracking.include-tamed-mobs-as-owner", true),
                config.getBoolean("tracking.projectiles", true),
                secondsToMillis(config, logger, "tracking.expire-after-seconds", DEFAULT_TRACKING_EXPIRATION_SECONDS, 1D),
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
                config.getBoolean("sharpshooter.announce", true),
                config.getBoolean("shutdown.announce", true),
                config.getBoolean("hot-streak.announce", true),
                config.getBoolean("avenger.announce", true),
                parseMultiVictimMode(config.getString("messages.victim-list.mode", "PREFER_SAVE_RECENT"), logger),
                parseDeliveryMode(config.getString("messages.delivery", "GLOBAL"), logger),
                config.getBoolean("messages.send-to-console", true),
                nonBlank(config.getString("messages.protection.text"), "{protector} protected {victims} from {attacker}"),
                nonBlank(config.getString("messages.save.text"), "{protector} saved {victims} from {attacker}"),
                nonBlank(config.getString("messages.sharpshooter.text"), "{actor} landed a {value}-block sharpshooter kill on {subjects}"),
                nonBlank(config.getString("messages.shutdown.text"), "{actor} shut down {subjects}'s {value}-kill streak"),
                nonBlank(config.getString("messages.hot-streak.text"), "{actor} is on a {value}-kill hot streak"),
                nonBlank(config.getString("messages.avenger.text"), "{actor} avenged {source} by defeating {subjects}"),
                intInRange(config, logger, "messages.victim-list.max-displayed", 2, 1, 50),
                parseColor(config.getString("messages.protection.color", "green"), NamedTextColor.GREEN, logger, "messages.protection.color"),
                parseColor(config.getString("messages.save.color", "gold"), NamedTextColor.GOLD, logger, "messages.save.color"),
                parseColor(config.getString("messages.sharpshooter.color", "aqua"), NamedTextColor.AQUA, logger, "messages.sharpshooter.color"),
                parseColor(config.getString("messages.shutdown.color", "red"), NamedTextColor.RED, logger, "messages.shutdown.color"),
                parseColor(config.getString("messages.hot-streak.color", "yellow"), NamedTextColor.YELLOW, logger, "messages.hot-streak.color"),
                parseColor(config.getString("messages.avenger.color", "light_purple"), NamedTextColor.LIGHT_PURPLE, logger, "messages.avenger.color"),
                nonNegativeDouble(config, logger, "saves.remaining-health-threshold", DEFAULT_SAVE_HEALTH_THRESHOLD),
                config.getBoolean("saves.include-absorption", true),
                doubleInRange(config, logger, "saves.minimum-final-damage", 0.1D, 0D, 1000D),
                doubleInRange(config, logger, "saves.minimum-final-damage-for-save", 1.0D, 0D, 1000D),
                config.getBoolean("self-save.enabled", false),
                config.getBoolean("protector-credit.require-recent-damage", true),
                secondsToMillis(config, logger, "protector-credit.recent-damage-seconds", 5.0D, 0D),
                doubleInRange(config, logger, "protector-credit.minimum-final-damage", 0.1D, 0D, 1000D),
                config.getBoolean("cooldown.enabled", true),
                secondsToMillis(config, logger, "cooldown.seconds", DEFAULT_COOLDOWN_SECONDS, 0D),
                config.getBoolean("cooldown.apply-to-protector", true),
                config.getBoolean("cooldown.apply-to-victim", true),
                SharpshooterSettings.fromConfig(config, logger),
                ShutdownSettings.fromConfig(config, logger),
                HotStreakSettings.fromConfig(config, logger),
                AvengerSettings.fromConfig(config, logger),
                config.getBoolean("reload.clear-attack-memory", false),
                config.getBoolean("reload.clear-cooldowns", false),
                config.getBoolean("integrations.emit-bukkit-events", true),
                config.getBoolean("history.enabled", true),
                intInRange(config, logger, "history.max-entries", 1000, 1, 100000),
                config.getBoolean("history.save-after-announcement", true),
                longInRange(config, logger, "history.save-interval-ticks", 1200L, 100L, 36000L),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "history.db", "accolades_", "minecraft_plugins"),
                parseBlockedRewardCommandPrefixes(config),
                RewardSettings.fromConfig(config, logger)
        );
    }

    // Names in worldNames are stored lowercased, so the lookup lowercases too, making the match
    // case-insensitive; the argument is not trimmed and must not be null. In WHITELIST mode a
    // world is allowed only if listed, so an empty list blocks every world. In BLACKLIST mode a
    // world is allowed unless listed, so an empty list allows all.
    public boolean worldAllowed(String worldName) {
        boolean listed = worldNames.contains(worldName.toLowerCase(Locale.ROOT));

        return worldListMode == WorldListMode.WHITELIST
                ? listed
                : !listed;
    }

    // These switch expressions cover AccoladeKind with no default branch, so adding a kind makes
    // each of them fail to compile until a case is added.
    public boolean shouldAnnounce(AccoladeKind kind) {
        return switch (kind) {
            case PROTECTION -> announceProtections;
            case SAVE -> announceSaves;
            case SHARPSHOOTER -> announceSharpshooter;
            case SHUTDOWN -> announceShutdown;
            case HOT_STREAK -> announceHotStreak;
            case AVENGER -> announceAvenger;
        };
    }

    // Returns the template for the kind; nonBlank guarantees it is never null or blank.
    public String message(AccoladeKind kind) {
        return switch (kind) {
            case PROTECTION -> protectionMessage;
            case SAVE -> saveMessage;
            case SHARPSHOOTER -> sharpshooterMessage;
            case SHUTDOWN -> shutdownMessage;
            case HOT_STREAK -> hotStreakMessage;
            case AVENGER -> avengerMessage;
        };
    }

    // Returns the color chosen by parseColor for the kind, or that kind's built-in fallback.
    public NamedTextColor color(AccoladeKind kind) {
        return switch (kind) {
            case PROTECTION -> protectionColor;
            case SAVE -> saveColor;
            case SHARPSHOOTER -> sharpshooterColor;
            case SHUTDOWN -> shutdownColor;
            case HOT_STREAK -> hotStreakColor;
            case AVENGER -> avengerColor;
        };
    }

    // Reads the matching entry from the nested RewardSettings.
    public RewardActionSettings reward(AccoladeKind kind) {
        return switch (kind) {
            case PROTECTION -> rewards.protection();
            case SAVE -> rewards.save();
            case SHARPSHOOTER -> rewards.sharpshooter();
            case SHUTDOWN -> rewards.shutdown();
            case HOT_STREAK -> rewards.hotStreak();
            case AVENGER -> rewards.avenger();
        };
    }

    // Read from "messages.delivery"; any unrecognised value becomes GLOBAL.
    public enum DeliveryMode {
        GLOBAL,
        INVOLVED
    }

    public record SharpshooterSettings(
            boolean enabled,
            double minimumDistanceBlocks,
            long creditWindowMillis,
            int maxTrackedProjectiles,
            Set<EntityType> projectileTypes
    ) {
        /**
         * The projectile list falls back to its three defaults only when the key is not a list. An
         * explicit empty list therefore yields an empty set, and unknown names are dropped with a
         * warning.
         */
        private static SharpshooterSettings fromConfig(FileConfiguration config, Logger logger) {
            return new SharpshooterSettings(
                    config.getBoolean("sharpshooter.enabled", true),
                    doubleInRange(config, logger, "sharpshooter.minimum-distance-blocks", 40.0D, 1.0D, 1000.0D),
                    secondsToMillis(config, logger, "sharpshooter.credit-window-seconds", 10.0D, 1.0D),
                    intInRange(config, logger, "sharpshooter.max-tracked-projectiles", 500, 10, 10000),
                    parseEntityTypesWithDefault(
                            config,
                            logger,
                            "sharpshooter.projectile-types",
                            List.of("ARROW", "SPECTRAL_ARROW", "TRIDENT")
                    )
            );
        }
    }

    // Built from the "shutdown" section; a minimum outside 1 to 1000 reverts to 3.
    public record ShutdownSettings(boolean enabled, int minimumEndedStreak) {
        private static ShutdownSettings fromConfig(FileConfiguration config, Logger logger) {
            return new ShutdownSettings(
                    config.getBoolean("shutdown.enabled", true),
                    intInRange(config, logger, "shutdown.minimum-ended-streak", 3, 1, 1000)
            );
        }
    }

    // Thresholds come from parseThresholds and are therefore positive, distinct and in ascending
    // order.
    public record HotStreakSettings(boolean enabled, List<Integer> thresholds) {
        private static HotStreakSettings fromConfig(FileConfiguration config, Logger logger) {
            return new HotStreakSettings(
                    config.getBoolean("hot-streak.enabled", true),
                    parseThresholds(config, logger, "hot-streak.thresholds", List.of(3, 5, 10))
            );
        }
    }

    // Tracking window defaults to 20 s (minimum 1 s); the capacity must be 10 to 10000 or reverts
    // to 200.
    public record AvengerSettings(boolean enabled, long recentDeathMillis, int maxRecentDeaths) {
        private static AvengerSettings fromConfig(FileConfiguration config, Logger logger) {
            return new AvengerSettings(
                    config.getBoolean("avenger.enabled", true),
                    secondsToMillis(config, logger, "avenger.recent-death-seconds", 20.0D, 1.0D),
                    intInRange(config, logger, "avenger.max-recent-deaths", 200, 10, 10000)
            );
        }
    }

    // Command lists are wrapped by List.copyOf, giving unmodifiable lists that later edits to the
    // configuration object do not reach.
    public record RewardActionSettings(
            boolean enabled,
            long cooldownMillis,
            List<String> consoleCommands,
            List<String> playerCommands,
            String message
    ) {
        /**
         * Overload with a 300-second default cooldown; RewardSettings uses it for protection and
         * save only.
         */
        private static RewardActionSettings fromConfig(FileConfiguration config, Logger logger, String path) {
            return fromConfig(config, logger, path, 300.0D);
        }

        /**
         * The enabled flag defaults to false, so a reward section does nothing until it is
         * switched on. A cooldown of 0 is accepted because the minimum passed is 0.
         */
        private static RewardActionSettings fromConfig(
                FileConfiguration config,
                Logger logger,
                String path,
                double defaultCooldownSeconds
        ) {
            return new RewardActionSettings(
                    config.getBoolean(path + ".enabled", false),
                    secondsToMillis(config, logger, path + ".cooldown-seconds", defaultCooldownSeconds, 0D),
                    List.copyOf(config.getStringList(path + ".console-commands")),
                    List.copyOf(config.getStringList(path + ".player-commands")),
                    config.getString(path + ".message", "")
            );
        }
    }

    // One reward block per AccoladeKind; AccoladesSettings.reward maps each kind to its component.
    public record RewardSettings(
            RewardActionSettings protection,
            RewardActionSettings save,
            RewardActionSettings sharpshooter,
            RewardActionSettings shutdown,
            RewardActionSettings hotStreak,
            RewardActionSettings avenger
    ) {
        /**
         * Protection and save get a 300-second default cooldown, while the other four kinds pass 0
         * seconds as their default.
         */
        private static RewardSettings fromConfig(FileConfiguration config, Logger logger) {
            return new RewardSettings(
                    RewardActionSettings.fromConfig(config, logger, "rewards.protection"),
                    RewardActionSettings.fromConfig(config, logger, "rewards.save"),
                    RewardActionSettings.fromConfig(config, logger, "rewards.sharpshooter", 0.0D),
                    RewardActionSettings.fromConfig(config, logger, "rewards.shutdown", 0.0D),
                    RewardActionSettings.fromConfig(config, logger, "rewards.hot-streak", 0.0D),
                    RewardActionSettings.fromConfig(config, logger, "rewards.avenger", 0.0D)
            );
        }
    }

    // Each entry is trimmed, uppercased and has hyphens turned into underscores, so
    // "wither-skeleton" matches WITHER_SKELETON. Blank entries are skipped, unknown names are
    // logged and ignored, and the EnumSet drops duplicates. A missing key gives an empty list and
    // so an empty set.
    private static Set<EntityType> parseEntityTypes(
            FileConfiguration config,
            Logger logger,
            String path
    ) {
        EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);

        for (String rawType : config.getStringList(path)) {
            String normalizedType = rawType.trim()
                    .toUpperCase(Locale.ROOT)
                    .replace('-', '_');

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

    // Same normalisation as parseEntityTypes, but the supplied defaults are used when the key is
    // absent or not a list.
    private static Set<EntityType> parseEntityTypesWithDefault(
            FileConfiguration config,
            Logger logger,
            String path,
            List<String> defaults
    ) {
        List<String> configured = config.isList(path) ? config.getStringList(path) : defaults;
        EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);

        for (String rawType : configured) {
            String normalizedType = rawType.trim()
                    .toUpperCase(Locale.ROOT)
                    .replace('-', '_');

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

    // Values outside 1 to 10000 are logged and skipped, duplicates keep their first occurrence,
    // and the survivors are sorted. For example [10, 3, 0, 3, 5] drops 0 with a warning, skips the
    // second 3 and returns [3, 5, 10].
    private static List<Integer> parseThresholds(
            FileConfiguration config,
            Logger logger,
            String path,
            List<Integer> defaults
    ) {
        List<Integer> parsed = new ArrayList<>();
        List<Integer> configured = config.isList(path) ? config.getIntegerList(path) : defaults;

        for (Integer configuredInteger : configured) {
            int threshold = configuredInteger;

            if (threshold <= 0 || threshold > 10000) {
                logger.warning("Ignoring invalid hot streak threshold in " + path + ": " + threshold);
                continue;
            }

            if (!parsed.contains(threshold)) {
                parsed.add(threshold);
            }
        }

        // When every entry was rejected, or the list was empty, the defaults are returned as
        // given, without the range check or sort.
        if (parsed.isEmpty()) {
            return List.copyOf(defaults);
        }

        Collections.sort(parsed);
        return List.copyOf(parsed);
    }

    // A configured list replaces these defaults entirely rather than adding to them. Every entry
    // goes through normalizeCommandPrefix, blanks are removed and duplicates are dropped in
    // first-seen order, so ["/OP ", "op"] becomes ["op"].
    private static List<String> parseBlockedRewardCommandPrefixes(FileConfiguration config) {
        List<String> defaults = List.of(
                "op",
                "deop",
                "minecraft:op",
                "minecraft:deop",
                "lp user",
                "luckperms user",
                "pex user",
                "permission",
                "permissions",
                "manuadd",
                "manudel"
        );
        List<String> configured = config.isList("rewards.blocked-command-prefixes")
                ? config.getStringList("rewards.blocked-command-prefixes")
                : defaults;

        return configured.stream()
                .map(AccoladesSettings::normalizeCommandPrefix)
                .filter(prefix -> !prefix.isBlank())
                .distinct()
                .toList();
    }

    // Entries are trimmed and lowercased to match the lowercase lookup in worldAllowed; blank
    // entries are ignored.
    private static Set<String> parseWorldNames(FileConfiguration config) {
        Set<String> worldNames = new HashSet<>();

        for (String worldName : config.getStringList("worlds.list")) {
            if (!worldName.isBlank()) {
                worldNames.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }

        return Collections.unmodifiableSet(worldNames);
    }

    // Null becomes an empty string, which valueOf rejects, so null and unknown text both reach the
    // logged fallback. Hyphens map to underscores, so "prefer-save-recent" parses.
    private static MultiVictimMode parseMultiVictimMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null
                ? ""
                : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        try {
            return MultiVictimMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid messages.victim-list.mode value '" + rawMode + "'. Using PREFER_SAVE_RECENT.");
            return MultiVictimMode.PREFER_SAVE_RECENT;
        }
    }

    // Same normalisation as parseMultiVictimMode; anything unrecognised, including null, becomes
    // BLACKLIST.
    private static WorldListMode parseWorldListMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null
                ? ""
                : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        try {
            return WorldListMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + rawMode + "'. Using BLACKLIST.");
            return WorldListMode.BLACKLIST;
        }
    }

    // Same normalisation; unrecognised or null input becomes GLOBAL.
    private static DeliveryMode parseDeliveryMode(String rawMode, Logger logger) {
        String normalizedMode = rawMode == null
                ? ""
                : rawMode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        try {
            return DeliveryMode.valueOf(normalizedMode);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid messages.delivery value '" + rawMode + "'. Using GLOBAL.");
            return DeliveryMode.GLOBAL;
        }
    }

    // Matches the sixteen named colors by explicit cases after lowercasing and turning hyphens
    // into underscores, so "Dark-Red" gives DARK_RED. Any other text, or null, logs a warning and
    // returns the caller's fallback.
    private static NamedTextColor parseColor(
            String rawColor,
            NamedTextColor fallback,
            Logger logger,
            String path
    ) {
        String normalizedColor = rawColor == null
                ? ""
                : rawColor.trim().toLowerCase(Locale.ROOT).replace('-', '_');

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

    // Rejects NaN, infinities, values below the per-key minimum and values above one day, then
    // converts by rounding. For example 2.5 s gives 2500 ms and 0.0004 s rounds to 0 ms. The
    // fallback itself is converted without being checked against the bounds.
    private static long secondsToMillis(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallbackSeconds,
            double minimumSeconds
    ) {
        double seconds = config.getDouble(path, fallbackSeconds);

        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > MAX_REASONABLE_SECONDS) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            return Math.round(fallbackSeconds * 1000.0D);
        }

        return Math.round(seconds * 1000.0D);
    }

    // Bounds are inclusive, and an out-of-range value is replaced by the fallback rather than
    // clamped. For example a max-victims value of 500 against the range 1 to 200 yields 20, not
    // 200.
    private static int intInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            int fallback,
            int minimum,
            int maximum
    ) {
        int value = config.getInt(path, fallback);

        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }

        return value;
    }

    // Same inclusive check for long values; a save interval of 50 ticks is below 100 and becomes
    // 1200.
    private static long longInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            long fallback,
            long minimum,
            long maximum
    ) {
        long value = config.getLong(path, fallback);

        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }

        return value;
    }

    // Only non-finite and negative values are rejected; there is no upper bound.
    private static double nonNegativeDouble(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallback
    ) {
        double value = config.getDouble(path, fallback);

        if (!Double.isFinite(value) || value < 0D) {
            logger.warning("Invalid non-negative value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }

        return value;
    }

    // Inclusive range check that also rejects NaN and infinities, returning the fallback rather
    // than the nearest bound.
    private static double doubleInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            double fallback,
            double minimum,
            double maximum
    ) {
        double value = config.getDouble(path, fallback);

        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }

        return value;
    }

    // A missing key or a whitespace-only template both fall back to the built-in text.
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank()
                ? fallback
                : value;
    }

    // Package-visible so prefixes from the configuration and from other callers are normalised the
    // same way. Trimming happens before one leading slash is removed, so "  /LP User " becomes "lp
    // user". Only one slash is stripped ("//op" gives "/op"), and space after the slash is kept
    // ("/ op" gives " op").
    static String normalizeCommandPrefix(String value) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        String withoutSlash = trimmed.startsWith("/")
                ? trimmed.substring(1)
                : trimmed;
        return withoutSlash.toLowerCase(Locale.ROOT);
    }
}
