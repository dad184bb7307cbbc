// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity
{
    ProjectileSource getShooter();

    void setShooter(ProjectileSource source);
}
