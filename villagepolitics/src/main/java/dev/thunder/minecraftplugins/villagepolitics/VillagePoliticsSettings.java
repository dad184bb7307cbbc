/*
 * Turns a Bukkit FileConfiguration into an immutable tree of records, one nested record per config
 * section, all built in a single fromConfig call. Each section's private fromConfig reads its keys
 * with built-in defaults and then cleans the numbers. Non-positive values fall back to the
 * default, some values get a floor through Math.max, and percentages and scores are clamped.
 * Seconds, minutes, hours and days are turned into milliseconds. Per-key maps are filled for every
 * enum constant and then frozen with Map.copyOf. A few records offer helpers that apply the same
 * bounds later, when the values are used.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The order of the components must match the argument order in fromConfig, because the record
 * constructor is positional.
 */
public record VillagePoliticsSettings(
        boolean enabled,
        Storage storage,
        Integrations integrations,
        Relationships relationships,
        Reputation reputation,
        Events events,
        Economy economy,
        Mayors mayors,
        Gui gui,
        Notifications notifications,
        Banking banking,
        Hotels hotels,
        Trade trade,
        Security security,
        Commands commands,
        Messages messages) {

    /**
     * Only the storage section gets the logger; every other section is read from the config alone.
     * Each value is read and cleaned once here, so a reload means calling this again and swapping
     * in the new instance.
     */
    public static VillagePoliticsSettings fromConfig(FileConfiguration config, Logger logger) {
        return new VillagePoliticsSettings(
                config.getBoolean("enabled", true),
                Storage.fromConfig(config, logger),
                Integrations.fromConfig(config),
                Relationships.fromConfig(config),
                Reputation.fromConfig(config),
                Events.fromConfig(config),
                Economy.fromConfig(config),
                Mayors.fromConfig(config),
                Gui.fromConfig(config),
                Notifications.fromConfig(config),
                Banking.fromConfig(config),
                Hotels.fromConfig(config),
                Trade.fromConfig(config),
                Security.fromConfig(config),
                Commands.fromConfig(config),
                Messages.fromConfig(config));
    }

    public record Storage(
            DatabaseStorageSettings database,
            long autosaveIntervalTicks) {
        /**
         * The database part is delegated to the shared DatabaseStorageSettings, which gets the
         * "storage" section and three default strings whose roles it defines. The autosave
         * interval is in server ticks, and a zero or negative value falls back to 6000.
         */
        private static Storage fromConfig(FileConfiguration config, Logger logger) {
            return new Storage(
                    DatabaseStorageSettings.fromConfig(
                            config,
                            logger,
                            "storage",
                            "villagepolitics.db",
                            "villagepolitics_",
                            "minecraft_plugins"),
                    positiveLong(config.getLong("storage.autosave-interval-ticks", 6_000L), 6_000L));
        }
    }

    /**
     * Every flag defaults to true. Two keys, "thunderperms" and "commandfoundry", have no hyphen,
     * unlike the rest, so config files must spell them exactly that way.
     */
    public record Integrations(
            boolean villageGrowth,
            boolean stormQuests,
            boolean stormEconomy,
            boolean alignments,
            boolean stormFactions,
            boolean threatMeter,
            boolean blockLedger,
            boolean npcs,
            boolean bodyguard,
            boolean stormContracts,
            boolean stormHotels,
            boolean stormParty,
            boolean teamwork,
            boolean stormMmo,
            boolean accolades,
            boolean thunderPerms,
            boolean commandFoundry,
            boolean stormDisguises) {
        private static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.village-growth", true),
                    config.getBoolean("integrations.storm-quests", true),
                    config.getBoolean("integrations.storm-economy", true),
                    config.getBoolean("integrations.alignments", true),
                    config.getBoolean("integrations.storm-factions", true),
                    config.getBoolean("integrations.threat-meter", true),
                    config.getBoolean("integrations.block-ledger", true),
                    config.getBoolean("integrations.npcs", true),
                    config.getBoolean("integrations.bodyguard", true),
                    config.getBoolean("integrations.storm-contracts", true),
                    config.getBoolean("integrations.storm-hotels", true),
                    config.getBoolean("integrations.storm-party", true),
                    config.getBoolean("integrations.teamwork", true),
                    config.getBoolean("integrations.storm-mmo", true),
                    config.getBoolean("integrations.accolades", true),
                    config.getBoolean("integrations.thunderperms", true),
                    config.getBoolean("integrations.commandfoundry", true),
                    config.getBoolean("integrations.storm-disguises", true));
        }
    }

    public record Relationships(
            long scanIntervalTicks,
            int maxKnownDistanceBlocks,
            int nearbyTenseDistanceBlocks,
            int defaultScore,
            int minScore,
            int maxScore) {
        /**
         * The scan interval and the two distances fall back to their defaults when not positive.
         * The default score is clamped to the fixed range -100..100 and not to the configured
         * bounds. The min and max scores are stored raw and may be inverted, which clampScore
         * handles.
         */
        private static Relationships fromConfig(FileConfiguration config) {
            return new Relationships(
                    positiveLong(config.getLong("relationships.scan-interval-ticks", 1_200L), 1_200L),
                    positiveInt(config.getInt("relationships.max-known-distance-blocks", 768), 768),
                    positiveInt(config.getInt("relationships.nearby-tense-distance-blocks", 160), 160),
                    clamp(config.getInt("relationships.default-score", 0), -100, 100),
                    config.getInt("relationships.min-score", -100),
                    config.getInt("relationships.max-score", 100));
        }

        /**
         * Orders the bounds first, because clamp returns min whenever min exceeds max. For
         * example, min 50 and max -50 give the range -50..50, so 80 becomes 50.
         */
        public int clampScore(int value) {
            int lower = Math.min(minScore, maxScore);
            int upper = Math.max(minScore, maxScore);
            return clamp(value, lower, upper);
        }
    }

    public record Reputation(
            int minScore,
            int maxScore,
            long cooldownMillis,
            int diminishAfterActions,
            int diminishPercent,
            double partyShareRangeBlocks,
            int partySharePercent,
            double threatHighScore,
            double threatPositiveMultiplier,
            Map<PoliticsAction, Integer> actionScores) {
        /**
         * Reads one score per PoliticsAction from "reputation.actions.<key>", and
         * defaultActionScore supplies the value when the key is absent.
         */
        private static Reputation fromConfig(FileConfiguration config) {
            Map<PoliticsAction, Integer> scores = new EnumMap<>(PoliticsAction.class);
            // Looping over values() puts every constant in the map, so a new action is picked up
            // without changing this method.
            for (PoliticsAction action : PoliticsAction.values()) {
                scores.put(action, config.getInt(
                        "reputation.actions." + action.key(),
                        defaultActionScore(action)));
            }
            return new Reputation(
                    config.getInt("reputation.min-score", -100),
                    config.getInt("reputation.max-score", 100),
                    Math.max(0L, config.getLong("reputation.cooldown-seconds", 45L) * 1_000L),
                    Math.max(0, config.getInt("reputation.diminish-after-actions", 4)),
                    clamp(config.getInt("reputation.diminish-percent", 50), 0, 100),
                    Math.max(0.0D, config.getDouble("reputation.party-share-range-blocks", 32.0D)),
                    clamp(config.getInt("reputation.party-share-percent", 35), 0, 100),
                    Math.max(0.0D, config.getDouble("reputation.threat-high-score", 70.0D)),
                    Math.max(0.0D, config.getDouble("reputation.threat-positive-multiplier", 0.50D)),
                    Map.copyOf(scores));
        }

        public int actionScore(PoliticsAction action) {
            // The fallback of 0 only covers an action that is missing from the map; fromConfig
            // fills every constant.
            return actionScores.getOrDefault(action, 0);
        }

        /**
         * Same ordering of the bounds as Relationships.clampScore, so an inverted min/max pair
         * still gives a valid range.
         */
        public int clampScore(int value) {
            int lower = Math.min(minScore, maxScore);
            int upper = Math.max(minScore, maxScore);
            return clamp(value, lower, upper);
        }
    }

    public record Events(
            boolean enabled,
            long scanIntervalTicks,
            int maxActiveEvents,
            long cooldownMillis,
            long durationMillis,
            double defaultTarget,
            boolean pauseGrowthDuringDefense,
            boolean createNpcs,
            boolean createQuests,
            Map<PoliticsEventType, Double> targets) {
        /**
         * Each event type's target comes from "events.targets.<key>". When that key is absent, it
         * falls back to "events.default-target" and then to 100. The result is floored at 1.0, so
         * 0.5 or a negative value becomes 1.0.
         */
        private static Events fromConfig(FileConfiguration config) {
            Map<PoliticsEventType, Double> parsedTargets = new EnumMap<>(PoliticsEventType.class);
            for (PoliticsEventType type : PoliticsEventType.values()) {
                parsedTargets.put(type, Math.max(1.0D, config.getDouble("events.targets." + type.key(),
                        config.getDouble("events.default-target", 100.0D))));
            }
            return new Events(
                    config.getBoolean("events.enabled", true),
                    positiveLong(config.getLong("events.scan-interval-ticks", 2_400L), 2_400L),
                    positiveInt(config.getInt("events.max-active-events", 6), 6),
                    Math.max(0L, config.getLong("events.cooldown-seconds", 7_200L) * 1_000L),
                    Math.max(1_000L, config.getLong("events.duration-seconds", 3_600L) * 1_000L),
                    Math.max(1.0D, config.getDouble("events.default-target", 100.0D)),
                    config.getBoolean("events.pause-growth-during-defense", true),
                    config.getBoolean("events.create-npcs", false),
                    config.getBoolean("events.create-quests", true),
                    Map.copyOf(parsedTargets));
        }

        public double target(PoliticsEventType type) {
            // Returns the floored default only for a type that is missing from the map, which
            // fromConfig never leaves out.
            return targets.getOrDefault(type, defaultTarget);
        }
    }

    public record Economy(
            boolean enabled,
            long maxRewardMinor,
            long maxFineMinor,
            int treasuryReputationPer1000Minor) {
        /**
         * Money limits are in minor currency units and negatives become 0. The treasury reputation
         * rate is also floored at 0.
         */
        private static Economy fromConfig(FileConfiguration config) {
            return new Economy(
                    config.getBoolean("economy.enabled", true),
                    Math.max(0L, config.getLong("economy.max-reward-minor", 5_000L)),
                    Math.max(0L, config.getLong("economy.max-fine-minor", 5_000L)),
                    Math.max(0, config.getInt("economy.treasury-reputation-per-1000-minor", 1)));
        }
    }

    public record Mayors(
            boolean enabled,
            long termMillis,
            long nominationMillis,
            long votingMillis,
            int candidateMinReputation,
            int voterMinReputation,
            long dailyBudgetLimitMinor,
            int recallSignaturePercent,
            int noticeMaxLength,
            long civicContractExpiryMillis) {

        private static Mayors fromConfig(FileConfiguration config) {
            // Each duration is checked to be positive in its own unit and then converted. For
            // example, 14 days gives 14 * 86,400,000 = 1,209,600,000 ms, and 24 hours gives
            // 86,400,000 ms.
            return new Mayors(
                    config.getBoolean("mayors.enabled", true),
                    positiveLong(config.getLong("mayors.term-days", 14L), 14L) * 24L * 60L * 60L * 1_000L,
                    positiveLong(config.getLong("mayors.nomination-hours", 24L), 24L) * 60L * 60L * 1_000L,
                    positiveLong(config.getLong("mayors.voting-hours", 24L), 24L) * 60L * 60L * 1_000L,
                    clamp(config.getInt("mayors.candidate-min-reputation", ReputationTier.TRUSTED.minimumScore()), -100, 100),
                    clamp(config.getInt("mayors.voter-min-reputation", ReputationTier.NEUTRAL.minimumScore()), -100, 100),
                    Math.max(0L, config.getLong("mayors.daily-budget-limit-minor", 5_000L)),
                    clamp(config.getInt("mayors.recall-signature-percent", 35), 1, 100),
                    positiveInt(config.getInt("mayors.notice-max-length", 160), 160),
                    positiveLong(config.getLong("mayors.civic-contract-expiry-hours", 72L), 72L) * 60L * 60L * 1_000L);
        }
    }

    public record Gui(
            boolean enabled,
            int refreshSeconds) {
        /**
         * The refresh period is in seconds, and zero or negative falls back to 2.
         */
        private static Gui fromConfig(FileConfiguration config) {
            return new Gui(
                    config.getBoolean("gui.enabled", true),
                    positiveInt(config.getInt("gui.refresh-seconds", 2), 2));
        }
    }

    public record Notifications(
            boolean enabled,
            boolean sound,
            int maxPlayersPerVillage) {
        /**
         * A zero or negative per-village player cap falls back to 24.
         */
        private static Notifications fromConfig(FileConfiguration config) {
            return new Notifications(
                    config.getBoolean("notifications.enabled", true),
                    config.getBoolean("notifications.sound", true),
                    positiveInt(config.getInt("notifications.max-players-per-village", 24), 24));
        }
    }

    public record Banking(
            boolean enabled,
            boolean migrateLegacyTreasury,
            long startingBalanceMinor) {
        /**
         * The starting balance is in minor units and floored at 0.
         */
        private static Banking fromConfig(FileConfiguration config) {
            return new Banking(
                    config.getBoolean("banking.enabled", true),
                    config.getBoolean("banking.migrate-legacy-treasury", true),
                    Math.max(0L, config.getLong("banking.starting-balance-minor", 0L)));
        }
    }

    public record Hotels(
            boolean enabled,
            long defaultRentMinor,
            long defaultLeaseMinor,
            long stayMillis,
            long leaseMillis) {
        /**
         * Rent and lease prices are floored at 1 minor unit, so they are never free. The stay
         * length defaults to 24 hours (86,400,000 ms) and the lease length to 7 days (604,800,000
         * ms).
         */
        private static Hotels fromConfig(FileConfiguration config) {
            return new Hotels(
                    config.getBoolean("hotels.enabled", true),
                    Math.max(1L, config.getLong("hotels.default-rent-minor", 100L)),
                    Math.max(1L, config.getLong("hotels.default-lease-minor", 500L)),
                    positiveLong(config.getLong("hotels.default-stay-hours", 24L), 24L) * 60L * 60L * 1_000L,
                    positiveLong(config.getLong("hotels.default-lease-days", 7L), 7L) * 24L * 60L * 60L * 1_000L);
        }
    }

    public record Trade(
            boolean enabled,
            long tickIntervalTicks,
            long defaultIntervalMillis,
            int defaultAmount,
            long defaultPriceMinor,
            boolean requireSourceTrust) {
        /**
         * The tick interval is in server ticks. The default route interval is in minutes, so 60
         * becomes 3,600,000 ms. Because the minutes must be positive, the result is at least
         * 60,000 ms, which matches the minimum that VillageTradeRoute enforces. The default price
         * is floored at 1 minor unit.
         */
        private static Trade fromConfig(FileConfiguration config) {
            return new Trade(
                    config.getBoolean("trade.enabled", true),
                    positiveLong(config.getLong("trade.tick-interval-ticks", 1_200L), 1_200L),
                    positiveLong(config.getLong("trade.default-interval-minutes", 60L), 60L) * 60L * 1_000L,
                    positiveInt(config.getInt("trade.default-amount", 8), 8),
                    Math.max(1L, config.getLong("trade.default-price-minor", 100L)),
                    config.getBoolean("trade.require-source-trust", true));
        }
    }

    public record Security(
            boolean ignoreCreativeActions,
            boolean recordBlockBreaks,
            boolean recordVillagerDamage,
            boolean recordGolemDamage,
            boolean recordContainerAccess,
            boolean excludeNonNaturalHostileSpawns,
            int maxActionAmount) {
        /**
         * Only the record-container-access flag defaults to false. The maximum action amount falls
         * back to 50 when it is not positive.
         */
        private static Security fromConfig(FileConfiguration config) {
            return new Security(
                    config.getBoolean("security.ignore-creative-actions", true),
                    config.getBoolean("security.record-block-breaks", true),
                    config.getBoolean("security.record-villager-damage", true),
                    config.getBoolean("security.record-golem-damage", true),
                    config.getBoolean("security.record-container-access", false),
                    config.getBoolean("security.exclude-non-natural-hostile-spawns", true),
                    positiveInt(config.getInt("security.max-action-amount", 50), 50));
        }

        /**
         * The range is symmetric around zero. With the default of 50, an amount of -70 becomes -50
         * and 70 becomes 50. The range is always valid because maxActionAmount is forced to be
         * positive.
         */
        public int clampActionAmount(int value) {
            return clamp(value, -maxActionAmount, maxActionAmount);
        }
    }

    public record Commands(
            int playerListPageSize,
            int adminListPageSize) {
        private static Commands fromConfig(FileConfiguration config) {
            // Both page sizes fall back to their defaults when they are zero or negative, so
            // paging never divides by a zero page size.
            return new Commands(
                    positiveInt(config.getInt("commands.player-list-page-size", 6), 6),
                    positiveInt(config.getInt("commands.admin-list-page-size", 8), 8));
        }
    }

    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String villageNotFound,
            String reloaded) {
        /**
         * The strings are returned as written in the config, with no colour translation here.
         */
        private static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&6VillagePolitics&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.village-not-found", "&cVillage not found."),
                    config.getString("messages.reloaded", "&aVillagePolitics reloaded."));
        }
    }

    /**
     * The switch expression has no default branch, so adding a PoliticsAction constant without a
     * case here is a compile error. Helpful actions score positive, harmful ones negative, and
     * ADMIN scores 0.
     */
    private static int defaultActionScore(PoliticsAction action) {
        return switch (action) {
            case QUEST -> 8;
            case DIPLOMACY -> 6;
            case SUPPLY -> 5;
            case BOUNTY -> 5;
            case DEFENSE -> 4;
            case REPAIR -> 3;
            case THEFT -> -10;
            case BLOCK_DAMAGE -> -8;
            case ADMIN -> 0;
            case GOLEM_ATTACK -> -14;
            case VILLAGER_ATTACK -> -20;
        };
    }

    /**
     * Replaces a value instead of clamping it, so both 0 and -5 give the fallback, while 3 stays
     * 3.
     */
    private static int positiveInt(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static long positiveLong(long value, long fallback) {
        return value > 0L ? value : fallback;
    }

    /**
     * Assumes min <= max. If min is larger, the result is always min, which is why the clampScore
     * helpers order their bounds first.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
