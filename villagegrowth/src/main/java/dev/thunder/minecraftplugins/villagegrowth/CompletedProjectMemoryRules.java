/*
 * Turns a finished build project, or a single placed block, into remembered blocks for village
 * memory, and labels their source by the kind of template. Project steps are replayed in order so
 * that the last step at each position decides what is remembered there, and air-like materials
 * count as removals.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;

final class CompletedProjectMemoryRules {
    private CompletedProjectMemoryRules() {
    }

    /**
     * A plank step followed by an air step at the same spot leaves nothing remembered there.
     * Material keys that do not resolve default to AIR and are dropped the same way, and the
     * LinkedHashMap keeps the result in insertion order.
     */
    static List<RememberedBlock> rememberedBlocks(BuildProject project, long nowMillis) {
        Map<BlockPos, RememberedBlock> remembered = new LinkedHashMap<>();
        for (BuildStep step : project.steps()) {
            Material material = MaterialKeys.material(step.materialKey()).orElse(Material.AIR);
            if (airMaterial(material)) {
                remembered.remove(step.position());
                continue;
            }
            remembered.put(step.position(), new RememberedBlock(
                    project.villageId(),
                    step.position(),
                    step.materialKey(),
                    step.blockData(),
                    step.materialGroup(),
                    nowMillis
            ));
        }
        return List.copyOf(new ArrayList<>(remembered.values()));
    }

    /**
     * Keeps only the project's remembered blocks whose positions are absent from the given map; a
     * null map is treated as empty, so then every remembered block is returned.
     */
    static List<RememberedBlock> missingRememberedBlocks(
            BuildProject project,
            long nowMillis,
            Map<BlockPos, RememberedBlock> existingBlocks
    ) {
        Map<BlockPos, RememberedBlock> existing = existingBlocks == null ? Map.of() : existingBlocks;
        return rememberedBlocks(project, nowMillis).stream()
                .filter(block -> !existing.containsKey(block.position()))
                .toList();
    }

    /**
     * Air, dirt paths, scaffolding and ladders give an empty result and are not backfilled; an
     * unresolvable material key counts as air and is skipped too.
     */
    static Optional<RememberedBlock> rememberedPlacedBlock(
            GrowthPlacedBlock placedBlock,
            String materialGroup,
            long nowMillis
    ) {
        Material material = MaterialKeys.material(placedBlock.materialKey()).orElse(Material.AIR);
        if (!legacyBackfillMaterial(material)) {
            return Optional.empty();
        }
        return Optional.of(new RememberedBlock(
                placedBlock.villageId(),
                placedBlock.position(),
                placedBlock.materialKey(),
                placedBlock.placedBlockData(),
                materialGroup,
                nowMillis
        ));
    }

    /**
     * A null template gives the generic project source; otherwise custom templates are told apart
     * from generated ones.
     */
    static String source(GrowthTemplate template) {
        if (template == null) {
            return "growth-project";
        }
        return template.custom() ? "growth-custom" : "growth-generated";
    }

    private static boolean airMaterial(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }

    private static boolean legacyBackfillMaterial(Material material) {
        return !airMaterial(material)
                && material != Material.DIRT_PATH
                && material != Material.SCAFFOLDING
                && material != Material.LADDER;
    }
}
