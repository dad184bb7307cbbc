/*
 * Small decisions for leashing a villager to home: whether water may be crossed, how long a
 * crossing lasts, and when a water rescue may wait.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class IdleHomeLeashRules {
    private IdleHomeLeashRules() {
    }

    static boolean canUseWaterCrossing(boolean configured, boolean waterBetweenVillagerAndHome) {
        return configured && waterBetweenVillagerAndHome;
    }

    /**
     * A null expiry means no crossing, and at the expiry instant the crossing is already over.
     */
    static boolean crossingActive(long nowMillis, Long expiresAt) {
        return expiresAt != null && nowMillis < expiresAt;
    }

    /**
     * Takes the larger of the maximum and ten refreshes, and at least ten seconds. A 500 ms
     * refresh with an 8000 ms maximum gives max(8000, max(10000, 5000)) = 10000 ms.
     */
    static long crossingExpiryMillis(long nowMillis, long pathRefreshMillis, long maximumDurationMillis) {
        return nowMillis + Math.max(maximumDurationMillis, Math.max(10_000L, pathRefreshMillis * 10L));
    }

    /**
     * A villager-owned vehicle always allows waiting. Otherwise air must exceed half the maximum,
     * so 150 of 300 fails, and a maximum of zero or less skips the air test.
     */
    static boolean canDelayUnsafeWaterRescue(
            boolean configured,
            boolean waterAtVillager,
            boolean vehicleOwnedByVillager,
            boolean assignedWorksiteWorker,
            boolean nearKnownVillage,
            boolean hostileNearby,
            int remainingAir,
            int maximumAir) {
        if (vehicleOwnedByVillager) {
            return true;
        }
        return configured
                && waterAtVillager
                && !assignedWorksiteWorker
                && nearKnownVillage
                && !hostileNearby
                && (maximumAir <= 0 || remainingAir > maximumAir / 2);
    }
}
