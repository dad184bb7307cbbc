// Stand-in of the Paper server API.
package org.bukkit.block;

public interface BrewingStand extends Container
{
}
