/*
 * Outcome of a reputation action. failure() carries only the message, with zero amounts and the
 * NEUTRAL tier.
 */
package dev.thunder.minecraftplugins.villagepolitics;

public record ActionResult(
        boolean success,
        String message,
        int appliedAmount,
        int newReputation,
        ReputationTier newTier
) {
    public static ActionResult failure(String message) {
        return new ActionResult(false, message, 0, 0, ReputationTier.NEUTRAL);
    }
}
