/*
 * Immutable owner record for one claimed chunk: the chunk key, the owner kind, the owning faction
 * id, the player who claimed it and the claim time.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public final class FactionClaim {
    private final ClaimKey key;
    private final ClaimOwnerType ownerType;
    /**
     * Stored as given; nothing here checks it against ownerType.
     */
    private final UUID factionId;
    private final UUID actorId;
    private final long claimedMillis;

    public FactionClaim(ClaimKey key, ClaimOwnerType ownerType, UUID factionId, UUID actorId, long claimedMillis) {
        this.key = key;
        this.ownerType = ownerType;
        this.factionId = factionId;
        this.actorId = actorId;
        this.claimedMillis = claimedMillis;
    }

    public ClaimKey key() { return key; }
    public ClaimOwnerType ownerType() { return ownerType; }
    public UUID factionId() { return factionId; }
    public UUID actorId() { return actorId; }
    public long claimedMillis() { return claimedMillis; }
}
