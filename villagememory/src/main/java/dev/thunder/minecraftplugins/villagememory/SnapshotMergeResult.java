package dev.thunder.minecraftplugins.villagememory;

import java.util.Map;

/**
 * Result of combining an explicit selected snapshot with either preserved or
 * replaced background memory.
 */
public record SnapshotMergeResult(Map<BlockPos, RememberedBlock> rememberedBlocks, int preservedExistingBlocks,
        int selectedNewBlocks) {
}
