// Stand-in of the Paper server API.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private final BlockFace blockFace;
    private final Material bucket;
    private boolean cancelled;

    public PlayerBucketFillEvent(Player player, Block block, BlockFace blockFace, Material bucket)
    {
        super(player);
        this.block = block;
        this.blockFace = blockFace;
        this.bucket = bucket;
    }

    public Block getBlock()
    {
        return block;
    }

    public BlockFace getBlockFace()
    {
        return blockFace;
    }

    public Material getBucket()
    {
        return bucket;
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
