/*
 * Removes remembered terrain blocks that the snapshot classifier rates as low value, keeping those
 * that hold up something worth repairing. Also resolves stored material keys into Bukkit
 * materials, for this class and others. A low-value block is kept when any of the nine positions
 * one layer above it, directly over it or diagonally beside that, holds a remembered block whose
 * material resolves and is not low value.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;

public final class RememberedBlockPruner {
    private RememberedBlockPruner() {
    }

    /**
     * Removes entries in place through the entry iterator and returns how many went. Iteration
     * order cannot change the result, because only low-value entries are removed while support
     * needs a non-low-value entry. Entries whose key does not resolve are kept.
     */
    public static int pruneLowValueTerrain(Map<BlockPos, RememberedBlock> rememberedBlocks) {
        int removed = 0;
        Iterator<Map.Entry<BlockPos, RememberedBlock>> iterator = rememberedBlocks.entrySet().iterator();
        while (iterator.hasNext()) {
            RememberedBlock block = iterator.next().getValue();
            Optional<Material> material = materialFromKey(block.materialKey());
            if (material.isPresent() && SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material.orElseThrow())
                    && !contextualSupport(block, rememberedBlocks)) {
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    private static boolean contextualSupport(RememberedBlock support, Map<BlockPos, RememberedBlock> rememberedBlocks) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                RememberedBlock above = rememberedBlocks.get(new BlockPos(
                        support.position().worldName(),
                        support.position().x() + dx,
                        support.position().y() + 1,
                        support.position().z() + dz));
                if (above == null) {
                    continue;
                }
                Optional<Material> material = materialFromKey(above.materialKey());
                if (material.isPresent() && !SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material.orElseThrow())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops any '[state]' suffix before the lookup. If Material.matchMaterial rejects the text, it
     * retries with the part after the first ':' in upper case; for example,
     * 'minecraft:grass_block[snowy=false]' would be retried as 'GRASS_BLOCK'.
     */
    static Optional<Material> materialFromKey(String materialKey) {
        if (materialKey == null || materialKey.isBlank()) {
            return Optional.empty();
        }
        String normalized = materialKey.trim();
        int stateSeparator = normalized.indexOf('[');
        if (stateSeparator >= 0) {
            normalized = normalized.substring(0, stateSeparator);
        }
        Material direct = Material.matchMaterial(normalized);
        if (direct != null) {
            return Optional.of(direct);
        }
        int namespaceSeparator = normalized.indexOf(':');
        String local = namespaceSeparator >= 0 && namespaceSeparator < normalized.length() - 1
                ? normalized.substring(namespaceSeparator + 1) : normalized;
        return Optional.ofNullable(Material.matchMaterial(local.toUpperCase(Locale.ROOT)));
    }
}
