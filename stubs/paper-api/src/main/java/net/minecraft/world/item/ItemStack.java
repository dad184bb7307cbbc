// Stand-in of the Paper server API.
package net.minecraft.world.item;

/** Holder of an internal item stack: it carries a copy of the API stack it was made from. */
public final class ItemStack
{
    public static final ItemStack EMPTY = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack)
    {
        this.stack = stack;
    }

    public boolean isEmpty()
    {
        return stack == null || stack.getAmount() <= 0;
    }

    public int getCount()
    {
        return isEmpty() ? 0 : stack.getAmount();
    }

    /** The API stack held here (read by CraftItemStack.asBukkitCopy). */
    public org.bukkit.inventory.ItemStack stack()
    {
        return stack;
    }
}
