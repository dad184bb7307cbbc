// Stand-in server: a double chest's inventory, the two halves' inventories seen as one (left side's slots first).
package dev.thunder.minecraftplugins.standin;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * As on the server, each call for a double chest's inventory makes a new one over the same halves; its holder is a
 * {@link DoubleChest} whose sides are the halves' chests, and its viewers are the halves'.
 */
public final class StandInDoubleChestInventory extends StandInInventory implements DoubleChestInventory
{
    private final StandInInventory left;
    private final StandInInventory right;

    public StandInDoubleChestInventory(StandInInventory left, StandInInventory right)
    {
        super(null, 0, "Large Chest");
        this.left = left;
        this.right = right;
    }

    @Override
    public Inventory getLeftSide()
    {
        return left;
    }

    @Override
    public DoubleChest getHolder()
    {
        return new DoubleChest(this);
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot)
    {
        return getHolder();
    }

    @Override
    public void addViewer(HumanEntity viewer)
    {
        left.addViewer(viewer);
        right.addViewer(viewer);
    }

    @Override
    public void removeViewer(HumanEntity viewer)
    {
        left.removeViewer(viewer);
        right.removeViewer(viewer);
    }

    @Override
    public List<HumanEntity> getViewers()
    {
        return left.getViewers();
    }

    @Override
    public int getSize()
    {
        return left.getSize() + right.getSize();
    }

    @Override
    protected int storageSize()
    {
        return getSize();
    }

    @Override
    public ItemStack getItem(int index)
    {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item)
    {
        if(index < left.getSize())
            left.setItem(index, item);
        else
            right.setItem(index - left.getSize(), item);
    }

    /** Takes from the left side's slots first, then what is still missing from the right side's. */
    @Override
    public HashMap<Integer, ItemStack> removeItemAnySlot(ItemStack... items)
    {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        left.removeItemAnySlot(items).forEach((index, item) -> right.removeItemAnySlot(item).values()
                .forEach(missing -> leftover.put(index, missing)));
        return leftover;
    }

    @Override
    public ItemStack[] getContents()
    {
        ItemStack[] contents = new ItemStack[getSize()];
        for(int slot = 0; slot < contents.length; slot++)
            contents[slot] = getItem(slot);
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents()
    {
        return getContents();
    }

    @Override
    public boolean isEmpty()
    {
        return left.isEmpty() && right.isEmpty();
    }

    @Override
    public void clear()
    {
        left.clear();
        right.clear();
    }

    /** The middle of the two halves. */
    @Override
    public Location getLocation()
    {
        Location one = left.getLocation();
        Location two = right.getLocation();
        return new Location(one.getWorld(), (one.getX() + two.getX()) / 2, (one.getY() + two.getY()) / 2, (one.getZ() + two.getZ()) / 2);
    }
}
