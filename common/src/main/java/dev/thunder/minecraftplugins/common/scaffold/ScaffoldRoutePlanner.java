/*
 * Stateless geometry helpers for placing scaffold columns around a box-shaped structure. footprint
 * turns an origin and a size into inclusive bounds. exteriorColumns ranks the one-block ring
 * around those bounds by distance to a target. onPreferredSide checks whether a column lies beyond
 * the face nearest the target.
 */
package dev.thunder.minecraftplugins.common.scaffold;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Picks scaffold columns just outside a structure's footprint.
 */
public final class ScaffoldRoutePlanner
{
    public record Bounds(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
    {
    }

    public record ColumnCandidate(int x, int z, long cost)
    {
    }

    private ScaffoldRoutePlanner()
    {
    }

    public static Bounds bounds(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
    {
        // Corners may be given in either order, because each axis is sorted so that min never
        // exceeds max.
        return new Bounds(worldName, Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ));
    }

    public static Bounds footprint(String worldName, int originX, int originY, int originZ, int sizeX, int sizeY, int sizeZ)
    {
        // Sizes count blocks, so the far corner is inclusive: origin 10 with size 5 spans 10 to
        // 14.
        return bounds(worldName, originX, originY, originZ, originX + sizeX - 1, originY + sizeY - 1, originZ + sizeZ - 1);
    }

    /**
     * The ring of columns one block outside the footprint, cheapest (nearest the target) first.
     */
    public static List<ColumnCandidate> exteriorColumns(Bounds bounds, int targetX, int targetZ)
    {
        List<ColumnCandidate> columns = new ArrayList<>();
        for(int x = bounds.minX() - 1; x <= bounds.maxX() + 1; x++)
        {
            for(int z = bounds.minZ() - 1; z <= bounds.maxZ() + 1; z++)
            {
                // Only border cells of the widened rectangle are kept. For bounds 0..2 on both
                // axes, the loops visit 25 cells and keep the 16 around the 3x3 footprint.
                if(x == bounds.minX() - 1 || x == bounds.maxX() + 1 || z == bounds.minZ() - 1 || z == bounds.maxZ() + 1)
                {
                    // Using long keeps the squares from overflowing int, and squared distance
                    // sorts the same as true distance.
                    long dx = (long) x - targetX;
                    long dz = (long) z - targetZ;
                    columns.add(new ColumnCandidate(x, z, dx * dx + dz * dz));
                }
            }
        }
        // Ties fall back to x, then z, so the order is repeatable.
        columns.sort(Comparator.comparingLong(ColumnCandidate::cost)
                .thenComparingInt(ColumnCandidate::x)
                .thenComparingInt(ColumnCandidate::z));
        return columns;
    }

    public static boolean insideHorizontal(Bounds bounds, int x, int z)
    {
        return x >= bounds.minX() && x <= bounds.maxX() && z >= bounds.minZ() && z <= bounds.maxZ();
    }

    /**
     * True when the column stands outside the footprint on the side nearest the target.
     */
    public static boolean onPreferredSide(Bounds bounds, int supportX, int supportZ, int targetX, int targetZ)
    {
        if(insideHorizontal(bounds, supportX, supportZ))
        {
            return false;
        }
        // These are distances from the target to each face, and a tie goes to whichever face is
        // checked first. Example: bounds 0..9 and target (2,5) give west 2, east 7, north 5 and
        // south 4, so only columns with x below 0 qualify.
        int west = targetX - bounds.minX();
        int east = bounds.maxX() - targetX;
        int north = targetZ - bounds.minZ();
        int south = bounds.maxZ() - targetZ;
        int nearest = Math.min(Math.min(west, east), Math.min(north, south));
        if(nearest == west)
        {
            return supportX < bounds.minX();
        }
        if(nearest == east)
        {
            return supportX > bounds.maxX();
        }
        if(nearest == north)
        {
            return supportZ < bounds.minZ();
        }
        return supportZ > bounds.maxZ();
    }
}
