// Stand-in of the Paper server API.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

public interface Door extends Bisected, Directional, Openable
{
}
