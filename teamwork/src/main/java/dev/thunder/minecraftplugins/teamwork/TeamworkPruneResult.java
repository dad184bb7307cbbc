package dev.thunder.minecraftplugins.teamwork;

/**
 * Result of an explicit prune operation.
 *
 * @param beforePairs tracked pairs before prune
 * @param afterPairs tracked pairs after prune
 */
public record TeamworkPruneResult(int beforePairs, int afterPairs) {
    public int removedPairs() {
        // Never negative: if pairs were added between the two counts (before 10, after 12), this
        // reports 0.
        return Math.max(0, beforePairs - afterPairs);
    }
}
