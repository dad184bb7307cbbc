/*
 * Sorts materials for village snapshots by their enum name. A filter rejects air, configured
 * exclusions, low-value terrain, leaves, saplings and listed plants, while crops follow a setting.
 * A tree-log test and a priority score complete it, and higher scores survive the per-village cap
 * first.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Set;

import org.bukkit.Material;

/**
 * Decides which block types a village snapshot remembers and in which order the per-village cap
 * keeps them (higher priority first).
 */
public final class SnapshotBlockClassifier {
    /**
     * Entries are compared with Material.name(), so each must be an exact upper-case enum name. An
     * entry that matches no Material has no effect.
     */
    private static final Set<String> LOW_VALUE_TERRAIN = Set.of(
            "GRASS_BLOCK", "DIRT", "COARSE_DIRT", "ROOTED_DIRT", "PODZOL", "MYCELIUM", "MOSS_BLOCK", "MUD", "CLAY",
            "SAND", "GRAVEL", "STONE", "ANDESITE", "DIORITE", "GRANITE", "DEEPSLATE", "TUFF", "CALCITE"
    );
    private static final Set<String> PLANTS = Set.of(
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "VINE", "SEAGRASS", "TALL_SEAGRASS",
            "KELP", "KELP_PLANT", "DANDELION", "POPPY", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY"
    );
    /**
     * Any name here scores 100 in priority, the same tier as any name ending in _BED or _DOOR.
     */
    private static final Set<String> CRITICAL = Set.of(
            "BELL", "LANTERN", "TORCH", "WALL_TORCH", "CRAFTING_TABLE", "BARREL", "BLAST_FURNACE", "BREWING_STAND",
            "CARTOGRAPHY_TABLE", "CAULDRON", "COMPOSTER", "FLETCHING_TABLE", "GRINDSTONE", "LECTERN", "LOOM",
            "SMITHING_TABLE", "SMOKER", "STONECUTTER"
    );

    private SnapshotBlockClassifier() {
    }

    public static boolean isEligible(Material material, VillageMemorySettings.Snapshot settings, MaterialGroupResolver groupResolver) {
        String name = material.name();
        // Any name ending in AIR, such as CAVE_AIR, is rejected before the configured exclusion
        // set is consulted.
        if (name.endsWith("AIR") || settings.excludedMaterials().contains(material)) {
            return false;
        }
        // Crops skip the terrain, leaf, sapling and plant filters below, so includeCrops alone
        // decides them.
        if ("crop".equals(groupResolver.groupFor(material))) {
            return settings.includeCrops();
        }
        return !isLowValueTerrainRepairTarget(material)
                && !name.endsWith("_LEAVES")
                && !name.endsWith("_SAPLING")
                && !PLANTS.contains(name);
    }

    /**
     * Stripped variants return false even though their names end in _LOG or _WOOD.
     */
    public static boolean isTreeLikeLog(Material material) {
        String name = material.name();
        return !name.startsWith("STRIPPED_") && (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM"));
    }

    /**
     * The checks run in a fixed order and the first match wins. Example: a BARREL in group "wood"
     * scores 100, not 80, because CRITICAL is tested before the group test. A stone path block
     * scores 40 before the low-value terrain test is reached.
     */
    public static int priority(Material material, String materialGroup, boolean farmWater) {
        String name = material.name();
        // Farm water is tested first, so it scores 20 whatever the material name.
        if (farmWater) {
            return 20;
        }
        if (CRITICAL.contains(name) || name.endsWith("_BED") || name.endsWith("_DOOR")) {
            return 100;
        }
        if (material == Material.DIRT_PATH || material == Material.FARMLAND || "crop".equals(materialGroup)) {
            return 40;
        }
        if (isLowValueTerrainRepairTarget(material)) {
            return 10;
        }
        if ("wood".equals(materialGroup) || "stone".equals(materialGroup) || "glass".equals(materialGroup)
                || name.endsWith("_STAIRS") || name.endsWith("_SLAB") || name.endsWith("_WALL")) {
            return 80;
        }
        return 60;
    }

    public static boolean isLowValueTerrainRepairTarget(Material material) {
        return LOW_VALUE_TERRAIN.contains(material.name());
    }
}
