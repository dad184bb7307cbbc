// Stand-in of the Paper server API.
package io.papermc.paper.event.player;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.MerchantRecipe;

public class PlayerTradeEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final AbstractVillager villager;
    private final MerchantRecipe trade;
    private boolean cancelled;

    public PlayerTradeEvent(Player player, AbstractVillager villager, MerchantRecipe trade)
    {
        super(player);
        this.villager = villager;
        this.trade = trade;
    }

    public AbstractVillager getVillager()
    {
        return villager;
    }

    public MerchantRecipe getTrade()
    {
        return trade;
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
