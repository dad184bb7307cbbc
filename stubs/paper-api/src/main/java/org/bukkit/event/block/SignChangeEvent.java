// Stand-in of the Paper server API.
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    /**
     * Paper's sign event also offers line(index) and line(index, component) and reports which side
     * of the sign changed; this stub gives only the whole list.
     */
    public SignChangeEvent(Block block, Player player, List<Component> lines)
    {
        super(block);
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer()
    {
        return player;
    }

    public List<Component> lines()
    {
        return lines;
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
