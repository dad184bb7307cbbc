// Stand-in of the Paper server API.
package org.bukkit.util;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable
{
    private double x;
    private double y;
    private double z;

    public Vector()
    {
    }

    public Vector(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public int getBlockX()
    {
        return (int) Math.floor(x);
    }

    public int getBlockY()
    {
        return (int) Math.floor(y);
    }

    public int getBlockZ()
    {
        return (int) Math.floor(z);
    }

    public Vector setX(double x)
    {
        this.x = x;
        return this;
    }

    public Vector setY(double y)
    {
        this.y = y;
        return this;
    }

    public Vector setZ(double z)
    {
        this.z = z;
        return this;
    }

    public Vector add(Vector other)
    {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector subtract(Vector other)
    {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public Vector multiply(double factor)
    {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public Vector multiply(int factor)
    {
        return multiply((double) factor);
    }

    public double dot(Vector other)
    {
        return x * other.x + y * other.y + z * other.z;
    }

    public double length()
    {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared()
    {
        return x * x + y * y + z * z;
    }

    public double distance(Vector other)
    {
        return Math.sqrt(distanceSquared(other));
    }

    public double distanceSquared(Vector other)
    {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector normalize()
    {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public Vector zero()
    {
        x = 0;
        y = 0;
        z = 0;
        return this;
    }

    public Location toLocation(World world)
    {
        return new Location(world, x, y, z);
    }

    @Override
    public Vector clone()
    {
        try
        {
            return (Vector) super.clone();
        }
        catch(CloneNotSupportedException exception)
        {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares coordinates exactly here, while Bukkit treats coordinates within a small
        // tolerance as equal.
        return other instanceof Vector that && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0
                && Double.compare(z, that.z) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString()
    {
        return x + "," + y + "," + z;
    }
}
