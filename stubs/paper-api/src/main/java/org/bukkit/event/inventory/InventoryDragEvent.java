// Stand-in of the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Takes only the view; the Bukkit drag event also takes the cursor items, drag type and slot
     * map.
     */
    public InventoryDragEvent(InventoryView view)
    {
        super(view);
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
