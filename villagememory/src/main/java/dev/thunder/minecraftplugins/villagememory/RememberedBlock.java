/*
 * A village's remembered block state at one position, with its group and learn time.
 */
package dev.thunder.minecraftplugins.villagememory;

public record RememberedBlock(
        String villageId,
        BlockPos position,
        String materialKey,
        String blockData,
        String materialGroup,
        long learnedMillis
) {
}
