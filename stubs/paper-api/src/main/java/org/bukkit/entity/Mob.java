// Stand-in of the Paper server API.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;

/**
 * Declares only some of Paper's Mob methods.
 */
public interface Mob extends LivingEntity
{
    Pathfinder getPathfinder();

    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    void setAware(boolean aware);

    void lookAt(Location location);
}
