// Stand-in of the Paper server API.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class LightningStrikeEvent extends WeatherEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final LightningStrike lightning;
    private boolean cancelled;

    /**
     * Keeps no cause, while Bukkit's two-argument constructor sets its cause to UNKNOWN.
     */
    public LightningStrikeEvent(World world, LightningStrike lightning)
    {
        super(world);
        this.lightning = lightning;
    }

    public LightningStrike getLightning()
    {
        return lightning;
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
}
