/*
 * Mutable state of a recurring transfer of a material group from a source village to a destination
 * village, with an amount, a price in minor units and a run interval. The constructor applies
 * floors to amount, price and interval and schedules the first run one interval after nowMillis.
 * Most setters reapply the same floors and call touch, which stamps updatedMillis with the system
 * clock. setCreatedMillis and setUpdatedMillis do not call touch, so stored timestamps can be
 * restored. When rebuilding a route, call setUpdatedMillis last, or a later touching setter will
 * overwrite it. The copy constructor duplicates every field, including lastResult.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.UUID;

public final class VillageTradeRoute {
    private final UUID id;
    private final String sourceVillageId;
    private final String destinationVillageId;
    private final String materialGroup;
    private int amount;
    private long priceMinor;
    private long intervalMillis;
    private long nextRunMillis;
    private boolean enabled;
    private long createdMillis;
    private long updatedMillis;
    /**
     * Starts empty instead of null, and setLastResult keeps it non-null.
     */
    private String lastResult = "";

    public VillageTradeRoute(UUID id, String sourceVillageId, String destinationVillageId, String materialGroup,
            int amount, long priceMinor, long intervalMillis, long nowMillis) {
        this.id = id;
        this.sourceVillageId = sourceVillageId;
        this.destinationVillageId = destinationVillageId;
        this.materialGroup = materialGroup;
        this.amount = Math.max(1, amount);
        this.priceMinor = Math.max(1L, priceMinor);
        // The interval has a floor of one minute, so 30,000 ms becomes 60,000 ms.
        this.intervalMillis = Math.max(60_000L, intervalMillis);
        // Uses the clamped interval, so with a 30,000 ms request the first run falls at nowMillis
        // + 60,000.
        this.nextRunMillis = nowMillis + this.intervalMillis;
        this.enabled = true;
        this.createdMillis = nowMillis;
        this.updatedMillis = nowMillis;
    }

    /**
     * Copies every field directly without the floors or touch, so the copy keeps the original's
     * updatedMillis.
     */
    public VillageTradeRoute(VillageTradeRoute other) {
        this.id = other.id;
        this.sourceVillageId = other.sourceVillageId;
        this.destinationVillageId = other.destinationVillageId;
        this.materialGroup = other.materialGroup;
        this.amount = other.amount;
        this.priceMinor = other.priceMinor;
        this.intervalMillis = other.intervalMillis;
        this.nextRunMillis = other.nextRunMillis;
        this.enabled = other.enabled;
        this.createdMillis = other.createdMillis;
        this.updatedMillis = other.updatedMillis;
        this.lastResult = other.lastResult;
    }

    public UUID id() {
        return id;
    }

    public String sourceVillageId() {
        return sourceVillageId;
    }

    public String destinationVillageId() {
        return destinationVillageId;
    }

    public String materialGroup() {
        return materialGroup;
    }

    public int amount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = Math.max(1, amount);
        touch();
    }

    public long priceMinor() {
        return priceMinor;
    }

    public void setPriceMinor(long priceMinor) {
        this.priceMinor = Math.max(1L, priceMinor);
        touch();
    }

    public long intervalMillis() {
        return intervalMillis;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = Math.max(60_000L, intervalMillis);
        touch();
    }

    public long nextRunMillis() {
        return nextRunMillis;
    }

    public void setNextRunMillis(long nextRunMillis) {
        // Only floors the value at 0. A time in the past is accepted as is, and the route is
        // simply due at once.
        this.nextRunMillis = Math.max(0L, nextRunMillis);
        touch();
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        touch();
    }

    public long createdMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = Math.max(0L, createdMillis);
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    /**
     * Does not call touch, so a loaded timestamp stays as given.
     */
    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = Math.max(0L, updatedMillis);
    }

    public String lastResult() {
        return lastResult;
    }

    public void setLastResult(String lastResult) {
        this.lastResult = lastResult == null ? "" : lastResult;
        touch();
    }

    private void touch() {
        // Uses the wall clock, not a caller-supplied time, unlike the constructor's nowMillis.
        updatedMillis = System.currentTimeMillis();
    }
}
