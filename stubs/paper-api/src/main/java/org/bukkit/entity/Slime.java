// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface Slime extends Mob, Enemy
{
    int getSize();

    void setSize(int size);
}
