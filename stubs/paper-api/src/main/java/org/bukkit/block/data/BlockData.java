// Stand-in of the Paper server API.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData extends Cloneable
{
    Material getMaterial();

    String getAsString();

    String getAsString(boolean hideUnspecified);

    boolean isFaceSturdy(BlockFace face, BlockSupport support);

    BlockData clone();
}
