// Stand-in of the Paper server API.
package org.bukkit.block;

public interface Crafter extends Container
{
    int getCraftingTicks();

    void setCraftingTicks(int ticks);

    boolean isTriggered();

    void setTriggered(boolean triggered);

    boolean isSlotDisabled(int slot);

    void setSlotDisabled(int slot, boolean disabled);
}
