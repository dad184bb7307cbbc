// Stand-in of the Paper server API.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder
{
    void stopPathfinding();

    PathResult findPath(Location location);

    boolean moveTo(Location location, double speed);

    boolean moveTo(PathResult path, double speed);

    void setCanOpenDoors(boolean canOpenDoors);

    void setCanPassDoors(boolean canPassDoors);

    void setCanFloat(boolean canFloat);

    /**
     * Empty here; Paper's PathResult exposes the path's points.
     */
    interface PathResult
    {
    }
}
