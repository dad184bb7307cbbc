// Stand-in of the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no placed-against block, no hand and no build flag, unlike Bukkit, whose
 * getBlockAgainst(), getHand(), canBuild() and setBuild() are absent here.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockState replacedState;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block block, BlockState replacedState, ItemStack itemInHand, Player player)
    {
        super(block);
        this.replacedState = replacedState;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public ItemStack getItemInHand()
    {
        return itemInHand;
    }

    public Player getPlayer()
    {
        return player;
    }

    public Block getBlockPlaced()
    {
        return getBlock();
    }

    public BlockState getBlockReplacedState()
    {
        return replacedState;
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
