// Stand-in of the Paper server API.
package org.bukkit.block;

public interface Furnace extends Container
{
}
