// Stand-in of the Paper server API.
package org.bukkit.event.player;

import io.papermc.paper.block.bed.BedEnterAction;
import io.papermc.paper.block.bed.BedEnterProblem;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player tries to lie in a bed; a failed try carries its problem and counts as cancelled. */
public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block bed;

    private final BedEnterProblem problem;

    private Boolean useBed;

    public PlayerBedEnterEvent(Player player, Block bed, BedEnterProblem problemOrNull)
    {
        super(player);
        this.bed = bed;
        this.problem = problemOrNull;
    }

    public Block getBed()
    {
        return bed;
    }

    public BedEnterAction enterAction()
    {
        return () -> problem;
    }

    @Override
    public boolean isCancelled()
    {
        // With no setUseBed here, useBed is only null or FALSE; setCancelled(false) on a try with
        // a problem keeps null, so it stays cancelled.
        return useBed == null ? problem != null : !useBed;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        useBed = cancel ? Boolean.FALSE : Boolean.FALSE.equals(useBed) ? null : useBed;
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
