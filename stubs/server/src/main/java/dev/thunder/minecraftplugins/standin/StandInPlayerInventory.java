// Stand-in server: a player's inventory (36 storage slots, armour and off hand), also the player's equipment.
package dev.thunder.minecraftplugins.standin;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots as on the real server: 0-8 hot bar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment
{
    private static final int STORAGE = 36;
    private static final int BOOTS = 36;
    private static final int OFF_HAND = 40;
    /** The hot bar slot in the main hand; players here do not change it. */
    private static final int HELD = 0;

    private final HumanEntity player;

    public StandInPlayerInventory(Player player)
    {
        super(player, 41, "Inventory");
        this.player = player;
    }

    @Override
    protected int storageSize()
    {
        return STORAGE;
    }

    @Override
    public HumanEntity getHolder()
    {
        return player;
    }

    private int slotOf(EquipmentSlot slot)
    {
        return switch(slot)
        {
            case HAND -> HELD;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> BOOTS + 1;
            case CHEST -> BOOTS + 2;
            case HEAD -> BOOTS + 3;
            default -> throw new IllegalArgumentException("A player has no " + slot + " slot");
        };
    }

    /** The item in a hand or armour slot; air when it is empty, as on the real server. */
    private ItemStack getItem(EquipmentSlot slot)
    {
        ItemStack item = getItem(slotOf(slot));
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item, boolean silent)
    {
        // The silent flag is ignored here, whereas on the real server it decides whether the equip
        // sound plays.
        setItem(slotOf(slot), item);
    }

    @Override
    public ItemStack[] getArmorContents()
    {
        return Arrays.copyOfRange(getContents(), BOOTS, BOOTS + 4);
    }

    @Override
    public void setArmorContents(ItemStack[] items)
    {
        // A shorter array empties the remaining armour slots and entries past the fourth are
        // dropped, whereas the real server throws IllegalArgumentException for more than four.
        for(int i = 0; i < 4; i++)
        {
            setItem(BOOTS + i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getExtraContents()
    {
        return new ItemStack[] {getItem(OFF_HAND)};
    }

    @Override
    public void setExtraContents(ItemStack[] items)
    {
        // Entries past the first are dropped, whereas the real server throws
        // IllegalArgumentException for more than one.
        setItem(OFF_HAND, items.length > 0 ? items[0] : null);
    }

    @Override
    public ItemStack getHelmet()
    {
        return getItem(BOOTS + 3);
    }

    @Override
    public void setHelmet(ItemStack helmet)
    {
        setItem(BOOTS + 3, helmet);
    }


    @Override
    public void setChestplate(ItemStack chestplate)
    {
        setItem(BOOTS + 2, chestplate);
    }


    @Override
    public void setLeggings(ItemStack leggings)
    {
        setItem(BOOTS + 1, leggings);
    }


    @Override
    public void setBoots(ItemStack boots)
    {
        setItem(BOOTS, boots);
    }

    @Override
    public ItemStack getItemInMainHand()
    {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item)
    {
        setItem(HELD, item);
    }

    @Override
    public ItemStack getItemInOffHand()
    {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item)
    {
        setItem(OFF_HAND, item);
    }
}
