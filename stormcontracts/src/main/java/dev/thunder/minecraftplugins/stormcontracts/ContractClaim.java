/*
 * Mutable record of one player's claim against a contract, holding the fulfiller, review status,
 * review timestamps, reviewer details, a reason and the item payloads delivered with the claim.
 * The constructor and setters replace null text with empty strings and null status with
 * PENDING_REVIEW, so names, reason and status are never null. Timestamp setters clamp negative
 * values to zero. The delivered payload list is handed out live, so callers fill it in place.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ContractClaim {
    private final UUID id;
    private final String contractId;
    private final UUID fulfillerId;
    private String fulfillerName;
    private ClaimStatus status;
    /**
     * Timestamps stay 0 until their setters run, and 0 is also what any negative input becomes.
     */
    private long submittedMillis;
    private long reviewDeadlineMillis;
    private long reviewedMillis;
    /**
     * Null until a reviewer is recorded; unlike the name fields it has no empty default.
     */
    private UUID reviewerId;
    private String reviewerName = "";
    private String reason = "";
    /**
     * The getter returns this list itself, so payloads are added and removed directly by callers
     * rather than through a setter.
     */
    private final List<String> deliveredItemPayloads = new ArrayList<>();

    public ContractClaim(UUID id, String contractId, UUID fulfillerId, String fulfillerName, ClaimStatus status) {
        this.id = id;
        // Normalized with the same helper ContractProgress.key uses, so the two classes agree on a
        // contract's id.
        this.contractId = StormContractsValidation.normalizeId(contractId);
        this.fulfillerId = fulfillerId;
        // The constructor keeps surrounding whitespace, while setFulfillerName trims it, so " Alex
        // " passed here stays padded.
        this.fulfillerName = fulfillerName == null ? "" : fulfillerName;
        this.status = status == null ? ClaimStatus.PENDING_REVIEW : status;
    }

    public UUID id() {
        return id;
    }

    public String contractId() {
        return contractId;
    }

    public UUID fulfillerId() {
        return fulfillerId;
    }

    public String fulfillerName() {
        return fulfillerName;
    }

    public void setFulfillerName(String fulfillerName) {
        this.fulfillerName = fulfillerName == null ? "" : fulfillerName.trim();
    }

    public ClaimStatus status() {
        return status;
    }

    public void setStatus(ClaimStatus status) {
        this.status = status == null ? ClaimStatus.PENDING_REVIEW : status;
    }

    public long submittedMillis() {
        return submittedMillis;
    }

    public void setSubmittedMillis(long submittedMillis) {
        // Negative input clamps to zero, e.g. setSubmittedMillis(-5) stores 0.
        this.submittedMillis = Math.max(0L, submittedMillis);
    }

    public long reviewDeadlineMillis() {
        return reviewDeadlineMillis;
    }

    public void setReviewDeadlineMillis(long reviewDeadlineMillis) {
        this.reviewDeadlineMillis = Math.max(0L, reviewDeadlineMillis);
    }

    public long reviewedMillis() {
        return reviewedMillis;
    }

    public void setReviewedMillis(long reviewedMillis) {
        this.reviewedMillis = Math.max(0L, reviewedMillis);
    }

    public UUID reviewerId() {
        return reviewerId;
    }

    public void setReviewerId(UUID reviewerId) {
        this.reviewerId = reviewerId;
    }

    public String reviewerName() {
        return reviewerName;
    }

    public void setReviewerName(String reviewerName) {
        // Null becomes "" and other values are trimmed, matching setReason.
        this.reviewerName = reviewerName == null ? "" : reviewerName.trim();
    }

    public String reason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason == null ? "" : reason.trim();
    }

    public List<String> deliveredItemPayloads() {
        return deliveredItemPayloads;
    }
}
