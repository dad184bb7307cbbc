// Stand-in server: a crafting grid whose slot 0 is the result and slots 1 on are the matrix.
package dev.thunder.minecraftplugins.standin;

import java.util.Arrays;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;

public class StandInCraftingInventory extends StandInInventory implements CraftingInventory
{
    public StandInCraftingInventory(int size)
    {
        super(null, size, "Crafting");
    }

    @Override
    public ItemStack[] getMatrix()
    {
        ItemStack[] contents = getContents();
        return Arrays.copyOfRange(contents, 1, contents.length);
    }
}
