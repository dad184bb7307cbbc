// Stand-in of the Paper server API.
package org.bukkit.inventory;

import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A stack of items: a type, an amount and the meta, which the server's item factory makes,
 * copies and compares (as on the real server).
 */
public class ItemStack implements Cloneable, ConfigurationSerializable
{
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type)
    {
        this(type, 1);
    }

    public ItemStack(Material type, int amount)
    {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack of(Material type)
    {
        return new ItemStack(type);
    }

    public static ItemStack empty()
    {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType()
    {
        return type;
    }


    public int getAmount()
    {
        return amount;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public int getMaxStackSize()
    {
        return type.getMaxStackSize();
    }

    public boolean isEmpty()
    {
        return type == null || type.isAir() || amount <= 0;
    }

    public ItemStack asOne()
    {
        ItemStack one = clone();
        one.setAmount(1);
        return one;
    }

    public ItemMeta getItemMeta()
    {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : Bukkit.getItemFactory().asMetaFor(meta, type);
    }

    public boolean hasItemMeta()
    {
        return !Bukkit.getItemFactory().equals(meta, null);
    }

    /**
     * Keeps whatever asMetaFor returns, even the caller's own object, whereas Bukkit clones the
     * meta when asMetaFor hands back the same instance.
     */
    public boolean setItemMeta(ItemMeta itemMeta)
    {
        if(itemMeta == null)
        {
            meta = null;
            return true;
        }
        if(!Bukkit.getItemFactory().isApplicable(itemMeta, type))
        {
            return false;
        }
        meta = Bukkit.getItemFactory().asMetaFor(itemMeta, type);
        if(Bukkit.getItemFactory().equals(meta, null))
        {
            meta = null;
        }
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer)
    {
        return editMeta(ItemMeta.class, consumer);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer)
    {
        ItemMeta itemMeta = getItemMeta();
        if(!metaClass.isInstance(itemMeta))
        {
            return false;
        }
        consumer.accept(metaClass.cast(itemMeta));
        return setItemMeta(itemMeta);
    }

    public PersistentDataContainer getPersistentDataContainer()
    {
        ItemMeta itemMeta = getItemMeta();
        return itemMeta == null ? null : itemMeta.getPersistentDataContainer();
    }

    public boolean editPersistentDataContainer(Consumer<PersistentDataContainer> consumer)
    {
        return editMeta(itemMeta -> consumer.accept(itemMeta.getPersistentDataContainer()));
    }

    public Map<Enchantment, Integer> getEnchantments()
    {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /**
     * There is no null check on the meta here, unlike Bukkit, which skips the enchantment when the
     * type has no meta, as for air.
     */
    public void addUnsafeEnchantment(Enchantment enchantment, int level)
    {
        ItemMeta itemMeta = getItemMeta();
        itemMeta.addEnchant(enchantment, level, true);
        setItemMeta(itemMeta);
    }

    public byte[] serializeAsBytes()
    {
        return Bukkit.getItemFactory().serializeItem(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes)
    {
        return Bukkit.getItemFactory().deserializeItem(bytes);
    }

    /**
     * Stores the meta as Base64 of the byte form and always writes the amount, while Bukkit keeps
     * the meta as a serializable ItemMeta object, adds a data version entry and leaves out an
     * amount of 1.
     */
    @Override
    public Map<String, Object> serialize()
    {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type.name());
        values.put("amount", amount);
        if(hasItemMeta())
            values.put("meta", Base64.getEncoder().encodeToString(serializeAsBytes()));
        return values;
    }

    public static ItemStack deserialize(Map<String, Object> values)
    {
        if(values.get("meta") instanceof String meta)
            return deserializeBytes(Base64.getDecoder().decode(meta));
        return new ItemStack(Material.valueOf(String.valueOf(values.get("type"))), ((Number) values.getOrDefault("amount", 1)).intValue());
    }

    public boolean isSimilar(ItemStack stack)
    {
        if(stack == null)
        {
            return false;
        }
        if(stack == this)
        {
            return true;
        }
        return type == stack.type && Bukkit.getItemFactory().equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode()
    {
        return 31 * (31 * (type == null ? 0 : type.hashCode()) + amount) + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone()
    {
        try
        {
            ItemStack copy = (ItemStack) super.clone();
            if(meta != null)
            {
                copy.meta = meta.clone();
            }
            return copy;
        }
        catch(CloneNotSupportedException exception)
        {
            throw new Error(exception);
        }
    }

    @Override
    public String toString()
    {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
