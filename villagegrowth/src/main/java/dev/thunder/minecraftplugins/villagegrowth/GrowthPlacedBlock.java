/*
 * Records one block a growth project placed: its project, village, position, block data before and
 * after, material and time; withVillageId copies it with only the village changed.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

public record GrowthPlacedBlock(String projectId, String villageId, BlockPos position,
        String previousBlockData, String placedBlockData, String materialKey, long placedMillis) {
    public GrowthPlacedBlock withVillageId(String newVillageId) {
        return new GrowthPlacedBlock(
                projectId,
                newVillageId,
                position,
                previousBlockData,
                placedBlockData,
                materialKey,
                placedMillis);
    }
}
