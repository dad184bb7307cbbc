/*
 * Helpers for a build project whose steps were regenerated. refreshedProject swaps in the new step
 * list, and shouldRollbackObsoletePlacedStep decides whether a block the project already placed no
 * longer fits the new targets at its position. Both compare targets by material key and by
 * RememberedBlockDataMatcher on block data.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;

final class GeneratedVanillaProjectRefresh {
    private GeneratedVanillaProjectRefresh() {
    }

    /**
     * Empty means nothing to store: there are no new steps, or the steps are equal and no blocks
     * were recovered. floorMod wraps the cursor into range, so cursor 7 with 5 steps gives 2 and
     * cursor -1 gives 4.
     */
    static Optional<BuildProject> refreshedProject(
            BuildProject project,
            List<BuildStep> updatedSteps,
            int recoveredBlocks,
            long nowMillis) {
        if (updatedSteps.isEmpty()) {
            return Optional.empty();
        }
        if (project.steps().equals(updatedSteps) && recoveredBlocks == 0) {
            return Optional.empty();
        }
        int cursor = Math.floorMod(project.cursor(), updatedSteps.size());
        return Optional.of(project.withSteps(updatedSteps, cursor, nowMillis));
    }

    /**
     * Rollback requires a real block placement step, a placed-block record from this project that
     * still matches the old step's material and block data, and either no new target at that
     * position or one with different material or data.
     */
    static boolean shouldRollbackObsoletePlacedStep(
            BuildProject project,
            BuildStep oldStep,
            Map<BlockPos, BuildStep> updatedStructureTargets,
            GrowthPlacedBlock placedBlock) {
        if (!structurePlacementStep(oldStep) || placedBlock == null) {
            return false;
        }
        if (!placedBlock.projectId().equals(project.id())
                || !placedBlock.materialKey().equals(oldStep.materialKey())
                || !RememberedBlockDataMatcher.matches(oldStep.blockData(), placedBlock.placedBlockData())) {
            return false;
        }
        BuildStep replacement = updatedStructureTargets.get(oldStep.position());
        return replacement == null || !sameStepTarget(oldStep, replacement);
    }

    /**
     * Steps in the path or clear groups, air variants and material keys that do not resolve are
     * not structure placements.
     */
    static boolean structurePlacementStep(BuildStep step) {
        if ("path".equals(step.materialGroup()) || "clear".equals(step.materialGroup())) {
            return false;
        }
        return MaterialKeys.material(step.materialKey())
                .filter(material -> material != Material.AIR
                        && material != Material.CAVE_AIR
                        && material != Material.VOID_AIR)
                .isPresent();
    }

    private static boolean sameStepTarget(BuildStep first, BuildStep second) {
        return first.materialKey().equals(second.materialKey())
                && RememberedBlockDataMatcher.matches(first.blockData(), second.blockData());
    }
}
