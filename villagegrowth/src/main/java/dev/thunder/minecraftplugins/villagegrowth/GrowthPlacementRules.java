/*
 * Stateless rules for whether a build step may overwrite the block now in the world, whether a
 * remembered block conflicts with a target, and how the two halves of tall plants pair up. The
 * shorter canReplaceForBuild overloads pass false for the flags they omit and all end in the
 * nine-argument version. structuralVariantReplacement computes a flag that can be passed to both
 * canReplaceForBuild and rememberedTargetConflicts.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;

final class GrowthPlacementRules {
    private GrowthPlacementRules() {
    }

    /**
     * Passes false for both safeBuildObstruction and structuralVariantReplacement.
     */
    static boolean canReplaceForBuild(
            Material current,
            Material target,
            boolean protectedMaterial,
            boolean protectedNonEmptyContainer,
            boolean configuredReplaceable,
            boolean terrainConversion,
            boolean cropTarget) {
        return canReplaceForBuild(current, target, protectedMaterial, protectedNonEmptyContainer, configuredReplaceable,
                terrainConversion, false, false, cropTarget);
    }

    /**
     * Passes false for structuralVariantReplacement.
     */
    static boolean canReplaceForBuild(
            Material current,
            Material target,
            boolean protectedMaterial,
            boolean protectedNonEmptyContainer,
            boolean configuredReplaceable,
            boolean terrainConversion,
            boolean safeBuildObstruction,
            boolean cropTarget) {
        return canReplaceForBuild(current, target, protectedMaterial, protectedNonEmptyContainer, configuredReplaceable,
                terrainConversion, safeBuildObstruction, false, cropTarget);
    }

    /**
     * The checks run in order, so protection wins over every other flag: a protected block is
     * refused even when it already equals the target.
     */
    static boolean canReplaceForBuild(
            Material current,
            Material target,
            boolean protectedMaterial,
            boolean protectedNonEmptyContainer,
            boolean configuredReplaceable,
            boolean terrainConversion,
            boolean safeBuildObstruction,
            boolean structuralVariantReplacement,
            boolean cropTarget) {
        if (protectedMaterial || protectedNonEmptyContainer) {
            return false;
        }
        // A block that already matches a non-air target is accepted as is; an air target instead
        // falls through to the final check.
        if (target != Material.AIR && current == target) {
            return true;
        }
        if (terrainConversion) {
            return true;
        }
        // Crop targets may go into any air variant.
        if (cropTarget && airMaterial(current)) {
            return true;
        }
        if (safeBuildObstruction) {
            return true;
        }
        if (structuralVariantReplacement) {
            return true;
        }
        // With no flag set, only air variants, blocks configured as replaceable and soft natural
        // growth such as grass or flowers can be overwritten.
        return airMaterial(current) || configuredReplaceable || softNaturalBuildObstruction(current);
    }

    /**
     * True only for two different materials in the same stone or wood group whose block data has
     * no properties; for example, minecraft:stone to minecraft:cobblestone passes when both are
     * grouped stone, while any data containing [ fails. Groups are compared trimmed and
     * lower-cased, and a null group never qualifies.
     */
    static boolean structuralVariantReplacement(
            Material current,
            Material target,
            String currentGroup,
            String targetGroup,
            String currentBlockData,
            String targetBlockData) {
        if (target == Material.AIR || current == target) {
            return false;
        }
        if (!structuralVariantGroup(currentGroup) || !sameGroup(currentGroup, targetGroup)) {
            return false;
        }
        return simpleBlockData(currentBlockData) && simpleBlockData(targetBlockData);
    }

    static boolean rememberedTargetConflicts(
            String rememberedMaterialKey,
            String rememberedBlockData,
            Material target,
            String targetBlockData) {
        // Passes false for structuralVariantReplacement.
        return rememberedTargetConflicts(rememberedMaterialKey, rememberedBlockData, target, targetBlockData, false);
    }

    /**
     * Order of outcomes: an unknown or air remembered block and soft natural growth never
     * conflict, an air target over a real remembered block always conflicts, a structural variant
     * never does, and otherwise a conflict needs a different material and non-matching block data.
     */
    static boolean rememberedTargetConflicts(
            String rememberedMaterialKey,
            String rememberedBlockData,
            Material target,
            String targetBlockData,
            boolean structuralVariantReplacement) {
        // A material key that does not resolve is treated as air and therefore never conflicts.
        Material remembered = MaterialKeys.material(rememberedMaterialKey).orElse(Material.AIR);
        if (remembered == Material.AIR) {
            return false;
        }
        if (softNaturalBuildObstruction(remembered)) {
            return false;
        }
        if (target == Material.AIR) {
            return true;
        }
        if (structuralVariantReplacement) {
            return false;
        }
        return remembered != target && !RememberedBlockDataMatcher.matches(targetBlockData, rememberedBlockData);
    }

    /**
     * A conflict blocks placement only when the block now in place is not owned by the project.
     */
    static boolean rememberedTargetBlocksPlacement(
            boolean currentBlockOwnedByProject,
            boolean rememberedTargetConflicts) {
        return rememberedTargetConflicts && !currentBlockOwnedByProject;
    }

    /**
     * Plants, snow layers, carpets, mushrooms, fungi and roots that a build may clear without a
     * special flag.
     */
    static boolean softNaturalBuildObstruction(Material material) {
        return material == Material.SHORT_GRASS
                || material == Material.TALL_GRASS
                || material == Material.FERN
                || material == Material.LARGE_FERN
                || material == Material.SHORT_DRY_GRASS
                || material == Material.TALL_DRY_GRASS
                || material == Material.DANDELION
                || material == Material.POPPY
                || material == Material.BLUE_ORCHID
                || material == Material.ALLIUM
                || material == Material.AZURE_BLUET
                || material == Material.RED_TULIP
                || material == Material.ORANGE_TULIP
                || material == Material.WHITE_TULIP
                || material == Material.PINK_TULIP
                || material == Material.OXEYE_DAISY
                || material == Material.CORNFLOWER
                || material == Material.LILY_OF_THE_VALLEY
                || material == Material.WITHER_ROSE
                || material == Material.TORCHFLOWER
                || material == Material.CLOSED_EYEBLOSSOM
                || material == Material.OPEN_EYEBLOSSOM
                || material == Material.GOLDEN_DANDELION
                || material == Material.SUNFLOWER
                || material == Material.LILAC
                || material == Material.ROSE_BUSH
                || material == Material.PEONY
                || material == Material.PITCHER_PLANT
                || material == Material.PINK_PETALS
                || material == Material.WILDFLOWERS
                || material == Material.CACTUS_FLOWER
                || material == Material.BUSH
                || material == Material.FIREFLY_BUSH
                || material == Material.LEAF_LITTER
                || material == Material.DEAD_BUSH
                || material == Material.SNOW
                || material == Material.MOSS_CARPET
                || material == Material.PALE_MOSS_CARPET
                || material == Material.BROWN_MUSHROOM
                || material == Material.RED_MUSHROOM
                || material == Material.CRIMSON_FUNGUS
                || material == Material.WARPED_FUNGUS
                || material == Material.CRIMSON_ROOTS
                || material == Material.WARPED_ROOTS
                || material == Material.NETHER_SPROUTS;
    }

    /**
     * Points from one half to the other: a top half looks down, and any other half looks up.
     */
    static BlockFace pairedBisectedFace(Bisected.Half half) {
        return half == Bisected.Half.TOP ? BlockFace.DOWN : BlockFace.UP;
    }

    /**
     * True for two halves of the same soft plant, such as a top and a bottom half of TALL_GRASS.
     */
    static boolean pairedSoftNaturalBisectedHalf(
            Material current,
            Material paired,
            Bisected.Half currentHalf,
            Bisected.Half pairedHalf) {
        return current == paired
                && currentHalf != pairedHalf
                && softNaturalBuildObstruction(current)
                && softNaturalBuildObstruction(paired);
    }

    private static boolean airMaterial(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    private static boolean structuralVariantGroup(String group) {
        String normalized = normalizeGroup(group);
        return "stone".equals(normalized) || "wood".equals(normalized);
    }

    private static boolean sameGroup(String left, String right) {
        return normalizeGroup(left).equals(normalizeGroup(right));
    }

    private static String normalizeGroup(String group) {
        return group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Block data with [ carries state properties such as facing, so it is not simple; null is not
     * simple either.
     */
    private static boolean simpleBlockData(String blockData) {
        return blockData != null && !blockData.contains("[");
    }
}
