/*
 * Holds one discipline action against a target player, with its actor, reason and timestamps fixed
 * at construction and only the active flag mutable. Whether it is still in force is derived from
 * that flag together with the expiry time, so a record whose time has passed reads as inactive
 * without anyone calling deactivate.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.UUID;

/** Active or historical discipline action. */
public final class PunishmentRecord {
    private final UUID id;
    private final PunishmentType type;
    private final UUID targetId;
    private final String targetName;
    private final UUID actorId;
    private final String actorName;
    private final String reason;
    private final long createdMillis;
    private final long expiresMillis;
    private boolean active;

    public PunishmentRecord(UUID id, PunishmentType type, UUID targetId, String targetName, UUID actorId,
                            String actorName, String reason, long createdMillis, long expiresMillis, boolean active) {
        this.id = id;
        this.type = type;
        this.targetId = targetId;
        this.targetName = targetName;
        this.actorId = actorId;
        this.actorName = actorName;
        this.reason = reason;
        this.createdMillis = createdMillis;
        this.expiresMillis = expiresMillis;
        this.active = active;
    }

    public UUID id() { return id; }
    public PunishmentType type() { return type; }
    public UUID targetId() { return targetId; }
    public String targetName() { return targetName; }
    public UUID actorId() { return actorId; }
    public String actorName() { return actorName; }
    public String reason() { return reason; }
    public long createdMillis() { return createdMillis; }
    public long expiresMillis() { return expiresMillis; }
    /**
     * True only while the stored flag is set and the record has not lapsed at the current clock
     * time.
     */
    public boolean active() { return active && !expired(System.currentTimeMillis()); }
    /**
     * A non-positive expiresMillis means permanent. Otherwise expiry is inclusive: expires 5000
     * with now 5000 is expired.
     */
    public boolean expired(long nowMillis) { return expiresMillis > 0 && expiresMillis <= nowMillis; }

    /** Marks this punishment as no longer enforceable. */
    public void deactivate() { active = false; }
}
