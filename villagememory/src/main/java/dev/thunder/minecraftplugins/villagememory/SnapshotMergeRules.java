/*
 * Combines existing remembered blocks with selected snapshot candidates into a new read-only map.
 * Without replacement every existing block is kept. With replacement, only blocks whose chunk is
 * not in scannedChunks survive. Selected candidates are then written over the result by position.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Small pure merge rule for snapshots. A partial scan must not erase
 * remembered blocks outside its scanned chunks.
 */
final class SnapshotMergeRules {
    private SnapshotMergeRules() {
    }

    static SnapshotMergeResult merge(Map<BlockPos, RememberedBlock> existing, Collection<SnapshotCandidate> selected,
            Set<ChunkKey> scannedChunks, boolean replaceExisting) {
        Map<BlockPos, RememberedBlock> remembered = new LinkedHashMap<>();
        if (!replaceExisting) {
            remembered.putAll(existing);
        } else {
            for (Map.Entry<BlockPos, RememberedBlock> entry : existing.entrySet()) {
                // The chunk comes from the world name and block x/z only; y does not matter.
                ChunkKey chunk = ChunkKey.fromBlock(entry.getKey().worldName(), entry.getKey().x(), entry.getKey().z());
                if (!scannedChunks.contains(chunk)) {
                    remembered.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Only growth past this size counts as new, so a candidate landing on a kept position
        // counts as neither preserved-only nor new. Example: 10 kept blocks and 4 candidates, one
        // of them on a kept position, give preserved 10 and new 3.
        int preservedBeforeSelected = remembered.size();
        for (SnapshotCandidate candidate : selected) {
            remembered.put(candidate.rememberedBlock().position(), candidate.rememberedBlock());
        }
        return new SnapshotMergeResult(Collections.unmodifiableMap(remembered), preservedBeforeSelected,
                remembered.size() - preservedBeforeSelected);
    }
}
