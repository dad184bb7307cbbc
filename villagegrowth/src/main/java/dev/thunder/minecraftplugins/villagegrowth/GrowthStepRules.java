/*
 * Pure rules for ordering and filtering a growth project's build steps. Step lists lose priority-4
 * support blocks that collide with structure blocks at the same position, or that would put a
 * solid block on an entrance walking spot. Steps sort by priority, then optional distance, then
 * coordinates. Material keys are resolved through MaterialKeys on every check, so a key that does
 * not resolve acts as air or as no material.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

final class GrowthStepRules {
    private GrowthStepRules() {
    }

    /**
     * Returns the index just after the placed step, wrapping to the start. If the step is not in
     * the list, the current cursor is kept but wrapped into range. For five steps, placing index 4
     * gives 0, and a missing step with cursor -1 gives floorMod(-1, 5) = 4.
     */
    static int nextCursorAfterStep(List<BuildStep> steps, int currentCursor, BuildStep placedStep) {
        if (steps.isEmpty()) {
            return 0;
        }
        // indexOf uses equals and finds the first match, so a duplicated step resolves to its
        // earliest copy.
        int placedIndex = steps.indexOf(placedStep);
        if (placedIndex < 0) {
            return Math.floorMod(currentCursor, steps.size());
        }
        return Math.floorMod(placedIndex + 1, steps.size());
    }

    /**
     * True only for path-group steps whose key resolves to DIRT_PATH; an unresolvable key falls
     * back to AIR and fails.
     */
    static boolean fastLanePathStep(BuildStep step) {
        return "path".equals(step.materialGroup())
                && MaterialKeys.material(step.materialKey()).orElse(Material.AIR) == Material.DIRT_PATH;
    }

    /**
     * Groups steps by position in first-seen order, then drops each support step that shares its
     * position with another structure step.
     */
    static List<BuildStep> withoutConflictingSupportSteps(List<BuildStep> steps) {
        Map<BlockPos, List<BuildStep>> byPosition = new LinkedHashMap<>();
        for (BuildStep step : steps) {
            byPosition.computeIfAbsent(step.position(), ignored -> new ArrayList<>()).add(step);
        }
        // When nothing conflicts, the same list instance comes back with no copy made.
        if (byPosition.values().stream().noneMatch(candidates -> candidates.stream()
                .anyMatch(candidate -> conflictingSupportStep(candidate, candidates)))) {
            return steps;
        }
        return steps.stream()
                .filter(step -> !conflictingSupportStep(step, byPosition.getOrDefault(step.position(), List.of())))
                .toList();
    }

    /**
     * An empty position set returns the input list itself; otherwise the result is a new
     * unmodifiable list in input order.
     */
    static List<BuildStep> withoutEntranceWalkingSupportBlocks(
            List<BuildStep> steps, Set<BlockPos> entranceWalkingPositions) {
        if (entranceWalkingPositions.isEmpty()) {
            return steps;
        }
        return steps.stream()
                .filter(step -> !entranceWalkingSupportBlock(step, entranceWalkingPositions))
                .toList();
    }

    static boolean entranceWalkingSupportBlock(BuildStep step, Set<BlockPos> entranceWalkingPositions) {
        return entranceWalkingPositions.contains(step.position())
                && lowerPrioritySupportStep(step)
                && MaterialKeys.material(step.materialKey())
                .filter(GrowthStepRules::fullSolidWalkingBlock)
                .isPresent();
    }

    /**
     * A step blocks an entrance if it puts a path on a walking position, puts a solid support
     * block there, or puts any non-air block in headroom.
     */
    static boolean entranceAccessConflict(
            BuildStep step, Set<BlockPos> entranceWalkingPositions, Set<BlockPos> entranceHeadroomPositions) {
        // Path steps conflict here whatever their material, even one resolving to air.
        if ("path".equals(step.materialGroup()) && entranceWalkingPositions.contains(step.position())) {
            return true;
        }
        if (entranceWalkingSupportBlock(step, entranceWalkingPositions)) {
            return true;
        }
        if (!entranceHeadroomPositions.contains(step.position())) {
            return false;
        }
        return MaterialKeys.material(step.materialKey()).filter(GrowthStepRules::nonAirMaterial).isPresent();
    }

    /**
     * Rejects air kinds, dirt path, farmland and names ending in a stair, slab, door, trapdoor,
     * fence or wall suffix. The trapdoor suffix is checked separately because OAK_TRAPDOOR does
     * not end in _DOOR.
     */
    private static boolean fullSolidWalkingBlock(Material material) {
        String name = material.name();
        return nonAirMaterial(material)
                && material != Material.DIRT_PATH
                && material != Material.FARMLAND
                && !name.endsWith("_STAIRS")
                && !name.endsWith("_SLAB")
                && !name.endsWith("_DOOR")
                && !name.endsWith("_TRAPDOOR")
                && !name.endsWith("_FENCE")
                && !name.endsWith("_WALL");
    }

    /**
     * A candidate conflicts only when it is a support step and some other, non-equal step at the
     * same position is a structure step.
     */
    static boolean conflictingSupportStep(BuildStep candidate, List<BuildStep> samePositionSteps) {
        if (!lowerPrioritySupportStep(candidate)) {
            return false;
        }
        return samePositionSteps.stream()
                .filter(step -> !step.equals(candidate))
                .anyMatch(GrowthStepRules::structureStep);
    }

    /**
     * Support steps have priority exactly 4 and place a resolvable non-air block outside the path
     * and clear groups.
     */
    static boolean lowerPrioritySupportStep(BuildStep step) {
        return step.priority() == 4
                && !"path".equals(step.materialGroup())
                && !"clear".equals(step.materialGroup())
                && MaterialKeys.material(step.materialKey()).filter(GrowthStepRules::nonAirMaterial).isPresent();
    }

    private static boolean structureStep(BuildStep step) {
        return !"path".equals(step.materialGroup())
                && !"clear".equals(step.materialGroup())
                && MaterialKeys.material(step.materialKey()).filter(GrowthStepRules::nonAirMaterial).isPresent();
    }

    private static boolean nonAirMaterial(Material material) {
        return material != Material.AIR
                && material != Material.CAVE_AIR
                && material != Material.VOID_AIR;
    }

    static boolean naturalTerrainSupportMaterial(Material material) {
        return material == Material.GRASS_BLOCK
                || material == Material.DIRT
                || material == Material.COARSE_DIRT
                || material == Material.ROOTED_DIRT
                || material == Material.PODZOL
                || material == Material.MYCELIUM
                || material == Material.MOSS_BLOCK
                || material == Material.MUD
                || material == Material.CLAY
                || material == Material.GRAVEL
                || material == Material.SAND
                || material == Material.RED_SAND
                || material == Material.STONE
                || material == Material.ANDESITE
                || material == Material.DIORITE
                || material == Material.GRANITE
                || material == Material.DEEPSLATE
                || material == Material.TUFF
                || material == Material.CALCITE;
    }

    /**
     * Keeps a solid, non-falling block other than scaffolding and natural ground; anything else
     * becomes cobblestone. SAND falls back for gravity and DIRT for being terrain, while
     * OAK_PLANKS is returned as is.
     */
    static Material structureSupportMaterial(Material material) {
        if (material.isBlock()
                && material.isSolid()
                && !material.hasGravity()
                && material != Material.SCAFFOLDING
                && !naturalTerrainSupportMaterial(material)) {
            return material;
        }
        return Material.COBBLESTONE;
    }

    /**
     * Ties on priority and distance break by y, x, then z, so the order is stable. Steps in
     * another world get Long.MAX_VALUE distance and sort last within their priority.
     */
    static Comparator<BuildStep> pathComparator(BlockPos nearest, boolean nearestFirst) {
        Comparator<BuildStep> comparator = Comparator.comparingInt(BuildStep::priority);
        if (nearestFirst) {
            comparator = comparator.thenComparingLong(
                    step -> blockDistanceSquared(step.position(), nearest));
        }
        return comparator
                .thenComparingInt(step -> step.position().y())
                .thenComparingInt(step -> step.position().x())
                .thenComparingInt(step -> step.position().z());
    }

    /**
     * Uses long arithmetic to avoid int overflow; from (0,64,0) to (3,64,4) the result is 9 + 0 +
     * 16 = 25.
     */
    static long blockDistanceSquared(BlockPos first, BlockPos second) {
        if (!first.worldName().equals(second.worldName())) {
            return Long.MAX_VALUE;
        }
        long dx = (long) first.x() - second.x();
        long dy = (long) first.y() - second.y();
        long dz = (long) first.z() - second.z();
        return dx * dx + dy * dy + dz * dz;
    }
}
