// Stand-in of the Paper server API.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WeatherEvent extends Event
{
    private final World world;

    public WeatherEvent(World world)
    {
        super();
        this.world = world;
    }

    public World getWorld()
    {
        return world;
    }
}
