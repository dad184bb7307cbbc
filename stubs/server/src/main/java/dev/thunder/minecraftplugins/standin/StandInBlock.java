// Stand-in server: a block, a position in a world whose type and data live in the world's block map.
package dev.thunder.minecraftplugins.standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** Two blocks at the same position of the same world are equal. */
public final class StandInBlock implements Block
{
    /** Blocks that drop another item than themselves; blocks without an item form drop nothing else. */
    private static final Map<Material, Material> DROPS = Map.of(Material.STONE, Material.COBBLESTONE,
            Material.GRASS_BLOCK, Material.DIRT, Material.WHEAT, Material.WHEAT, Material.CARROTS, Material.CARROT,
            Material.POTATOES, Material.POTATO, Material.BEETROOTS, Material.BEETROOT, Material.SWEET_BERRY_BUSH,
            Material.SWEET_BERRIES, Material.COCOA, Material.COCOA, Material.DEEPSLATE, Material.COBBLED_DEEPSLATE);

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld()
    {
        return world;
    }

    StandInWorld world()
    {
        return world;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public int getZ()
    {
        return z;
    }

    @Override
    public Location getLocation()
    {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType()
    {
        return world.dataAt(x, y, z).getMaterial();
    }

    /** The stand-in's flat worlds are plains everywhere. */
    @Override
    public org.bukkit.block.Biome getBiome()
    {
        return org.bukkit.block.Biome.PLAINS;
    }

    @Override
    public void setType(Material type)
    {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics)
    {
        // The type and applyPhysics arguments only set data here, and the same goes for
        // setBlockData. No neighbouring blocks are updated, unlike the server, where true lets
        // them react.
        world.setData(x, y, z, StandInBlockData.create(type));
    }

    @Override
    public BlockData getBlockData()
    {
        return StandInBlockData.of(world.dataAt(x, y, z)).copy();
    }

    @Override
    public void setBlockData(BlockData data)
    {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics)
    {
        world.setData(x, y, z, data);
    }

    @Override
    public BlockState getState()
    {
        return StandInBlockState.snapshot(this);
    }

    @Override
    public BlockState getState(boolean useSnapshot)
    {
        // The flag is ignored and a snapshot is always returned, whereas the server gives a live
        // state for false.
        return getState();
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ)
    {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face)
    {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance)
    {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public boolean isEmpty()
    {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid()
    {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    @Override
    public boolean isPassable()
    {
        return !getType().isSolid();
    }

    /** 15 under open sky, 0 under any block. */
    @Override
    public byte getLightFromSky()
    {
        for(int above = y + 1; above < world.getMaxHeight(); above++)
        {
            if(!world.dataAt(x, above, z).getMaterial().isAir())
            {
                return 0;
            }
        }
        return 15;
    }

    /** The brightest light source within 14 blocks, less one per block of distance (torches 14, lanterns 15). */
    @Override
    public byte getLightFromBlocks()
    {
        int light = 0;
        for(int dx = -14; dx <= 14; dx++)
        {
            for(int dy = -14; dy <= 14; dy++)
            {
                for(int dz = -14; dz <= 14; dz++)
                {
                    String name = world.dataAt(x + dx, y + dy, z + dz).getMaterial().name();
                    int emitted = name.endsWith("LANTERN") || name.equals("GLOWSTONE") || name.equals("LAVA")
                            || name.endsWith("CAMPFIRE") || name.equals("SHROOMLIGHT") ? 15
                            : name.equals("TORCH") || name.equals("WALL_TORCH") ? 14 : 0;
                    // Distance is counted through any block, so walls do not dim light here. In
                    // the game, light spreads only through blocks that are not opaque.
                    light = Math.max(light, emitted - Math.abs(dx) - Math.abs(dy) - Math.abs(dz));
                }
            }
        }
        return (byte) light;
    }

    /** What breaking the block gives, whatever the tool. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool)
    {
        Material type = getType();
        // Tool and growth stage play no part: stone broken by hand still gives cobblestone, and
        // unripe wheat gives wheat. The server gives nothing for the first and only seeds for the
        // second.
        Material drop = DROPS.getOrDefault(type, type);
        return drop.isItem() ? List.of(new ItemStack(drop)) : List.of();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StandInBlock that && that.world == world && that.x == x && that.y == y && that.z == z;
    }

    @Override
    public int hashCode()
    {
        return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString()
    {
        return "StandInBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
