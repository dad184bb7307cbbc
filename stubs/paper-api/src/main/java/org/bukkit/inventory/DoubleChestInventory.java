// Stand-in of the Paper server API.
package org.bukkit.inventory;

import org.bukkit.block.DoubleChest;

/** The inventory of a double chest: the left side's slots first, then the right side's. */
public interface DoubleChestInventory extends Inventory
{
    Inventory getLeftSide();

    @Override
    DoubleChest getHolder();
}
