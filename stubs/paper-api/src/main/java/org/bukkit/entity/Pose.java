// Stand-in of the Paper server API.
package org.bukkit.entity;

public enum Pose
{
    STANDING, SWIMMING
}
