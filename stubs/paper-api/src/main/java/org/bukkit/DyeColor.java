// Stand-in of the Paper server API.
package org.bukkit;

public enum DyeColor
{
    WHITE,
    LIME,
    RED,
    BLACK;
}
