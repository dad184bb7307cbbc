// Stand-in server: a block state, a copy of a block's type, data and extra values that update() writes back.
package dev.thunder.minecraftplugins.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Crafter;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.Furnace;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.Lidded;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.InventoryHolder;

/**
 * The state is a proxy that implements the state interfaces of the block's material (a chest is a
 * Chest, a sign a Sign ...). A getter or setter reads or writes the value of its name
 * (getPage/setPage the "Page" value; isSlotDisabled(3)/setSlotDisabled(3, true) the value
 * "SlotDisabled3"); update() stores the values in the block. Inventories and persistent data are
 * the block's own, as for a live state.
 */
public final class StandInBlockState implements InvocationHandler
{
    private static final Map<Material, Integer> CONTAINER_SIZES = Map.ofEntries(Map.entry(Material.CHEST, 27),
            Map.entry(Material.TRAPPED_CHEST, 27), Map.entry(Material.BARREL, 27), Map.entry(Material.FURNACE, 3),
            Map.entry(Material.BLAST_FURNACE, 3), Map.entry(Material.SMOKER, 3), Map.entry(Material.HOPPER, 5),
            Map.entry(Material.DISPENSER, 9), Map.entry(Material.DROPPER, 9), Map.entry(Material.BREWING_STAND, 5),
            Map.entry(Material.CRAFTER, 9), Map.entry(Material.JUKEBOX, 1), Map.entry(Material.LECTERN, 1));
    private static final Set<Material> PLAIN_TILES = Set.of(Material.BEACON, Material.BELL, Material.CAMPFIRE,
            Material.SOUL_CAMPFIRE, Material.BEEHIVE, Material.BEE_NEST, Material.COMMAND_BLOCK, Material.CONDUIT,
            Material.ENDER_CHEST, Material.ENCHANTING_TABLE, Material.DAYLIGHT_DETECTOR, Material.COMPARATOR);

    private final StandInBlock block;
    private final Material type;
    private final BlockData data;
    private final Map<String, Object> values;
    private final StandInWorld.Tile tile;

    private StandInBlockState(StandInBlock block, StandInWorld.Tile tile)
    {
        this.block = block;
        this.type = block.getType();
        this.data = block.getBlockData();
        this.tile = tile;
        this.values = tile == null ? new HashMap<>() : copy(tile.values);
    }

    static BlockState snapshot(StandInBlock block)
    {
        Material type = block.getType();
        List<Class<?>> interfaces = interfaces(type);
        StandInWorld.Tile tile = interfaces.contains(BlockState.class) ? null
                : block.world().tile(block.getX(), block.getY(), block.getZ());
        StandInBlockState handler = new StandInBlockState(block, tile);
        BlockState state = (BlockState) Proxy.newProxyInstance(BlockState.class.getClassLoader(),
                interfaces.toArray(Class<?>[]::new), handler);
        if(tile != null && tile.inventory == null && CONTAINER_SIZES.containsKey(type))
        {
            tile.inventory = new StandInInventory((InventoryHolder) state, CONTAINER_SIZES.get(type), title(type));
        }
        return state;
    }

