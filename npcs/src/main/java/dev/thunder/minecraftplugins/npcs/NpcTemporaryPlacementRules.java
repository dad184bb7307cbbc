package dev.thunder.minecraftplugins.npcs;

import java.util.Set;

import org.bukkit.Material;

/**
 * Which blocks NPC traversal treats as hazards, may replace, may place, and must leave alone as
 * part of a building.
 */
final class NpcTemporaryPlacementRules {
    private static final Set<String> HAZARDS = Set.of(
            "LAVA", "LAVA_CAULDRON", "FIRE", "SOUL_FIRE", "MAGMA_BLOCK", "CACTUS", "CAMPFIRE",
            "SOUL_CAMPFIRE", "SWEET_BERRY_BUSH", "WITHER_ROSE", "POWDER_SNOW", "POINTED_DRIPSTONE");
    private static final Set<String> PLANTS = Set.of(
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "SEAGRASS", "TALL_SEAGRASS",
            "KELP", "KELP_PLANT", "VINE", "SNOW", "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM",
            "AZURE_BLUET", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY", "SUNFLOWER", "LILAC",
            "ROSE_BUSH", "PEONY", "BROWN_MUSHROOM", "RED_MUSHROOM");
    private static final Set<String> CONSTRUCTED = Set.of(
            "BOOKSHELF", "SMOOTH_STONE", "CHISELED_STONE_BRICKS",
            "POLISHED_ANDESITE", "POLISHED_DIORITE", "POLISHED_GRANITE", "HAY_BLOCK", "LADDER");

    private NpcTemporaryPlacementRules() {
    }

    static boolean hazardousMaterial(Material material) {
        return material != null && HAZARDS.contains(material.name());
    }

    /**
     * Bridges and solid catch pads may replace air, water or plants; a water catch only air.
     */
    static boolean replacementAllowed(TemporaryNpcBlockPurpose purpose, Material existing) {
        if (purpose == null || existing == null) {
            return false;
        }
        if (purpose == TemporaryNpcBlockPurpose.DROP_WATER) {
            return existing.isAir();
        }
        return existing.isAir() || existing == Material.WATER || plant(existing);
    }

    /**
     * A water catch places only water; the others place a solid, harmless block.
     */
    static boolean placementMaterialAllowed(TemporaryNpcBlockPurpose purpose, Material material) {
        if (purpose == null || material == null) {
            return false;
        }
        if (purpose == TemporaryNpcBlockPurpose.DROP_WATER) {
            return material == Material.WATER;
        }
        return material.isBlock() && material.isSolid() && !hazardousMaterial(material);
    }

    /**
     * Inside a building: under a constructed roof, in a hall between two opposite walls or a room
     * walled on three sides. A roofed corner of two walls, like a porch, is not an interior.
     */
    static boolean protectedInterior(boolean constructedRoof, int walledSides, boolean oppositeSidesWalled) {
        return constructedRoof && (walledSides >= 3 || oppositeSidesWalled);
    }

    /**
     * Blocks players build with rather than ones the world generates.
     */
    static boolean constructedMaterial(Material material) {
        if (material == null) {
            return false;
        }
        String name = material.name();
        return CONSTRUCTED.contains(name)
                || name.endsWith("_PLANKS") || name.contains("BRICK") || name.contains("GLASS")
                || name.endsWith("_STAIRS") || name.endsWith("_SLAB") || name.endsWith("_FENCE")
                || name.endsWith("_FENCE_GATE") || name.endsWith("_WALL") || name.endsWith("_DOOR")
                || name.endsWith("_TRAPDOOR") || name.endsWith("_CONCRETE") || name.endsWith("_WOOL")
                || name.endsWith("_CARPET") || name.endsWith("TERRACOTTA");
    }

    private static boolean plant(Material material) {
        String name = material.name();
        return PLANTS.contains(name) || name.endsWith("_TULIP") || name.endsWith("_SAPLING");
    }
}
