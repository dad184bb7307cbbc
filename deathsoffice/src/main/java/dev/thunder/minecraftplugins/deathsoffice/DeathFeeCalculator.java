/*
 * Computes claim fees and coffer credits in minor currency units from basis-point rates, where
 * 10000 is 100%. Results are rounded up, and sums saturate at Long.MAX_VALUE instead of
 * overflowing.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.Collection;

public final class DeathFeeCalculator {
    private DeathFeeCalculator() {
    }

    public static long fee(Collection<DeathItemRecord> items, ClaimMode mode, DeathsOfficeSettings.Fees settings) {
        long total = 0L;
        int basisPoints = mode == ClaimMode.GRAVE ? settings.graveFeeBasisPoints() : settings.officeFeeBasisPoints();
        for (DeathItemRecord item : items) {
            // Negative stack values are treated as zero, so they never reduce the fee.
            long stackValue = Math.max(0L, item.stackValueMinor());
            // Each stack is charged on its own, and stacks below the free threshold cost nothing.
            // For example, a stack worth 10000 at 250 bps adds 250.
            if (stackValue >= settings.freeValueThresholdMinor() && basisPoints > 0) {
                total = SaturatingMath.add(total, basisPointCeil(stackValue, basisPoints));
            }
        }
        return total;
    }

    public static long cofferCredit(long valueMinor, DeathsOfficeSettings.Fees settings) {
        if (valueMinor < settings.cofferMinValueMinor()) {
            return 0L;
        }
        return basisPointCeil(valueMinor, settings.cofferValueBasisPoints());
    }

    // value * basisPoints / 10000, rounded up; saturates at Long.MAX_VALUE
    private static long basisPointCeil(long value, int basisPoints) {
        long product = SaturatingMath.multiply(value, basisPoints);
        if (product == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Adding 9999 before dividing rounds up. For 101 at 100 bps, the product 10100 gives
        // (10100+9999)/10000 = 2.
        return (product + 9_999L) / 10_000L;
    }
}
