/*
 * A priced claim: the record, the mode, the items split into claimable and remaining, the
 * experience to return and the fee.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.List;

public record ClaimQuote(DeathRecord record, ClaimMode mode, List<DeathItemRecord> claimableItems, List<DeathItemRecord> remainingItems,
                         int claimableExperience, long feeMinor) {
    public boolean empty() { return claimableItems.isEmpty() && claimableExperience <= 0; }
}
