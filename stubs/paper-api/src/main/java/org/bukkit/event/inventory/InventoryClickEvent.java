// Stand-in of the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class InventoryClickEvent extends InventoryInteractEvent
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action)
    {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot()
    {
        return rawSlot;
    }

    /** The inventory the raw slot falls in: the top one first, then the bottom one. */
    public Inventory getClickedInventory()
    {
        if(rawSlot < 0)
        {
            return null;
        }
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getBottomInventory();
    }

    /** The slot index within the clicked inventory (a player's hotbar is slots 0-8, shown last). */
    public int getSlot()
    {
        // Unlike the server, which maps raw slots 5-8 of a player's own crafting view to armor
        // slots 39-36, this stub treats them as bottom-inventory slots, so raw 5 gives 9.
        int topSize = getView().getTopInventory().getSize();
        if(rawSlot < topSize)
        {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        if(getView().getBottomInventory() instanceof PlayerInventory)
        {
            return slot < 27 ? slot + 9 : slot - 27;
        }
        return slot;
    }

    public ClickType getClick()
    {
        return click;
    }

    public boolean isShiftClick()
    {
        return click.isShiftClick();
    }

    public InventoryAction getAction()
    {
        return action;
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
