/*
 * A remembered block offered for a snapshot, with its priority and squared distance.
 */
package dev.thunder.minecraftplugins.villagememory;

public record SnapshotCandidate(RememberedBlock rememberedBlock, int priority, long distanceSquared) {
}
