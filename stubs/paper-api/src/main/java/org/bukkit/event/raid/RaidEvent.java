// Stand-in of the Paper server API.
package org.bukkit.event.raid;

import org.bukkit.Raid;
import org.bukkit.World;
import org.bukkit.event.world.WorldEvent;

public abstract class RaidEvent extends WorldEvent
{
    private final Raid raid;

    public RaidEvent(Raid raid, World world)
    {
        super(world);
        this.raid = raid;
    }

    public Raid getRaid()
    {
        return raid;
    }
}
