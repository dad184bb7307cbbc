// Stand-in of the Paper server API.
package org.bukkit.event.block;

public enum Action
{
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR,
    PHYSICAL
}
