/*
 * Reports that a player bought a shop reward, holding the buyer and the ShopReward. It is
 * synchronous and not Cancellable, and it holds no price or point balance of its own.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import dev.thunder.minecraftplugins.stormquests.ShopReward;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestShopPurchaseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ShopReward reward;

    /**
     * The player is held as a direct reference, not by UUID.
     */
    public StormQuestShopPurchaseEvent(Player player, ShopReward reward) {
        this.player = player;
        this.reward = reward;
    }

    public Player player() {
        return player;
    }

    public ShopReward reward() {
        return reward;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
