/*
 * Immutable snapshot of one raised alert; acknowledging it stores a copy.
 */
package dev.thunder.minecraftplugins.blockledger;

public record BlockLedgerAlert(
        String id,
        String type,
        String actor,
        String message,
        long timestampMillis,
        boolean acknowledged
) {
}
