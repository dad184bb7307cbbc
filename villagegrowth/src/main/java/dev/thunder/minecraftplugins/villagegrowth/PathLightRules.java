/*
 * Builds the steps for path lighting, either a lamp post or a single ground torch, and tells which
 * materials already give light.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

final class PathLightRules {
    private PathLightRules() {
    }

    /**
     * Produces eight steps with consecutive orders from firstIndex. Three oak fences stand at y to
     * y+2 with priority 20, a vertical stripped oak log sits at y+3 with priority 60, and four
     * wall torches ring the log at priority 70. Each torch faces away from the log, so the one at
     * z-1 faces north. The list is unmodifiable.
     */
    static List<BuildStep> lampPostSteps(String worldName, int x, int y, int z, int firstIndex) {
        List<BuildStep> steps = new ArrayList<>();
        int index = firstIndex;
        for (int fence = 0; fence < 3; fence++) {
            steps.add(step(worldName, x, y + fence, z, index++, Material.OAK_FENCE,
                    MaterialKeys.simpleBlockData(Material.OAK_FENCE), "wood", 20));
        }
        steps.add(step(worldName, x, y + 3, z, index++, Material.STRIPPED_OAK_LOG, "minecraft:stripped_oak_log[axis=y]", "wood", 60));
        steps.add(step(worldName, x, y + 3, z - 1, index++, Material.WALL_TORCH, "minecraft:wall_torch[facing=north]", "misc", 70));
        steps.add(step(worldName, x, y + 3, z + 1, index++, Material.WALL_TORCH, "minecraft:wall_torch[facing=south]", "misc", 70));
        steps.add(step(worldName, x + 1, y + 3, z, index++, Material.WALL_TORCH, "minecraft:wall_torch[facing=east]", "misc", 70));
        // The last torch uses index without incrementing, so the final order is firstIndex + 7.
        steps.add(step(worldName, x - 1, y + 3, z, index, Material.WALL_TORCH, "minecraft:wall_torch[facing=west]", "misc", 70));
        return List.copyOf(steps);
    }

    static BuildStep groundTorchStep(String worldName, int x, int y, int z, int order) {
        return step(worldName, x, y, z, order, Material.TORCH, MaterialKeys.simpleBlockData(Material.TORCH), "misc", 70);
    }

    /**
     * Covers torches, lanterns, glowstone, sea lanterns, jack o'lanterns, redstone lamps, and
     * every plain or colored candle and candle cake by name.
     */
    static boolean lightMaterial(Material material) {
        String name = material.name();
        return material == Material.TORCH
                || material == Material.WALL_TORCH
                || material == Material.LANTERN
                || material == Material.SOUL_LANTERN
                || material == Material.GLOWSTONE
                || material == Material.SEA_LANTERN
                || material == Material.JACK_O_LANTERN
                || material == Material.REDSTONE_LAMP
                || name.equals("CANDLE")
                || name.equals("CANDLE_CAKE")
                || name.endsWith("_CANDLE")
                || name.endsWith("_CANDLE_CAKE");
    }

    private static BuildStep step(
            String worldName,
            int x,
            int y,
            int z,
            int order,
            Material material,
            String blockData,
            String materialGroup,
            int priority) {
        return new BuildStep(order, new BlockPos(worldName, x, y, z),
                MaterialKeys.key(material), blockData, materialGroup, priority);
    }
}
