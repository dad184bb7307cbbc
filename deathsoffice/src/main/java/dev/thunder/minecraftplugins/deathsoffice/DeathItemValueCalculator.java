/*
 * Prices an item stack in minor units. It takes a base unit price from the configured source or,
 * failing that, from name-based defaults. It then scales that price by remaining durability, adds
 * an enchantment bonus and multiplies by the amount. All steps use basis points with ceiling
 * rounding and saturating arithmetic, so large values clamp instead of overflowing. The
 * package-visible helpers applyDurabilityValue and applyEnchantmentBonus hold the pure arithmetic,
 * separate from the Bukkit item reading.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

final class DeathItemValueCalculator {
    /**
     * Lowest point of the durability scale: a fully worn item keeps 15% of its base value.
     */
    private static final int MIN_DURABILITY_BASIS_POINTS = 1_500;
    /**
     * Cap on the summed enchantment bonus (600%), so enchantments can raise a unit to at most
     * seven times its durability-adjusted value.
     */
    private static final int MAX_ENCHANTMENT_BONUS_BASIS_POINTS = 60_000;

    private DeathItemValueCalculator() {
    }

    static long stackValue(ItemStack item, MaterialValueSource materialValues) {
        // Null, air or non-positive amounts are worth nothing.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return 0L;
        }
        long baseUnitValue = baseUnitValue(item.getType(), materialValues);
        // With no base price, durability and enchantments are skipped, because they only scale the
        // base.
        if (baseUnitValue <= 0L) {
            return 0L;
        }
        // The order matters: wear reduces the base first, the enchantment bonus is a percentage of
        // that reduced value, and the amount multiplies last.
        long durabilityAdjusted = applyDurability(item, baseUnitValue);
        long enchanted = applyEnchantments(item, durabilityAdjusted);
        return SaturatingMath.multiply(enchanted, item.getAmount());
    }

    static long displayedUnitValue(ItemStack item, MaterialValueSource materialValues) {
        if (item == null || item.getAmount() <= 0) {
            return 0L;
        }
        long stackValue = stackValue(item, materialValues);
        // Ceiling division spreads the stack value over the units. A stack worth 10 with 3 items
        // shows (10+2)/3 = 4 per unit.
        return (stackValue + item.getAmount() - 1L) / item.getAmount();
    }

    private static long baseUnitValue(Material material, MaterialValueSource materialValues) {
        if (material == null || material.isAir()) {
            return 0L;
        }
        OptionalLong configured = materialValues == null ? OptionalLong.empty() : materialValues.value(material);
        // Only a positive configured value overrides the defaults; a null source, an empty value
        // or a value of zero or less falls back to the name-based default.
        if (configured.isPresent() && configured.orElseThrow() > 0L) {
            return configured.orElseThrow();
        }
        return defaultUnitValue(material);
    }

    private static long applyDurability(ItemStack item, long baseUnitValue) {
        int maxDamage = maxDamage(item);
        // Items without durability keep their full base value.
        if (maxDamage <= 0) {
            return baseUnitValue;
        }
        ItemMeta meta = item.getItemMeta();
        // Damage counts only when the meta reports a value, and negative damage is read as none.
        int damage = meta instanceof Damageable damageable && damageable.hasDamageValue()
                ? Math.max(0, damageable.getDamage()) : 0;
        // Clamps the remaining durability into 0..maxDamage, so over-damaged items sit at the 15%
        // floor.
        int remaining = Math.max(0, Math.min(maxDamage, maxDamage - damage));
        return applyDurabilityValue(baseUnitValue, remaining, maxDamage);
    }

    static long applyDurabilityValue(long baseUnitValue, int remainingDurability, int maxDamage) {
        if (maxDamage <= 0) {
            return baseUnitValue;
        }
        // Example: base 1000 with max 100. Remaining 0 gives 1500 bps, so 150. Remaining 50 gives
        // 1500+8500*50/100 = 5750 bps, so 575.
        int remaining = Math.max(0, Math.min(maxDamage, remainingDurability));
        // Scales linearly from the minimum share at zero durability up to full value at max durability
        long scaledRemaining = ((long) (10_000 - MIN_DURABILITY_BASIS_POINTS) * remaining) / maxDamage;
        long basisPoints = MIN_DURABILITY_BASIS_POINTS + scaledRemaining;
        return basisPointCeil(baseUnitValue, basisPoints);
    }

    private static int maxDamage(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // A max damage set on the meta takes precedence over the material's built-in durability.
        if (meta instanceof Damageable damageable && damageable.hasMaxDamage()) {
            return Math.max(0, damageable.getMaxDamage());
        }
        return Math.max(0, item.getType().getMaxDurability());
    }

    private static long applyEnchantments(ItemStack item, long baseUnitValue) {
        return applyEnchantmentBonus(baseUnitValue, enchantments(item).entrySet().stream()
                .map(entry -> new EnchantmentValue(entry.getValue(),
                        premiumEnchantment(entry.getKey()),
                        entry.getKey() != null && entry.getKey().isCursed()))
                .toList());
    }

    static long applyEnchantmentBonus(long baseUnitValue, Collection<EnchantmentValue> enchantments) {
        int bonusBasisPoints = 0;
        for (EnchantmentValue enchantment : enchantments) {
            // Curses and null entries add no bonus.
            if (enchantment == null || enchantment.cursed()) {
                continue;
            }
            // Levels below 1 are counted as level 1.
            int level = Math.max(1, enchantment.level());
            bonusBasisPoints += level * 1_200;
            if (enchantment.premium()) {
                bonusBasisPoints += 1_500;
            }
            // The cap is applied after every enchantment, so the running sum never exceeds 60000
            // and cannot overflow the int.
            bonusBasisPoints = Math.min(bonusBasisPoints, MAX_ENCHANTMENT_BONUS_BASIS_POINTS);
        }
        if (bonusBasisPoints <= 0) {
            return baseUnitValue;
        }
        // The bonus is added on top of the base. For example, base 1000 with 6000 bps becomes
        // 1000+600 = 1600.
        return SaturatingMath.add(baseUnitValue, basisPointCeil(baseUnitValue, bonusBasisPoints));
    }

    private static Map<Enchantment, Integer> enchantments(ItemStack item) {
        // Merges the stack's enchantments, then the meta's, then the stored enchantments (as on
        // books). The map is keyed by enchantment, so a repeated enchantment counts once, with the
        // level from the last source.
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>(item.getEnchantments());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            enchantments.putAll(meta.getEnchants());
            if (meta instanceof EnchantmentStorageMeta storageMeta) {
                enchantments.putAll(storageMeta.getStoredEnchants());
            }
        }
        return enchantments;
    }

    private static boolean premiumEnchantment(Enchantment enchantment) {
        // Matches only the key's path part, so the namespace is ignored.
        return switch (enchantment.getKey().getKey()) {
            case "mending", "frost_walker", "soul_speed", "swift_sneak", "wind_burst", "channeling", "silk_touch",
                    "infinity" -> true;
            default -> false;
        };
    }

    /**
     * The first match wins: exact special names, then equipment by prefix and suffix, then
     * substring and suffix rules in the order listed. DIAMOND_SWORD is caught as equipment at
     * 4500*2 = 9000, and DIAMOND_ORE hits the DIAMOND rule (4500) before the _ORE rule.
     */
    static long defaultUnitValue(Material material) {
        String name = material.name();
        Long special = specialValue(name);
        if (special != null) {
            return special;
        }
        Long equipment = equipmentValue(name);
        if (equipment != null) {
            return equipment;
        }
        // Matches anywhere in the name, so NETHERITE_INGOT and NETHERITE_BLOCK both price at
        // 25000.
        if (name.contains("NETHERITE")) return 25_000L;
        if (name.contains("DIAMOND")) return 4_500L;
        if (name.contains("EMERALD")) return 3_000L;
        if (name.contains("GOLD") || name.contains("GILDED")) return 1_200L;
        if (name.contains("IRON")) return 700L;
        if (name.contains("COPPER")) return 350L;
        if (name.contains("LAPIS") || name.contains("REDSTONE") || name.contains("QUARTZ") || name.contains("AMETHYST")) return 250L;
        if (name.contains("COAL") || name.contains("CHARCOAL")) return 150L;
        // Wood rules run after the metal words, and logs before planks, so OAK_LOG is 180 and
        // OAK_PLANKS is 80.
        if (name.endsWith("_LOG") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) return 180L;
        if (name.endsWith("_PLANKS") || name.endsWith("_WOOD")) return 80L;
        // Only ores whose names matched none of the earlier material words reach this rule.
        if (name.endsWith("_ORE") || name.endsWith("_RAW_ORE_BLOCK")) return 800L;
        if (name.equals("SHULKER_BOX") || name.endsWith("_SHULKER_BOX")) return 5_000L;
        if (name.contains("POTION") || name.contains("TIPPED_ARROW")) return 1_500L;
        if (name.contains("SPAWN_EGG")) return 10_000L;
        if (name.contains("TEMPLATE") || name.contains("DISC") || name.contains("BANNER_PATTERN")) return 7_500L;
        if (name.contains("BOOK")) return 500L;
        if (name.endsWith("_BOAT") || name.endsWith("_MINECART")) return 600L;
        if (name.contains("FOOD") || name.endsWith("_STEW") || name.endsWith("_SOUP")) return 120L;
        // Block shapes come after the material words, so IRON_BLOCK is 700 rather than 100.
        if (blockLikeItem(name)) return 100L;
        // Anything left over is 500 if it is a listed single item, otherwise 100.
        return singleItemName(name) ? 500L : 100L;
    }

    private static boolean blockLikeItem(String name) {
        return name.endsWith("_BLOCK") || name.endsWith("_SLAB") || name.endsWith("_STAIRS")
                || name.endsWith("_WALL") || name.endsWith("_FENCE") || name.endsWith("_DOOR")
                || name.endsWith("_TRAPDOOR") || name.endsWith("_PANE") || name.endsWith("_GLASS")
                || name.endsWith("_TERRACOTTA") || name.endsWith("_CONCRETE") || name.endsWith("_WOOL")
                || name.endsWith("_CARPET") || name.equals("DIRT") || name.equals("GRASS_BLOCK")
                || name.equals("STONE") || name.equals("COBBLESTONE") || name.equals("SAND") || name.equals("GRAVEL");
    }

    private static boolean singleItemName(String name) {
        return name.endsWith("_BUCKET") || name.endsWith("_BANNER") || name.equals("SADDLE")
                || name.equals("NAME_TAG") || name.equals("GOAT_HORN") || name.equals("LEAD")
                || name.equals("COMPASS") || name.equals("CLOCK");
    }

    private static Long specialValue(String name) {
        return switch (name) {
            case "NETHER_STAR" -> 100_000L;
            case "DRAGON_EGG" -> 100_000L;
            case "ELYTRA" -> 150_000L;
            case "TOTEM_OF_UNDYING" -> 45_000L;
            case "TRIDENT" -> 60_000L;
            case "MACE" -> 75_000L;
            case "ENCHANTED_GOLDEN_APPLE" -> 50_000L;
            case "CONDUIT", "HEART_OF_THE_SEA" -> 35_000L;
            case "SHULKER_SHELL" -> 2_500L;
            case "ENCHANTED_BOOK" -> 5_000L;
            case "BOW" -> 8_000L;
            case "CROSSBOW" -> 11_000L;
            case "SHIELD" -> 7_000L;
            case "FISHING_ROD" -> 3_000L;
            case "SHEARS" -> 1_500L;
            case "FLINT_AND_STEEL" -> 1_200L;
            case "BRUSH" -> 800L;
            default -> null;
        };
    }

    private static Long equipmentValue(String name) {
        // Equipment value is a tier price times a slot multiplier. IRON_CHESTPLATE is 1000*8 =
        // 8000 and NETHERITE_HOE is 22500. A tier prefix with no equipment suffix, such as
        // IRON_INGOT, returns null and falls through to the general rules.
        int tier = equipmentTierValue(name);
        if (tier <= 0) {
            return null;
        }
        if (name.endsWith("_CHESTPLATE")) return tier * 8L;
        if (name.endsWith("_LEGGINGS")) return tier * 7L;
        if (name.endsWith("_HELMET")) return tier * 5L;
        if (name.endsWith("_BOOTS")) return tier * 4L;
        // The _AXE test also matches _PICKAXE, and both get the same multiplier.
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE")) return tier * 3L;
        if (name.endsWith("_SWORD")) return tier * 2L;
        if (name.endsWith("_SHOVEL") || name.endsWith("_HOE")) return (long) tier;
        return null;
    }

    private static int equipmentTierValue(String name) {
        if (name.startsWith("NETHERITE_")) return 22_500;
        if (name.startsWith("DIAMOND_")) return 4_500;
        if (name.startsWith("IRON_")) return 1_000;
        if (name.startsWith("CHAINMAIL_")) return 800;
        if (name.startsWith("GOLDEN_")) return 900;
        if (name.startsWith("STONE_")) return 300;
        if (name.startsWith("WOODEN_")) return 150;
        if (name.startsWith("LEATHER_")) return 250;
        // TURTLE_HELMET is 3000*5 = 15000. Other TURTLE_ names without an equipment suffix fall
        // through.
        if (name.startsWith("TURTLE_")) return 3_000;
        return 0;
    }

    // value * basisPoints / 10000, rounded up; saturates at Long.MAX_VALUE
    private static long basisPointCeil(long value, long basisPoints) {
        long product = SaturatingMath.multiply(value, basisPoints);
        if (product == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return (product + 9_999L) / 10_000L;
    }

    @FunctionalInterface
    interface MaterialValueSource {
        OptionalLong value(Material material);
    }

    /**
     * Per-enchantment input to applyEnchantmentBonus; cursed entries are skipped and premium ones
     * earn the extra 15%.
     */
    record EnchantmentValue(int level, boolean premium, boolean cursed) {
    }
}
