// Stand-in of the Paper server API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public interface Inventory
{
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    HashMap<Integer, ItemStack> removeItemAnySlot(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);

    Location getLocation();
}
