/*
 * Assigns each material a resource group name, and gives a material to stand for each group.
 * Configured groups are checked first; otherwise the material's minimal key is matched against
 * name rules. Representatives come from configuration, with cobblestone as the default.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

public final class MaterialGroupResolver {

    private final Map<Material, String> materialGroups;
    private final Map<String, Material> representatives;

    /**
     * If a material is listed in several groups, the group iterated last overwrites the earlier
     * ones.
     */
    public MaterialGroupResolver(VillageMemorySettings.Resources settings) {
        Map<Material, String> groups = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Material>> entry : settings.groups().entrySet()) {
            for (Material material : entry.getValue()) {
                groups.put(material, entry.getKey());
            }
        }
        this.materialGroups = groups;
        this.representatives = Map.copyOf(settings.groupRepresentatives());
    }

    public String groupFor(Material material) {
        String configured = materialGroups.get(material);
        if (configured != null) {
            return configured;
        }

        // Rule order decides overlaps: 'red_bed' is bed before any other test, 'glass_pane' is
        // glass, 'oak_door' is wood and 'stone_bricks' is stone; anything unmatched is misc.
        String key = material.key().asMinimalString().toLowerCase(Locale.ROOT);
        if (key.endsWith("_bed")) {
            return "bed";
        }
        if (key.contains("glass")) {
            return "glass";
        }
        if (key.contains("log") || key.contains("planks") || key.contains("wood") || key.contains("fence") || key.contains("door")) {
            return "wood";
        }
        if (key.contains("stone") || key.contains("brick") || key.contains("deepslate") || key.contains("terracotta")) {
            return "stone";
        }
        if (key.equals("wheat") || key.equals("carrots") || key.equals("potatoes") || key.equals("beetroots")) {
            return "crop";
        }
        return "misc";
    }

    public Material representative(String group) {
        return representatives.getOrDefault(VillageMemorySettings.normalizeGroup(group), Material.COBBLESTONE);
    }
}
