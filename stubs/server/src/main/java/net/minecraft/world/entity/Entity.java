// Stand-in server: the server-internal handle of an entity, over its Bukkit side.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Entity
{
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final org.bukkit.entity.Entity bukkit;
    private boolean removed;

    protected Entity(org.bukkit.entity.Entity bukkit)
    {
        this.bukkit = bukkit;
    }

    /**
     * In this stub UNLOADED_WITH_PLAYER is missing, which Minecraft's enum has.
     */
    public enum RemovalReason
    {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        CHANGED_DIMENSION
    }

    public int getId()
    {
        return id;
    }

    public UUID getUUID()
    {
        return bukkit.getUniqueId();
    }

    public double getX()
    {
        return bukkit.getLocation().getX();
    }

    public double getY()
    {
        return bukkit.getLocation().getY();
    }

    public double getZ()
    {
        return bukkit.getLocation().getZ();
    }

    /** The pitch. */
    public float getXRot()
    {
        return bukkit.getLocation().getPitch();
    }

    /** The yaw. */
    public float getYRot()
    {
        return bukkit.getLocation().getYaw();
    }

    public Vec3 getDeltaMovement()
    {
        Vector velocity = bukkit.getVelocity();
        return new Vec3(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    /**
     * In this stub each call builds a new object that reads the Bukkit side; Minecraft keeps one
     * data holder per entity.
     */
    public SynchedEntityData getEntityData()
    {
        return new SynchedEntityData(bukkit);
    }

    public void setInvulnerable(boolean invulnerable)
    {
        bukkit.setInvulnerable(invulnerable);
    }

    /** Alive until it dies (health 0) or is removed. */
    public boolean isAlive()
    {
        return !removed && !bukkit.isDead();
    }

    public boolean isRemoved()
    {
        return removed;
    }

    /** Takes the entity out of its world. */
    public void remove(RemovalReason reason)
    {
        removed = true;
        bukkit.remove();
    }

    public org.bukkit.entity.Entity getBukkitEntity()
    {
        return bukkit;
    }

    protected void snapTo(Location location)
    {
        dev.thunder.minecraftplugins.standin.StandInEntities.base(bukkit).setLocation(location);
    }
}
