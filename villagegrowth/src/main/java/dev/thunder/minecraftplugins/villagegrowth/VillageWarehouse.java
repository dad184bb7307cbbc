package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.util.List;

/**
 * A built warehouse of one village: where its template was placed and its container blocks.
 */
public record VillageWarehouse(String villageId, String templateId, String worldName, int originX, int originY,
        int originZ, Rotation rotation, List<BlockPos> containers, long completedMillis) {
    public VillageWarehouse withVillageId(String newVillageId) {
        return new VillageWarehouse(newVillageId, templateId, worldName, originX, originY, originZ, rotation,
                containers, completedMillis);
    }
}
