// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile
{
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}
