// Stand-in server: the equipment (hands and armour) of a living entity that is not a player.
package dev.thunder.minecraftplugins.standin;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class StandInEntityEquipment implements EntityEquipment
{
    private final Entity holder;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public StandInEntityEquipment(Entity holder)
    {
        this.holder = holder;
    }

    public Entity holder()
    {
        return holder;
    }

    /** The item in a slot, or null. */
    public ItemStack item(EquipmentSlot slot)
    {
        return items.get(slot);
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item, boolean silent)
    {
        if(item == null || item.isEmpty())
        {
            items.remove(slot);
        }
        else
        {
            items.put(slot, item.clone());
        }
    }

    /** Boots, leggings, chestplate, helmet, as on the real server. */
    @Override
    public ItemStack[] getArmorContents()
    {
        return new ItemStack[] {item(EquipmentSlot.FEET), item(EquipmentSlot.LEGS), item(EquipmentSlot.CHEST), item(EquipmentSlot.HEAD)};
    }

    @Override
    public void clear()
    {
        items.clear();
    }
}
