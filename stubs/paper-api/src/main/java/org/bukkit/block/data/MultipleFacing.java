// Stand-in of the Paper server API.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData
{
    boolean hasFace(BlockFace face);

    void setFace(BlockFace face, boolean has);
}
