package dev.thunder.minecraftplugins.blockledger;

/**
 * Stored by name().
 */
public enum CaseStatus {
    OPEN,
    CLOSED
}
