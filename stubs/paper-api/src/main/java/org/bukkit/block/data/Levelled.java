// Stand-in of the Paper server API.
package org.bukkit.block.data;

public interface Levelled extends BlockData
{
    int getLevel();

    void setLevel(int level);

    int getMaximumLevel();
}
