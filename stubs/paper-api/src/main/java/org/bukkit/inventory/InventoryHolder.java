// Stand-in of the Paper server API.
package org.bukkit.inventory;

public interface InventoryHolder
{
    Inventory getInventory();
}
