/*
 * Side-effect-free predicates and arithmetic for villagers that pick up dropped items and take
 * them to a warehouse. They decide whether an item may be claimed, whether a villager may collect,
 * when a claim or carried cargo expires, when to deposit, and how to rank competing items. Callers
 * work out each flag first and pass in only booleans, numbers and timestamps.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.ResourceMode;

import java.util.Comparator;
import java.util.UUID;

/** Policy for collecting dropped resource items. */
final class ResourceCollectionRules {
    private ResourceCollectionRules() {
    }

    static boolean itemCollectible(boolean featureEnabled,
                                   boolean villageValid,
                                   boolean dead,
                                   boolean protectedSupport,
                                   boolean alreadyAssigned,
                                   boolean materialInResourceGroup,
                                   int ageTicks,
                                   long graceMillis) {
        // Ticks become milliseconds at 50 ms each, with a negative age treated as 0. For example,
        // 40 ticks is 2000 ms, which meets a 2000 ms grace.
        long ageMillis = Math.max(0L, ageTicks) * 50L;
        return featureEnabled
                && villageValid
                && !dead
                && !protectedSupport
                && !alreadyAssigned
                && materialInResourceGroup
                && ageMillis >= Math.max(0L, graceMillis);
    }

    /**
     * A villager qualifies only if every flag is in its allowed state; any other role, busy state
     * or hazard excludes it.
     */
    static boolean villagerEligible(boolean villageValid,
                                    boolean dead,
                                    boolean adult,
                                    boolean originAllowed,
                                    boolean hasBuildAssignment,
                                    boolean hasLogisticsRole,
                                    boolean inventoryDepositor,
                                    boolean sleeping,
                                    boolean trading,
                                    boolean inVehicle,
                                    boolean leashed,
                                    boolean unsafe,
                                    boolean inDangerCooldown,
                                    boolean hostileNearby) {
        return villageValid
                && !dead
                && adult
                && originAllowed
                && !hasBuildAssignment
                && !hasLogisticsRole
                && !inventoryDepositor
                && !sleeping
                && !trading
                && !inVehicle
                && !leashed
                && !unsafe
                && !inDangerCooldown
                && !hostileNearby;
    }

    static boolean assignmentExpired(long nowMillis, long assignedAtMillis, long timeoutMillis) {
        // A negative timeout counts as 0, so any non-negative elapsed time counts as expired.
        return nowMillis - assignedAtMillis >= Math.max(0L, timeoutMillis);
    }

    static boolean logisticsCollectionEnabledForMode(ResourceMode resources,
                                                     boolean collectWhenInfiniteResources) {
        // In INFINITE mode, collection happens only when it is switched on explicitly.
        return resources != ResourceMode.INFINITE || collectWhenInfiniteResources;
    }

    static boolean cargoExpired(long nowMillis, long acquiredAtMillis, long maximumAgeMillis) {
        // An acquired time of zero or less means no cargo timestamp, so such cargo never expires.
        return acquiredAtMillis > 0L && nowMillis - acquiredAtMillis >= Math.max(0L, maximumAgeMillis);
    }

    static boolean shouldDepositCargoOrInventory(int inventoryItemCount,
                                                 int cargoItemCount,
                                                 int minimumItemCount) {
        // Negative counts clamp to 0 and the threshold to at least 1, so empty hands never trigger
        // a deposit. For example, 3 in the inventory plus 2 as cargo meets a minimum of 5.
        return Math.max(0, inventoryItemCount) + Math.max(0, cargoItemCount) >= Math.max(1, minimumItemCount);
    }

    static int remainingAfterWarehouseDeposit(int originalAmount, int depositedAmount) {
        // The deposit is clamped to between 0 and the original amount: 10 with 15 deposited leaves
        // 0, and 10 with -4 deposited leaves 10.
        int safeOriginal = Math.max(0, originalAmount);
        int safeDeposited = Math.max(0, Math.min(safeOriginal, depositedAmount));
        return safeOriginal - safeDeposited;
    }

    /**
     * The largest shortage comes first, then the nearest item, then the item UUID, which breaks
     * ties so the order is total.
     */
    static Comparator<Candidate> candidatePriority() {
        return Comparator.comparingInt(Candidate::shortage)
                .reversed()
                .thenComparingDouble(Candidate::distanceSquared)
                .thenComparing(Candidate::itemId);
    }

    record Candidate(UUID itemId, String group, int shortage, double distanceSquared) {
    }
}
