// Stand-in of the Paper server API.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Makes, copies and compares item meta. serializeItem/deserializeItem stand in for the real
 * server's UnsafeValues methods of the same names, which ItemStack's byte form goes through.
 */
public interface ItemFactory
{
    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material);

    boolean equals(ItemMeta meta1, ItemMeta meta2);

    ItemMeta asMetaFor(ItemMeta meta, Material material);

    byte[] serializeItem(ItemStack item);

    ItemStack deserializeItem(byte[] data);
}
