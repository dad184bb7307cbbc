// Stand-in of the Paper server API.
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.Villager;

/** A villager backed by a server-internal handle; the stand-in server's villagers are not of this kind. */
public abstract class CraftVillager implements Villager
{
    private final net.minecraft.world.entity.npc.Villager handle;

    protected CraftVillager(net.minecraft.world.entity.npc.Villager handle)
    {
        this.handle = handle;
    }

    public net.minecraft.world.entity.npc.Villager getHandle()
    {
        return handle;
    }
}
