/*
 * Reasons a rollback entry can be reported, carried in RollbackIssue.type.
 */
package dev.thunder.minecraftplugins.blockledger;

public enum RollbackIssueType {
    ALREADY_CHANGED,
    ALREADY_SET,
    UNSAFE_BLOCK,
    MISSING_WORLD,
    NOT_REVERSIBLE,
    BLACKLISTED,
    CURRENT_STATE_MISMATCH,
    INVALID_DATA,
    MISSING_INVENTORY,
    MISSING_ENTITY,
    FAILED
}
