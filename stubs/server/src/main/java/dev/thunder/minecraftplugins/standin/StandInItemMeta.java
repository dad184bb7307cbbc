// Stand-in server: the meta of an item (name, lore, enchantments, flags, persistent data, damage) and its kinds.
package dev.thunder.minecraftplugins.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Every item's meta is Damageable, as on the real server; heads, books, enchanted books, fireworks
 * and blocks that keep a state get the subclasses below.
 */
public class StandInItemMeta implements Damageable
{
    private static final Set<String> STATE_BLOCKS = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "FURNACE", "BLAST_FURNACE",
        "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "BREWING_STAND", "SPAWNER", "BEEHIVE", "BEE_NEST", "LECTERN",
        "JUKEBOX", "CAMPFIRE", "SOUL_CAMPFIRE", "BEACON", "CRAFTER", "DECORATED_POT", "CHISELED_BOOKSHELF");

    private static final Registry<Enchantment> ENCHANTMENTS = new Registry.SimpleRegistry<>(Enchantment.class);

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private Integer damage;

    /** The meta kind the real server gives a material; null for air, which has no meta. */
    static StandInItemMeta forMaterial(Material material)
    {
        if(material == null || material.isAir())
        {
            return null;
        }
        String name = material.name();
        if(name.endsWith("_HEAD") || name.endsWith("_SKULL"))
        {
            return new Skull();
        }
        if(name.equals("WRITTEN_BOOK") || name.equals("WRITABLE_BOOK"))
        {
            return new Book();
        }
        if(name.equals("ENCHANTED_BOOK"))
        {
            return new EnchantmentStorage();
        }
        if(name.equals("FIREWORK_ROCKET"))
        {
            return new Firework();
        }
        if(STATE_BLOCKS.contains(name) || name.endsWith("SHULKER_BOX") || name.endsWith("_SIGN") || name.endsWith("_BANNER"))
        {
            return new BlockState();
        }
        // Materials that have a meta kind of their own on the server, such as potions, leather
        // armour and maps, get this plain meta here instead.
        return new StandInItemMeta();
    }

    /** Copies what both kinds hold from another meta (all of it when the kinds are the same). */
    void copyFrom(StandInItemMeta other)
    {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        enchants = new LinkedHashMap<>(other.enchants);
        flags = EnumSet.noneOf(ItemFlag.class);
        flags.addAll(other.flags);
        data = other.data.copy();
        damage = other.damage;
    }

    boolean isEmpty()
    {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && data.isEmpty() && damage == null;
    }

    @Override
    public boolean hasDisplayName()
    {
        return displayName != null;
    }

    @Override
    public Component displayName()
    {
        return displayName;
    }

    @Override
    public void displayName(Component displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore()
    {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore()
    {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore)
    {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants()
    {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants()
    {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction)
    {
        // The ignoreLevelRestriction flag is ignored, so any level is stored and counted as a
        // change, where Bukkit refuses a level outside the enchantment's range, and returns false,
        // unless the flag is set.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment)
    {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags)
    {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer()
    {
        return data;
    }

    @Override
    public boolean hasDamageValue()
    {
        return damage != null;
    }

    @Override
    public boolean hasDamage()
    {
        return damage != null && damage > 0;
    }

    @Override
    public int getDamage()
    {
        return damage == null ? 0 : damage;
    }

    @Override
    public void setDamage(int damage)
    {
        this.damage = damage;
    }

    /** Nothing here sets a maximum damage of its own; the material's durability applies. */
    @Override
    public boolean hasMaxDamage()
    {
        return false;
    }

    @Override
    public int getMaxDamage()
    {
        throw new IllegalStateException("The item has no max damage of its own");
    }

    @Override
    public StandInItemMeta clone()
    {
        try
        {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.copyFrom(this);
            return copy;
        }
        catch(CloneNotSupportedException exception)
        {
            throw new Error(exception);
        }
    }

    void write(DataOutputStream out) throws IOException
    {
        writeComponent(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if(lore != null)
        {
            for(Component line : lore)
            {
                writeComponent(out, line);
            }
        }
        writeEnchants(out, enchants);
        out.writeInt(flags.size());
        for(ItemFlag flag : flags)
        {
            out.writeUTF(flag.name());
        }
        out.writeInt(data.primitives().size());
        for(Map.Entry<NamespacedKey, Object> entry : data.primitives().entrySet())
        {
            out.writeUTF(entry.getKey().toString());
            Object value = entry.getValue();
            out.writeUTF(value.getClass().getSimpleName());
            out.writeUTF(value.toString());
        }
        out.writeInt(damage == null ? -1 : damage);
    }

    void read(DataInputStream in) throws IOException
    {
        displayName = readComponent(in);
        int lines = in.readInt();
        lore = lines < 0 ? null : new ArrayList<>();
        for(int i = 0; i < lines; i++)
        {
            lore.add(readComponent(in));
        }
        enchants = readEnchants(in);
        int flagCount = in.readInt();
        for(int i = 0; i < flagCount; i++)
        {
            flags.add(ItemFlag.valueOf(in.readUTF()));
        }
        int entries = in.readInt();
        for(int i = 0; i < entries; i++)
        {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            String kind = in.readUTF();
            String text = in.readUTF();
            Object value = switch(kind)
            {
                case "Byte" -> Byte.valueOf(text);
                case "Integer" -> Integer.valueOf(text);
                case "Long" -> Long.valueOf(text);
                default -> text;
            };
            data.primitives().put(key, value);
        }
        int storedDamage = in.readInt();
        damage = storedDamage < 0 ? null : storedDamage;
    }

    static void writeComponent(DataOutputStream out, Component component) throws IOException
    {
        out.writeUTF(component == null ? "" : GsonComponentSerializer.gson().serialize(component));
    }

    static Component readComponent(DataInputStream in) throws IOException
    {
        String json = in.readUTF();
        return json.isEmpty() ? null : GsonComponentSerializer.gson().deserialize(json);
    }

    static void writeEnchants(DataOutputStream out, Map<Enchantment, Integer> enchants) throws IOException
    {
        out.writeInt(enchants.size());
        for(Map.Entry<Enchantment, Integer> entry : enchants.entrySet())
        {
            out.writeUTF(entry.getKey().getKey().toString());
            out.writeInt(entry.getValue());
        }
    }

    static Map<Enchantment, Integer> readEnchants(DataInputStream in) throws IOException
    {
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        int count = in.readInt();
        for(int i = 0; i < count; i++)
        {
            Enchantment enchantment = ENCHANTMENTS.get(NamespacedKey.fromString(in.readUTF()));
            enchants.put(enchantment, in.readInt());
        }
        return enchants;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StandInItemMeta meta && other.getClass() == getClass()
            && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore)
            && enchants.equals(meta.enchants) && flags.equals(meta.flags) && data.equals(meta.data)
            && Objects.equals(damage, meta.damage);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), displayName, lore, enchants, flags, data, damage);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants
            + ", data=" + data + ", damage=" + damage + "}";
    }

    /** Player and mob heads. */
    static final class Skull extends StandInItemMeta implements SkullMeta
    {
        private UUID ownerId;
        private String ownerName;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner)
        {
            ownerId = owner == null ? null : owner.getUniqueId();
            ownerName = owner == null ? null : owner.getName();
            return true;
        }

        @Override
        void copyFrom(StandInItemMeta other)
        {
            super.copyFrom(other);
            if(other instanceof Skull skull)
            {
                ownerId = skull.ownerId;
                ownerName = skull.ownerName;
            }
        }

        @Override
        boolean isEmpty()
        {
            return super.isEmpty() && ownerId == null;
        }

        @Override
        void write(DataOutputStream out) throws IOException
        {
            super.write(out);
            out.writeUTF(ownerId == null ? "" : ownerId.toString());
            out.writeUTF(ownerName == null ? "" : ownerName);
        }

        @Override
        void read(DataInputStream in) throws IOException
        {
            super.read(in);
            String id = in.readUTF();
            String name = in.readUTF();
            ownerId = id.isEmpty() ? null : UUID.fromString(id);
            ownerName = name.isEmpty() ? null : name;
        }

        @Override
        public Skull clone()
        {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object other)
        {
            return super.equals(other) && Objects.equals(ownerId, ((Skull) other).ownerId);
        }

        @Override
        public int hashCode()
        {
            return 31 * super.hashCode() + Objects.hashCode(ownerId);
        }
    }

    /** Written and writable books. */
    static final class Book extends StandInItemMeta implements BookMeta
    {
        private Component title;
        private Component author;
        private List<Component> pages = new ArrayList<>();
        private Generation generation;

        @Override
        public Book title(Component title)
        {
            this.title = title;
            return this;
        }

        @Override
        public Book author(Component author)
        {
            this.author = author;
            return this;
        }

        @Override
        public void addPages(Component... added)
        {
            pages.addAll(List.of(added));
        }

        @Override
        public void setGeneration(Generation generation)
        {
            this.generation = generation;
        }

        @Override
        void copyFrom(StandInItemMeta other)
        {
            super.copyFrom(other);
            pages = new ArrayList<>();
            if(other instanceof Book book)
            {
                title = book.title;
                author = book.author;
                pages.addAll(book.pages);
                generation = book.generation;
            }
        }

        @Override
        boolean isEmpty()
        {
            return super.isEmpty() && title == null && author == null && pages.isEmpty() && generation == null;
        }

        @Override
        void write(DataOutputStream out) throws IOException
        {
            super.write(out);
            writeComponent(out, title);
            writeComponent(out, author);
            out.writeInt(pages.size());
            for(Component page : pages)
            {
                writeComponent(out, page);
            }
            out.writeUTF(generation == null ? "" : generation.name());
        }

        @Override
        void read(DataInputStream in) throws IOException
        {
            super.read(in);
            title = readComponent(in);
            author = readComponent(in);
            int count = in.readInt();
            for(int i = 0; i < count; i++)
            {
                pages.add(readComponent(in));
            }
            String stored = in.readUTF();
            generation = stored.isEmpty() ? null : Generation.valueOf(stored);
        }

        @Override
        public Book clone()
        {
            return (Book) super.clone();
        }

        @Override
        public boolean equals(Object other)
        {
            return super.equals(other) && Objects.equals(title, ((Book) other).title) && Objects.equals(author, ((Book) other).author)
                && pages.equals(((Book) other).pages) && generation == ((Book) other).generation;
        }

        @Override
        public int hashCode()
        {
            return 31 * super.hashCode() + Objects.hash(title, author, pages, generation);
        }
    }

    /** Enchanted books. */
    static final class EnchantmentStorage extends StandInItemMeta implements EnchantmentStorageMeta
    {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public Map<Enchantment, Integer> getStoredEnchants()
        {
            return new LinkedHashMap<>(stored);
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction)
        {
            // As in addEnchant, the level restriction flag is ignored and any level is stored,
            // where Bukkit refuses an out-of-range stored enchantment unless the flag is set.
            return !Objects.equals(stored.put(enchantment, level), level);
        }

        @Override
        void copyFrom(StandInItemMeta other)
        {
            super.copyFrom(other);
            stored = other instanceof EnchantmentStorage storage ? new LinkedHashMap<>(storage.stored) : new LinkedHashMap<>();
        }

        @Override
        boolean isEmpty()
        {
            return super.isEmpty() && stored.isEmpty();
        }

        @Override
        void write(DataOutputStream out) throws IOException
        {
            super.write(out);
            writeEnchants(out, stored);
        }

        @Override
        void read(DataInputStream in) throws IOException
        {
            super.read(in);
            stored = readEnchants(in);
        }

        @Override
        public EnchantmentStorage clone()
        {
            return (EnchantmentStorage) super.clone();
        }

        @Override
        public boolean equals(Object other)
        {
            return super.equals(other) && stored.equals(((EnchantmentStorage) other).stored);
        }

        @Override
        public int hashCode()
        {
            return 31 * super.hashCode() + stored.hashCode();
        }
    }

    /** Firework rockets (their effects are not kept in the byte form). */
    static final class Firework extends StandInItemMeta implements FireworkMeta
    {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect)
        {
            effects.add(effect);
        }

        @Override
        public void setPower(int power)
        {
            // Any power is kept, a negative one included, which Bukkit rejects with
            // IllegalArgumentException.
            this.power = power;
        }

        @Override
        void copyFrom(StandInItemMeta other)
        {
            super.copyFrom(other);
            effects = new ArrayList<>();
            if(other instanceof Firework firework)
            {
                effects.addAll(firework.effects);
                power = firework.power;
            }
        }

        @Override
        boolean isEmpty()
        {
            return super.isEmpty() && effects.isEmpty() && power == 0;
        }

        @Override
        void write(DataOutputStream out) throws IOException
        {
            super.write(out);
            out.writeInt(power);
        }

        @Override
        void read(DataInputStream in) throws IOException
        {
            super.read(in);
            power = in.readInt();
        }

        @Override
        public Firework clone()
        {
            return (Firework) super.clone();
        }

        @Override
        public boolean equals(Object other)
        {
            return super.equals(other) && effects.equals(((Firework) other).effects) && power == ((Firework) other).power;
        }

        @Override
        public int hashCode()
        {
            return 31 * super.hashCode() + Objects.hash(effects, power);
        }
    }

    /** Blocks that keep a state (containers, signs, banners...). */
    static final class BlockState extends StandInItemMeta implements BlockStateMeta
    {
        @Override
        public BlockState clone()
        {
            return (BlockState) super.clone();
        }
    }
}
