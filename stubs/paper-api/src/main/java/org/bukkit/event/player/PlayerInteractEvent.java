// Stand-in of the Paper server API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private BlockFace blockFace = BlockFace.UP;
    /**
     * Starts false even with no clicked block; Bukkit denies the block use then, so such an event
     * starts cancelled.
     */
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand)
    {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand)
    {
        this(player, action, item, clickedBlock, hand);
        this.blockFace = clickedFace;
    }

    /** The clicked face of the block; a click given without one is on the top. */
    public BlockFace getBlockFace()
    {
        return blockFace;
    }

    public Action getAction()
    {
        return action;
    }

    public ItemStack getItem()
    {
        return item;
    }

    public Block getClickedBlock()
    {
        return clickedBlock;
    }

    public EquipmentSlot getHand()
    {
        return hand;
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
