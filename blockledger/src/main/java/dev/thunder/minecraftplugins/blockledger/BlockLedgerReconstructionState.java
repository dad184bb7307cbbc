/*
 * Stages a reconstruction session can be in, as reported by its state field.
 */
package dev.thunder.minecraftplugins.blockledger;

public enum BlockLedgerReconstructionState {
    PREPARING,
    READY,
    PAUSED,
    PLAYING,
    FINISHED
}
