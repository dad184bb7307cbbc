// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface Explosive extends Entity
{
    void setYield(float yield);
}
