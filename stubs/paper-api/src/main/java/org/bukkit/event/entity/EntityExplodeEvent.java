// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location location;
    private final List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks, float yield)
    {
        super(entity);
        this.location = location;
        this.blocks = blocks;
        this.yield = yield;
    }

    public Location getLocation()
    {
        return location;
    }

    public List<Block> blockList()
    {
        return blocks;
    }

    public float getYield()
    {
        return yield;
    }

    public void setYield(float yield)
    {
        this.yield = yield;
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
