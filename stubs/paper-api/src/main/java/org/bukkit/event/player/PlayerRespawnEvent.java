// Stand-in of the Paper server API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent
{
    private static final HandlerList HANDLERS = new HandlerList();
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player)
    {
        super(player);
    }

    public Location getRespawnLocation()
    {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation)
    {
        // Takes null here and the field starts null; Bukkit rejects a null location or world.
        this.respawnLocation = respawnLocation;
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
