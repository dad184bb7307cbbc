/*
 * Immutable snapshot of economy store counts and total player and bank supply in minor units, plus
 * duplicate names mapped to integers.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.Map;

public record EconomyAuditSummary(
        int playerAccounts,
        int bankAccounts,
        int transactionsRetained,
        int rewardCooldowns,
        int playerSettings,
        int worthEntries,
        long playerSupplyMinor,
        long bankSupplyMinor,
        Map<String, Integer> duplicateNames) {
}
