/*
 * Records one reward purchase; key joins player, reward id and time with colons.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.UUID;

public record PurchaseRecord(UUID playerId, String rewardId, long purchasedMillis) {
    public String key() {
        return playerId + ":" + rewardId + ":" + purchasedMillis;
    }
}
