// Stand-in of the Paper server API.
package org.bukkit.inventory;

public interface Recipe
{
    ItemStack getResult();
}
