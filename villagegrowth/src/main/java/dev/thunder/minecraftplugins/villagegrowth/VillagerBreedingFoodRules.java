package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Map;

import org.bukkit.Material;

/**
 * Breeding food as villagers take it: 12 food points make a villager willing, bread gives 4 and
 * carrots, potatoes and beetroots give 1 each.
 */
final class VillagerBreedingFoodRules {
    private VillagerBreedingFoodRules() {
    }

    // The population includes the babies, so free beds are those above it.
    static boolean breedingNeeded(int population, int babies, int effectiveBeds) {
        return effectiveBeds > population;
    }

    static boolean breedingFood(Material material) {
        return material == Material.BREAD || material == Material.CARROT
                || material == Material.POTATO || material == Material.BEETROOT;
    }

    static int threshold(Material material) {
        if (material == Material.BREAD) {
            return 3;
        }
        return breedingFood(material) ? 12 : 0;
    }

    static boolean ready(Map<Material, Integer> carried) {
        for (Map.Entry<Material, Integer> entry : carried.entrySet()) {
            if (breedingFood(entry.getKey()) && entry.getValue() >= threshold(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    static int depositableAfterReserve(Material material, int amount, int keep) {
        if (!breedingFood(material)) {
            return Math.max(0, amount);
        }
        return Math.max(0, amount - Math.max(0, keep));
    }
}
