/*
 * Quest point balance for one player, tracking available points, total points ever granted and
 * points spent. Setters clamp their value at zero, and grant, spend and revoke treat negative
 * amounts as zero.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.UUID;

public final class PointAccount {
    private final UUID playerId;
    private int available;
    private int lifetime;
    private int spent;

    public PointAccount(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID playerId() {
        return playerId;
    }

    public int available() {
        return available;
    }

    public int lifetime() {
        return lifetime;
    }

    public int spent() {
        return spent;
    }

    public void setAvailable(int available) {
        this.available = Math.max(0, available);
    }

    public void setLifetime(int lifetime) {
        this.lifetime = Math.max(0, lifetime);
    }

    public void setSpent(int spent) {
        this.spent = Math.max(0, spent);
    }

    /**
     * Raises both available and lifetime, and a negative amount becomes zero, so grant never
     * deducts.
     */
    public void grant(int amount) {
        int safeAmount = Math.max(0, amount);
        this.available += safeAmount;
        this.lifetime += safeAmount;
    }

    /**
     * All or nothing: with 5 available, spend(8) returns false and changes nothing, while spend(3)
     * leaves 2 available and adds 3 to spent.
     */
    public boolean spend(int amount) {
        int safeAmount = Math.max(0, amount);
        if (available < safeAmount) {
            return false;
        }
        available -= safeAmount;
        spent += safeAmount;
        return true;
    }

    // Removes points without counting them as spent.
    public boolean revoke(int amount) {
        // Uses the same balance rule as spend and leaves lifetime untouched as well.
        int safeAmount = Math.max(0, amount);
        if (available < safeAmount) {
            return false;
        }
        available -= safeAmount;
        return true;
    }
}
