// Stand-in of the Paper server API.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block
{
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    Biome getBiome();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    boolean isEmpty();

    boolean isLiquid();

    boolean isPassable();

    byte getLightFromSky();

    byte getLightFromBlocks();

    Collection<ItemStack> getDrops(ItemStack tool);
}
