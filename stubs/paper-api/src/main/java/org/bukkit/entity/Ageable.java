// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface Ageable extends Creature
{
    boolean isAdult();

    void setAdult();
}
