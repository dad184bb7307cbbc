/*
 * Lifecycle states of a contract listing; ContractListing.active and hasClaim test these.
 */
package dev.thunder.minecraftplugins.stormcontracts;

public enum ContractStatus {
    ACTIVE,
    PENDING_REVIEW,
    PAUSED,
    COMPLETED,
    CANCELLED,
    EXPIRED,
    REFUNDED,
    REMOVED
}
