// Stand-in of the Paper server API.
package org.bukkit.block;

public interface Lidded
{
    boolean isOpen();

    void open();

    void close();
}
