// Stand-in server: an inventory of numbered slots (chests, menus, entity inventories).
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * As on the real server, getItem/getContents hand out the stacks in the slots (changing one
 * changes the slot), setItem stores a copy, and addItem/removeItemAnySlot change the amounts of the
 * stacks they are given and return what did not fit or was not found, by argument index.
 */
public class StandInInventory implements Inventory
{
    private static final int MAX_STACK = 64;

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, String title)
    {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String title()
    {
        return title;
    }

    /** Called by a player who opens or closes a view with this inventory on top. */
    public void addViewer(HumanEntity viewer)
    {
        if(!viewers.contains(viewer))
        {
            viewers.add(viewer);
        }
    }

    public void removeViewer(HumanEntity viewer)
    {
        viewers.remove(viewer);
    }

    @Override
    public int getSize()
    {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index)
    {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item)
    {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The slots that addItem, firstEmpty and the storage contents use. */
    protected int storageSize()
    {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items)
    {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for(int i = 0; i < items.length; i++)
        {
            ItemStack item = items[i];
            int maxStack = Math.min(MAX_STACK, item.getMaxStackSize());
            for(int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++)
            {
                ItemStack present = getItem(slot);
                if(present != null && present.isSimilar(item) && present.getAmount() < maxStack)
                {
                    int moved = Math.min(item.getAmount(), maxStack - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for(int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++)
            {
                if(getItem(slot) == null)
                {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(item.getAmount(), maxStack));
                    setItem(slot, placed);
                    item.setAmount(item.getAmount() - placed.getAmount());
                }
            }
            if(item.getAmount() > 0)
            {
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    /**
     * Here removeItem searches every slot, just as removeItemAnySlot does; on Paper, removeItem
     * searches only the storage contents and removeItemAnySlot every slot. The two can differ only
     * in a subclass whose storageSize() is smaller than its slot count.
     */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items)
    {
        return removeItemAnySlot(items);
    }

    /** Takes the amounts of the given stacks from the slots that hold similar stacks, in slot order. */
    @Override
    public HashMap<Integer, ItemStack> removeItemAnySlot(ItemStack... items)
    {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for(int i = 0; i < items.length; i++)
        {
            ItemStack item = items[i];
            int toDelete = item.getAmount();
            for(int slot = 0; slot < slots.length && toDelete > 0; slot++)
            {
                ItemStack present = slots[slot];
                if(present != null && present.isSimilar(item))
                {
                    int taken = Math.min(toDelete, present.getAmount());
                    present.setAmount(present.getAmount() - taken);
                    toDelete -= taken;
                    if(present.getAmount() <= 0)
                    {
                        slots[slot] = null;
                    }
                }
            }
            if(toDelete > 0)
            {
                item.setAmount(toDelete);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents()
    {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public void setContents(ItemStack[] items)
    {
        if(items.length > getSize())
        {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize() + " or less");
        }
        for(int slot = 0; slot < getSize(); slot++)
        {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents()
    {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items)
    {
        if(items.length > storageSize())
        {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        }
        for(int slot = 0; slot < storageSize(); slot++)
        {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    @Override
    public int firstEmpty()
    {
        for(int slot = 0; slot < storageSize(); slot++)
        {
            if(getItem(slot) == null)
            {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty()
    {
        for(ItemStack item : slots)
        {
            if(item != null)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear()
    {
        Arrays.fill(slots, null);
    }

    @Override
    public List<HumanEntity> getViewers()
    {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryHolder getHolder()
    {
        return holder;
    }

    /**
     * The flag is ignored here; on Paper, false asks for a holder that is the live block state
     * instead of a snapshot.
     */
    @Override
    public InventoryHolder getHolder(boolean useSnapshot)
    {
        return holder;
    }

    @Override
    public Location getLocation()
    {
        if(holder instanceof BlockState state)
        {
            return state.getLocation();
        }
        return holder instanceof Entity entity ? entity.getLocation() : null;
    }
}
