// Stand-in of the Paper server API.
package org.bukkit;

public enum FluidCollisionMode
{
    NEVER;
}
