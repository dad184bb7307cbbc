// Stand-in of the Paper server API.
package org.bukkit.block;

import io.papermc.paper.block.TileStateInventoryHolder;
import org.bukkit.inventory.ItemStack;

public interface Jukebox extends TileStateInventoryHolder
{
    ItemStack getRecord();

    void setRecord(ItemStack record);
}
