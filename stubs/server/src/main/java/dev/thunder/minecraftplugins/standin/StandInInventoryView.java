// Stand-in server: what a player has open, an inventory on top of the player's own.
package dev.thunder.minecraftplugins.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class StandInInventoryView implements InventoryView
{
    private final HumanEntity player;
    private final Inventory top;
    private final String title;

    public StandInInventoryView(HumanEntity player, Inventory top, String title)
    {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    /** Called by the player when the view is opened: the player becomes a viewer of the top inventory. */
    public void opened()
    {
        if(top instanceof StandInInventory inventory)
        {
            inventory.addViewer(player);
        }
    }

    /** Called by the player when the view is closed. */
    public void closed()
    {
        if(top instanceof StandInInventory inventory)
        {
            inventory.removeViewer(player);
        }
    }

    @Override
    public Inventory getTopInventory()
    {
        return top;
    }

    @Override
    public Inventory getBottomInventory()
    {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer()
    {
        return player;
    }

    @Override
    public String getTitle()
    {
        return title;
    }
}
