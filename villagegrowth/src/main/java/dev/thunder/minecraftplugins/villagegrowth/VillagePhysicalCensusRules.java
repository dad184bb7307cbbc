package dev.thunder.minecraftplugins.villagegrowth;

import org.bukkit.Material;

/**
 * What the block census counts: a bed once, by its foot half.
 */
final class VillagePhysicalCensusRules {
    private VillagePhysicalCensusRules() {
    }

    static boolean countsBedFoot(Material material, String blockData) {
        return material != null && material.name().endsWith("_BED")
                && blockData != null && blockData.contains("part=foot");
    }
}
