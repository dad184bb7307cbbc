// Stand-in of the Paper server API.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable
{
    /**
     * This stub keeps a strong reference to the world, so getWorld never fails. Bukkit's Location
     * holds the world weakly, and its getWorld throws IllegalArgumentException once that world is
     * unloaded.
     */
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z)
    {
        this(world, x, y, z, 0.0F, 0.0F);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld()
    {
        return world;
    }

    public boolean isWorldLoaded()
    {
        return world != null && Bukkit.getWorld(world.getUID()) == world;
    }

    public void setWorld(World world)
    {
        this.world = world;
    }

    public Block getBlock()
    {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Chunk getChunk()
    {
        return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4);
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

    public void setX(double x)
    {
        this.x = x;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public void setZ(double z)
    {
        this.z = z;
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

    public float getYaw()
    {
        return yaw;
    }

    public float getPitch()
    {
        return pitch;
    }

    public void setYaw(float yaw)
    {
        this.yaw = yaw;
    }

    public void setPitch(float pitch)
    {
        this.pitch = pitch;
    }

    /**
     * The unit vector the yaw and pitch point along.
     */
    public Vector getDirection()
    {
        double rotX = Math.toRadians(yaw);
        double rotY = Math.toRadians(pitch);
        double xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    public Location setDirection(Vector vector)
    {
        double vx = vector.getX();
        double vz = vector.getZ();
        if(vx == 0 && vz == 0)
        {
            pitch = vector.getY() > 0 ? -90 : 90;
            return this;
        }
        double theta = Math.atan2(-vx, vz);
        yaw = (float) Math.toDegrees((theta + 2 * Math.PI) % (2 * Math.PI));
        pitch = (float) Math.toDegrees(Math.atan(-vector.getY() / Math.sqrt(vx * vx + vz * vz)));
        return this;
    }

    public Location add(double x, double y, double z)
    {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location add(Location other)
    {
        return add(other.x, other.y, other.z);
    }

    public Location add(Vector vector)
    {
        return add(vector.getX(), vector.getY(), vector.getZ());
    }

    public Location subtract(double x, double y, double z)
    {
        return add(-x, -y, -z);
    }

    public Location subtract(Location other)
    {
        return add(-other.x, -other.y, -other.z);
    }

    public Location subtract(Vector vector)
    {
        return add(-vector.getX(), -vector.getY(), -vector.getZ());
    }

    public double distance(Location other)
    {
        return Math.sqrt(distanceSquared(other));
    }

    public double distanceSquared(Location other)
    {
        if(other == null || other.world == null || world == null || !other.world.getName().equals(world.getName()))
        {
            throw new IllegalArgumentException("Cannot measure distance between different worlds");
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector toVector()
    {
        return new Vector(x, y, z);
    }

    @Override
    public Location clone()
    {
        try
        {
            return (Location) super.clone();
        }
        catch(CloneNotSupportedException exception)
        {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Location that && Objects.equals(world, that.world)
                && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0 && Double.compare(z, that.z) == 0
                && Float.compare(yaw, that.yaw) == 0 && Float.compare(pitch, that.pitch) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString()
    {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
