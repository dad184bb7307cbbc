// Stand-in of the Paper server API.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.Brain;

/** Holder of a villager's internal inventory and brain. */
public class Villager
{
    private final SimpleContainer inventory = new SimpleContainer(8);
    private final Brain<Villager> brain = new Brain<>();

    public SimpleContainer getInventory()
    {
        return inventory;
    }

    public Brain<Villager> getBrain()
    {
        return brain;
    }
}
