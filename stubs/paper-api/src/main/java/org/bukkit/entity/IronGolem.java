// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface IronGolem extends Golem
{
    void setPlayerCreated(boolean playerCreated);
}
