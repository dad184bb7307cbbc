// Stand-in of the Paper server API.
package org.bukkit.event.inventory;

public enum ClickType
{
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    DROP,
    CONTROL_DROP;

    public boolean isRightClick()
    {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick()
    {
        // CONTROL_DROP gives false here, unlike Paper, which counts it as a shift click.
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
