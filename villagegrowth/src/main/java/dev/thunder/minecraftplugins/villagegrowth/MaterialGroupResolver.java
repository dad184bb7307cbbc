/*
 * Maps a material to a building group name using the configured groups first, and maps a group
 * back to one representative material.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

public final class MaterialGroupResolver {
    private final VillageGrowthSettings.Resources settings;

    public MaterialGroupResolver(VillageGrowthSettings.Resources settings) {
        this.settings = settings;
    }

    /**
     * Configured groups win in the settings map's iteration order. The fixed fallbacks follow in
     * order: beds, job-site blocks, chests, planks and logs as wood, glass, dirt path and gravel
     * as path, air as misc, and everything else as stone. STRIPPED_OAK_LOG ends in _LOG and
     * becomes wood.
     */
    public String group(Material material) {
        for (Map.Entry<String, Set<Material>> entry : settings.groups().entrySet()) {
            if (entry.getValue().contains(material)) {
                return entry.getKey();
            }
        }
        if (material.name().endsWith("_BED")) {
            return "bed";
        }
        if (ProfessionJobSiteCatalog.jobSiteMaterials().contains(material)) {
            return "workstation";
        }
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST) {
            return "wood";
        }
        if (material.name().contains("PLANKS") || material.name().endsWith("_LOG") || material.name().endsWith("_WOOD")) {
            return "wood";
        }
        if (material.name().contains("GLASS")) {
            return "glass";
        }
        if (material == Material.DIRT_PATH || material == Material.GRAVEL) {
            return "path";
        }
        if (material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            return "misc";
        }
        return "stone";
    }

    /**
     * The group name is normalized before lookup, and an unknown group gives cobblestone.
     */
    public Material representative(String group) {
        return settings.groupRepresentatives().getOrDefault(VillageGrowthSettings.normalizeGroup(group), Material.COBBLESTONE);
    }
}
