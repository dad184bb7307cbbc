// Stand-in of the Paper server API.
package org.bukkit.util;

public class BoundingBox
{
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public static BoundingBox of(Vector center, double x, double y, double z)
    {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public double getMinX()
    {
        return minX;
    }

    public double getMinY()
    {
        return minY;
    }

    public double getMinZ()
    {
        return minZ;
    }

    public double getMaxX()
    {
        return maxX;
    }

    public double getMaxY()
    {
        return maxY;
    }

    public double getMaxZ()
    {
        return maxZ;
    }

    public double getCenterX()
    {
        return minX + (maxX - minX) * 0.5;
    }

    public double getCenterY()
    {
        return minY + (maxY - minY) * 0.5;
    }

    public double getCenterZ()
    {
        return minZ + (maxZ - minZ) * 0.5;
    }

    public boolean contains(double x, double y, double z)
    {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector position)
    {
        return contains(position.getX(), position.getY(), position.getZ());
    }
}
