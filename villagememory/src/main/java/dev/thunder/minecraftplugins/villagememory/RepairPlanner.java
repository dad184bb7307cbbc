/*
 * Turns remembered blocks into an ordered repair list. damagedBlocks asks a caller-supplied lookup
 * for each position's current block data, keeps the blocks that no longer match their remembered
 * data, and sorts them by repairPriority, then by y, x and z. rotate lets later passes start at a
 * different point in that list. Priority comes from the material resolved from the stored key or,
 * failing that, from the block data.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

public final class RepairPlanner {

    private RepairPlanner() {
    }

    public static List<RememberedBlock> damagedBlocks(
            Collection<RememberedBlock> rememberedBlocks,
            CurrentBlockData currentBlockData
    ) {
        List<RememberedBlock> damaged = new ArrayList<>();
        for (RememberedBlock rememberedBlock : rememberedBlocks) {
            String current = currentBlockData.blockDataAt(rememberedBlock.position());
            // A null or blank lookup result means the state is unknown, so the block is not
            // treated as damaged.
            if (current != null && !current.isBlank() && !RememberedBlockDataMatcher.matches(rememberedBlock.blockData(), current)) {
                damaged.add(rememberedBlock);
            }
        }
        // Lower priority numbers come first, then lower y, so within a tier blocks are rebuilt
        // from the bottom up.
        damaged.sort(Comparator
                .comparingInt(RepairPlanner::repairPriority)
                .thenComparingInt(block -> block.position().y())
                .thenComparingInt(block -> block.position().x())
                .thenComparingInt(block -> block.position().z()));
        return damaged;
    }

    /**
     * floorMod keeps any cursor in range: for five blocks a to e, cursor 7 starts at index 2,
     * giving c,d,e,a,b, and cursor -1 starts at e. Returns a new list and leaves the input
     * unchanged.
     */
    public static List<RememberedBlock> rotate(List<RememberedBlock> blocks, int cursor) {
        if (blocks.isEmpty()) {
            return List.of();
        }
        int start = Math.floorMod(cursor, blocks.size());
        List<RememberedBlock> rotated = new ArrayList<>(blocks.size());
        rotated.addAll(blocks.subList(start, blocks.size()));
        rotated.addAll(blocks.subList(0, start));
        return rotated;
    }

    /**
     * Tiers run 0 critical, 1 visible structure, 2 farmland or path, 3 fragile by name, 4 other, 8
     * low-value terrain and 9 fluids. Checks go in that order, so LANTERN is 0 although its name
     * is fragile, and GLASS_PANE is 1. The name checks on the lowercased material key run only
     * when the material is unresolved or matched no earlier test.
     */
    static int repairPriority(RememberedBlock block) {
        Material parsed = material(block).orElse(null);
        if (parsed != null) {
            if (isCritical(parsed)) {
                return 0;
            }
            if (isVisibleStructure(parsed)) {
                return 1;
            }
            if (parsed == Material.FARMLAND || parsed == Material.DIRT_PATH) {
                return 2;
            }
            if (SnapshotBlockClassifier.isLowValueTerrainRepairTarget(parsed)) {
                return 8;
            }
            if (parsed == Material.WATER || parsed == Material.LAVA) {
                return 9;
            }
        }

        String materialKey = block.materialKey().toLowerCase(Locale.ROOT);
        if (isFragile(materialKey)) {
            return 3;
        }
        return materialKey.contains("water") || materialKey.contains("lava") ? 9 : 4;
    }

    private static boolean isFragile(String material) {
        return material.contains("torch")
                || material.contains("lantern")
                || material.contains("door")
                || material.contains("trapdoor")
                || material.contains("bed")
                || material.contains("carpet")
                || material.contains("ladder")
                || material.contains("pane");
    }

    /**
     * Falls back to the block data string, whose '[state]' suffix materialFromKey strips.
     */
    private static Optional<Material> material(RememberedBlock block) {
        Optional<Material> keyMaterial = RememberedBlockPruner.materialFromKey(block.materialKey());
        if (keyMaterial.isPresent()) {
            return keyMaterial;
        }
        return RememberedBlockPruner.materialFromKey(block.blockData());
    }

    private static boolean isCritical(Material material) {
        String name = material.name();
        return material == Material.BELL
                || material == Material.LANTERN
                || material == Material.TORCH
                || material == Material.WALL_TORCH
                || material == Material.CRAFTING_TABLE
                || name.endsWith("_BED")
                || name.endsWith("_DOOR")
                || isWorkstation(material);
    }

    private static boolean isWorkstation(Material material) {
        return material == Material.BARREL
                || material == Material.BLAST_FURNACE
                || material == Material.BREWING_STAND
                || material == Material.CARTOGRAPHY_TABLE
                || material == Material.CAULDRON
                || material == Material.COMPOSTER
                || material == Material.FLETCHING_TABLE
                || material == Material.GRINDSTONE
                || material == Material.LECTERN
                || material == Material.LOOM
                || material == Material.SMITHING_TABLE
                || material == Material.SMOKER
                || material == Material.STONECUTTER;
    }

    private static boolean isVisibleStructure(Material material) {
        String name = material.name();
        return material == Material.COBBLESTONE
                || name.endsWith("_PLANKS")
                || name.endsWith("_LOG")
                || name.endsWith("_WOOD")
                || name.endsWith("_STAIRS")
                || name.endsWith("_SLAB")
                || name.endsWith("_FENCE")
                || name.endsWith("_FENCE_GATE")
                || name.endsWith("_WALL")
                || name.endsWith("_PANE")
                || name.endsWith("_TERRACOTTA")
                || name.contains("GLASS");
    }

    /**
     * Supplies current block data for a position, so any lookup, such as a map or a world reader,
     * can drive damagedBlocks.
     */
    @FunctionalInterface
    public interface CurrentBlockData {
        String blockDataAt(BlockPos position);
    }
}
