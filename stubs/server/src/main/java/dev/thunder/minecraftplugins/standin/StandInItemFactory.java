// Stand-in server: makes, converts and compares item meta, and writes items to bytes and back.
package dev.thunder.minecraftplugins.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemFactory implements ItemFactory
{
    private static final int FORMAT = 1;

    @Override
    public ItemMeta getItemMeta(Material material)
    {
        return StandInItemMeta.forMaterial(material);
    }

    /** A plain meta suits every item; a special kind only the materials that have it. */
    @Override
    public boolean isApplicable(ItemMeta meta, Material material)
    {
        StandInItemMeta kind = StandInItemMeta.forMaterial(material);
        return meta != null && kind != null && (meta.getClass() == StandInItemMeta.class || meta.getClass() == kind.getClass());
    }

    /** No meta and an empty meta are the same. */
    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2)
    {
        if(meta1 == null || meta2 == null)
        {
            ItemMeta other = meta1 == null ? meta2 : meta1;
            return other == null || ((StandInItemMeta) other).isEmpty();
        }
        return meta1.equals(meta2);
    }

    /**
     * A meta from another implementation fails the cast here with a ClassCastException, where
     * Bukkit throws IllegalArgumentException for meta its own factory did not make.
     */
    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material)
    {
        StandInItemMeta converted = StandInItemMeta.forMaterial(material);
        if(converted != null)
        {
            converted.copyFrom((StandInItemMeta) meta);
        }
        return converted;
    }

    @Override
    public byte[] serializeItem(ItemStack item)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeInt(FORMAT);
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            out.writeBoolean(item.hasItemMeta());
            if(item.hasItemMeta())
            {
                ((StandInItemMeta) item.getItemMeta()).write(out);
            }
        }
        catch(IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    @Override
    public ItemStack deserializeItem(byte[] data)
    {
        try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
        {
            if(in.readInt() != FORMAT)
            {
                throw new IllegalArgumentException("Not an item written by this server");
            }
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if(in.readBoolean())
            {
                StandInItemMeta meta = StandInItemMeta.forMaterial(item.getType());
                meta.read(in);
                item.setItemMeta(meta);
            }
            return item;
        }
        catch(IOException exception)
        {
            throw new IllegalArgumentException("Not an item written by this server", exception);
        }
    }
}
