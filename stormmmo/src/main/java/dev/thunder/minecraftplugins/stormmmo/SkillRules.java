/*
 * Static lookup rules that map broken blocks, smelted items, killed entities and held items to
 * skills and XP amounts. The static initializer fills the tables once, resolving each name with
 * Material.matchMaterial; names that don't resolve are skipped, so every table holds only
 * materials the running server knows. For a block break, callers pick a skill with blockSkill and
 * then get the amount from blockXp, which scales herbalism by crop maturity. Tool checks compare
 * material names against suffixes or exact names, and a null item counts as holding no tool.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public final class SkillRules {

    /**
     * Per-skill XP tables keyed by block material. A material missing from a table yields 0
     * through getOrDefault, and for these four tables it also keeps blockSkill from choosing that
     * skill.
     */
    private static final Map<Material, Integer> MINING_XP = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> EXCAVATION_XP = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> WOODCUTTING_XP = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> HERBALISM_XP = new EnumMap<>(Material.class);
    /**
     * Keyed by the material being smelted, so it holds both ore blocks and raw items such as
     * RAW_IRON.
     */
    private static final Map<Material, Integer> SMELTING_XP = new EnumMap<>(Material.class);
    /**
     * Membership sets read only through isFishFood and isFarmFood.
     */
    private static final Set<Material> FISH_FOODS = EnumSet.noneOf(Material.class);
    private static final Set<Material> FARM_FOODS = EnumSet.noneOf(Material.class);

    static {
        // Each call gives every listed name the same value. If a name appears twice in one map,
        // the later put overwrites the earlier one. For example, ANCIENT_DEBRIS broken with a
        // pickaxe is worth 7777 mining XP.
        put(MINING_XP, 7777, "ANCIENT_DEBRIS");
        put(MINING_XP, 3600, "DEEPSLATE_DIAMOND_ORE");
        put(MINING_XP, 2400, "DIAMOND_ORE");
        put(MINING_XP, 1900, "DEEPSLATE_COPPER_ORE", "DEEPSLATE_GOLD_ORE");
        put(MINING_XP, 1700, "DEEPSLATE_EMERALD_ORE");
        put(MINING_XP, 1400, "COPPER_ORE", "DEEPSLATE_LAPIS_ORE");
        put(MINING_XP, 1300, "DEEPSLATE_IRON_ORE", "GOLD_ORE", "NETHER_GOLD_ORE");
        put(MINING_XP, 1000, "EMERALD_ORE");
        put(MINING_XP, 900, "IRON_ORE", "DEEPSLATE_REDSTONE_ORE");
        put(MINING_XP, 800, "LAPIS_ORE");
        put(MINING_XP, 700, "DEEPSLATE_COAL_ORE");
        put(MINING_XP, 600, "REDSTONE_ORE");
        put(MINING_XP, 500, "REINFORCED_DEEPSLATE", "AMETHYST_BLOCK", "BONE_BLOCK");
        put(MINING_XP, 400, "COAL_ORE", "BUDDING_AMETHYST", "CALCITE");
        put(MINING_XP, 300, "NETHER_QUARTZ_ORE", "SMOOTH_BASALT", "CRYING_OBSIDIAN");
        put(MINING_XP, 150, "OBSIDIAN", "PURPUR_SLAB");
        put(MINING_XP, 70, "PRISMARINE", "PRISMARINE_BRICKS", "DARK_PRISMARINE", "SEA_LANTERN");
        put(MINING_XP, 55, "BLACKSTONE");
        put(MINING_XP, 50, "NETHER_BRICKS", "RED_NETHER_BRICKS", "CHISELED_NETHER_BRICKS",
                "CRACKED_NETHER_BRICKS", "STONE_BRICKS", "MOSSY_STONE_BRICKS",
                "CRACKED_STONE_BRICKS", "CHISELED_STONE_BRICKS");
        put(MINING_XP, 40, "BASALT", "MUD_BRICKS");
        put(MINING_XP, 35, "DRIPSTONE_BLOCK");
        put(MINING_XP, 30, "DEEPSLATE", "MAGMA_BLOCK", "MOSSY_COBBLESTONE", "PACKED_MUD", "SANDSTONE");
        put(MINING_XP, 15, "ANDESITE", "BLUE_ICE", "COBBLED_DEEPSLATE", "DIORITE",
                "END_STONE", "GLOWSTONE", "GRANITE", "NETHERRACK", "PACKED_ICE", "STONE");
        put(MINING_XP, 10, "TUFF");

        put(EXCAVATION_XP, 90, "MUDDY_MANGROVE_ROOTS");
        put(EXCAVATION_XP, 80, "MUD");
        put(EXCAVATION_XP, 60, "ROOTED_DIRT");
        put(EXCAVATION_XP, 40, "CLAY", "COARSE_DIRT", "DIRT", "GRASS_BLOCK",
                "GRAVEL", "MYCELIUM", "PODZOL", "RED_SAND", "SAND", "SNOW_BLOCK", "SOUL_SAND", "SOUL_SOIL");
        put(EXCAVATION_XP, 20, "SNOW");

        put(WOODCUTTING_XP, 130, "PALE_OAK_LOG", "STRIPPED_PALE_OAK_LOG");
        put(WOODCUTTING_XP, 110, "MANGROVE_WOOD", "PALE_OAK_WOOD");
        put(WOODCUTTING_XP, 105, "CHERRY_LOG", "STRIPPED_CHERRY_LOG", "CHERRY_WOOD");
        put(WOODCUTTING_XP, 100, "JUNGLE_LOG", "STRIPPED_JUNGLE_LOG", "SHROOMLIGHT");
        put(WOODCUTTING_XP, 95, "MANGROVE_LOG");
        put(WOODCUTTING_XP, 90, "BIRCH_LOG", "STRIPPED_BIRCH_LOG", "ACACIA_LOG",
                "STRIPPED_ACACIA_LOG", "DARK_OAK_LOG", "STRIPPED_DARK_OAK_LOG", "STRIPPED_PALE_OAK_WOOD");
        put(WOODCUTTING_XP, 80, "SPRUCE_LOG", "STRIPPED_SPRUCE_LOG", "MUSHROOM_STEM");
        put(WOODCUTTING_XP, 70, "OAK_LOG", "STRIPPED_OAK_LOG", "OAK_WOOD", "SPRUCE_WOOD",
                "BIRCH_WOOD", "JUNGLE_WOOD", "ACACIA_WOOD", "DARK_OAK_WOOD", "STRIPPED_OAK_WOOD",
                "RED_MUSHROOM_BLOCK", "BROWN_MUSHROOM_BLOCK");
        put(WOODCUTTING_XP, 50, "STRIPPED_CRIMSON_STEM", "STRIPPED_CRIMSON_HYPHAE",
                "STRIPPED_WARPED_STEM", "STRIPPED_WARPED_HYPHAE");
        put(WOODCUTTING_XP, 35, "CRIMSON_STEM", "WARPED_STEM");
        put(WOODCUTTING_XP, 10, "MANGROVE_ROOTS");

        put(HERBALISM_XP, 500, "WITHER_ROSE");
        put(HERBALISM_XP, 300, "ALLIUM");
        put(HERBALISM_XP, 200, "BEE_NEST");
        put(HERBALISM_XP, 160, "PITCHER_PLANT");
        put(HERBALISM_XP, 150, "AZURE_BLUET", "BLUE_ORCHID", "CORNFLOWER", "LILY_OF_THE_VALLEY",
                "ORANGE_TULIP", "OXEYE_DAISY", "PINK_TULIP", "RED_TULIP", "WHITE_TULIP",
                "MOSS_BLOCK", "BROWN_MUSHROOM", "RED_MUSHROOM");
        put(HERBALISM_XP, 100, "DANDELION", "POPPY", "LILY_PAD");
        put(HERBALISM_XP, 90, "TORCHFLOWER", "CAVE_VINES", "CAVE_VINES_PLANT");
        put(HERBALISM_XP, 50, "BEETROOTS", "CARROTS", "NETHER_WART", "POTATOES", "SWEET_BERRY_BUSH",
                "WHEAT", "LILAC", "PEONY", "ROSE_BUSH", "SUNFLOWER", "LARGE_FERN", "TALL_GRASS",
                "CRIMSON_FUNGUS", "WARPED_FUNGUS");
        put(HERBALISM_XP, 30, "COCOA", "SUGAR_CANE", "CACTUS");
        put(HERBALISM_XP, 25, "CHORUS_FLOWER");
        put(HERBALISM_XP, 20, "MELON", "PUMPKIN");
        put(HERBALISM_XP, 10, "FERN", "GRASS", "SHORT_GRASS", "VINE", "BAMBOO", "SEAGRASS", "TALL_SEAGRASS");
        put(HERBALISM_XP, 3, "KELP", "KELP_PLANT");
        put(HERBALISM_XP, 3, "NETHER_WART_BLOCK", "WARPED_WART_BLOCK");

        put(SMELTING_XP, 200, "ANCIENT_DEBRIS");
        put(SMELTING_XP, 140, "DEEPSLATE_DIAMOND_ORE");
        put(SMELTING_XP, 110, "DEEPSLATE_EMERALD_ORE");
        put(SMELTING_XP, 100, "DEEPSLATE_COPPER_ORE", "EMERALD_ORE");
        put(SMELTING_XP, 75, "DIAMOND_ORE", "COPPER_ORE", "RAW_COPPER");
        put(SMELTING_XP, 60, "DEEPSLATE_LAPIS_ORE", "DEEPSLATE_LAPIS_LAZULI_ORE");
        put(SMELTING_XP, 50, "DEEPSLATE_GOLD_ORE");
        put(SMELTING_XP, 40, "LAPIS_ORE", "DEEPSLATE_IRON_ORE");
        put(SMELTING_XP, 35, "GOLD_ORE", "RAW_GOLD", "NETHER_GOLD_ORE");
        put(SMELTING_XP, 30, "DEEPSLATE_REDSTONE_ORE");
        put(SMELTING_XP, 25, "IRON_ORE", "RAW_IRON", "NETHER_QUARTZ_ORE");
        put(SMELTING_XP, 20, "DEEPSLATE_COAL_ORE");
        put(SMELTING_XP, 15, "REDSTONE_ORE");
        put(SMELTING_XP, 10, "COAL_ORE");
        put(SMELTING_XP, 5, "COBBLED_DEEPSLATE");

        addAll(FISH_FOODS, "COD", "COOKED_COD", "SALMON", "COOKED_SALMON", "PUFFERFISH", "TROPICAL_FISH");
        addAll(FARM_FOODS, "BREAD", "CARROT", "POTATO", "BAKED_POTATO", "BEETROOT", "BEETROOT_SOUP",
                "MELON_SLICE", "PUMPKIN_PIE", "SWEET_BERRIES", "GLOW_BERRIES", "APPLE", "GOLDEN_CARROT");
    }

    private SkillRules() {}

    /**
     * Tests the skills in a fixed order and returns the first that fits. Mining, excavation and
     * woodcutting need both the matching tool type and a table entry. Herbalism needs a table
     * entry plus a hoe, but only for the crops named in requiresHoe. For example, a POPPY counts
     * as herbalism even with a null tool, while WHEAT needs a hoe. Returns empty when nothing
     * fits, e.g. STONE broken with a shovel.
     */
    public static Optional<MmoSkill> blockSkill(Block block, ItemStack tool) {
        Material material = block.getType();
        if (isPickaxe(tool) && MINING_XP.containsKey(material)) return Optional.of(MmoSkill.MINING);
        if (isShovel(tool) && EXCAVATION_XP.containsKey(material)) return Optional.of(MmoSkill.EXCAVATION);
        if (isAxe(tool) && WOODCUTTING_XP.containsKey(material)) return Optional.of(MmoSkill.WOODCUTTING);
        if (HERBALISM_XP.containsKey(material) && (isHoe(tool) || !requiresHoe(material))) return Optional.of(MmoSkill.HERBALISM);
        return Optional.empty();
    }

    /**
     * Meant to receive the skill chosen by blockSkill. Skills with no block table fall to the
     * default branch and give 0. Herbalism XP is multiplied by 0 or 1: a WHEAT block below its
     * maximum age gives 50 × 0 = 0, and a fully grown one gives 50.
     */
    public static int blockXp(MmoSkill skill, Block block) {
        Material material = block.getType();
        return switch (skill) {
            case MINING -> MINING_XP.getOrDefault(material, 0);
            case EXCAVATION -> EXCAVATION_XP.getOrDefault(material, 0);
            case WOODCUTTING -> WOODCUTTING_XP.getOrDefault(material, 0);
            case HERBALISM -> HERBALISM_XP.getOrDefault(material, 0) * matureCropMultiplier(block);
            default -> 0;
        };
    }

    /**
     * Returns 0 for any source not listed, so smelting unlisted items awards nothing.
     */
    public static int smeltingXp(Material source) {
        return SMELTING_XP.getOrDefault(source, 0);
    }

    /**
     * Picks a base rate per entity type and multiplies it by the damage dealt. Negative damage is
     * clamped to 0 first. Explicit cases win over the default branch, which checks for name
     * fragments. WITHER_SKELETON is therefore 24, while CAVE_SPIDER contains SPIDER and gets 14.
     * Anything else gets 8, e.g. hitting a COW for 4 damage gives 4 × 8 = 32.
     */
    public static double combatXp(EntityType type, double damage) {
        String name = type.name();
        double base = switch (type) {
            case ENDER_DRAGON -> 180;
            case WITHER -> 140;
            case WARDEN -> 100;
            case ELDER_GUARDIAN, RAVAGER -> 55;
            case BLAZE, CREEPER, ENDERMAN, EVOKER, GHAST, GUARDIAN, HOGLIN, ILLUSIONER, PHANTOM,
                    PIGLIN_BRUTE, PILLAGER, SHULKER, VEX, VINDICATOR, WITCH, WITHER_SKELETON, ZOGLIN -> 24;
            case PLAYER -> 18;
            default -> name.contains("ZOMBIE") || name.contains("SKELETON") || name.contains("SPIDER")
                    || name.contains("SLIME") || name.contains("DROWNED") ? 14 : 8;
        };
        return Math.max(0, damage) * base;
    }

    /**
     * The "_AXE" suffix does not match pickaxes, because "_PICKAXE" ends in "KAXE". A null item
     * becomes an empty name that matches no check.
     */
    public static boolean isPickaxe(ItemStack item) { return toolName(item).endsWith("_PICKAXE"); }
    public static boolean isShovel(ItemStack item) { return toolName(item).endsWith("_SHOVEL"); }
    public static boolean isAxe(ItemStack item) { return toolName(item).endsWith("_AXE"); }
    public static boolean isHoe(ItemStack item) { return toolName(item).endsWith("_HOE"); }
    public static boolean isSword(ItemStack item) { return toolName(item).endsWith("_SWORD"); }
    public static boolean isBow(ItemStack item) { return toolName(item).equals("BOW"); }
    public static boolean isCrossbow(ItemStack item) { return toolName(item).equals("CROSSBOW"); }
    public static boolean isTrident(ItemStack item) { return toolName(item).equals("TRIDENT"); }
    public static boolean isMace(ItemStack item) { return toolName(item).equals("MACE"); }
    /**
     * Accepts both a bare SPEAR name and any name ending in _SPEAR.
     */
    public static boolean isSpear(ItemStack item) {
        String name = toolName(item);
        return name.endsWith("_SPEAR") || name.equals("SPEAR");
    }

    /**
     * Suffix-based, so stripped variants and nether stems and hyphae all count. MUSHROOM_STEM ends
     * in _STEM, so it also passes, even though isLeafLike returns true for it as well.
     */
    public static boolean isLog(Material type) {
        String name = type.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE");
    }

    /**
     * Any *_LEAVES material plus an explicit list of blocks that are not leaves by name.
     */
    public static boolean isLeafLike(Material type) {
        String name = type.name();
        return name.endsWith("_LEAVES") || name.equals("BEE_NEST") || name.equals("BEEHIVE")
                || name.equals("SHROOMLIGHT") || name.equals("MANGROVE_ROOTS")
                || name.equals("RED_MUSHROOM_BLOCK") || name.equals("BROWN_MUSHROOM_BLOCK")
                || name.equals("MUSHROOM_STEM");
    }

    public static boolean isFishFood(Material type) {
        return FISH_FOODS.contains(type);
    }

    public static boolean isFarmFood(Material type) {
        return FARM_FOODS.contains(type);
    }

    /**
     * Prefix and name checks run in order, and the first match decides. For example,
     * NETHERITE_SWORD gives NETHERITE_INGOT and SHIELD gives OAK_PLANKS. Prefixes are not limited
     * to tools, so any material whose name starts with a listed prefix, such as STONE_BRICKS, also
     * gets a result. Returns empty when nothing matches or the repair item's name does not
     * resolve.
     */
    public static Optional<Material> repairMaterial(Material itemType) {
        String name = itemType.name();
        if (name.startsWith("NETHERITE_")) return match("NETHERITE_INGOT");
        if (name.startsWith("DIAMOND_")) return match("DIAMOND");
        if (name.startsWith("IRON_") || name.equals("SHEARS") || name.equals("FLINT_AND_STEEL")) return match("IRON_INGOT");
        if (name.startsWith("GOLDEN_")) return match("GOLD_INGOT");
        if (name.startsWith("STONE_")) return match("COBBLESTONE");
        if (name.startsWith("WOODEN_") || name.equals("SHIELD")) return match("OAK_PLANKS");
        if (name.startsWith("LEATHER_")) return match("LEATHER");
        if (List.of("BOW", "FISHING_ROD", "CROSSBOW", "CARROT_ON_A_STICK", "WARPED_FUNGUS_ON_A_STICK").contains(name)) return match("STRING");
        if (name.equals("ELYTRA")) return match("PHANTOM_MEMBRANE");
        if (name.equals("TRIDENT")) return match("PRISMARINE_CRYSTALS");
        if (name.equals("MACE")) return match("BREEZE_ROD");
        return Optional.empty();
    }

    /**
     * Delegates to Bukkit, which computes the drops as if the block were broken with the given
     * tool.
     */
    public static Collection<ItemStack> naturalDrops(Block block, ItemStack tool) {
        return block.getDrops(tool);
    }

    // Growing crops give no XP until fully aged; non-ageable blocks and plants whose age is only a
    // growth timer always count.
    private static int matureCropMultiplier(Block block) {
        if (!(block.getBlockData() instanceof Ageable ageable)) return 1;
        String name = block.getType().name();
        if (name.equals("SUGAR_CANE") || name.equals("CACTUS") || name.equals("KELP")
                || name.equals("CAVE_VINES")) return 1;
        // Only crops at full age count. For example, age 7 of a maximum of 7 gives 1, and age 3
        // gives 0.
        return ageable.getAge() >= ageable.getMaximumAge() ? 1 : 0;
    }

    /**
     * Only these six crops need a hoe for herbalism. Every other herbalism block counts with any
     * item or with an empty hand.
     */
    private static boolean requiresHoe(Material type) {
        String name = type.name();
        return name.equals("WHEAT") || name.equals("CARROTS") || name.equals("POTATOES")
                || name.equals("BEETROOTS") || name.equals("NETHER_WART") || name.equals("COCOA");
    }

    /**
     * Mapping null to an empty string lets every is* check return false instead of throwing.
     */
    private static String toolName(ItemStack item) {
        return item == null ? "" : item.getType().name();
    }

    /**
     * Names that matchMaterial cannot resolve are silently dropped, so the tables never hold null
     * keys.
     */
    private static void put(Map<Material, Integer> map, int value, String... names) {
        for (String name : names) match(name).ifPresent(material -> map.put(material, value));
    }

    private static void addAll(Set<Material> set, String... names) {
        for (String name : names) match(name).ifPresent(set::add);
    }

    /**
     * Uppercasing with Locale.ROOT keeps the conversion independent of the server's default
     * locale. matchMaterial may return null, which is wrapped here as an empty Optional.
     */
    private static Optional<Material> match(String name) {
        return Optional.ofNullable(Material.matchMaterial(name.toUpperCase(Locale.ROOT)));
    }
}
