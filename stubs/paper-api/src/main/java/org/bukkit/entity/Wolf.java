// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface Wolf extends Tameable, Sittable
{
    void setAngry(boolean angry);
}
