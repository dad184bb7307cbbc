// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.Material;

public interface DecoratedPot extends TileState
{
    Material getSherd(Side side);

    void setSherd(Side side, Material sherd);

    enum Side
    {
        BACK,
        LEFT,
        RIGHT,
        FRONT
    }
}
