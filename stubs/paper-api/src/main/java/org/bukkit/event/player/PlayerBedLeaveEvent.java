// Stand-in of the Paper server API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player gets out of a bed. */
public class PlayerBedLeaveEvent extends PlayerEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block bed;

    public PlayerBedLeaveEvent(Player player, Block bed)
    {
        super(player);
        this.bed = bed;
    }

    public Block getBed()
    {
        return bed;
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
