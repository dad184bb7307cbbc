/*
 * Mutable record of a warrant against a target player tied to a case, issued by an issuer, with
 * creation, expiry and capture times. Names fall back to "unknown" when blank, the reason to an
 * empty string, and each time is clamped to 0 or more. Status starts ACTIVE and active(long)
 * combines it with the expiry; copy() produces a separate instance and CourtWarrantView.from turns
 * one into plain values.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public final class CourtWarrant {
    private final UUID id;
    private final String caseId;
    private final UUID targetId;
    private String targetName;
    private final UUID issuerId;
    private String issuerName;
    private WarrantStatus status = WarrantStatus.ACTIVE;
    private long createdMillis;
    private long expiresMillis;
    /**
     * Set independently of status; setStatus does not touch it.
     */
    private long capturedMillis;
    private String reason;

    public CourtWarrant(UUID id, String caseId, UUID targetId, String targetName, UUID issuerId,
                        String issuerName, String reason, long createdMillis, long expiresMillis) {
        this.id = id;
        // Normalized the same way as CourtCase ids so the stored caseId matches CourtCase.id(); a
        // negative expiry is stored as 0, which active(long) reads as never expiring.
        this.caseId = CourtCase.normalizeId(caseId);
        this.targetId = targetId;
        this.targetName = clean(targetName);
        this.issuerId = issuerId;
        this.issuerName = clean(issuerName);
        this.reason = reason == null ? "" : reason.trim();
        this.createdMillis = Math.max(0L, createdMillis);
        this.expiresMillis = Math.max(0L, expiresMillis);
    }

    public UUID id() {
        return id;
    }

    public String caseId() {
        return caseId;
    }

    public UUID targetId() {
        return targetId;
    }

    public String targetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = clean(targetName);
    }

    public UUID issuerId() {
        return issuerId;
    }

    public String issuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = clean(issuerName);
    }

    public WarrantStatus status() {
        return status;
    }

    public void setStatus(WarrantStatus status) {
        this.status = status == null ? WarrantStatus.ACTIVE : status;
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

    public long capturedMillis() {
        return capturedMillis;
    }

    public void setCapturedMillis(long capturedMillis) {
        this.capturedMillis = Math.max(0L, capturedMillis);
    }

    public String reason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason == null ? "" : reason.trim();
    }

    public boolean active(long nowMillis) {
        // Expiry is inclusive, so with expiresMillis 5000 the warrant is still active at 5000; any
        // status other than ACTIVE makes it inactive at every time.
        return status == WarrantStatus.ACTIVE && (expiresMillis <= 0L || nowMillis <= expiresMillis);
    }

    CourtWarrant copy() {
        // Only status and capturedMillis need copying after the constructor, since every other
        // field is passed to it.
        CourtWarrant copy = new CourtWarrant(id, caseId, targetId, targetName, issuerId, issuerName, reason,
                createdMillis, expiresMillis);
        copy.status = status;
        copy.capturedMillis = capturedMillis;
        return copy;
    }

    private static String clean(String value) {
        return value == null || value.isBlank() ? "unknown" : value.trim();
    }
}
