/*
 * Immutable record of a support block, its village, material and placement time.
 */
package dev.thunder.minecraftplugins.villagememory;

public record TemporarySupport(String villageId, BlockPos position, String materialKey, long placedMillis) {
}
