// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent
{
    private boolean keepInventory;
    private boolean keepLevel;
    private boolean shouldDropExperience = true;

    public PlayerDeathEvent(Player entity, List<ItemStack> drops, int droppedExp)
    {
        super(entity, drops, droppedExp);
    }

    public boolean getKeepInventory()
    {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory)
    {
        this.keepInventory = keepInventory;
    }

    public boolean getKeepLevel()
    {
        return keepLevel;
    }

    public void setKeepLevel(boolean keepLevel)
    {
        this.keepLevel = keepLevel;
    }

    public boolean shouldDropExperience()
    {
        return shouldDropExperience;
    }

    public void setShouldDropExperience(boolean shouldDropExperience)
    {
        this.shouldDropExperience = shouldDropExperience;
    }

    @Override
    public Player getEntity()
    {
        return (Player) entity;
    }

    public Player getPlayer()
    {
        return getEntity();
    }
}
