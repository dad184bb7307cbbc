// Stand-in of the Paper server API.
package org.bukkit.inventory;

public interface EntityEquipment
{
    void setItem(EquipmentSlot slot, ItemStack item, boolean silent);

    ItemStack[] getArmorContents();

    void clear();
}
