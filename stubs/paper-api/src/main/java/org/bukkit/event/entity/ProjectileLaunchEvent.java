// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

public class ProjectileLaunchEvent extends EntitySpawnEvent
{
    public ProjectileLaunchEvent(Entity entity)
    {
        super(entity);
    }

    @Override
    public Projectile getEntity()
    {
        return (Projectile) entity;
    }
}
