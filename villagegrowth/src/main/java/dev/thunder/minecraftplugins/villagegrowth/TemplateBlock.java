/*
 * One template block's relative offset, material key, block data and group; material() resolves
 * the key and defaults to AIR.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import org.bukkit.Material;

public record TemplateBlock(
        int x,
        int y,
        int z,
        String materialKey,
        String blockData,
        String materialGroup
) {
    public Material material() {
        return MaterialKeys.material(materialKey).orElse(Material.AIR);
    }
}
