// Stand-in of the Paper server API.
package org.bukkit;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator, AnimalTamer
{
    boolean isOnline();

    Player getPlayer();

    /** Where the player is, or was last seen. */
    Location getLocation();
}