    private static String title(Material type)
    {
        String words = type.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static List<Class<?>> interfaces(Material type)
    {
        String name = type.name();
        List<Class<?>> list = new ArrayList<>();
        switch(name)
        {
            case "CHEST", "TRAPPED_CHEST" -> list.add(Chest.class);
            // A barrel gets Container and Lidded but not Bukkit's Barrel interface, so an
            // instanceof Barrel check fails here though it holds on the server.
            case "BARREL" -> list.addAll(List.of(Container.class, Lidded.class));
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> list.add(Furnace.class);
            // Hoppers, dispensers and droppers are plain Containers here, not Bukkit's Hopper,
            // Dispenser or Dropper, so those interfaces' own methods and instanceof checks are
            // missing.
            case "HOPPER", "DISPENSER", "DROPPER" -> list.add(Container.class);
            case "BREWING_STAND" -> list.add(BrewingStand.class);
            case "CRAFTER" -> list.add(Crafter.class);
            case "JUKEBOX" -> list.add(Jukebox.class);
            case "LECTERN" -> list.add(Lectern.class);
            case "DECORATED_POT" -> list.add(DecoratedPot.class);
            case "SPAWNER" -> list.add(CreatureSpawner.class);
            default ->
            {
                if(name.endsWith("_SIGN"))
                {
                    list.add(Sign.class);
                }
                else if(name.endsWith("_BANNER"))
                {
                    list.add(Banner.class);
                }
                else if(name.endsWith("_HEAD") || name.endsWith("_SKULL"))
                {
                    list.add(Skull.class);
                }
                else if(PLAIN_TILES.contains(type))
                {
                    // These blocks get only TileState, not their Bukkit types such as Beacon,
                    // Bell, Campfire or EnderChest, so the methods of those types are missing.
                    list.add(TileState.class);
                }
                else
                {
                    // Every other material gets a plain BlockState with no tile, including blocks
                    // that have their own state on the server, such as a shulker box, which is a
                    // ShulkerBox there.
                    list.add(BlockState.class);
                }
            }
        }
        return list;
    }

    /** Copies the values so that a state's changes stay its own until update(); sign lines included. */
    private static Map<String, Object> copy(Map<String, Object> values)
    {
        Map<String, Object> copy = new HashMap<>(values);
        copy.replaceAll((key, value) -> value instanceof List<?> list ? new ArrayList<>(list) : value);
        return copy;
    }

    private boolean update(boolean force)
    {
        if(!force && block.getType() != type)
        {
            return false;
        }
        block.setBlockData(data);
        if(tile != null)
        {
            tile.values.clear();
            tile.values.putAll(copy(values));
            block.world().restoreTile(block.getX(), block.getY(), block.getZ(), tile);
        }
        return true;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        switch(name)
        {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "StandInBlockState{" + type + " at " + block + "}";
            case "getBlock":
                return block;
            case "getWorld":
                return block.getWorld();
            case "getLocation":
                return block.getLocation();
            case "getType":
                return type;
            case "getBlockData":
                return data.clone();
            case "update":
                return update(count > 0 && (Boolean) args[0]);
            case "getPersistentDataContainer":
                return tile.data;
            case "getInventory":
                return inventory();
            case "getSnapshotInventory":
                // The snapshot inventory is the block's live inventory, so its changes show at
                // once, unlike Bukkit, where they reach the block only through update().
                return tile.inventory;
            case "getSide":
                return side((Side) args[0]);
            case "getBaseColor":
                return values.getOrDefault("BaseColor", baseColor());
            case "getPatterns":
                return values.getOrDefault("Patterns", List.of());
            case "getSpawnedType":
                // A new spawner spawns pigs until it is set.
                return values.getOrDefault("SpawnedType", org.bukkit.entity.EntityType.PIG);
            case "getSherd":
                return values.getOrDefault("Sherd" + args[0], Material.BRICK);
            case "open", "close":
                // A lid opens and closes on the placed block at once, as Paper's Lidded does.
                values.put("Open", name.equals("open"));
                tile.values.put("Open", name.equals("open"));
                return null;
            default:
                break;
        }
        if(method.getDeclaringClass() == BlockState.class)
        {
            return switch(name)
            {
                case "getX" -> block.getX();
                case "getY" -> block.getY();
                // Every other method that BlockState itself declares ends up here, so setType and
                // setBlockData leave the state as it was and update() writes the old type and
                // data, unlike Bukkit, where update() writes what they set.
                default -> block.getZ();
            };
        }
        return property(values, name, args, method.getReturnType());
    }

    /** A chest joined to its partner has the double chest's inventory, as on the server; any other block its own. */
    private org.bukkit.inventory.Inventory inventory()
    {
        org.bukkit.block.Block partner = chestPartner(block);
        if(partner == null)
            return tile.inventory;
        StandInInventory other = (StandInInventory) ((Container) partner.getState()).getSnapshotInventory();
        // The half whose type is right is the double chest's left side.
        return ((org.bukkit.block.data.type.Chest) block.getBlockData()).getType() == org.bukkit.block.data.type.Chest.Type.RIGHT
                ? new StandInDoubleChestInventory(tile.inventory, other) : new StandInDoubleChestInventory(other, tile.inventory);
    }

    /**
     * The other half of a double chest, or null: as on the server, a left half's partner is on the clockwise side of
     * its facing, a right half's on the other side, and it is a chest of the same kind and facing, joined the other way.
     */
    static org.bukkit.block.Block chestPartner(org.bukkit.block.Block block)
    {
        if(!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest chest)
                || chest.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE)
            return null;
        org.bukkit.block.BlockFace clockwise = clockwise(chest.getFacing());
        org.bukkit.block.Block partner = block.getRelative(chest.getType() == org.bukkit.block.data.type.Chest.Type.LEFT
                ? clockwise : clockwise.getOppositeFace());
        return partner.getType() == block.getType() && partner.getBlockData() instanceof org.bukkit.block.data.type.Chest other
                && other.getFacing() == chest.getFacing() && other.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE
                && other.getType() != chest.getType() ? partner : null;
    }

