// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity
{
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    void setPickupDelay(int delay);

    void setUnlimitedLifetime(boolean unlimited);
}
