/*
 * Maps an item or material to the equipment slot it should occupy, with the main hand as the
 * default. The item overload treats null or air stacks as hand and otherwise delegates to the
 * material overload. That overload checks name suffixes and a few named materials in a fixed
 * order.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class EquipmentSlotResolver {
    public EquipmentSlot resolve(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return EquipmentSlot.HAND;
        }
        return resolve(item.getType());
    }

    public EquipmentSlot resolve(Material material) {
        if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            return EquipmentSlot.HAND;
        }

        // Matching lowercased name suffixes covers every armor tier, e.g. DIAMOND_HELMET becomes
        // diamond_helmet and resolves to HEAD.
        String key = material.name().toLowerCase(Locale.ROOT);
        if (key.endsWith("_helmet") || material == Material.CARVED_PUMPKIN || material == Material.PLAYER_HEAD
                || material == Material.SKELETON_SKULL || material == Material.WITHER_SKELETON_SKULL
                || material == Material.ZOMBIE_HEAD || material == Material.CREEPER_HEAD
                || material == Material.DRAGON_HEAD || material == Material.PIGLIN_HEAD) {
            return EquipmentSlot.HEAD;
        }

        if (key.endsWith("_chestplate") || material == Material.ELYTRA) {
            return EquipmentSlot.CHEST;
        }
        if (key.endsWith("_leggings")) {
            return EquipmentSlot.LEGS;
        }
        if (key.endsWith("_boots")) {
            return EquipmentSlot.FEET;
        }
        // Only shields go to the off hand; tools, blocks and anything else unmatched fall through
        // to HAND.
        if (material == Material.SHIELD) {
            return EquipmentSlot.OFF_HAND;
        }

        return EquipmentSlot.HAND;
    }
}
