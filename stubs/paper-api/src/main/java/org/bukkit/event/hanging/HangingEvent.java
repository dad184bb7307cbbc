// Stand-in of the Paper server API.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event
{
    private final Hanging hanging;

    public HangingEvent(Hanging hanging)
    {
        super();
        this.hanging = hanging;
    }

    public Hanging getEntity()
    {
        return hanging;
    }
}
