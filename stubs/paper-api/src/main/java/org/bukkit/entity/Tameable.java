// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface Tameable extends Animals
{
    void setTamed(boolean tame);

    AnimalTamer getOwner();

    void setOwner(AnimalTamer tamer);

    boolean isTamed();
}
