/*
 * Tallies of one cleanup's effects; plus adds field by field, so the results of several runs
 * combine into a single total.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public record CleanupResult(
        int cancelledProjects,
        int rolledBackBlocks,
        int removedSupports,
        int removedItems
) {
    public CleanupResult plus(CleanupResult other) {
        return new CleanupResult(
                cancelledProjects + other.cancelledProjects,
                rolledBackBlocks + other.rolledBackBlocks,
                removedSupports + other.removedSupports,
                removedItems + other.removedItems
        );
    }
}
