/*
 * Immutable storage status: health flag, description, row counts, queue size and WAL usage.
 */
package dev.thunder.minecraftplugins.blockledger;

public record StorageHealth(
        boolean healthy,
        String description,
        long rows,
        long rolledBackRows,
        int queueSize,
        int walFiles,
        long walBytes
) {
}
