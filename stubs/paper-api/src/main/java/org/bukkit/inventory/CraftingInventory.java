// Stand-in of the Paper server API.
package org.bukkit.inventory;

/** A crafting grid: slot 0 is the result, the other slots are the matrix. */
public interface CraftingInventory extends Inventory
{
    ItemStack[] getMatrix();
}
