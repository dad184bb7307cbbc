// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface Vault extends TileState
{
    double getActivationRange();

    void setActivationRange(double range);

    double getDeactivationRange();

    void setDeactivationRange(double range);

    ItemStack getKeyItem();

    void setKeyItem(ItemStack item);

    ItemStack getDisplayedItem();

    void setDisplayedItem(ItemStack item);
}
