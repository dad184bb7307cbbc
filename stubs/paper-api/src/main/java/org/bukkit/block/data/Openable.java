// Stand-in of the Paper server API.
package org.bukkit.block.data;

public interface Openable extends BlockData
{
    boolean isOpen();

    void setOpen(boolean open);
}
