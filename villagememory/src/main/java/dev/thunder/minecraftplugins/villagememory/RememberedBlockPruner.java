/*
 * Removes low-value terrain entries from a remembered-block map in place. An entry is considered
 * only when its material key resolves to a Material that the classifier marks as low-value
 * terrain. It is kept only if one of the nine positions one block higher (same x/z plus the eight
 * neighbours) holds a remembered block of a resolvable non-terrain material. Material resolution
 * goes through a shared cache keyed by the normalised key.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Material;

/**
 * Pure helper that removes low-value terrain repair targets from an
 * in-memory remembered-block map. It does not touch storage directly.
 */
public final class RememberedBlockPruner {
    /**
     * Misses are cached as Optional.empty() too, so each unknown key is resolved once.
     */
    private static final ConcurrentMap<String, Optional<Material>> MATERIAL_CACHE = new ConcurrentHashMap<>();

    private RememberedBlockPruner() {
    }

    /**
     * Removes low-value terrain blocks that have no remembered non-terrain
     * block directly or diagonally above them.
     *
     * @return number of removed remembered blocks
     */
    public static int pruneLowValueTerrain(Map<BlockPos, RememberedBlock> rememberedBlocks) {
        int removed = 0;
        // The caller's map is modified through its entry iterator, so it must be mutable and its
        // iterator must support remove.
        Iterator<Map.Entry<BlockPos, RememberedBlock>> iterator = rememberedBlocks.entrySet().iterator();
        while (iterator.hasNext()) {
            RememberedBlock block = iterator.next().getValue();
            Optional<Material> material = materialFromKey(block.materialKey());
            // Entries with a blank or unresolvable material key are kept, as are non-terrain
            // blocks.
            if (material.isEmpty() || !SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material.orElseThrow())) {
                continue;
            }
            // Only non-terrain blocks count as support, and only terrain is removed. Removals
            // earlier in the loop therefore never change this check, and iteration order does not
            // affect the result.
            if (contextualSupport(block, rememberedBlocks)) {
                continue;
            }
            iterator.remove();
            removed++;
        }
        return removed;
    }

    private static boolean contextualSupport(RememberedBlock support, Map<BlockPos, RememberedBlock> rememberedBlocks) {
        // Example: a block at (10, 64, 10) checks y 65 at x 9..11 and z 9..11, in the same world.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                RememberedBlock above = rememberedBlocks.get(new BlockPos(support.position().worldName(),
                        support.position().x() + dx, support.position().y() + 1, support.position().z() + dz));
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

    static Optional<Material> materialFromKey(String materialKey) {
        if (materialKey == null || materialKey.isBlank()) {
            return Optional.empty();
        }
        String normalized = normalizeMaterialKey(materialKey);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        // Material.getMaterial returns null for unknown names, and that null is stored as an empty
        // Optional.
        return MATERIAL_CACHE.computeIfAbsent(normalized, key -> Optional.ofNullable(Material.getMaterial(key)));
    }

    /**
     * Example: " minecraft:oak-log[axis=y]" becomes "minecraft:oak-log", then "oak-log", then
     * "OAK_LOG". A trailing colon, as in "minecraft:", keeps the whole string.
     */
    private static String normalizeMaterialKey(String materialKey) {
        String normalized = materialKey.trim();
        int stateSeparator = normalized.indexOf('[');
        if (stateSeparator >= 0) {
            normalized = normalized.substring(0, stateSeparator);
        }
        int namespaceSeparator = normalized.indexOf(':');
        normalized = namespaceSeparator >= 0 && namespaceSeparator < normalized.length() - 1
                ? normalized.substring(namespaceSeparator + 1)
                : normalized;
        return normalized.replace('-', '_').toUpperCase(Locale.ROOT);
    }
}
