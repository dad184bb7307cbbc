// Stand-in of the Paper server API.
package org.bukkit.block;

public enum BlockSupport
{
    CENTER;
}
