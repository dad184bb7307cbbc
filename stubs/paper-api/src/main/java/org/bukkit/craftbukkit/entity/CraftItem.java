// Stand-in of the Paper server API.
package org.bukkit.craftbukkit.entity;

import net.minecraft.world.entity.item.ItemEntity;
import org.bukkit.entity.Item;

/** An item entity backed by a server-internal handle; the stand-in server's items are not of this kind. */
public abstract class CraftItem implements Item
{
    private final ItemEntity handle;

    protected CraftItem(ItemEntity handle)
    {
        this.handle = handle;
    }

    public ItemEntity getHandle()
    {
        return handle;
    }
}
