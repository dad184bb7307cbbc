// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory; each side is the chest of its half. */
public class DoubleChest implements InventoryHolder
{
    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory chest)
    {
        this.inventory = chest;
    }

    @Override
    public Inventory getInventory()
    {
        return inventory;
    }

    public InventoryHolder getLeftSide()
    {
        return inventory.getLeftSide().getHolder();
    }
}
