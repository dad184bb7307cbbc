// Stand-in of the Paper server API.
package io.papermc.paper.block;

import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface TileStateInventoryHolder extends TileState, InventoryHolder
{
    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
