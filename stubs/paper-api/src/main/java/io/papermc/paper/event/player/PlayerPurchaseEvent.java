// Stand-in of the Paper server API.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.MerchantRecipe;

public class PlayerPurchaseEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Final here with no setter; Paper's event lets a listener replace the trade through setTrade.
     */
    private final MerchantRecipe trade;
    private boolean rewardExp;
    private boolean increaseTradeUses;
    private boolean cancelled;

    public PlayerPurchaseEvent(Player player, MerchantRecipe trade, boolean rewardExp, boolean increaseTradeUses)
    {
        super(player);
        this.trade = trade;
        this.rewardExp = rewardExp;
        this.increaseTradeUses = increaseTradeUses;
    }

    public MerchantRecipe getTrade()
    {
        return trade;
    }

    public boolean isRewardingExp()
    {
        return rewardExp;
    }

    public void setRewardExp(boolean rewardExp)
    {
        this.rewardExp = rewardExp;
    }

    public boolean willIncreaseTradeUses()
    {
        return increaseTradeUses;
    }

    public void setIncreaseTradeUses(boolean increaseTradeUses)
    {
        this.increaseTradeUses = increaseTradeUses;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
