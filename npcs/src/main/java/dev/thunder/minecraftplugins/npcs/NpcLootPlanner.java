/*
 * Works out which items a killed NPC drops, based on its record and the items visible in its
 * equipment slots. The record is reduced to a LootContext plus slot/material pairs, and a
 * LootProfile is chosen from namespace, name, role and gear. The drop is then either the ranged
 * weapon plus 8–16 arrows, or one or two weighted weapon, shield or armor pieces. The resulting
 * LootDrop plan works on plain records. Only the final step turns it into ItemStacks: it copies
 * and wears down the real equipped stacks and creates arrows fresh.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.random.RandomGenerator;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

final class NpcLootPlanner {

    /**
     * These namespaces are compared against the NPC's lowercased link namespace to pick a profile
     * table.
     */
    private static final String STORMCOURTS_NAMESPACE = "stormcourts";
    private static final String STORMQUESTS_NAMESPACE = "stormquests";
    /**
     * Both arrow bounds are inclusive, so an arrow drop is 8 to 16 arrows.
     */
    private static final int MIN_ARROW_DROP = 8;
    private static final int MAX_ARROW_DROP = 16;

    /**
     * Replaceable function that turns an equipped stack into its dropped form; the no-argument
     * constructor uses wearItem.
     */
    private final ItemWearer itemWearer;

    NpcLootPlanner() {
        this(NpcLootPlanner::wearItem);
    }

    NpcLootPlanner(ItemWearer itemWearer) {
        this.itemWearer = Objects.requireNonNull(itemWearer, "itemWearer");
    }

    /**
     * A null record yields no drops. The equipment map is read once, then used both for planning
     * and for copying the real stacks.
     */
    List<ItemStack> planDrops(NpcRecord record, RandomGenerator random) {
        if (record == null) {
            return List.of();
        }
        Map<EquipmentSlot, ItemStack> equipment = record.equipment();
        List<LootDrop> plannedDrops = planDrops(context(record), visibleEquipment(equipment), random);
        if (plannedDrops.isEmpty()) {
            return List.of();
        }
        List<ItemStack> drops = new ArrayList<>(plannedDrops.size());
        for (LootDrop plannedDrop : plannedDrops) {
            // A plan entry with no source slot is a generated item, which is always arrows here.
            if (plannedDrop.sourceSlot() == null) {
                drops.add(new ItemStack(plannedDrop.material(), plannedDrop.amount()));
                continue;
            }
            ItemStack source = equipment.get(plannedDrop.sourceSlot());
            // A stack is copied only if the slot still holds the planned material. Otherwise that
            // drop is omitted, not replaced with something else.
            if (!empty(source) && source.getType() == plannedDrop.material()) {
                drops.add(itemWearer.wear(source, random));
            }
        }
        return List.copyOf(drops);
    }

    /**
     * No visible equipment or no resolvable profile means no drops. The ranged path is taken when
     * the profile prefers ranged or is a mercenary and a bow or crossbow is visible. Example: an
     * IRON_MERCENARY holding a crossbow drops the crossbow and arrows, never its armor.
     */
    List<LootDrop> planDrops(LootContext context, List<VisibleItem> equipment, RandomGenerator random) {
        if (equipment.isEmpty()) {
            return List.of();
        }
        Optional<LootProfile> profile = resolveProfile(context, equipment);
        if (profile.isEmpty()) {
            return List.of();
        }
        if ((profile.orElseThrow().rangedPreferred() || profile.orElseThrow().mercenary()) && rangedWeapon(equipment).isPresent()) {
            return rangedDrops(equipment, random);
        }
        return meleeDrops(equipment, random, profile.orElseThrow().mercenary());
    }

    /**
     * Resolves the same profile planDrops would use, without drawing any random numbers.
     */
    Optional<LootProfile> resolveProfile(NpcRecord record) {
        return resolveProfile(context(record), visibleEquipment(record.equipment()));
    }

    /**
     * Bodyguards and traders never get a profile, and neither do NPCs without combat gear.
     * Namespace matching ignores case. NPCs in any other namespace get a generic profile only if
     * they are guards or vulnerable to damage.
     */
    private Optional<LootProfile> resolveProfile(LootContext context, List<VisibleItem> equipment) {
        if (context.role() == NpcRole.BODYGUARD || context.role() == NpcRole.TRADER) {
            return Optional.empty();
        }
        if (!hasCombatGear(equipment)) {
            return Optional.empty();
        }
        String namespace = context.namespace().toLowerCase(Locale.ROOT);
        if (STORMCOURTS_NAMESPACE.equals(namespace)) {
            return stormCourtsProfile(context, equipment);
        }
        if (STORMQUESTS_NAMESPACE.equals(namespace)) {
            return stormQuestsProfile(context, equipment);
        }
        if (context.role() == NpcRole.GUARD || context.vulnerableToDamage()) {
            return rangedWeapon(equipment).isPresent()
                    ? Optional.of(LootProfile.GENERIC_ARCHER)
                    : Optional.of(LootProfile.GENERIC_GUARD);
        }
        return Optional.empty();
    }

    private Optional<LootProfile> stormCourtsProfile(LootContext context, List<VisibleItem> equipment) {
        String name = context.name().toLowerCase(Locale.ROOT);
        // The first matching rule wins, and diamond is checked before iron. So an NPC in a diamond
        // helmet and iron boots is a DIAMOND_MERCENARY. Iron matches the exact name "mercenary",
        // while the other rules match substrings.
        if (hasDiamondArmor(equipment) || name.contains("elite mercenary") || name.contains("diamond mercenary")) {
            return Optional.of(LootProfile.DIAMOND_MERCENARY);
        }
        if (hasIronArmor(equipment) || name.contains("iron mercenary") || name.equals("mercenary")) {
            return Optional.of(LootProfile.IRON_MERCENARY);
        }
        if (name.contains("archer") || rangedWeapon(equipment).isPresent()) {
            return Optional.of(LootProfile.HUNTER_ARCHER);
        }
        if (name.contains("hunter")) {
            return Optional.of(LootProfile.BOUNTY_HUNTER);
        }
        if (name.contains("guard")) {
            return Optional.of(LootProfile.COURT_GUARD);
        }
        // Once a StormCourts NPC has combat gear, this method never returns empty.
        return Optional.of(LootProfile.GENERIC_GUARD);
    }

    private Optional<LootProfile> stormQuestsProfile(LootContext context, List<VisibleItem> equipment) {
        // In this namespace only guards drop loot.
        if (context.role() != NpcRole.GUARD) {
            return Optional.empty();
        }
        return rangedWeapon(equipment).isPresent()
                ? Optional.of(LootProfile.STORMQUESTS_ARCHER)
                : Optional.of(LootProfile.STORMQUESTS_WARRIOR);
    }

    private List<LootDrop> rangedDrops(List<VisibleItem> equipment, RandomGenerator random) {
        Optional<VisibleItem> weapon = rangedWeapon(equipment);
        if (weapon.isEmpty()) {
            // Without a ranged weapon this falls back to non-mercenary melee selection.
            return meleeDrops(equipment, random, false);
        }
        return List.of(
                LootDrop.fromEquipment(weapon.orElseThrow()),
                new LootDrop(null, Material.ARROW, randomInclusive(random, MIN_ARROW_DROP, MAX_ARROW_DROP)));
    }

    private List<LootDrop> meleeDrops(List<VisibleItem> equipment, RandomGenerator random, boolean mercenary) {
        List<LootCandidate> candidates = new ArrayList<>();
        for (VisibleItem item : equipment) {
            candidate(item, mercenary).ifPresent(candidates::add);
        }
        if (candidates.isEmpty()) {
            return List.of();
        }
        // A single candidate always drops. With two or more, one or two drops are chosen with
        // equal chance. Picks are made without replacement, so no item drops twice.
        int targetDrops = candidates.size() == 1 ? 1 : randomInclusive(random, 1, 2);
        List<LootDrop> drops = new ArrayList<>(targetDrops);
        for (int index = 0; index < targetDrops && !candidates.isEmpty(); index++) {
            LootCandidate selected = pickWeighted(candidates, random);
            candidates.remove(selected);
            drops.add(LootDrop.fromEquipment(selected.item()));
        }
        return List.copyOf(drops);
    }

    /**
     * Arrows are never candidates. Main-hand weapons weigh 5, an off-hand shield 3, and worn armor
     * 3 for mercenaries or 1 otherwise. Weapons, shields or armor in any other slot, such as a
     * sword in the off hand, weigh 1, and anything else is excluded.
     */
    private Optional<LootCandidate> candidate(VisibleItem item, boolean mercenary) {
        if (item.material() == Material.ARROW) {
            return Optional.empty();
        }
        Material material = item.material();
        if (item.slot() == EquipmentSlot.HAND && isCombatWeapon(material)) {
            return Optional.of(new LootCandidate(item, 5));
        }
        if (item.slot() == EquipmentSlot.OFF_HAND && material == Material.SHIELD) {
            return Optional.of(new LootCandidate(item, 3));
        }
        if (isArmorSlot(item.slot()) && isArmor(material)) {
            return Optional.of(new LootCandidate(item, mercenary ? 3 : 1));
        }
        if (isCombatWeapon(material) || material == Material.SHIELD || isArmor(material)) {
            return Optional.of(new LootCandidate(item, 1));
        }
        return Optional.empty();
    }

    /**
     * Example with weights 5, 3 and 1: the total is 9 and nextInt(9) gives 0–8. A roll of 0–4
     * picks the first, 5–7 the second and 8 the third. Math.max keeps the bound positive if all
     * weights sum to zero, because nextInt rejects a bound of 0.
     */
    private LootCandidate pickWeighted(List<LootCandidate> candidates, RandomGenerator random) {
        int totalWeight = candidates.stream().mapToInt(LootCandidate::weight).sum();
        int remaining = random.nextInt(Math.max(1, totalWeight));
        for (LootCandidate candidate : candidates) {
            if (remaining < candidate.weight()) {
                return candidate;
            }
            remaining -= candidate.weight();
        }
        return candidates.getLast();
    }

    /**
     * The dropped copy is always a single item. Types with a max durability of 1 or less are
     * returned without damage.
     */
    private static ItemStack wearItem(ItemStack item, RandomGenerator random) {
        ItemStack worn = item.clone();
        worn.setAmount(1);
        int maxDurability = worn.getType().getMaxDurability();
        if (maxDurability <= 1) {
            return worn;
        }
        worn.editMeta(Damageable.class, meta -> meta.setDamage(usedDamage(maxDurability, random)));
        return worn;
    }

    // Picks a damage value between roughly 35% and 75% of the item's durability, never fully broken.
    static int usedDamage(int maxDurability, RandomGenerator random) {
        if (maxDurability <= 1) {
            return 0;
        }
        // Example: with maxDurability 250, minimum is ceil(87.5)=88 and maximum is min(249,
        // floor(187.5))=187, so damage is 88–187. With maxDurability 3, both bounds become 2.
        // Capping at maxDurability-1 keeps the item from arriving broken.
        int minimum = Math.max(1, (int) Math.ceil(maxDurability * 0.35D));
        int maximum = Math.max(minimum, Math.min(maxDurability - 1, (int) Math.floor(maxDurability * 0.75D)));
        return randomInclusive(random, minimum, maximum);
    }

    /**
     * Empty slots are skipped. The list follows the map's iteration order, which also decides ties
     * in rangedWeapon's final fallback.
     */
    private static List<VisibleItem> visibleEquipment(Map<EquipmentSlot, ItemStack> equipment) {
        List<VisibleItem> visible = new ArrayList<>();
        equipment.forEach((slot, item) -> {
            if (!empty(item)) {
                visible.add(new VisibleItem(slot, item.getType()));
            }
        });
        return List.copyOf(visible);
    }

    /**
     * An NPC with no link namespace gets an empty namespace, so it falls through to the generic
     * rules.
     */
    private static LootContext context(NpcRecord record) {
        return new LootContext(
                record.linkNamespace().orElse(""),
                record.name(),
                record.role(),
                record.vulnerableToDamage());
    }

    /**
     * Both bounds are inclusive, and if maximum ≤ minimum the minimum is returned. Example: (8,
     * 16) gives 8 + nextInt(9), which is 8–16.
     */
    private static int randomInclusive(RandomGenerator random, int minimum, int maximum) {
        if (maximum <= minimum) {
            return minimum;
        }
        return minimum + random.nextInt(maximum - minimum + 1);
    }

    /**
     * The main hand is preferred, then the off hand, then a ranged weapon found in any other slot.
     */
    private static Optional<VisibleItem> rangedWeapon(List<VisibleItem> equipment) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)) {
            Optional<VisibleItem> item = equipment.stream()
                    .filter(candidate -> candidate.slot() == slot)
                    .filter(candidate -> isRangedWeapon(candidate.material()))
                    .findFirst();
            if (item.isPresent()) {
                return item;
            }
        }
        return equipment.stream().filter(item -> isRangedWeapon(item.material())).findFirst();
    }

    /**
     * Weapons and shields count in any slot, but armor counts only when it is in an armor slot.
     */
    private static boolean hasCombatGear(List<VisibleItem> equipment) {
        return equipment.stream().anyMatch(item -> isCombatWeapon(item.material())
                || item.material() == Material.SHIELD
                || isArmorSlot(item.slot()) && isArmor(item.material()));
    }

    private static boolean hasIronArmor(List<VisibleItem> equipment) {
        return hasArmorTier(equipment, "IRON_");
    }

    private static boolean hasDiamondArmor(List<VisibleItem> equipment) {
        return hasArmorTier(equipment, "DIAMOND_");
    }

    /**
     * Matches on the enum name prefix, and only for armor worn in an armor slot. A diamond
     * chestplate held in the hand therefore does not count.
     */
    private static boolean hasArmorTier(List<VisibleItem> equipment, String prefix) {
        return equipment.stream().anyMatch(item -> isArmorSlot(item.slot())
                && item.material().name().startsWith(prefix)
                && isArmor(item.material()));
    }

    private static boolean isArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }

    /**
     * Matches on the name suffix, so any material named like a helmet, chestplate, leggings or
     * boots counts, including TURTLE_HELMET.
     */
    private static boolean isArmor(Material material) {
        String name = material.name();
        return name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS");
    }

    /**
     * The "_AXE" suffix matches axes but not pickaxes, since "DIAMOND_PICKAXE" ends in "KAXE".
     */
    private static boolean isCombatWeapon(Material material) {
        String name = material.name();
        return name.endsWith("_SWORD")
                || name.endsWith("_AXE")
                || isRangedWeapon(material);
    }

    private static boolean isRangedWeapon(Material material) {
        return material == Material.BOW || material == Material.CROSSBOW;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.isEmpty() || item.getType() == Material.AIR;
    }

    @FunctionalInterface
    interface ItemWearer {
        ItemStack wear(ItemStack item, RandomGenerator random);
    }

    record LootContext(String namespace, String name, NpcRole role, boolean vulnerableToDamage) {
    }

    record VisibleItem(EquipmentSlot slot, Material material) {
    }

    /**
     * sourceSlot is null for generated items. For equipment drops it names the slot the real stack
     * is copied from, and amount is 1.
     */
    record LootDrop(EquipmentSlot sourceSlot, Material material, int amount) {
        static LootDrop fromEquipment(VisibleItem item) {
            return new LootDrop(item.slot(), item.material(), 1);
        }
    }

    /**
     * rangedPreferred sends archers to the weapon-plus-arrows path. mercenary does the same when a
     * ranged weapon is visible, and otherwise triples the weight of worn armor.
     */
    enum LootProfile {
        HUNTER_ARCHER(true, false),
        HUNTER_GUARD(false, false),
        BOUNTY_HUNTER(false, false),
        IRON_MERCENARY(false, true),
        DIAMOND_MERCENARY(false, true),
        COURT_GUARD(false, false),
        STORMQUESTS_ARCHER(true, false),
        STORMQUESTS_WARRIOR(false, false),
        GENERIC_ARCHER(true, false),
        GENERIC_GUARD(false, false);

        private final boolean rangedPreferred;
        private final boolean mercenary;

        LootProfile(boolean rangedPreferred, boolean mercenary) {
            this.rangedPreferred = rangedPreferred;
            this.mercenary = mercenary;
        }

        boolean rangedPreferred() {
            return rangedPreferred;
        }

        boolean mercenary() {
            return mercenary;
        }
    }

    /**
     * The weight is relative, and pickWeighted chooses with probability weight divided by the
     * total weight.
     */
    private record LootCandidate(VisibleItem item, int weight) {
    }
}
