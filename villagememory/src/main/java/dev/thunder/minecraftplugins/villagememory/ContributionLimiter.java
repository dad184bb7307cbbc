/*
 * Caps credit at a limit: with 7 already credited, 5 requested and a cap of 10, it allows 3; a
 * request or cap of zero or less allows 0.
 */
package dev.thunder.minecraftplugins.villagememory;

public final class ContributionLimiter {
    private ContributionLimiter() {
    }

    public static int allowedAmount(int alreadyCredited, int requestedAmount, int cap) {
        if (requestedAmount <= 0 || cap <= 0 || alreadyCredited >= cap) {
            return 0;
        }
        return Math.min(requestedAmount, cap - alreadyCredited);
    }
}
