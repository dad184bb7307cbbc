/*
 * A block seen for learning, with the time it was first seen.
 */
package dev.thunder.minecraftplugins.villagememory;

public record StableLearnCandidate(
        String villageId,
        BlockPos position,
        String materialKey,
        String blockData,
        String materialGroup,
        long firstSeenMillis
) {
}
