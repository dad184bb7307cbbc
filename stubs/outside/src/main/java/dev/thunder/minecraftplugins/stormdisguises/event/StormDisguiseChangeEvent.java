// Stand-in of StormDisguises, another project's plug-in.
package dev.thunder.minecraftplugins.stormdisguises.event;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a disguise is applied or cleared. The quest targets name the change from broad to
 * narrow, e.g. "apply", "apply:block", "apply:block:hay_block", or "profile:&lt;id&gt;".
 */
public final class StormDisguiseChangeEvent extends Event
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;

    private final List<String> questTargets;

    public StormDisguiseChangeEvent(UUID playerId, List<String> questTargets)
    {
        this.playerId = playerId;
        this.questTargets = List.copyOf(questTargets);
    }

    public UUID playerId()
    {
        return playerId;
    }

    public List<String> questTargets()
    {
        return questTargets;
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
