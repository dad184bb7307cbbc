// Stand-in of the Paper server API.
package org.bukkit;

public interface Raid
{
    Location getLocation();
}
