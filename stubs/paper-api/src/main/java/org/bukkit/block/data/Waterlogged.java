// Stand-in of the Paper server API.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData
{
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
