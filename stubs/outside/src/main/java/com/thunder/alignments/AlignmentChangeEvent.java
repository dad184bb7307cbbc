// Stand-in of Alignments, another project's plug-in.
package com.thunder.alignments;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a recorded action changes a player's alignment. */
public final class AlignmentChangeEvent extends Event
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final AlignmentProfile profile;

    private final AlignmentAction action;

    public AlignmentChangeEvent(AlignmentProfile profile, AlignmentAction action)
    {
        this.profile = profile;
        this.action = action;
    }

    public AlignmentProfile profile()
    {
        return profile;
    }

    public AlignmentAction action()
    {
        return action;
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
