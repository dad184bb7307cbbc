// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public interface TileState extends BlockState
{
    PersistentDataContainer getPersistentDataContainer();
}
