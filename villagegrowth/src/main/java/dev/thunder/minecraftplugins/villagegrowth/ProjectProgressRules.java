/*
 * Measures a project's progress by comparing recorded placed blocks with the positions of its
 * physical steps, meaning steps that put down a real block. Target positions are recomputed from
 * the project's steps on each call.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;

final class ProjectProgressRules {
    private ProjectProgressRules() {
    }

    /**
     * A clear-group step, or one whose key resolves to AIR or to nothing, places nothing physical.
     */
    static boolean physicalBuildStep(BuildStep step) {
        return !"clear".equals(step.materialGroup())
                && MaterialKeys.material(step.materialKey()).orElse(Material.AIR) != Material.AIR;
    }

    /**
     * Insertion order follows the steps, and several steps on one position count once.
     */
    static Set<BlockPos> physicalStepPositions(BuildProject project) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (BuildStep step : project.steps()) {
            if (physicalBuildStep(step)) {
                positions.add(step.position());
            }
        }
        return positions;
    }

    /**
     * For a block of this project, exactly one of this check and staleProjectPlacedBlock is true;
     * blocks of other projects satisfy neither.
     */
    static boolean currentPhysicalPlacedBlock(BuildProject project, GrowthPlacedBlock placedBlock) {
        return placedBlock.projectId().equals(project.id())
                && physicalStepPositions(project).contains(placedBlock.position());
    }

    static boolean staleProjectPlacedBlock(BuildProject project, GrowthPlacedBlock placedBlock) {
        return placedBlock.projectId().equals(project.id())
                && !physicalStepPositions(project).contains(placedBlock.position());
    }

    /**
     * Computes the target positions once, then counts each placed-block record of this project
     * that sits on a target and that stillPresent confirms.
     */
    static int countCurrentPhysicalPlacedBlocks(
            BuildProject project,
            Collection<GrowthPlacedBlock> placedBlocks,
            Predicate<GrowthPlacedBlock> stillPresent) {
        Set<BlockPos> physicalTargets = physicalStepPositions(project);
        int completed = 0;
        for (GrowthPlacedBlock placedBlock : placedBlocks) {
            if (placedBlock.projectId().equals(project.id())
                    && physicalTargets.contains(placedBlock.position())
                    && stillPresent.test(placedBlock)) {
                completed++;
            }
        }
        return completed;
    }
}
