/*
 * Status values a claim can hold; ContractClaim falls back to PENDING_REVIEW on null.
 */
package dev.thunder.minecraftplugins.stormcontracts;

public enum ClaimStatus {
    PENDING_REVIEW,
    APPROVED,
    REJECTED,
    PAID
}
