/*
 * Mutable record of one punishment imposed on a target for a case, with optional actor, victim,
 * expiry, amount, free-form value, reason and assignment id. Target and actor names fall back to
 * "unknown" when blank, other text fields to empty strings, and each time and amount setter clamps
 * negatives to 0. The escrowPayloads list is returned live for callers to fill; copy() gives an
 * instance with its own list holding the same strings, and CourtSentenceView.from flattens one
 * into plain values.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CourtSentence {
    private final UUID id;
    private final String caseId;
    private final UUID targetId;
    private String targetName;
    private final SentenceType type;
    /**
     * Starts ACTIVE; setStatus turns null back into ACTIVE.
     */
    private SentenceStatus status = SentenceStatus.ACTIVE;
    private UUID actorId;
    /**
     * Reads "console" until setActor runs, after which a blank name becomes "unknown" instead.
     */
    private String actorName = "console";
    private UUID victimId;
    /**
     * Unlike target and actor names, a blank victim name stays empty rather than becoming
     * "unknown".
     */
    private String victimName = "";
    private long createdMillis;
    /**
     * 0 means no expiry, as active(long) reads it.
     */
    private long expiresMillis;
    private long amountMinor;
    private String value = "";
    private String reason = "";
    private String assignmentId = "";
    private final List<String> escrowPayloads = new ArrayList<>();

    public CourtSentence(UUID id, String caseId, UUID targetId, String targetName, SentenceType type, long createdMillis) {
        this.id = id;
        this.caseId = CourtCase.normalizeId(caseId);
        this.targetId = targetId;
        this.targetName = clean(targetName);
        // A null type falls back to JAIL; the case id went through CourtCase.normalizeId so it
        // takes the same form as CourtCase.id(), and a blank one gets a fresh time-based id.
        this.type = type == null ? SentenceType.JAIL : type;
        this.createdMillis = Math.max(0L, createdMillis);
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

    public SentenceType type() {
        return type;
    }

    public SentenceStatus status() {
        return status;
    }

    public void setStatus(SentenceStatus status) {
        this.status = status == null ? SentenceStatus.ACTIVE : status;
    }

    public UUID actorId() {
        return actorId;
    }

    public String actorName() {
        return actorName;
    }

    public void setActor(UUID actorId, String actorName) {
        this.actorId = actorId;
        this.actorName = clean(actorName);
    }

    public UUID victimId() {
        return victimId;
    }

    public String victimName() {
        return victimName;
    }

    public void setVictim(UUID victimId, String victimName) {
        this.victimId = victimId;
        this.victimName = victimName == null ? "" : victimName.trim();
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

    public long amountMinor() {
        return amountMinor;
    }

    public void setAmountMinor(long amountMinor) {
        this.amountMinor = Math.max(0L, amountMinor);
    }

    public String value() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value.trim();
    }

    public String reason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason == null ? "" : reason.trim();
    }

    public String assignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId == null ? "" : assignmentId.trim();
    }

    public List<String> escrowPayloads() {
        return escrowPayloads;
    }

    public boolean active(long nowMillis) {
        // Expiry is inclusive: with expiresMillis 1000 the sentence is active at 1000 and not at
        // 1001; since the setter clamps negatives to 0, such an expiry never runs out, and a
        // non-ACTIVE status ends the sentence at any time.
        return status == SentenceStatus.ACTIVE && (expiresMillis <= 0L || nowMillis <= expiresMillis);
    }

    CourtSentence copy() {
        // The id, caseId, target, type and createdMillis pass through the constructor again, which
        // leaves already cleaned values unchanged; every other field is assigned directly.
        CourtSentence copy = new CourtSentence(id, caseId, targetId, targetName, type, createdMillis);
        copy.status = status;
        copy.actorId = actorId;
        copy.actorName = actorName;
        copy.victimId = victimId;
        copy.victimName = victimName;
        copy.expiresMillis = expiresMillis;
        copy.amountMinor = amountMinor;
        copy.value = value;
        copy.reason = reason;
        copy.assignmentId = assignmentId;
        copy.escrowPayloads.addAll(escrowPayloads);
        return copy;
    }

    private static String clean(String value) {
        return value == null || value.isBlank() ? "unknown" : value.trim();
    }
}
