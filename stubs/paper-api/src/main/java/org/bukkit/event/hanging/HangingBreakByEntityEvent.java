// Stand-in of the Paper server API.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent
{
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover)
    {
        super(hanging);
        this.remover = remover;
    }

    public Entity getRemover()
    {
        return remover;
    }
}
