/*
 * Holds one mutable politics event for a village, optionally paired with a second village, and
 * tracks progress toward a target between a start time and an expiry time. After construction only
 * the status, the progress and the generated quest id change; every other field stays fixed.
 * Callers read the event through its accessors or take an immutable PoliticsEventView from view().
 * The copy constructor gives a separate instance whose later changes do not reach the source.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.UUID;

public final class PoliticsEvent {
    private final UUID id;
    private final PoliticsEventType type;
    private PoliticsEventStatus status;
    private final String villageId;
    private final String otherVillageId;
    private double progress;
    private final double target;
    private final long startedMillis;
    private final long expiresMillis;
    private String generatedQuestId;

    public PoliticsEvent(UUID id,
                         PoliticsEventType type,
                         PoliticsEventStatus status,
                         String villageId,
                         String otherVillageId,
                         double progress,
                         double target,
                         long startedMillis,
                         long expiresMillis,
                         String generatedQuestId) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.villageId = villageId;
        // Null other-village and quest ids become empty strings, here and in setGeneratedQuestId,
        // so those accessors never return null.
        this.otherVillageId = otherVillageId == null ? "" : otherVillageId;
        this.progress = progress;
        this.target = target;
        this.startedMillis = startedMillis;
        this.expiresMillis = expiresMillis;
        this.generatedQuestId = generatedQuestId == null ? "" : generatedQuestId;
    }

    public PoliticsEvent(PoliticsEvent other) {
        id = other.id;
        type = other.type;
        status = other.status;
        villageId = other.villageId;
        otherVillageId = other.otherVillageId;
        progress = other.progress;
        target = other.target;
        startedMillis = other.startedMillis;
        expiresMillis = other.expiresMillis;
        generatedQuestId = other.generatedQuestId;
    }

    public UUID id() {
        return id;
    }

    public PoliticsEventType type() {
        return type;
    }

    public PoliticsEventStatus status() {
        return status;
    }

    public void setStatus(PoliticsEventStatus status) {
        this.status = status;
    }

    public String villageId() {
        return villageId;
    }

    public String otherVillageId() {
        return otherVillageId;
    }

    public double progress() {
        return progress;
    }

    public void addProgress(double amount) {
        // Progress is floored at zero, so 3 plus -5 gives 0, and it is not capped at the target.
        progress = Math.max(0D, progress + amount);
    }

    public double target() {
        return target;
    }

    public long startedMillis() {
        return startedMillis;
    }

    public long expiresMillis() {
        return expiresMillis;
    }

    public String generatedQuestId() {
        return generatedQuestId;
    }

    public void setGeneratedQuestId(String generatedQuestId) {
        this.generatedQuestId = generatedQuestId == null ? "" : generatedQuestId;
    }

    public boolean active() {
        return status == PoliticsEventStatus.ACTIVE;
    }

    public boolean expired(long now) {
        // An expiry of zero or less means there is no deadline. With expiresMillis 1000, now 999
        // gives false and now 1000 gives true, and an event that is not ACTIVE is never expired.
        return active() && expiresMillis > 0L && now >= expiresMillis;
    }

    public PoliticsEventView view() {
        return new PoliticsEventView(id, type, status, villageId, otherVillageId, progress, target, startedMillis, expiresMillis, generatedQuestId);
    }
}
