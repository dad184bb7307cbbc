// Stand-in of the Paper server API.
package org.bukkit;

public enum TreeType
{
    TREE,
    BIG_TREE,
    RED_MUSHROOM,
    BROWN_MUSHROOM;
}
