// Stand-in of the Paper server API.
package org.bukkit.event.inventory;

/**
 * Fewer constants than Bukkit's enum.
 */
public enum InventoryAction
{
    NOTHING,
    PICKUP_ALL,
    PICKUP_SOME,
    PICKUP_HALF,
    PICKUP_ONE,
    SWAP_WITH_CURSOR,
    DROP_ALL_SLOT,
    DROP_ONE_SLOT,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_MOVE_AND_READD,
    HOTBAR_SWAP,
    COLLECT_TO_CURSOR
}
