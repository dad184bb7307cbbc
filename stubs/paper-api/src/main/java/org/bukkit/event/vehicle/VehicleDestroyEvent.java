// Stand-in of the Paper server API.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A vehicle is destroyed; the attacker is the entity that destroyed it, or null. */
public class VehicleDestroyEvent extends VehicleEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity attacker;
    private boolean cancelled;

    public VehicleDestroyEvent(Vehicle vehicle, Entity attacker)
    {
        super(vehicle);
        this.attacker = attacker;
    }

    public Entity getAttacker()
    {
        return attacker;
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
