/*
 * Outcome of a bounty post attempt, carrying what PlayerBountyMessages needs to announce it.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.UUID;

record PlayerBountyPostResult(
        boolean success,
        String message,
        String contractId,
        PlayerBountyMode mode,
        UUID targetId,
        String targetName,
        long rewardMoneyMinor
) {
    static PlayerBountyPostResult success(String message, String contractId, PlayerBountyMode mode, UUID targetId, String targetName, long rewardMoneyMinor) {
        return new PlayerBountyPostResult(true, message, contractId, mode, targetId, targetName, rewardMoneyMinor);
    }

    static PlayerBountyPostResult failure(String message) {
        // A failure carries only its message; the other fields hold KILL, a null target id, empty
        // strings and zero, which describe no real bounty, so check success first.
        return new PlayerBountyPostResult(false, message, "", PlayerBountyMode.KILL, null, "", 0L);
    }
}
