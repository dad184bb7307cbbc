/*
 * Immutable snapshot of a village relationship, with its tier derived from the score.
 */
package dev.thunder.minecraftplugins.villagepolitics;

public record VillageRelationshipView(
        String firstVillageId,
        String secondVillageId,
        int score,
        RelationshipTier tier,
        long updatedMillis,
        String reason) {
}
