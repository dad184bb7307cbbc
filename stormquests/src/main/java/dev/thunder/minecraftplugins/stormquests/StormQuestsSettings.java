/*
 * Turns the plugin's configuration into one immutable tree of records that the rest of the plugin
 * reads. fromConfig builds each nested record through that record's own fromConfig. The range
 * helpers check numeric settings against their bounds; a value outside them logs a warning and the
 * default is used instead. Strings that later code compares are normalized first: referral modes
 * collapse to three canonical words, anchor offset keys and the starter quest id pass through
 * QuestValidation.normalizeId, and blocked reward commands are reduced to a lowercase command
 * root. The record also answers whether a reward command is blocked by delegating to its Security
 * part.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable runtime settings for StormQuests.
 *
 * @param enabled plugin enabled flag
 * @param storage storage backend settings
 * @param autosaveIntervalTicks autosave interval in ticks
 * @param integrations optional sibling-plugin integration flags
 * @param quests quest behavior
 * @param journal journal behavior
 * @param newPlayer new-player behavior
 * @param runtime generated objective behavior
 * @param premadeQuests premade quest behavior
 * @param villageQuestNpcs village quest NPC behavior
 * @param performance performance behavior
 * @param security security behavior
 * @param messages user-facing messages
 */
public record StormQuestsSettings(
        boolean enabled,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        Integrations integrations,
        Quests quests,
        Journal journal,
        NewPlayer newPlayer,
        Runtime runtime,
        PremadeQuests premadeQuests,
        VillageQuestNpcs villageQuestNpcs,
        Performance performance,
        Security security,
        Messages messages) {
	/**
	 * Reads every section once, in component order, and missing keys take the defaults written at
	 * each call, so an empty configuration still yields a complete settings object. The storage
	 * call hands the shared storage parser the section name plus this plugin's own default names.
	 */
	public static StormQuestsSettings fromConfig(FileConfiguration config, Logger logger) {
        return new StormQuestsSettings(
                config.getBoolean("enabled", true),
				DatabaseStorageSettings.fromConfig(config, logger,
						"storage", "stormquests.db", "stormquests_", "minecraft_plugins"),
				intInRange(config, logger, "storage.autosave-interval-ticks", 6000, 20, 72000),
                Integrations.fromConfig(config),
                Quests.fromConfig(config, logger),
                Journal.fromConfig(config, logger),
                NewPlayer.fromConfig(config),
                Runtime.fromConfig(config, logger),
                PremadeQuests.fromConfig(config, logger),
                VillageQuestNpcs.fromConfig(config, logger),
                Performance.fromConfig(config, logger),
                Security.fromConfig(config),
                Messages.fromConfig(config));
    }

    /**
     * Checks raw command text against the normalized block list; Security explains how the command
     * root is extracted.
     */
    public boolean blockedRewardCommand(String commandText) {
        return security.blockedRewardCommand(commandText);
    }

    /**
     * The range is inclusive at both ends. A missing key yields the fallback through getInt, and
     * an out-of-range value is replaced by it with a warning: autosave-interval-ticks set to 10 is
     * below the minimum 20, so 6000 is used.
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
     * Validates in seconds and converts afterwards, so both return paths give milliseconds: an
     * editor prompt timeout of 30 gives 30000, while 900 exceeds the 600 limit and gives 60000.
     * Negative values are rejected the same way.
     */
    static long secondsToMillis(FileConfiguration config, Logger logger, String path, long fallbackSeconds, long maxSeconds) {
        long seconds = config.getLong(path, fallbackSeconds);
        if (seconds < 0L || seconds > maxSeconds) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            return fallbackSeconds * 1000L;
        }
        return seconds * 1000L;
    }

    /**
     * Only the two tick counts are range-checked; the async flag is taken as read.
     */
    public record Performance(boolean asyncSaves, int saveDebounceTicks, int eligibleVillageCacheTicks) {
        static Performance fromConfig(FileConfiguration config, Logger logger) {
            return new Performance(
                    config.getBoolean("performance.async-saves", true),
                    intInRange(config, logger, "performance.save-debounce-ticks", 40, 1, 1200),
                    intInRange(config, logger, "performance.eligible-village-cache-ticks", 100, 20, 1200));
        }
    }

    /**
     * Holds one switch per sibling integration plus a flag for emitting Bukkit events. Every flag
     * defaults to true, so an integration stays on unless the configuration turns it off.
     */
    public record Integrations(
            boolean thunderPerms,
			boolean stormParty,
			boolean stormEconomy,
			boolean stormDisguises,
            boolean stormMmo,
			boolean teamwork,
			boolean accolades,
			boolean alignments,
			boolean stormFactions,
			boolean blockLedger,
			boolean threatMeter,
            boolean commandFoundry,
            boolean emitBukkitEvents) {
        static Integrations fromConfig(FileConfiguration config) {
            return new Integrations(
                    config.getBoolean("integrations.thunderperms", true),
					config.getBoolean("integrations.stormparty", true),
					config.getBoolean("integrations.stormeconomy", true),
					config.getBoolean("integrations.stormdisguises", true),
					config.getBoolean("integrations.stormmmo", true),
					config.getBoolean("integrations.teamwork", true),
					config.getBoolean("integrations.accolades", true),
					config.getBoolean("integrations.alignments", true),
					config.getBoolean("integrations.stormfactions", true),
					config.getBoolean("integrations.blockledger", true),
					config.getBoolean("integrations.threatmeter", true),
                    config.getBoolean("integrations.commandfoundry", true),
                    config.getBoolean("integrations.emit-bukkit-events", true));
        }
    }

    public record Quests(
            int maxActivePerPlayer,
            double defaultPartyShareRange,
            boolean autoCompleteWhenReady,
            long editorPromptTimeoutMillis,
            RewardScaling rewardScaling) {
        /**
         * The party share range accepts 0 to 256 blocks, and the editor prompt timeout is stored
         * in milliseconds after secondsToMillis converts it.
         */
        static Quests fromConfig(FileConfiguration config, Logger logger) {
            return new Quests(
                    intInRange(config, logger, "quests.max-active-per-player", 10, 1, 100),
                    doubleInRange(config, logger, "quests.default-party-share-range", 32.0, 0.0, 256.0),
                    config.getBoolean("quests.auto-complete-when-ready", false),
                    secondsToMillis(config, logger, "quests.editor-prompt-timeout-seconds", 60L, 600L),
                    RewardScaling.fromConfig(config, logger));
        }

        /**
         * Same contract as intInRange but for decimals. The explicit NaN test is needed because
         * NaN fails every comparison and would otherwise pass both bounds. Other nested records
         * reuse this helper through Quests.
         */
        static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double min, double max) {
            double value = config.getDouble(path, fallback);
            if (Double.isNaN(value) || value < min || value > max) {
                logger.warning("Invalid decimal value for " + path + ": " + value + ". Using " + fallback + ".");
                return fallback;
            }
            return value;
        }
    }

    /**
     * Quest reward scaling by StormMMO power levels.
     * Each step adds the configured percent to money/MMO XP, up to {@link #maxMultiplier()}.
     */
    public record RewardScaling(boolean enabled, int stormMmoPowerLevelsPerStep, double moneyPercentPerStep,
                                double mmoXpPercentPerStep, double maxMultiplier) {
        /**
         * Percent-per-step values are held to 0–100 and the cap to 1.0–10.0, so the stored maximum
         * multiplier is never below 1.0.
         */
        static RewardScaling fromConfig(FileConfiguration config, Logger logger) {
            return new RewardScaling(
                    config.getBoolean("quests.reward-scaling.enabled", true),
                    intInRange(config, logger, "quests.reward-scaling.stormmmo-power-levels-per-step", 10, 1, 1000),
                    Quests.doubleInRange(config, logger, "quests.reward-scaling.money-percent-per-step", 1.0, 0.0, 100.0),
                    Quests.doubleInRange(config, logger, "quests.reward-scaling.mmo-xp-percent-per-step", 1.0, 0.0, 100.0),
                    Quests.doubleInRange(config, logger, "quests.reward-scaling.max-multiplier", 1.5, 1.0, 10.0));
        }
    }

    public record PremadeQuests(
			boolean seedDefaults,
			boolean spawnNpcsOnEnable,
			String npcWorld,
			int villageSearchRadiusChunks,
			double villageRadiusBlocks,
			double villageDiscoveryRadiusBlocks,
			int minimumVillageVillagers,
			int minimumCompletedHouses,
			double lostVillagerDistanceBlocks,
			double escortFollowDistanceBlocks,
			int npcScanIntervalTicks,
			int maxQuestNpcsPerVillage,
			double npcPatrolRadiusBlocks,
			long npcRespawnDelayTicks,
            Map<String, AnchorOffset> anchorOffsets) {
        static PremadeQuests fromConfig(FileConfiguration config, Logger logger) {
            // Entries keep section order while the map is built, but the stored copy comes from
            // Map.copyOf, which is unmodifiable and does not keep that order.
            LinkedHashMap<String, AnchorOffset> offsets = new LinkedHashMap<>();
            ConfigurationSection section = config.getConfigurationSection("premade-quests.anchor-offsets");
            if (section != null) {
				for (String key : section.getKeys(false)) {
                    // Keys are normalized before they are stored. If two keys normalize to the
                    // same id, they collapse into one entry and the key read later wins.
                    offsets.put(QuestValidation.normalizeId(key),
                            AnchorOffset.parse(section.getString(key, "0,0,0"), logger, key));
                }
            }
            // The built-in layout is used only when the section is absent or has no keys. A
            // configuration with even one offset replaces all six defaults instead of merging with
            // them.
            if (offsets.isEmpty()) {
                offsets.put("village-elder", new AnchorOffset(0.0, 0.0, 0.0));
                offsets.put("village-quartermaster", new AnchorOffset(4.0, 0.0, 2.0));
                offsets.put("guild-smith", new AnchorOffset(-4.0, 0.0, 2.0));
                offsets.put("herbalist", new AnchorOffset(2.0, 0.0, -4.0));
                offsets.put("village-trader", new AnchorOffset(-2.0, 0.0, -4.0));
                offsets.put("lost-villager", new AnchorOffset(180.0, 0.0, 180.0));
            }
            // The NPC world defaults to an empty string and is not checked here. Respawn delay is
            // read as an int in 0–12000 ticks and widened to the long component.
            return new PremadeQuests(
					config.getBoolean("premade-quests.seed-defaults", true),
					config.getBoolean("premade-quests.spawn-npcs-on-enable", false),
					config.getString("premade-quests.npc-world", ""),
					intInRange(config, logger, "premade-quests.village-search-radius-chunks", 128, 16, 512),
					Quests.doubleInRange(config, logger, "premade-quests.village-radius-blocks", 10.0, 2.0, 64.0),
					Quests.doubleInRange(config, logger, "premade-quests.village-discovery-radius-blocks", 48.0, 16.0, 128.0),
					intInRange(config, logger, "premade-quests.minimum-village-villagers", 1, 1, 20),
					intInRange(config, logger, "premade-quests.minimum-completed-houses", 1, 1, 100),
					Quests.doubleInRange(config, logger, "premade-quests.lost-villager-distance-blocks", 180.0, 64.0, 384.0),
					Quests.doubleInRange(config, logger, "premade-quests.escort-follow-distance-blocks", 2.5, 1.0, 8.0),
					intInRange(config, logger, "premade-quests.npc-scan-interval-ticks", 6000, 20, 72000),
					intInRange(config, logger, "premade-quests.max-quest-npcs-per-village", 5, 1, 12),
					Quests.doubleInRange(config, logger, "premade-quests.npc-patrol-radius-blocks", 18.0, 2.0, 64.0),
					intInRange(config, logger, "premade-quests.npc-respawn-delay-ticks", 200, 0, 12000),
                    Map.copyOf(offsets));
        }
    }

    /**
     * Village quest-giver NPC roles, cross-village referral policy, and favor settings.
     */
    public record VillageQuestNpcs(
            boolean enabled,
            int maxRolesPerVillage,
            double minSpacingBlocks,
            int placementSearchRadiusBlocks,
            double patrolRadiusBlocks,
            String crossVillageReferrals,
            boolean hideLegacyVillageQuests,
            Favor favor) {
        static VillageQuestNpcs fromConfig(FileConfiguration config, Logger logger) {
            String referralMode = config.getString("village-quest-npcs.cross-village-referrals", "same-world");
            // Trims, lowercases with the root locale and turns underscores into hyphens, so "
            // Local_Only " becomes "local-only". The null check keeps a null from getString away
            // from trim.
            String normalizedReferral = referralMode == null ? "same-world" : referralMode.trim()
                    .toLowerCase(Locale.ROOT)
                    .replace('_', '-');
            boolean enabled = config.getBoolean("village-quest-npcs.enabled", true);
            int maxRolesPerVillage = intInRange(config, logger, "village-quest-npcs.max-roles-per-village", 8, 1, 16);
            double minSpacingBlocks = Quests.doubleInRange(config, logger, "village-quest-npcs.min-spacing-blocks", 10.0, 2.0, 48.0);
            int placementSearchRadiusBlocks = intInRange(config, logger, "village-quest-npcs.placement-search-radius-blocks", 24, 4, 96);
            double patrolRadiusBlocks = Quests.doubleInRange(config, logger, "village-quest-npcs.patrol-radius-blocks", 2.5, 0.0, 12.0);
            // Any unrecognized mode becomes same-world without a warning. "none" is an alias for
            // local-only and "any" is an alias for any-eligible.
            String crossVillageReferrals = switch (normalizedReferral) {
                case "none", "local-only" -> "local-only";
                case "any", "any-eligible" -> "any-eligible";
                default -> "same-world";
            };
            return new VillageQuestNpcs(
                    enabled,
                    maxRolesPerVillage,
                    minSpacingBlocks,
                    placementSearchRadiusBlocks,
                    patrolRadiusBlocks,
                    crossVillageReferrals,
                    config.getBoolean("village-quest-npcs.hide-legacy-village-quests", true),
                    Favor.fromConfig(config));
        }
    }

    /** Village favor toggle. */
    public record Favor(boolean enabled) {
        static Favor fromConfig(FileConfiguration config) {
            return new Favor(config.getBoolean("village-quest-npcs.favor.enabled", true));
        }
    }

    public record Journal(boolean enabled, int maxQuestPages) {
        /**
         * The page count is capped at 10, which is also the default, so only lower values change
         * anything.
         */
        static Journal fromConfig(FileConfiguration config, Logger logger) {
            return new Journal(config.getBoolean("journal.enabled", true),
                    intInRange(config, logger, "journal.max-quest-pages", 10, 1, 10));
        }
    }

    public record NewPlayer(boolean enabled, boolean introCutscene, boolean autoAcceptStarterQuest, String starterQuestId) {
        /**
         * The starter quest id goes through the same normalizer as the anchor offset keys.
         */
        static NewPlayer fromConfig(FileConfiguration config) {
            return new NewPlayer(config.getBoolean("new-player.enabled", true),
                    config.getBoolean("new-player.intro-cutscene", true),
                    config.getBoolean("new-player.auto-accept-starter-quest", true),
                    QuestValidation.normalizeId(config.getString("new-player.starter-quest-id", "newcomers-first-steps")));
        }
    }

    public record Runtime(double generatedLocationMinDistanceBlocks, double generatedLocationMaxDistanceBlocks,
                          double visitRadiusBlocks, int hostilePackSize) {
        /**
         * The maximum distance uses the already validated minimum as its lower bound. With a
         * minimum of 200 and a maximum configured as 100, the maximum falls back to 160, and
         * Math.max then raises it to 200, keeping min ≤ max.
         */
        static Runtime fromConfig(FileConfiguration config, Logger logger) {
            double minimum = Quests.doubleInRange(config, logger, "runtime.generated-location-min-distance-blocks", 72.0, 16.0, 512.0);
            double maximum = Quests.doubleInRange(config, logger, "runtime.generated-location-max-distance-blocks", 160.0, minimum, 768.0);
            return new Runtime(minimum, Math.max(minimum, maximum),
                    Quests.doubleInRange(config, logger, "runtime.visit-radius-blocks", 12.0, 2.0, 64.0),
                    intInRange(config, logger, "runtime.hostile-pack-size", 3, 0, 16));
        }
    }

	public record AnchorOffset(double x, double y, double z) {
		/**
		 * A missing or blank offset quietly means no offset, and only malformed text logs a
		 * warning. Every failure returns 0,0,0 instead of throwing.
		 */
		static AnchorOffset parse(String raw, Logger logger, String label) {
			if (raw == null || raw.isBlank()) {
				return new AnchorOffset(0.0, 0.0, 0.0);
			}
			// The -1 limit keeps trailing empty fields, so "1,2," splits into three parts and then
			// fails number parsing instead of passing as two parts. " 4, 0 ,2" trims each part
			// into (4.0, 0.0, 2.0).
			String[] parts = raw.split(",", -1);
			if (parts.length != 3) {
				logger.warning("Invalid premade quest NPC offset for " + label + ". Using 0,0,0.");
				return new AnchorOffset(0.0, 0.0, 0.0);
			}
			try {
				return new AnchorOffset(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
						Double.parseDouble(parts[2].trim()));
			} catch (NumberFormatException exception) {
				logger.warning("Invalid premade quest NPC offset for " + label + ". Using 0,0,0.");
				return new AnchorOffset(0.0, 0.0, 0.0);
			}
		}
	}

    /**
     * Holds command roots that are already normalized, deduplicated and free of blanks, so lookups
     * compare like with like.
     */
    public record Security(List<String> blockedRewardCommands) {
        static Security fromConfig(FileConfiguration config) {
            // Each configured entry goes through the same normalizer used at check time.
            // "/Minecraft:Give" and "give" both become "give", and distinct drops the second. A
            // missing list gives an empty list, so nothing is blocked.
            return new Security(config.getStringList("security.blocked-reward-commands").stream()
                    .map(Security::normalizeCommandRoot)
                    .filter(value -> !value.isBlank())
                    .distinct()
                    .toList());
        }

        /**
         * Blank roots, which come from null, empty or slash-only text, are never reported as
         * blocked.
         */
        boolean blockedRewardCommand(String commandText) {
            String root = normalizeCommandRoot(commandText);
            return !root.isBlank() && blockedRewardCommands.contains(root);
        }

        private static String normalizeCommandRoot(String raw) {
            if (raw == null) {
                return "";
            }
            String trimmed = raw.trim().toLowerCase(Locale.ROOT);
            if (trimmed.startsWith("/")) {
                trimmed = trimmed.substring(1);
            }
            int separator = trimmed.indexOf(' ');
            String root = separator < 0 ? trimmed : trimmed.substring(0, separator);
            int namespace = root.lastIndexOf(':');
            return namespace < 0 ? root : root.substring(namespace + 1);
        }
    }

    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String questNotFound,
            String shopNotFound,
            String accepted,
            String abandoned,
            String completed,
            String points,
            String reloaded) {
        /**
         * Templates are read as raw text with no validation. The defaults contain placeholders in
         * braces such as {quest} and {available}, and nothing here replaces them.
         */
        static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&dStormQuests&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.quest-not-found", "&cQuest not found."),
                    config.getString("messages.shop-not-found", "&cShop reward not found."),
                    config.getString("messages.accepted", "&aQuest accepted: &f{quest}"),
                    config.getString("messages.abandoned", "&eQuest abandoned: &f{quest}"),
                    config.getString("messages.completed", "&aQuest complete: &f{quest}"),
                    config.getString("messages.points", "&eQuest points: &f{available} &7available, &f{lifetime} &7lifetime, &f{spent} &7spent."),
                    config.getString("messages.reloaded", "&aStormQuests reloaded."));
        }
    }
}
