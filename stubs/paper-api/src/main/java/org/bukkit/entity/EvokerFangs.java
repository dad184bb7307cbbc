// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface EvokerFangs extends Entity
{
    LivingEntity getOwner();

    void setOwner(LivingEntity owner);
}
