// Stand-in of the Paper server API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockDropItemEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final List<Item> items;
    private boolean cancelled;

    /**
     * Unlike Paper's event, this stub takes no block state and so has no getBlockState() for the
     * block before it broke.
     */
    public BlockDropItemEvent(Block block, Player player, List<Item> items)
    {
        super(block);
        this.player = player;
        this.items = items;
    }

    public Player getPlayer()
    {
        return player;
    }

    public List<Item> getItems()
    {
        return items;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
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
