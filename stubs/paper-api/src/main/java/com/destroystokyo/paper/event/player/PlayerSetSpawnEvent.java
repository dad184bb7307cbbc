// Stand-in of the Paper server API.
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A player's respawn point is about to be set (by a bed, ...). */
public class PlayerSetSpawnEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Cause cause;

    private final Location location;

    private boolean cancelled;

    public PlayerSetSpawnEvent(Player player, Cause cause, Location location)
    {
        super(player);
        this.cause = cause;
        this.location = location;
    }

    public Cause getCause()
    {
        return cause;
    }

    public Location getLocation()
    {
        return location;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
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

    /**
     * Only BED here; Paper also lists respawn anchor, command, plugin and other causes.
     */
    public enum Cause
    {
        BED
    }
}
