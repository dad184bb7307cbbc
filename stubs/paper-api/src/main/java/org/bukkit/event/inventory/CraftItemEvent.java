// Stand-in of the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** A click that takes the result out of a crafting grid. */
public class CraftItemEvent extends InventoryClickEvent
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, int rawSlot, ClickType click, InventoryAction action)
    {
        super(view, rawSlot, click, action);
        this.recipe = recipe;
    }

    public Recipe getRecipe()
    {
        return recipe;
    }

    @Override
    public CraftingInventory getInventory()
    {
        return (CraftingInventory) super.getInventory();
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
