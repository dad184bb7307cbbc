/*
 * Turns a Bukkit FileConfiguration into one immutable settings record, with nested records for
 * payments, item worth and rewards. fromConfig reads the decimal places first and builds a single
 * MoneyFormatter. It then passes that formatter and the logger into each nested fromConfig, so
 * every money string is parsed with the same precision. The helpers intInRange, amount and seconds
 * each read one path, check it, and on bad input log a warning and return a fallback. The worth
 * table merges a built-in starter price list with per-material overrides from worth.values.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable snapshot of the plugin configuration. Fields ending in Minor hold amounts parsed by
 * the formatter, and fields ending in Millis hold durations in milliseconds.
 */
public record StormEconomySettings(
        boolean enabled,
        MoneyFormatter formatter,
        long startingBalanceMinor,
        boolean allowNegativeBalances,
        int leaderboardSize,
        int maxHistoryEntries,
        DatabaseStorageSettings storage,
        int autosaveIntervalTicks,
        Pattern bankNamePattern,
        String bankNamePatternText,
        boolean backupBeforeDestructiveActions,
        boolean allowBankNegativeBalances,
        boolean courtFinesChargeOwnedBanks,
        PaymentSettings payments,
        WorthSettings worth,
        boolean thunderPermsIntegration,
        boolean detectSoftDependencies,
        boolean emitBukkitEvents,
        RewardSettings rewards
) {

    /**
     * Never throws for a bad value. Each invalid or out-of-range entry logs a warning and falls
     * back to a default, so a broken config still loads.
     */
    public static StormEconomySettings fromConfig(FileConfiguration config, Logger logger) {
        // Read first because every money value below is parsed by a formatter built with this
        // precision. Anything outside 0..8 falls back to 2.
        int decimalPlaces = intInRange(config, logger, "currency.decimal-places", 2, 0, 8);
        // This one formatter instance is stored in the record and also handed to every nested
        // fromConfig, so amounts parsed at load time and amounts formatted later share one decimal
        // precision.
        MoneyFormatter formatter = new MoneyFormatter(
                decimalPlaces,
                config.getString("currency.singular", "coin"),
                config.getString("currency.plural", "coins"),
                config.getString("currency.symbol", ""));
        // An unparseable starting balance becomes 0 instead of aborting the load.
        long startingBalance = formatter.parse(config.getString("currency.starting-balance", "0.00"))
                .orElseGet(() -> {
                    // Only a parse failure lands here. A starting balance that parses to a
                    // negative value is kept as it is, whatever allowNegativeBalances says,
                    // because nothing in this method checks the sign.
                    logger.warning("Invalid currency.starting-balance. Using 0.");
                    return 0L;
                });
        String patternText = config.getString("accounts.bank-name-pattern", "[A-Za-z0-9_]{3,32}");
        // The record stores bankPattern.pattern() rather than patternText. When the raw text is
        // blank or fails to compile, the stored text is the default that was actually compiled, so
        // the Pattern and String components always agree.
        Pattern bankPattern = compilePattern(patternText, logger);
        // Arguments are positional and must follow the record component order. Several booleans
        // sit next to each other, so a swapped pair would still compile.
        return new StormEconomySettings(
                config.getBoolean("enabled", true),
                formatter,
                startingBalance,
                config.getBoolean("currency.allow-negative-balances", false),
                intInRange(config, logger, "currency.leaderboard-size", 10, 1, 100),
                intInRange(config, logger, "currency.max-history-entries", 10_000, 100, 1_000_000),
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "stormeconomy.db", "stormeconomy_", "minecraft_plugins"),
                intInRange(config, logger, "storage.autosave-interval-ticks", 6_000, 20, 20 * 60 * 60),
                bankPattern,
                bankPattern.pattern(),
                config.getBoolean("accounts.backup-before-destructive-actions", true),
                config.getBoolean("accounts.allow-bank-negative-balances", false),
                config.getBoolean("accounts.court-fines-charge-owned-banks", true),
                PaymentSettings.fromConfig(config, formatter, logger),
                WorthSettings.fromConfig(config, formatter, logger),
                config.getBoolean("integrations.thunderperms", true),
                config.getBoolean("integrations.detect-softdepend-plugins", true),
                config.getBoolean("integrations.emit-bukkit-events", true),
                RewardSettings.fromConfig(config, formatter, logger));
    }

    /**
     * A null or blank pattern uses the default without a warning. Only a syntax error logs one.
     */
    private static Pattern compilePattern(String rawPattern, Logger logger) {
        try {
            // A null value from getString can only occur if the path holds an explicit null, since
            // the default above is non-null. The blank check still catches an empty or
            // whitespace-only entry.
            return Pattern.compile(rawPattern == null || rawPattern.isBlank() ? "[A-Za-z0-9_]{3,32}" : rawPattern);
        } catch (PatternSyntaxException exception) {
            logger.warning("Invalid accounts.bank-name-pattern. Using [A-Za-z0-9_]{3,32}.");
            // The default is a constant that compiled without error on the line above whenever it
            // was chosen, so this second compile does not throw.
            return Pattern.compile("[A-Za-z0-9_]{3,32}");
        }
    }

    /**
     * Amount fields hold the formatter's parsed minor values, and the timeout and cooldown hold
     * milliseconds produced by seconds().
     */
    public record PaymentSettings(
            boolean receiveDefaultEnabled,
            boolean confirmationDefaultEnabled,
            long confirmationThresholdMinor,
            long confirmationTimeoutMillis,
            long cooldownMillis,
            long maxPaymentMinor
    ) {
        /**
         * The confirmation timeout defaults to 30 s, which becomes 30,000 ms. The cooldown
         * defaults to 0 s, which becomes 0 ms. Both are capped at one day by seconds().
         */
        public static PaymentSettings fromConfig(FileConfiguration config, MoneyFormatter formatter, Logger logger) {
            return new PaymentSettings(
                    config.getBoolean("payments.receive-default-enabled", true),
                    config.getBoolean("payments.confirm-default-enabled", false),
                    amount(config, formatter, logger, "payments.confirm-threshold", "1000.00"),
                    seconds(config, logger, "payments.confirm-timeout-seconds", 30),
                    seconds(config, logger, "payments.cooldown-seconds", 0),
                    amount(config, formatter, logger, "payments.max-payment", "1000000.00"));
        }
    }

    /**
     * configuredValues is already the merged map. When starterPrices is true, it contains the
     * starter table as well as the worth.values entries.
     */
    public record WorthSettings(
            boolean starterPrices,
            boolean allowCustomItems,
            Map<Material, Long> configuredValues
    ) {
        /**
         * Starter prices go in first, so any material also listed under worth.values is
         * overwritten by the configured amount.
         */
        public static WorthSettings fromConfig(FileConfiguration config, MoneyFormatter formatter, Logger logger) {
            // The LinkedHashMap is only a working buffer. Later puts for the same material replace
            // the earlier value, which is what lets configured entries override starter prices.
            Map<Material, Long> values = new LinkedHashMap<>();
            // The same flag is read again for the record below with the same default, so the
            // stored starterPrices always matches whether the table was merged.
            if (config.getBoolean("worth.starter-prices", true)) {
                // Starter entries skip the positive-amount check applied in the loop below,
                // because putPrice stores whatever the formatter parses.
                values.putAll(StormEconomySettings.starterPrices(formatter, logger));
            }
            // A missing worth.values section leaves only the starter prices, or an empty map when
            // starter prices are off.
            ConfigurationSection section = config.getConfigurationSection("worth.values");
            if (section != null) {
                // getKeys(false) returns only direct children, so each key must itself be a
                // material name with a money string as its value.
                for (String key : section.getKeys(false)) {
                    // matchMaterial ignores case, so keys like diamond and DIAMOND resolve to the
                    // same material. If both appear, whichever is processed later overwrites the
                    // other.
                    Material material = Material.matchMaterial(key);
                    // Unknown names and air materials are skipped rather than failing the whole
                    // section.
                    if (material == null || material.isAir()) {
                        logger.warning("Ignoring invalid worth material: " + key);
                        continue;
                    }
                    OptionalLong amount = formatter.parse(section.getString(key, ""));
                    // Zero and negative amounts are rejected, so every entry from worth.values is
                    // strictly positive.
                    if (amount.isEmpty() || amount.orElseThrow() <= 0) {
                        logger.warning("Ignoring invalid worth value for " + key + ".");
                        continue;
                    }
                    // This put overwrites a starter price for the same material, for example a
                    // configured DIAMOND value replaces the built-in 15.00 entry.
                    values.put(material, amount.orElseThrow());
                }
            }
            // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
            // insertion order of the LinkedHashMap is not kept.
            return new WorthSettings(
                    config.getBoolean("worth.starter-prices", true),
                    config.getBoolean("worth.allow-custom-items", false),
                    Map.copyOf(values));
        }
    }

    /**
     * Bounds are inclusive. An out-of-range value is replaced by the fallback, not clamped to the
     * nearest bound.
     */
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        // getInt returns the fallback when the path is absent, so a missing key never triggers the
        // warning below.
        int value = config.getInt(path, fallback);
        // Example for currency.leaderboard-size (range 1..100, fallback 10): a value of 0 or 150
        // logs a warning and yields 10, while 100 is accepted unchanged.
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Groups the per-source reward settings. The StormMMO, accolades and teamwork sources get
     * their own records, while alignments, bodyguard, npcs and testlab are flat fields.
     */
    public record RewardSettings(
            boolean enabled,
            StormMmoRewards stormMmo,
            AccoladesRewards accolades,
            TeamworkRewards teamwork,
            boolean alignmentsEnabled,
            long alignmentsMilestoneAmountMinor,
            long alignmentsMilestoneCooldownMillis,
            boolean bodyguardEnabled,
            boolean npcsEnabled,
            boolean testlabEnabled
    ) {
        /**
         * rewards.enabled is read independently of each source's own enabled flag. Nothing here
         * combines them, so turning the master switch off leaves, for example, stormMmo.enabled at
         * its own value.
         */
        public static RewardSettings fromConfig(FileConfiguration config, MoneyFormatter formatter, Logger logger) {
            // The alignments milestone cooldown defaults to 3,600 s, which becomes 3,600,000 ms.
            // That is within the one-day cap enforced by seconds().
            return new RewardSettings(
                    config.getBoolean("rewards.enabled", true),
                    StormMmoRewards.fromConfig(config, formatter, logger),
                    AccoladesRewards.fromConfig(config, formatter, logger),
                    TeamworkRewards.fromConfig(config, formatter, logger),
                    config.getBoolean("rewards.alignments.enabled", false),
                    amount(config, formatter, logger, "rewards.alignments.milestone-amount", "25.00"),
                    seconds(config, logger, "rewards.alignments.milestone-cooldown-seconds", 3600),
                    config.getBoolean("rewards.bodyguard.enabled", false),
                    config.getBoolean("rewards.npcs.enabled", false),
                    config.getBoolean("rewards.testlab.enabled", false));
        }
    }

    /**
     * The XP amount is a rate per 100 XP, and the listener scales it by the XP actually gained.
     */
    public record StormMmoRewards(
            boolean enabled,
            boolean levelUpEnabled,
            long levelUpAmountPerLevelMinor,
            long levelUpCooldownMillis,
            boolean xpGainEnabled,
            long xpGainAmountPer100XpMinor,
            long xpGainCooldownMillis
    ) {
        /**
         * XP-gain rewards are off by default, but their amount and cooldown are still parsed, and
         * an invalid value still logs a warning.
         */
        public static StormMmoRewards fromConfig(FileConfiguration config, MoneyFormatter formatter, Logger logger) {
            return new StormMmoRewards(
                    config.getBoolean("rewards.stormmmo.enabled", true),
                    config.getBoolean("rewards.stormmmo.level-up.enabled", true),
                    amount(config, formatter, logger, "rewards.stormmmo.level-up.amount-per-level", "2.50"),
                    seconds(config, logger, "rewards.stormmmo.level-up.cooldown-seconds", 0),
                    config.getBoolean("rewards.stormmmo.xp-gain.enabled", false),
                    amount(config, formatter, logger, "rewards.stormmmo.xp-gain.amount-per-100-xp", "0.05"),
                    seconds(config, logger, "rewards.stormmmo.xp-gain.cooldown-seconds", 60));
        }
    }

    /**
     * A single cooldownMillis is shared by all six accolade amounts. The sharpshooter, shutdown,
     * hot-streak and avenger amounts default to 0.00.
     */
    public record AccoladesRewards(
            boolean enabled,
            long protectionAmountMinor,
            long saveAmountMinor,
            long sharpshooterAmountMinor,
            long shutdownAmountMinor,
            long hotStreakAmountMinor,
            long avengerAmountMinor,
            long cooldownMillis
    ) {
        /**
         * Each amount goes through amount(), so a malformed value falls back to its default text
         * here rather than to zero directly.
         */
        public static AccoladesRewards fromConfig(FileConfiguration config, MoneyFormatter formatter, Logger logger) {
            return new AccoladesRewards(
                    config.getBoolean("rewards.accolades.enabled", true),
                    amount(config, formatter, logger, "rewards.accolades.protection-amount", "25.00"),
                    amount(config, formatter, logger, "rewards.accolades.save-amount", "50.00"),
                    amount(config, formatter, logger, "rewards.accolades.sharpshooter-amount", "0.00"),
                    amount(config, formatter, logger, "rewards.accolades.shutdown-amount", "0.00"),
                    amount(config, formatter, logger, "rewards.accolades.hot-streak-amount", "0.00"),
                    amount(config, formatter, logger, "rewards.accolades.avenger-amount", "0.00"),
                    seconds(config, logger, "rewards.accolades.cooldown-seconds", 60));
        }
    }

    /**
     * Holds one cooperation amount, a flag for also rewarding teammates, and a cooldown in
     * milliseconds.
     */
    public record TeamworkRewards(
            boolean enabled,
            long cooperationAmountMinor,
            boolean rewardTeammates,
            long cooldownMillis
    ) {
        /**
         * The cooldown defaults to 300 s, giving 300,000 ms. Reward-teammates defaults to true.
         */
        public static TeamworkRewards fromConfig(FileConfiguration config, MoneyFormatter formatter, Logger logger) {
            return new TeamworkRewards(
                    config.getBoolean("rewards.teamwork.enabled", true),
                    amount(config, formatter, logger, "rewards.teamwork.cooperation-amount", "2.00"),
                    config.getBoolean("rewards.teamwork.reward-teammates", true),
                    seconds(config, logger, "rewards.teamwork.cooldown-seconds", 300));
        }
    }

    /**
     * Names are resolved at runtime, so a material the running server does not know is skipped
     * with a warning. The rest of the table still loads.
     */
    private static Map<Material, Long> starterPrices(MoneyFormatter formatter, Logger logger) {
        // Prices are written as money text and parsed by the configured formatter, so they are
        // read under the same currency.decimal-places as user-supplied values.
        Map<Material, Long> values = new LinkedHashMap<>();
        // Each call resolves one material and adds it independently, so an unknown name removes
        // only its own row.
        putPrice(values, formatter, logger, "DIRT", "0.01");
        putPrice(values, formatter, logger, "COBBLESTONE", "0.02");
        putPrice(values, formatter, logger, "STONE", "0.03");
        putPrice(values, formatter, logger, "GRANITE", "0.02");
        putPrice(values, formatter, logger, "DIORITE", "0.02");
        putPrice(values, formatter, logger, "ANDESITE", "0.02");
        putPrice(values, formatter, logger, "DEEPSLATE", "0.03");
        putPrice(values, formatter, logger, "SAND", "0.03");
        putPrice(values, formatter, logger, "RED_SAND", "0.04");
        putPrice(values, formatter, logger, "GRAVEL", "0.03");
        putPrice(values, formatter, logger, "CLAY_BALL", "0.08");
        putPrice(values, formatter, logger, "OAK_LOG", "0.20");
        putPrice(values, formatter, logger, "SPRUCE_LOG", "0.20");
        putPrice(values, formatter, logger, "BIRCH_LOG", "0.20");
        putPrice(values, formatter, logger, "JUNGLE_LOG", "0.20");
        putPrice(values, formatter, logger, "ACACIA_LOG", "0.20");
        putPrice(values, formatter, logger, "DARK_OAK_LOG", "0.20");
        putPrice(values, formatter, logger, "MANGROVE_LOG", "0.22");
        putPrice(values, formatter, logger, "CHERRY_LOG", "0.22");
        putPrice(values, formatter, logger, "BAMBOO_BLOCK", "0.12");
        putPrice(values, formatter, logger, "WHEAT", "0.08");
        putPrice(values, formatter, logger, "CARROT", "0.06");
        putPrice(values, formatter, logger, "POTATO", "0.06");
        putPrice(values, formatter, logger, "BEETROOT", "0.06");
        putPrice(values, formatter, logger, "MELON_SLICE", "0.03");
        putPrice(values, formatter, logger, "PUMPKIN", "0.18");
        putPrice(values, formatter, logger, "SUGAR_CANE", "0.05");
        putPrice(values, formatter, logger, "CACTUS", "0.05");
        putPrice(values, formatter, logger, "BAMBOO", "0.03");
        putPrice(values, formatter, logger, "KELP", "0.02");
        // Raw ores and their smelted ingots are priced separately, with the smelted form priced
        // higher in each pair listed.
        putPrice(values, formatter, logger, "COAL", "0.40");
        putPrice(values, formatter, logger, "CHARCOAL", "0.30");
        putPrice(values, formatter, logger, "RAW_COPPER", "0.60");
        putPrice(values, formatter, logger, "COPPER_INGOT", "0.70");
        putPrice(values, formatter, logger, "RAW_IRON", "1.00");
        putPrice(values, formatter, logger, "IRON_INGOT", "1.15");
        putPrice(values, formatter, logger, "RAW_GOLD", "1.50");
        putPrice(values, formatter, logger, "GOLD_INGOT", "1.75");
        putPrice(values, formatter, logger, "REDSTONE", "0.25");
        putPrice(values, formatter, logger, "LAPIS_LAZULI", "0.35");
        putPrice(values, formatter, logger, "QUARTZ", "0.45");
        putPrice(values, formatter, logger, "AMETHYST_SHARD", "0.80");
        putPrice(values, formatter, logger, "EMERALD", "5.00");
        putPrice(values, formatter, logger, "DIAMOND", "15.00");
        putPrice(values, formatter, logger, "NETHERITE_SCRAP", "45.00");
        putPrice(values, formatter, logger, "ROTTEN_FLESH", "0.03");
        putPrice(values, formatter, logger, "BONE", "0.06");
        putPrice(values, formatter, logger, "STRING", "0.08");
        putPrice(values, formatter, logger, "SPIDER_EYE", "0.10");
        putPrice(values, formatter, logger, "GUNPOWDER", "0.20");
        putPrice(values, formatter, logger, "ENDER_PEARL", "1.25");
        putPrice(values, formatter, logger, "BLAZE_ROD", "1.50");
        putPrice(values, formatter, logger, "SLIME_BALL", "0.25");
        putPrice(values, formatter, logger, "LEATHER", "0.25");
        putPrice(values, formatter, logger, "FEATHER", "0.05");
        putPrice(values, formatter, logger, "EGG", "0.02");
        putPrice(values, formatter, logger, "COD", "0.12");
        putPrice(values, formatter, logger, "SALMON", "0.15");
        putPrice(values, formatter, logger, "TROPICAL_FISH", "0.20");
        putPrice(values, formatter, logger, "PUFFERFISH", "0.25");
        // The returned map stays mutable. Its only caller shown copies it with putAll into
        // WorthSettings' working map, which is later frozen by Map.copyOf.
        return values;
    }

    private static void putPrice(Map<Material, Long> values, MoneyFormatter formatter, Logger logger, String materialKey, String amountText) {
        // A separate warning is logged for each name the server does not know, so a server missing
        // several materials logs several lines on every load.
        Material material = Material.matchMaterial(materialKey);
        if (material == null) {
            logger.warning("Ignoring unavailable starter worth material: " + materialKey);
            return;
        }
        // If the amount text fails to parse, the entry is dropped without a warning.
        formatter.parse(amountText).ifPresent(amountMinor -> values.put(material, amountMinor));
    }

    /**
     * The fallback text is parsed with the same formatter. If even that fails, the result is 0.
     * The sign of the amount is not checked here.
     */
    private static long amount(FileConfiguration config, MoneyFormatter formatter, Logger logger, String path, String fallback) {
        // getString returns the fallback only when the path is absent. A present but unparseable
        // value, such as max-payment: abc, logs a warning and then parses 1000000.00 instead.
        return formatter.parse(config.getString(path, fallback))
                .orElseGet(() -> {
                    logger.warning("Invalid money value for " + path + ". Using " + fallback + ".");
                    // The final orElse(0L) is silent, so a fallback text the formatter rejects
                    // yields 0 with only the warning above to show for it.
                    return formatter.parse(fallback).orElse(0L);
                });
    }

    /**
     * Accepts 0 to 86,400 seconds inclusive, which is one day, and returns milliseconds, for
     * example 30 becomes 30,000. The fallback itself is not range-checked.
     */
    private static long seconds(FileConfiguration config, Logger logger, String path, long fallback) {
        // getLong returns the fallback when the path is absent, so missing keys skip the range
        // check and convert straight to milliseconds.
        long value = config.getLong(path, fallback);
        // Example for confirm-timeout-seconds (fallback 30): 90,000 or -5 logs a warning and
        // returns 30,000 ms, while 86,400 is accepted and returns 86,400,000 ms.
        if (value < 0 || value > 86_400) {
            logger.warning("Invalid seconds value for " + path + ": " + value + ". Using " + fallback + ".");
            // The fallback is converted to milliseconds too, so callers always receive
            // milliseconds whichever branch is taken.
            return fallback * 1_000L;
        }
        // At most 86,400 × 1,000 = 86,400,000, which fits easily in a long, so the multiplication
        // cannot overflow.
        return value * 1_000L;
    }
}
