/*
 * Per-member state held in a faction's member map: id, display name, rank, join time and last-seen
 * time. The name is kept non-blank and trimmed.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

public final class FactionMember {
    private final UUID uuid;
    private String name;
    private FactionRank rank;
    private final long joinedMillis;
    private long lastSeenMillis;

    public FactionMember(UUID uuid, String name, FactionRank rank, long joinedMillis, long lastSeenMillis) {
        this.uuid = uuid;
        // A null or blank name is stored as "Unknown"; otherwise the name is trimmed.
        this.name = cleanName(name);
        this.rank = rank;
        this.joinedMillis = joinedMillis;
        this.lastSeenMillis = lastSeenMillis;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    /**
     * Null or blank input is ignored, so an existing name is kept rather than replaced. Other
     * input is trimmed, so " Bob " is stored as "Bob".
     */
    public void updateName(String name) { if (name != null && !name.isBlank()) this.name = name.trim(); }
    public FactionRank rank() { return rank; }
    public void setRank(FactionRank rank) { this.rank = rank; }
    public long joinedMillis() { return joinedMillis; }
    public long lastSeenMillis() { return lastSeenMillis; }
    public void setLastSeenMillis(long lastSeenMillis) { this.lastSeenMillis = lastSeenMillis; }

    private static String cleanName(String name) {
        return name == null || name.isBlank() ? "Unknown" : name.trim();
    }
}
