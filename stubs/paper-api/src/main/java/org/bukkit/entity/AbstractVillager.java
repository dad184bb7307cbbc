// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Merchant;

public interface AbstractVillager extends Breedable, NPC, InventoryHolder, Merchant
{
    /** The player trading with this villager, or null (declared on Merchant in the real API). */
    HumanEntity getTrader();
}
