/*
 * Chooses which candidates a snapshot keeps: highest priority first, then smallest squared
 * distance, then lowest y, x and z, cut to maxBlocks.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class SnapshotSelection {
    private SnapshotSelection() {
    }

    public static List<SnapshotCandidate> select(Collection<SnapshotCandidate> candidates, int maxBlocks) {
        // reversed() comes before the thenComparing calls, so only priority descends. maxBlocks
        // must not be negative, since Stream.limit rejects it.
        return candidates.stream()
                .sorted(Comparator
                        .comparingInt(SnapshotCandidate::priority)
                        .reversed()
                        .thenComparingLong(SnapshotCandidate::distanceSquared)
                        .thenComparingInt(candidate -> candidate.rememberedBlock().position().y())
                        .thenComparingInt(candidate -> candidate.rememberedBlock().position().x())
                        .thenComparingInt(candidate -> candidate.rememberedBlock().position().z()))
                .limit(maxBlocks)
                .toList();
    }
}