    static org.bukkit.block.BlockFace clockwise(org.bukkit.block.BlockFace face)
    {
        return switch(face)
        {
            case NORTH -> org.bukkit.block.BlockFace.EAST;
            case EAST -> org.bukkit.block.BlockFace.SOUTH;
            case SOUTH -> org.bukkit.block.BlockFace.WEST;
            default -> org.bukkit.block.BlockFace.NORTH;
        };
    }

    /** A banner's colour is the one its material is named after. */
    private DyeColor baseColor()
    {
        for(DyeColor color : DyeColor.values())
        {
            if(type.name().startsWith(color.name() + "_"))
            {
                return color;
            }
        }
        return DyeColor.WHITE;
    }

    /**
     * getX()/isX() read and setX(value) writes the value "X"; arguments before the value name
     * which one (getSherd(side) reads "Sherd" + side). A name without get/set, such as
     * customName(), reads with no argument and writes with one.
     */
    private static Object property(Map<String, Object> values, String name, Object[] args, Class<?> returnType)
    {
        int count = args == null ? 0 : args.length;
        boolean setter = name.startsWith("set") || (returnType == void.class && count > 0);
        String key = name.startsWith("set") || name.startsWith("get") ? name.substring(3)
                : name.startsWith("is") ? name.substring(2) : name;
        int keyArguments = setter ? count - 1 : count;
        for(int index = 0; index < keyArguments; index++)
        {
            key += args[index];
        }
        if(setter)
        {
            values.put(key, args[count - 1]);
            return null;
        }
        Object value = values.get(key);
        if(value != null || !returnType.isPrimitive())
        {
            return value;
        }
        if(returnType == boolean.class)
        {
            return false;
        }
        if(returnType == int.class)
        {
            return 0;
        }
        if(returnType == long.class)
        {
            return 0L;
        }
        return returnType == double.class ? 0.0 : (Object) 0.0F;
    }

    /** One side of a sign: four lines (empty at first), black text, not glowing. */
    private SignSide side(Side side)
    {
        String prefix = side.name() + ".";
        return (SignSide) Proxy.newProxyInstance(SignSide.class.getClassLoader(), new Class<?>[] {SignSide.class},
                (proxy, method, args) ->
                {
                    @SuppressWarnings("unchecked")
                    List<Component> lines = (List<Component>) values.computeIfAbsent(prefix + "lines",
                            ignored -> new ArrayList<>(Arrays.asList(Component.empty(), Component.empty(),
                                    Component.empty(), Component.empty())));
                    switch(method.getName())
                    {
                        case "lines":
                            return List.copyOf(lines);
                        case "line":
                            if(args.length == 1)
                            {
                                return lines.get((Integer) args[0]);
                            }
                            lines.set((Integer) args[0], (Component) args[1]);
                            return null;
                        case "getColor":
                            return values.getOrDefault(prefix + "Color", DyeColor.BLACK);
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "SignSide{" + side + "}";
                        default:
                            return property(values, method.getName().replaceFirst("^(get|set|is)", "$1" + prefix),
                                    args, method.getReturnType());
                    }
                });
    }
}
