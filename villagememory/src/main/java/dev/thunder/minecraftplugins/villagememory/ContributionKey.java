/*
 * Identifies one contribution tally by village, player, action and day key.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.UUID;

public record ContributionKey(String villageId, UUID playerId, String action, String dayKey) {
}
