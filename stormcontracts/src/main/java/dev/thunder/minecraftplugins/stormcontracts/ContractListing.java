/*
 * Mutable model of a posted contract: creator, title, description, review mode, lifecycle status,
 * objectives, a money reward in minor units, reward item payloads and creation, expiry and
 * review-deadline times. Setters normalize input so the title is never blank, text is never null,
 * status and review mode fall back to ACTIVE and AUTO, and money and times are clamped at zero.
 * The objective and reward item lists are returned live and edited in place by callers. active and
 * hasClaim derive their answers from status alone.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ContractListing {
    private final String id;
    private final UUID creatorId;
    private String creatorName;
    private String title;
    private String description;
    /**
     * New listings start as AUTO review and ACTIVE status until a setter changes them.
     */
    private ReviewMode reviewMode = ReviewMode.AUTO;
    private ContractStatus status = ContractStatus.ACTIVE;
    private final List<ContractObjective> objectives = new ArrayList<>();
    /**
     * Reward in minor currency units; PlayerBountyMessages divides by 100, so 150 is shown as
     * 1.50.
     */
    private long rewardMoneyMinor;
    private final List<String> rewardItemPayloads = new ArrayList<>();
    private long createdMillis;
    private long expiresMillis;
    private long reviewDeadlineMillis;
    /**
     * True for contracts posted through postSystemContract, whose reward money was never escrowed.
     */
    private boolean system;

    public ContractListing(String id, UUID creatorId, String creatorName, String title) {
        this.id = StormContractsValidation.normalizeId(id);
        this.creatorId = creatorId;
        // The constructor keeps the creator name untrimmed, while setCreatorName trims it.
        this.creatorName = creatorName == null ? "" : creatorName;
        // A null or blank title falls back to the normalized id, so a title of "   " yields the id
        // itself as the title.
        this.title = title == null || title.isBlank() ? this.id : title.trim();
        this.description = "";
    }

    public String id() {
        return id;
    }

    public UUID creatorId() {
        return creatorId;
    }

    public String creatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName == null ? "" : creatorName.trim();
    }

    public String title() {
        return title;
    }

    public void setTitle(String title) {
        // Same fallback as the constructor, so the title is never blank after either path.
        this.title = title == null || title.isBlank() ? id : title.trim();
    }

    public String description() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description.trim();
    }

    public ReviewMode reviewMode() {
        return reviewMode;
    }

    public void setReviewMode(ReviewMode reviewMode) {
        this.reviewMode = reviewMode == null ? ReviewMode.AUTO : reviewMode;
    }

    public ContractStatus status() {
        return status;
    }

    public void setStatus(ContractStatus status) {
        this.status = status == null ? ContractStatus.ACTIVE : status;
    }

    public List<ContractObjective> objectives() {
        return objectives;
    }

    public long rewardMoneyMinor() {
        return rewardMoneyMinor;
    }

    public void setRewardMoneyMinor(long rewardMoneyMinor) {
        // Negative amounts clamp to zero, e.g. -100 stores 0.
        this.rewardMoneyMinor = Math.max(0L, rewardMoneyMinor);
    }

    public List<String> rewardItemPayloads() {
        return rewardItemPayloads;
    }

    public long createdMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = Math.max(0L, createdMillis);
    }

    public long expiresMillis() {
        return expiresMillis;
    }

    public void setExpiresMillis(long expiresMillis) {
        this.expiresMillis = Math.max(0L, expiresMillis);
    }

    public long reviewDeadlineMillis() {
        return reviewDeadlineMillis;
    }

    public void setReviewDeadlineMillis(long reviewDeadlineMillis) {
        this.reviewDeadlineMillis = Math.max(0L, reviewDeadlineMillis);
    }

    public boolean system() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * Only ACTIVE counts; PAUSED or PENDING_REVIEW listings are not active, which
     * PlayerBountyRules.autoSubmitAllowed relies on.
     */
    public boolean active() {
        return status == ContractStatus.ACTIVE;
    }

    /**
     * True only for PENDING_REVIEW and COMPLETED; every other status, ACTIVE included, reports no
     * claim.
     */
    public boolean hasClaim() {
        return status == ContractStatus.PENDING_REVIEW || status == ContractStatus.COMPLETED;
    }
}
