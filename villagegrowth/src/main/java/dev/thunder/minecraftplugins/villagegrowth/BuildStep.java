/*
 * One block placement within a project: its target position, material, block data, group and
 * priority.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

public record BuildStep(
        int index,
        BlockPos position,
        String materialKey,
        String blockData,
        String materialGroup,
        int priority
) {
}
