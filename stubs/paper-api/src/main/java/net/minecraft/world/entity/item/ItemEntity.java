// Stand-in of the Paper server API.
package net.minecraft.world.entity.item;

import java.util.UUID;

/** Holder of an item entity's internal pickup state. */
public class ItemEntity
{
    private int pickupDelay = 10;
    private UUID target;
    private boolean removed;

    public void setNoPickUpDelay()
    {
        pickupDelay = 0;
    }

    public void setTarget(UUID target)
    {
        this.target = target;
    }

    public void discard()
    {
        removed = true;
    }
}
