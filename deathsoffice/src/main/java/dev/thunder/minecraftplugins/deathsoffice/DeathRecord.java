/*
 * Mutable state of one death: who died, where, when, whether it is an active grave or held at the
 * office, the grave expiry, stored experience and captured items. The constructor and setters turn
 * a null name into an empty string, a null status into OFFICE and negative experience into zero.
 * The constructor also takes its own copy of the item list.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DeathRecord {
    private final UUID id;
    private final UUID playerId;
    private String playerName;
    private DeathRecordStatus status;
    private final LocationSnapshot deathLocation;
    private final LocationSnapshot graveLocation;
    private final long createdMillis;
    private long graveExpiresMillis;
    private int storedExperience;
    private final List<DeathItemRecord> items;

    public DeathRecord(UUID id, UUID playerId, String playerName, DeathRecordStatus status, LocationSnapshot deathLocation,
                       LocationSnapshot graveLocation, long createdMillis, long graveExpiresMillis, int storedExperience,
                       List<DeathItemRecord> items) {
        this.id = id;
        this.playerId = playerId;
        this.playerName = playerName == null ? "" : playerName;
        this.status = status == null ? DeathRecordStatus.OFFICE : status;
        this.deathLocation = deathLocation;
        this.graveLocation = graveLocation;
        this.createdMillis = createdMillis;
        this.graveExpiresMillis = graveExpiresMillis;
        this.storedExperience = Math.max(0, storedExperience);
        // Copying keeps the caller's list unshared; a null list becomes empty.
        this.items = new ArrayList<>(items == null ? List.of() : items);
    }

    public UUID id() { return id; }
    public UUID playerId() { return playerId; }
    public String playerName() { return playerName; }
    public void setPlayerName(String playerName) { this.playerName = playerName == null ? "" : playerName; }
    public DeathRecordStatus status() { return status; }
    public void setStatus(DeathRecordStatus status) { this.status = status == null ? DeathRecordStatus.OFFICE : status; }
    public LocationSnapshot deathLocation() { return deathLocation; }
    public LocationSnapshot graveLocation() { return graveLocation; }
    public long createdMillis() { return createdMillis; }
    public long graveExpiresMillis() { return graveExpiresMillis; }
    public void setGraveExpiresMillis(long graveExpiresMillis) { this.graveExpiresMillis = graveExpiresMillis; }
    public int storedExperience() { return storedExperience; }
    public void setStoredExperience(int storedExperience) { this.storedExperience = Math.max(0, storedExperience); }
    /**
     * Returns the live list, so changes made through it change this record.
     */
    public List<DeathItemRecord> items() { return items; }
    public long totalValueMinor() {
        long total = 0L;
        for (DeathItemRecord item : items) {
            // Saturates at Long.MAX_VALUE instead of wrapping. Unlike the fee calculation,
            // negative stack values are not clamped here.
            total = SaturatingMath.add(total, item.stackValueMinor());
        }
        return total;
    }
    /**
     * Empty means no items and no positive experience.
     */
    public boolean empty() { return items.isEmpty() && storedExperience <= 0; }
    /**
     * The copy gets its own item list but shares the immutable item records and the location
     * objects.
     */
    public DeathRecord copy() { return new DeathRecord(id, playerId, playerName, status, deathLocation, graveLocation, createdMillis, graveExpiresMillis, storedExperience, items); }
}
