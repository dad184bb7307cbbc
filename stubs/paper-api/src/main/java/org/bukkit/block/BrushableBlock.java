// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface BrushableBlock extends TileState
{
    ItemStack getItem();

    void setItem(ItemStack item);
}
