// Stand-in of the Paper server API.
package org.bukkit.block;

import io.papermc.paper.block.TileStateInventoryHolder;

public interface Container extends TileStateInventoryHolder
{
}
