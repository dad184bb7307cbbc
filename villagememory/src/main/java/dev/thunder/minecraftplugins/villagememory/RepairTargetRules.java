/*
 * Decides whether workers may repair a material: always when support terrain is included,
 * otherwise only when it is not low-value terrain; unresolved keys count as AIR.
 */
package dev.thunder.minecraftplugins.villagememory;

import org.bukkit.Material;

final class RepairTargetRules {
    private RepairTargetRules() {
    }

    static boolean workerRepairAllowed(String materialKey, boolean includeSupportTerrainTargets) {
        if (includeSupportTerrainTargets) {
            return true;
        }
        Material material = RememberedBlockPruner.materialFromKey(materialKey).orElse(Material.AIR);
        return !SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material);
    }
}
