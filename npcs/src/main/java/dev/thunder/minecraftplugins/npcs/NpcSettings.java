/*
 * Turns the plugin's Bukkit configuration into one immutable settings record for NPCs, with nested
 * records for fake-player visibility, water navigation, traversal assist and message templates.
 * fromConfig reads every value once, and each nested record reads its own section through its own
 * private fromConfig. Numeric values go through range helpers that log a warning and substitute
 * the built-in default when a value is out of bounds. Tick-based durations are converted to
 * milliseconds as they are read. The only shared state is the logger passed down for these
 * warnings.
 */
package dev.thunder.minecraftplugins.npcs;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable snapshot of every NPC option; a config reload means building a new instance, because
 * records cannot be changed after construction.
 */
public record NpcSettings(
    boolean enabled,
    int maxProfileNameLength,
    String defaultName,
    boolean invulnerable,
    boolean autoRespawn,
    long respawnDelayTicks,
    boolean collidable,
    boolean cleanupLinkedOnDisable,
    boolean cleanupStandaloneOnDisable,
    boolean allowLinkedApi,
    FakePlayer fakePlayer,
    long tickIntervalTicks,
    long saveIntervalTicks,
    long movementIntervalTicks,
    double movementStepBlocks,
    double pathfindingRadius,
    int pathfindingMaxNodes,
    long stuckRetargetTicks,
    double targetReachDistance,
    double guardDetectionRadius,
    double guardAttackRange,
    double guardAttackDamage,
    long guardAttackCooldownMillis,
    double bodyguardFollowDistance,
    double bodyguardFollowStepBlocks,
    double bodyguardTeleportDistance,
    int maxManagedNpcsPerTick,
    WaterNavigation waterNavigation,
    TraversalAssist traversalAssist,
    int maxTraderOffers,
    DatabaseStorageSettings storage,
    Messages messages
) {

    /**
     * Arguments must stay in the same order as the record components, because the canonical
     * constructor is positional and neighbouring fields share types. Swapping two long or double
     * arguments would still compile but would load the wrong settings.
     */
    public static NpcSettings fromConfig(FileConfiguration config, Logger logger) {
        // Each argument resolves its own key independently, so one bad value only falls back that
        // one field and never aborts the whole load.
        return new NpcSettings(
            config.getBoolean("enabled", true),
            intInRange(config, logger, "npcs.max-profile-name-length", 16, 3, 16),
            nonBlank(config.getString("npcs.default-name"), "NPC_{random}"),
            config.getBoolean("npcs.invulnerable", true),
            config.getBoolean("npcs.auto-respawn", true),
            longInRange(config, logger, "npcs.respawn-delay-ticks", 40L, 0L, 12000L),
            config.getBoolean("npcs.collidable", false),
            config.getBoolean("npcs.cleanup-linked-on-disable", true),
            config.getBoolean("npcs.cleanup-standalone-on-disable", true),
            config.getBoolean("npcs.allow-linked-api", true),
            FakePlayer.fromConfig(config),
            longInRange(config, logger, "tick.interval-ticks", 20L, 1L, 1200L),
            longInRange(config, logger, "tick.save-interval-ticks", 1200L, 100L, 36000L),
            longInRange(config, logger, "behavior.movement-interval-ticks", 2L, 1L, 1200L),
            doubleInRange(config, logger, "behavior.movement-step-blocks", 0.45D, 0.05D, 4.0D),
            doubleInRange(config, logger, "behavior.pathfinding-radius", 24.0D, 4.0D, 96.0D),
            intInRange(config, logger, "behavior.pathfinding-max-nodes", 512, 32, 4096),
            longInRange(config, logger, "behavior.stuck-retarget-ticks", 60L, 5L, 1200L),
            doubleInRange(config, logger, "behavior.target-reach-distance", 1.25D, 0.25D, 6.0D),
            doubleInRange(config, logger, "behavior.guard-detection-radius", 16.0D, 1.0D, 96.0D),
            doubleInRange(config, logger, "behavior.guard-attack-range", 2.8D, 0.5D, 12.0D),
            doubleInRange(config, logger, "behavior.guard-attack-damage", 4.0D, 0.5D, 100.0D),
            // Ticks to milliseconds (50 ms per tick).
            longInRange(config, logger, "behavior.guard-attack-cooldown-ticks", 20L, 1L, 1200L) * 50L,
            doubleInRange(config, logger, "behavior.bodyguard-follow-distance", 3.0D, 1.0D, 12.0D),
            doubleInRange(config, logger, "behavior.bodyguard-follow-step-blocks", BodyguardFollowRules.DEFAULT_FOLLOW_STEP_BLOCKS, 0.05D, 4.0D),
            doubleInRange(config, logger, "behavior.bodyguard-teleport-distance", 32.0D, 8.0D, 256.0D),
            intInRange(config, logger, "behavior.max-managed-npcs-per-tick", 16, 1, 256),
            WaterNavigation.fromConfig(config, logger),
            TraversalAssist.fromConfig(config, logger),
            intInRange(config, logger, "traders.max-offers", 18, 1, 64),
            DatabaseStorageSettings.fromConfig(config, logger, "storage", "npcs.db", "npcs_", "minecraft_plugins"),
            Messages.fromConfig(config)
        );
    }

    /**
     * Bounds are inclusive; for example, a max-profile-name-length of 20 exceeds 16, so a warning
     * is logged and 16 is used.
     */
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        // Bukkit returns the fallback when the key is absent or not an integer, so a missing key
        // passes the range check without a warning whenever the fallback is inside the bounds.
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            // An out-of-range value is replaced rather than clamped, so 0 for
            // max-managed-npcs-per-tick becomes the default 16, not the minimum 1.
            return fallback;
        }
        return value;
    }

    /**
     * Same replace-not-clamp rule as the integer helper, with one extra guard against non-finite
     * decimals.
     */
    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // The isFinite check is needed because every comparison with NaN is false, so NaN would
        // otherwise pass both bound checks; infinities are rejected here as well.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid decimal value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Used for tick counts; for example, a respawn-delay-ticks of 20000 is above 12000, so it
     * falls back to 40.
     */
    private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        // The check happens on the raw tick value before any caller multiplies it into
        // milliseconds, so the product stays small; at most 1200 × 50 = 60000 for the guard
        // cooldown.
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * A missing key gives null, and a value of only spaces counts as blank. Both yield the
     * fallback, so the default name is never empty.
     */
    private static String nonBlank(String value, String fallback) {
        // A non-blank value is returned untrimmed, so surrounding spaces are kept in the name
        // template.
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Toggles for how far an NPC appears as a real player to others; all three default to false
     * when absent.
     */
    public record FakePlayer(
        boolean countAsWorldPlayer,
        boolean showInTabList,
        boolean broadcastJoinLeave
    ) {
        /**
         * Plain booleans need no range check; non-boolean values fall back through Bukkit's
         * getBoolean default.
         */
        private static FakePlayer fromConfig(FileConfiguration config) {
            return new FakePlayer(
                config.getBoolean("npcs.fake-player.count-as-world-player", false),
                config.getBoolean("npcs.fake-player.show-in-tab-list", false),
                config.getBoolean("npcs.fake-player.broadcast-join-leave", false)
            );
        }
    }

    /**
     * Tuning for movement through water; the constants below are shared between the config
     * defaults and defaults() so both agree.
     */
    public record WaterNavigation(
        boolean enabled,
        double swimStepBlocks,
        int preferBoatAfterBlocks,
        int maxExitSearchBlocks,
        boolean aquaticFollowEnabled,
        double verticalSwimStepBlocks,
        int maxDepthSearchBlocks
    ) {
        /**
         * Also the fallback for swim-step-blocks when the configured value is outside 0.05 to 4.0.
         */
        static final double DEFAULT_SWIM_STEP_BLOCKS = 0.45D;
        static final int DEFAULT_PREFER_BOAT_AFTER_BLOCKS = 8;
        static final int DEFAULT_MAX_EXIT_SEARCH_BLOCKS = 4;
        static final double DEFAULT_VERTICAL_SWIM_STEP_BLOCKS = 0.35D;
        static final int DEFAULT_MAX_DEPTH_SEARCH_BLOCKS = 16;

        /**
         * Builds the same values fromConfig produces when every water-navigation key is missing,
         * with both booleans true. It lets code obtain settings without a configuration.
         */
        static WaterNavigation defaults() {
            return new WaterNavigation(
                true,
                DEFAULT_SWIM_STEP_BLOCKS,
                DEFAULT_PREFER_BOAT_AFTER_BLOCKS,
                DEFAULT_MAX_EXIT_SEARCH_BLOCKS,
                true,
                DEFAULT_VERTICAL_SWIM_STEP_BLOCKS,
                DEFAULT_MAX_DEPTH_SEARCH_BLOCKS
            );
        }

        /**
         * Each bound here is checked independently; for example, a max-exit-search-blocks of 20
         * exceeds 16 and becomes 4, while the other fields are unaffected.
         */
        private static WaterNavigation fromConfig(FileConfiguration config, Logger logger) {
            return new WaterNavigation(
                config.getBoolean("behavior.water-navigation.enabled", true),
                doubleInRange(config, logger, "behavior.water-navigation.swim-step-blocks", DEFAULT_SWIM_STEP_BLOCKS, 0.05D, 4.0D),
                intInRange(config, logger, "behavior.water-navigation.prefer-boat-after-blocks", DEFAULT_PREFER_BOAT_AFTER_BLOCKS, 2, 64),
                intInRange(config, logger, "behavior.water-navigation.max-exit-search-blocks", DEFAULT_MAX_EXIT_SEARCH_BLOCKS, 1, 16),
                config.getBoolean("behavior.water-navigation.aquatic-follow-enabled", true),
                doubleInRange(config, logger, "behavior.water-navigation.vertical-swim-step-blocks", DEFAULT_VERTICAL_SWIM_STEP_BLOCKS, 0.05D, 4.0D),
                intInRange(config, logger, "behavior.water-navigation.max-depth-search-blocks", DEFAULT_MAX_DEPTH_SEARCH_BLOCKS, 1, 64)
            );
        }
    }

    /**
     * Settings for placing temporary bridge blocks, crossing water by boat and bow perches, plus
     * the lowercase world names where assist is disabled.
     */
    public record TraversalAssist(
        boolean enabled,
        boolean linkedEnabled,
        boolean standaloneEnabled,
        Material bridgeMaterial,
        int bridgeWidthBlocks,
        long lifetimeMillis,
        int maxBlocksPerRoute,
        int maxPlacementsPerTick,
        boolean fallSolidFirst,
        boolean waterFallbackEnabled,
        boolean boatCrossingEnabled,
        int boatMinWaterBlocks,
        int boatMinWaterDepthBlocks,
        int boatMaxScanBlocks,
        double boatSpeedBlocks,
        boolean bowPerchEnabled,
        double bowPerchMinHeightBlocks,
        double bowPerchMaxDistanceBlocks,
        Set<String> blockedWorlds
    ) {
        private static TraversalAssist fromConfig(FileConfiguration config, Logger logger) {
            // Read before the constructor call because its validated value becomes the lower bound
            // for boat-max-scan-blocks below.
            int boatMinWaterBlocks = intInRange(config, logger, "behavior.traversal-assist.boat-min-water-blocks", NpcBoatCrossingRules.DEFAULT_MIN_WATER_BLOCKS, 3, 32);
            // The lifetime is configured in seconds and stored in milliseconds; for example, the
            // default 120 becomes 120000.
            return new TraversalAssist(
                config.getBoolean("behavior.traversal-assist.enabled", true),
                config.getBoolean("behavior.traversal-assist.linked-enabled", true),
                config.getBoolean("behavior.traversal-assist.standalone-enabled", true),
                material(config.getString("behavior.traversal-assist.bridge-material", "COBBLESTONE"), Material.COBBLESTONE, logger),
                intInRange(config, logger, "behavior.traversal-assist.bridge-width-blocks", 2, 1, 3),
                longInRange(config, logger, "behavior.traversal-assist.lifetime-seconds", 120L, 5L, 3600L) * 1000L,
                intInRange(config, logger, "behavior.traversal-assist.max-blocks-per-route", 64, 0, 512),
                intInRange(config, logger, "behavior.traversal-assist.max-placements-per-tick", 2, 1, 32),
                config.getBoolean("behavior.traversal-assist.fall-solid-first", true),
                config.getBoolean("behavior.traversal-assist.water-fallback-enabled", true),
                config.getBoolean("behavior.traversal-assist.boat-crossing-enabled", true),
                boatMinWaterBlocks,
                intInRange(config, logger, "behavior.traversal-assist.boat-min-water-depth-blocks", NpcBoatCrossingRules.DEFAULT_MIN_WATER_DEPTH_BLOCKS, 2, 12),
                // The scan range may not be shorter than the minimum water span.
                intInRange(config, logger, "behavior.traversal-assist.boat-max-scan-blocks", NpcBoatCrossingRules.DEFAULT_MAX_SCAN_BLOCKS, boatMinWaterBlocks, 256),
                doubleInRange(config, logger, "behavior.traversal-assist.boat-speed-blocks", NpcBoatCrossingRules.DEFAULT_SPEED_BLOCKS, 0.2D, 4.0D),
                config.getBoolean("behavior.traversal-assist.bow-perch-enabled", true),
                doubleInRange(config, logger, "behavior.traversal-assist.bow-perch-min-height-blocks", TraversalAssistRules.DEFAULT_BOW_PERCH_MIN_HEIGHT_BLOCKS, 1.0D, 16.0D),
                doubleInRange(config, logger, "behavior.traversal-assist.bow-perch-max-distance-blocks", TraversalAssistRules.DEFAULT_BOW_PERCH_MAX_DISTANCE_BLOCKS, 4.0D, 64.0D),
                blockedWorlds(config)
            );
        }

        /**
         * Matching is case-insensitive because the stored names are lowercase and the lookup is
         * lowercased too. A null world name is never blocked.
         */
        boolean blockedWorld(String worldName) {
            // Only the lookup name is lowercased and not trimmed, so a name with surrounding
            // spaces will not match a stored entry.
            return worldName != null && blockedWorlds.contains(worldName.toLowerCase(java.util.Locale.ROOT));
        }

        /**
         * The bridge block must be a real placeable material; unknown names and empty or fluid
         * blocks all fall back.
         */
        private static Material material(String raw, Material fallback, Logger logger) {
            // Material.matchMaterial resolves names case-insensitively, so "stone" gives STONE; an
            // unknown name gives null.
            Material material = raw == null ? null : Material.matchMaterial(raw);
            // Air variants and fluids are rejected because a bridge made of them would not hold
            // anything; for example, "water" resolves to WATER and is replaced by COBBLESTONE.
            if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR
                || material == Material.WATER || material == Material.LAVA) {
                // The raw text is logged, which may be null when no usable value was read.
                logger.warning("Invalid traversal assist bridge material: " + raw + ". Using " + fallback + ".");
                return fallback;
            }
            return material;
        }

        /**
         * The result always holds the five built-in names, even when the config list is empty or
         * missing.
         */
        private static Set<String> blockedWorlds(FileConfiguration config) {
            // Built-in worlds are always blocked; configured names are added to them.
            Set<String> worlds = new LinkedHashSet<>(List.of(
                "stormcourts_court",
                "stormcourts_jail",
                "crimereconstruction",
                "crime_reconstruction",
                "justaprankbro_scenes"
            ));
            // Bukkit returns an empty list for a missing key, so the loop simply adds nothing.
            for (String value : config.getStringList("behavior.traversal-assist.blocked-worlds")) {
                // Blank entries are skipped so an empty line in the list cannot become a blocked
                // world name.
                if (value != null && !value.isBlank()) {
                    // Entries are trimmed and lowercased with the ROOT locale so the stored form
                    // matches what blockedWorld looks up; "  Lobby " is stored as "lobby".
                    // Duplicates collapse in the set.
                    worlds.add(value.trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
            // Set.copyOf returns an unmodifiable set, so the record's blockedWorlds cannot be
            // changed after loading; it does not keep the insertion order of the linked set.
            return Set.copyOf(worlds);
        }
    }

    /**
     * User-facing message templates; they carry '&' colour codes and brace tokens such as {name}
     * and {count}, and the help lines are kept as a list.
     */
    public record Messages(
        String prefix,
        String noPermission,
        String playerOnly,
        String disabled,
        String nmsUnavailable,
        String spawned,
        String removed,
        String teleported,
        String listEmpty,
        String listHeader,
        String listLine,
        String infoHeader,
        String infoLine,
        String ambiguous,
        String selected,
        String selectedNone,
        String reload,
        String unknown,
        String invalidRole,
        String roleSet,
        String ownerSet,
        String ownerCleared,
        String settingSet,
        String equipEnabled,
        String equipDisabled,
        String equipped,
        String equipmentCleared,
        String equipNoItem,
        String patrolAdded,
        String patrolCleared,
        String patrolRadius,
        String patrolStopped,
        String traderAdded,
        String traderCleared,
        String traderRemoved,
        String traderEmpty,
        String traderOpened,
        String invalidOffer,
        List<String> help
    ) {
        /**
         * Each text falls back to its built-in template when its key is absent; unlike the default
         * NPC name, these strings get no blank check, so an empty configured string is kept as
         * empty.
         */
        private static Messages fromConfig(FileConfiguration config) {
            // The help list is copied with List.copyOf, so the record holds an unmodifiable list;
            // when messages.help is missing, it is empty.
            return new Messages(
                config.getString("messages.prefix", "&8[&bNPCs&8]&r "),
                config.getString("messages.no-permission", "&cYou do not have permission."),
                config.getString("messages.player-only", "&cOnly players can use this command."),
                config.getString("messages.disabled", "&cNPCs is currently disabled."),
                config.getString("messages.nms-unavailable", "&cNMS fake-player support is unavailable on this server version. Check console for details."),
                config.getString("messages.spawned", "&aSpawned NPC {name}&a."),
                config.getString("messages.removed", "&7Removed {count} NPC(s)."),
                config.getString("messages.teleported", "&aTeleported {name}."),
                config.getString("messages.list-empty", "&7No active NPCs."),
                config.getString("messages.list-header", "&eActive NPCs:"),
                config.getString("messages.list-line", "&7- &f{name} &8(&7{id}&8) &8- &b{role}"),
                config.getString("messages.info-header", "&eNPC info for &f{name}&e:"),
                config.getString("messages.info-line", "&7ID: &f{id}&7, Role: &f{role}&7, Patrol: &f{patrol}&7, Offers: &f{offers}&7, Owner: &f{owner}&7, Equipment: &f{equipment}&7, Stats: &f{stats}"),
                config.getString("messages.ambiguous", "&cThat selector matches multiple NPCs: {matches}"),
                config.getString("messages.selected", "&aSelected NPC {name} &8(&7{id}&8)&a."),
                config.getString("messages.selected-none", "&cNo NPC selected. Use /npcs select <id|name>."),
                config.getString("messages.reload", "&aNPCs config reloaded."),
                config.getString("messages.unknown", "&cUnknown NPC."),
                config.getString("messages.invalid-role", "&cUnknown role. Use neutral, trader, guard, or bodyguard."),
                config.getString("messages.role-set", "&aSet {name} to {role}."),
                config.getString("messages.owner-set", "&aSet {name}'s owner to {owner}."),
                config.getString("messages.owner-cleared", "&7Cleared {name}'s owner."),
                config.getString("messages.setting-set", "&aUpdated {name}: &f{setting}&a = &f{value}&a."),
                config.getString("messages.equip-enabled", "&aEquip mode enabled for {name}. Right-click the NPC with an item to equip it."),
                config.getString("messages.equip-disabled", "&7Equip mode disabled."),
                config.getString("messages.equipped", "&aEquipped {name}'s {slot} with &f{item}&a."),
                config.getString("messages.equipment-cleared", "&7Cleared {name}'s equipment: &f{slot}&7."),
                config.getString("messages.equip-no-item", "&cHold an item to equip this NPC."),
                config.getString("messages.patrol-added", "&aAdded waypoint {count} to {name}."),
                config.getString("messages.patrol-cleared", "&7Cleared {name}'s patrol waypoints."),
                config.getString("messages.patrol-radius", "&aSet {name} to patrol a {radius} block radius around you."),
                config.getString("messages.patrol-stopped", "&7Stopped {name}'s patrol."),
                config.getString("messages.trader-added", "&aAdded trade to {name}: &f{offer}&a."),
                config.getString("messages.trader-cleared", "&7Cleared all trades for {name}."),
                config.getString("messages.trader-removed", "&7Removed trade {index} from {name}."),
                config.getString("messages.trader-empty", "&7This trader has no offers configured."),
                config.getString("messages.trader-opened", "&7Opening trader {name}."),
                config.getString("messages.invalid-offer", "&cInvalid trade. Check material names and stack amounts."),
                List.copyOf(config.getStringList("messages.help"))
            );
        }
    }
}
