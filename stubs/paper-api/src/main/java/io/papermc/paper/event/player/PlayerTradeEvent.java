// Stand-in of the Paper server API.
package io.papermc.paper.event.player;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.MerchantRecipe;

/** A trade with a villager or wandering trader; it shares the handler list of PlayerPurchaseEvent. */
public class PlayerTradeEvent extends PlayerPurchaseEvent
{
    private final AbstractVillager villager;

    public PlayerTradeEvent(Player player, AbstractVillager villager, MerchantRecipe trade, boolean rewardExp, boolean increaseTradeUses)
    {
        super(player, trade, rewardExp, increaseTradeUses);
        this.villager = villager;
    }

    public AbstractVillager getVillager()
    {
        return villager;
    }
}
