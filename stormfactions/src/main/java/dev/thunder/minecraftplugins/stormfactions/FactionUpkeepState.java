/*
 * Mutable upkeep bookkeeping for a faction: last payment time, count of missed periods and a
 * vulnerable flag.
 */
package dev.thunder.minecraftplugins.stormfactions;

public final class FactionUpkeepState {
    private long lastPaidMillis;
    private int missedPeriods;
    private boolean vulnerable;

    public FactionUpkeepState(long lastPaidMillis, int missedPeriods, boolean vulnerable) {
        this.lastPaidMillis = lastPaidMillis;
        // Missed periods are clamped at zero here and in the setter, so -3 is stored as 0.
        this.missedPeriods = Math.max(0, missedPeriods);
        this.vulnerable = vulnerable;
    }

    public long lastPaidMillis() { return lastPaidMillis; }
    public void setLastPaidMillis(long lastPaidMillis) { this.lastPaidMillis = lastPaidMillis; }
    public int missedPeriods() { return missedPeriods; }
    public void setMissedPeriods(int missedPeriods) { this.missedPeriods = Math.max(0, missedPeriods); }
    public boolean vulnerable() { return vulnerable; }
    public void setVulnerable(boolean vulnerable) { this.vulnerable = vulnerable; }
}
