/*
 * Remembers placed blocks in insertion order, capped at a size given on each call. A later break
 * can check for the block and consume its record in one step.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlacedBlockTracker {
    private final Map<BlockKey, Long> placedBlocks = new LinkedHashMap<>();

    public void recordPlaced(BlockKey blockKey, long timestampMillis, int maxTrackedBlocks) {
        // Placing an already tracked key keeps its original LinkedHashMap position, so it is
        // evicted as if placed at the first time.
        placedBlocks.put(blockKey, timestampMillis);
        // Evicts from the oldest end until within the cap; for example, a cap of zero leaves
        // nothing tracked.
        while (placedBlocks.size() > maxTrackedBlocks) {
            BlockKey oldestKey = placedBlocks.keySet().iterator().next();
            placedBlocks.remove(oldestKey);
        }
    }

    public boolean removeIfPlaced(BlockKey blockKey) {
        return placedBlocks.remove(blockKey) != null;
    }

    public void clear() {
        placedBlocks.clear();
    }
}
