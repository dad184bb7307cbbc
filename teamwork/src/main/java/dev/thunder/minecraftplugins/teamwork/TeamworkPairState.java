/*
 * A mutable, package-private holder for one pair's millisecond timestamps and two int counters.
 * Each value has a same-named getter with no arguments and a setter with one argument. The setters
 * perform no checks, so callers must keep the values in sensible ranges and in a consistent order.
 */
package dev.thunder.minecraftplugins.teamwork;

final class TeamworkPairState {

    /**
     * No field has an initializer, so each starts at zero, and a timestamp that has never been set
     * reads as the Unix epoch.
     */
    private long nearbySinceMillis;
    private long lastNearbyMillis;
    private long blockedUntilMillis;
    private long firstLastActivityMillis;
    private long secondLastActivityMillis;
    /**
     * The two gain fields are only stored and returned here; any window length or cap is applied
     * by the callers.
     */
    private long gainWindowStartedMillis;
    private int gainThisWindow;
    private int trustScore;

    long nearbySinceMillis() {
        return nearbySinceMillis;
    }

    void nearbySinceMillis(long nearbySinceMillis) {
        this.nearbySinceMillis = nearbySinceMillis;
    }

    long lastNearbyMillis() {
        return lastNearbyMillis;
    }

    void lastNearbyMillis(long lastNearbyMillis) {
        this.lastNearbyMillis = lastNearbyMillis;
    }

    long blockedUntilMillis() {
        return blockedUntilMillis;
    }

    void blockedUntilMillis(long blockedUntilMillis) {
        this.blockedUntilMillis = blockedUntilMillis;
    }

    long firstLastActivityMillis() {
        return firstLastActivityMillis;
    }

    void firstLastActivityMillis(long firstLastActivityMillis) {
        this.firstLastActivityMillis = firstLastActivityMillis;
    }

    long secondLastActivityMillis() {
        return secondLastActivityMillis;
    }

    void secondLastActivityMillis(long secondLastActivityMillis) {
        this.secondLastActivityMillis = secondLastActivityMillis;
    }

    long gainWindowStartedMillis() {
        return gainWindowStartedMillis;
    }

    void gainWindowStartedMillis(long gainWindowStartedMillis) {
        this.gainWindowStartedMillis = gainWindowStartedMillis;
    }

    int gainThisWindow() {
        return gainThisWindow;
    }

    void gainThisWindow(int gainThisWindow) {
        this.gainThisWindow = gainThisWindow;
    }

    int trustScore() {
        return trustScore;
    }

    /**
     * Any int is accepted, including negative values, without clamping.
     */
    void trustScore(int trustScore) {
        this.trustScore = trustScore;
    }
}
