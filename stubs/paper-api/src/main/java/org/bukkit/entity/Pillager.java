// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface Pillager extends Raider, InventoryHolder
{
}
