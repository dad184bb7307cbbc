package dev.thunder.minecraftplugins.common.worksite;

import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;

import org.bukkit.Location;

/**
 * The horizontal area, a site's box grown by a buffer, from which a worker may act on the site.
 */
public final class SiteActionBounds
{
    public record HorizontalPoint(int x, int z)
    {
    }

    private SiteActionBounds()
    {
    }

    public static boolean containsHorizontal(ScaffoldRoutePlanner.Bounds bounds, Location location, int bufferBlocks)
    {
        return location.getWorld() != null
                && containsHorizontal(bounds, location.getWorld().getName(), location.getBlockX(), location.getBlockZ(), bufferBlocks);
    }

    public static boolean containsHorizontal(ScaffoldRoutePlanner.Bounds bounds, String worldName, int x, int z, int bufferBlocks)
    {
        return bounds.worldName().equals(worldName)
                && x >= bounds.minX() - bufferBlocks && x <= bounds.maxX() + bufferBlocks
                && z >= bounds.minZ() - bufferBlocks && z <= bounds.maxZ() + bufferBlocks;
    }

    public static HorizontalPoint nearestHorizontalPoint(ScaffoldRoutePlanner.Bounds bounds, int x, int z, int bufferBlocks)
    {
        return new HorizontalPoint(
                Math.max(bounds.minX() - bufferBlocks, Math.min(bounds.maxX() + bufferBlocks, x)),
                Math.max(bounds.minZ() - bufferBlocks, Math.min(bounds.maxZ() + bufferBlocks, z)));
    }
}
