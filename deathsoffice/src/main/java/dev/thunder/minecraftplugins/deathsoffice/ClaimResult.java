/*
 * Outcome of a claim attempt, built through three factories that set the success and confirmation
 * flags consistently.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public record ClaimResult(boolean success, boolean confirmationRequired, String message, long feeMinor, int itemCount, int experience) {
    public static ClaimResult success(String message, long feeMinor, int itemCount, int experience) { return new ClaimResult(true, false, message, feeMinor, itemCount, experience); }
    /**
     * Neither succeeded nor failed: the claim waits for confirmation and carries the quoted fee
     * and counts.
     */
    public static ClaimResult confirmation(String message, long feeMinor, int itemCount, int experience) { return new ClaimResult(false, true, message, feeMinor, itemCount, experience); }
    /**
     * A failure always reports a zero fee, no items and no experience.
     */
    public static ClaimResult failure(String message) { return new ClaimResult(false, false, message, 0L, 0, 0); }
}
