// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface TNTPrimed extends Explosive
{
    void setFuseTicks(int fuseTicks);

    Entity getSource();

    void setSource(Entity source);
}
