/*
 * Records a block placed temporarily for a build project, with its position, material key and
 * placement time; withVillageId returns a copy assigned to another village.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

public record TemporaryGrowthSupport(
        String villageId,
        String projectId,
        BlockPos position,
        String materialKey,
        long placedMillis
) {
    public TemporaryGrowthSupport withVillageId(String newVillageId) {
        return new TemporaryGrowthSupport(newVillageId, projectId, position, materialKey, placedMillis);
    }
}
