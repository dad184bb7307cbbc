// Stand-in of the Paper server API.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

/** Converts between API stacks and server-internal stacks, copying both ways. */
public final class CraftItemStack
{
    private CraftItemStack()
    {
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original)
    {
        return original == null || original.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY
            : new net.minecraft.world.item.ItemStack(original.clone());
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original)
    {
        return original.isEmpty() ? ItemStack.empty() : original.stack().clone();
    }
}
