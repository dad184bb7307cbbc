package dev.thunder.minecraftplugins.common.villager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Villager;

/**
 * Holds the villagers a plug-in has taken for directed work.
 */
public final class VillagerFocusLocks
{
    private final Set<UUID> focused = new HashSet<>();

    public void focus(Villager villager)
    {
        focused.add(villager.getUniqueId());
    }

    public void release(Villager villager)
    {
        release(villager.getUniqueId());
    }

    public void release(UUID villagerId)
    {
        focused.remove(villagerId);
    }

    public void clear()
    {
        focused.clear();
    }
}
