// Stand-in server: block data, a material with its block-state properties (facing=north, age=3 ...).
package dev.thunder.minecraftplugins.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Door;

/**
 * The data is a proxy that implements the data interfaces the material has (a door is a Door,
 * wheat is Ageable, a pane is MultipleFacing and Waterlogged ...). Each getter and setter reads or
 * writes the property of its name: getFacing/setFacing the "facing" property, isOpen "open".
 * Written as text the data is {@code minecraft:oak_door[facing=north,half=lower,...]}, properties
 * sorted by name.
 */
public final class StandInBlockData implements InvocationHandler
{
    private static final Map<Material, Integer> MAXIMUM_AGE = Map.ofEntries(Map.entry(Material.WHEAT, 7),
            Map.entry(Material.CARROTS, 7), Map.entry(Material.POTATOES, 7), Map.entry(Material.MELON_STEM, 7),
            Map.entry(Material.PUMPKIN_STEM, 7), Map.entry(Material.BEETROOTS, 3), Map.entry(Material.NETHER_WART, 3),
            Map.entry(Material.SWEET_BERRY_BUSH, 3), Map.entry(Material.COCOA, 2), Map.entry(Material.SUGAR_CANE, 15),
            Map.entry(Material.KELP, 25));
    private static final Map<Material, Integer> MAXIMUM_LEVEL = Map.of(Material.WATER, 15, Material.LAVA, 15,
            Material.LIGHT, 15, Material.COMPOSTER, 8, Material.WATER_CAULDRON, 3, Material.POWDER_SNOW_CAULDRON, 3);
    private static final Set<Material> TALL_PLANTS = Set.of(Material.LILAC, Material.PEONY, Material.ROSE_BUSH,
            Material.SUNFLOWER, Material.TALL_GRASS, Material.LARGE_FERN, Material.TALL_SEAGRASS, Material.PITCHER_PLANT);
    private static final Set<Material> FACING_BLOCKS = Set.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.DISPENSER, Material.DROPPER,
            Material.HOPPER, Material.LADDER, Material.WALL_TORCH, Material.CARVED_PUMPKIN, Material.JACK_O_LANTERN,
            Material.LECTERN, Material.LOOM, Material.STONECUTTER, Material.GRINDSTONE, Material.ANVIL,
            Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.REPEATER, Material.END_ROD, Material.LEVER, Material.BEEHIVE, Material.BEE_NEST);
    private static final Set<Material> WATERLOGGABLE = Set.of(Material.IRON_BARS, Material.LADDER, Material.LANTERN,
            Material.SOUL_LANTERN, Material.CHEST, Material.TRAPPED_CHEST, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.SCAFFOLDING, Material.LIGHT, Material.CANDLE, Material.CONDUIT);
    private static final Set<Material> FACES = Set.of(Material.IRON_BARS, Material.VINE,
            Material.BROWN_MUSHROOM_BLOCK, Material.RED_MUSHROOM_BLOCK, Material.MUSHROOM_STEM);

    private final Material material;
    private final TreeMap<String, String> properties;
    /** The property names the data was written with, when it was parsed from text. */
    private final Set<String> specified;

    private StandInBlockData(Material material, TreeMap<String, String> properties, Set<String> specified)
    {
        this.material = material;
        this.properties = properties;
        this.specified = specified;
    }

    /** The material's data with every property at its default. */
    public static BlockData create(Material material)
    {
        return new StandInBlockData(material, defaults(material), null).proxy();
    }

    /** Reads {@code minecraft:oak_stairs[facing=east]} (namespace and properties optional). */
    public static BlockData parse(String text)
    {
        String trimmed = text == null ? "" : text.trim();
        int bracket = trimmed.indexOf('[');
        String id = bracket < 0 ? trimmed : trimmed.substring(0, bracket);
        Material material = Material.matchMaterial(id);
        if(material == null || !material.isBlock())
        {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        TreeMap<String, String> properties = defaults(material);
        Set<String> specified = new LinkedHashSet<>();
        if(bracket >= 0)
        {
            if(!trimmed.endsWith("]"))
            {
                throw new IllegalArgumentException("Could not parse data: " + text);
            }
            String inner = trimmed.substring(bracket + 1, trimmed.length() - 1);
            for(String pair : inner.isBlank() ? new String[0] : inner.split(","))
            {
                int equals = pair.indexOf('=');
                if(equals <= 0 || equals == pair.length() - 1)
                {
                    throw new IllegalArgumentException("Could not parse data: " + text);
                }
                String key = pair.substring(0, equals).trim();
                // Any key and value is stored as written. The server rejects a property the block
                // lacks or a value outside its range, so stone[foo=bar] parses here but not there.
                properties.put(key, pair.substring(equals + 1).trim());
                specified.add(key);
            }
        }
        return new StandInBlockData(material, properties, specified).proxy();
    }

    private BlockData proxy()
    {
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(),
                interfaces(material).toArray(Class<?>[]::new), this);
    }

    private static boolean door(Material material)
    {
        return material.name().endsWith("_DOOR") && !material.name().endsWith("_TRAPDOOR");
    }

    private static boolean pane(Material material)
    {
        return material.name().endsWith("_PANE") || material.name().endsWith("_FENCE");
    }

    /**
     * Stairs, slabs, trapdoors, walls and signs get only the general interfaces below. They never
     * get Stairs, Slab, TrapDoor, Wall or Sign as on the server, so casting their data to those
     * types fails here. Materials on none of these lists are plain BlockData.
     */
    private static List<Class<?>> interfaces(Material material)
    {
        String name = material.name();
        List<Class<?>> list = new ArrayList<>();
        list.add(BlockData.class);
        if(MAXIMUM_AGE.containsKey(material))
        {
            list.add(Ageable.class);
        }
        if(MAXIMUM_LEVEL.containsKey(material))
        {
            list.add(Levelled.class);
        }
        if(door(material))
        {
            list.add(Door.class);
        }
        else if(name.endsWith("_BED"))
        {
            list.add(Bed.class);
        }
        else
        {
            if(name.endsWith("_STAIRS") || name.endsWith("_TRAPDOOR") || TALL_PLANTS.contains(material))
            {
                list.add(Bisected.class);
            }
            if(name.endsWith("_STAIRS") || name.endsWith("_TRAPDOOR") || FACING_BLOCKS.contains(material))
            {
                list.add(Directional.class);
            }
            if(name.endsWith("_TRAPDOOR") || material == Material.BARREL)
            {
                list.add(Openable.class);
            }
            if(material == Material.CHEST || material == Material.TRAPPED_CHEST)
            {
                list.add(org.bukkit.block.data.type.Chest.class);
            }
        }
        if(pane(material) || FACES.contains(material))
        {
            list.add(MultipleFacing.class);
        }
        if(name.endsWith("_STAIRS") || name.endsWith("_SLAB") || name.endsWith("_TRAPDOOR") || name.endsWith("_WALL")
                || name.endsWith("_SIGN") || pane(material) || WATERLOGGABLE.contains(material))
        {
            list.add(Waterlogged.class);
        }
        return list;
    }

    private static TreeMap<String, String> defaults(Material material)
    {
        TreeMap<String, String> properties = new TreeMap<>();
        String name = material.name();
        for(Class<?> type : interfaces(material))
        {
            if(type == Ageable.class)
            {
                properties.put("age", "0");
            }
            else if(type == Levelled.class)
            {
                properties.put("level", name.endsWith("_CAULDRON") ? "1" : "0");
            }
            else if(type == Door.class)
            {
                properties.put("facing", "north");
                properties.put("half", "lower");
                properties.put("hinge", "left");
                properties.put("open", "false");
                properties.put("powered", "false");
            }
            else if(type == Bed.class)
            {
                properties.put("facing", "north");
                properties.put("occupied", "false");
                properties.put("part", "foot");
            }
            else if(type == Bisected.class)
            {
                properties.put("half", TALL_PLANTS.contains(material) ? "lower" : "bottom");
            }
            else if(type == Directional.class)
            {
                properties.put("facing", "north");
            }
            else if(type == Openable.class)
            {
                properties.put("open", "false");
            }
            else if(type == MultipleFacing.class)
            {
                for(BlockFace face : BlockFace.values())
                {
                    // Every BlockFace with no vertical component passes, including SELF and
                    // diagonals such as NORTH_EAST or WEST_NORTH_WEST. A pane or fence therefore
                    // carries and prints properties like north_east=false and self=false, which
                    // the server's data for those blocks does not have.
                    if(face.getModY() == 0 || FACES.contains(material) && material != Material.IRON_BARS)
                    {
                        properties.put(face.name().toLowerCase(Locale.ROOT), "false");
                    }
                }
            }
            else if(type == Waterlogged.class)
            {
                properties.put("waterlogged", "false");
            }
            else if(type == org.bukkit.block.data.type.Chest.class)
            {
                properties.put("type", "single");
            }
        }
        if(name.endsWith("_STAIRS"))
        {
            properties.put("shape", "straight");
        }
        if(name.endsWith("_SLAB"))
        {
            properties.put("type", "bottom");
        }
        if(name.endsWith("_TRAPDOOR"))
        {
            properties.put("powered", "false");
        }
        return properties;
    }

    /** The handler behind a block data this server made, or null. */
    static StandInBlockData of(BlockData data)
    {
        return data != null && Proxy.isProxyClass(data.getClass())
                && Proxy.getInvocationHandler(data) instanceof StandInBlockData handler ? handler : null;
    }

    public Material material()
    {
        return material;
    }

    public BlockData copy()
    {
        return new StandInBlockData(material, new TreeMap<>(properties),
                specified == null ? null : new LinkedHashSet<>(specified)).proxy();
    }

    private String asString(boolean hideUnspecified)
    {
        String id = material.getKey().asString();
        Map<String, String> shown = properties;
        if(hideUnspecified && specified != null)
        {
            shown = new TreeMap<>(properties);
            shown.keySet().retainAll(specified);
        }
        if(shown.isEmpty())
        {
            return id;
        }
        StringJoiner joiner = new StringJoiner(",", id + "[", "]");
        shown.forEach((key, value) -> joiner.add(key + "=" + value));
        return joiner.toString();
    }

    /** A full cube is sturdy on every face; panes, slabs, stairs, doors and plants are not. */
    private boolean sturdy()
    {
        String name = material.name();
        return material.isSolid() && !name.endsWith("_PANE") && !name.endsWith("_BARS") && !name.endsWith("_FENCE")
                && !name.endsWith("_SLAB") && !name.endsWith("_STAIRS") && !name.endsWith("_WALL")
                && !name.endsWith("_DOOR") && !name.endsWith("_CARPET") && !name.endsWith("_BED")
                && !name.endsWith("_SIGN") && !name.endsWith("_BANNER") && !name.endsWith("_HEAD")
                && !name.endsWith("_SKULL") && !name.endsWith("LANTERN") && material != Material.LADDER;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        switch(name)
        {
            case "equals":
                StandInBlockData other = args[0] instanceof BlockData data ? of(data) : null;
                return other != null && other.material == material && other.properties.equals(properties);
            case "hashCode":
                return 31 * material.hashCode() + properties.hashCode();
            case "toString":
                return "StandInBlockData{" + asString(false) + "}";
            case "getMaterial":
                return material;
            case "getAsString":
                return asString(args != null && (Boolean) args[0]);
            case "clone":
                return copy();
            // The face and support arguments are ignored. A bottom slab is not sturdy here even on
            // its underside, which the server reports as sturdy.
            case "isFaceSturdy":
                return sturdy();
            case "getMaximumAge":
                return MAXIMUM_AGE.get(material);
            case "getMaximumLevel":
                return MAXIMUM_LEVEL.get(material);
            case "hasFace":
                return Boolean.parseBoolean(properties.get(((BlockFace) args[0]).name().toLowerCase(Locale.ROOT)));
            case "setFace":
                properties.put(((BlockFace) args[0]).name().toLowerCase(Locale.ROOT), args[1].toString());
                return null;
            default:
                break;
        }
        if(name.startsWith("set") && args != null && args.length == 1)
        {
            // Setters store whatever they are given: setAge(99) on wheat is kept, while the server
            // throws IllegalArgumentException for a value the property does not allow.
            properties.put(property(name.substring(3)), write(args[0]));
            return null;
        }
        // A getter with no property of its name reads null. Directional.getFaces or
        // MultipleFacing.getAllowedFaces return null here, and an int getter of that kind throws
        // NumberFormatException, where the server computes the answer.
        String property = property(name.substring(name.startsWith("is") ? 2 : 3));
        return read(properties.get(property), method.getReturnType());
    }

    private static String property(String methodSuffix)
    {
        return methodSuffix.toLowerCase(Locale.ROOT);
    }

    /** Halves are top/bottom, but doors and tall plants name them upper/lower. */
    private String write(Object value)
    {
        if(value instanceof Bisected.Half half && (door(material) || TALL_PLANTS.contains(material)))
        {
            return half == Bisected.Half.TOP ? "upper" : "lower";
        }
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(String value, Class<?> type)
    {
        if(type == int.class)
        {
            return Integer.parseInt(value);
        }
        if(type == boolean.class)
        {
            return Boolean.parseBoolean(value);
        }
        if(type == Bisected.Half.class)
        {
            return value.equals("upper") || value.equals("top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
        }
        if(type.isEnum())
        {
            return Enum.valueOf((Class<Enum>) type, value.toUpperCase(Locale.ROOT));
        }
        return value;
    }
}
