// Stand-in of the Paper server API.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event
{
    private final Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle)
    {
        super();
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle()
    {
        return vehicle;
    }
}
