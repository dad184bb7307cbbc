// Stand-in of the Paper server API.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/** A fixed row of item slots. */
public class SimpleContainer
{
    private final ItemStack[] items;

    public SimpleContainer(int size)
    {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize()
    {
        return items.length;
    }

    public ItemStack getItem(int slot)
    {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack)
    {
        items[slot] = stack;
    }

    /** Puts the stack in the first empty slot; returns what did not fit (EMPTY when all fit). */
    public ItemStack addItem(ItemStack stack)
    {
        for(int slot = 0; slot < items.length; slot++)
        {
            if(items[slot].isEmpty())
            {
                items[slot] = stack;
                return ItemStack.EMPTY;
            }
        }
        return stack;
    }
}
