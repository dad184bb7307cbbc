// Stand-in server: an entity (the base of every kind): identity, place, name, flags, tags, passengers and data.
package dev.thunder.minecraftplugins.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * An entity that is not a player lives in its world's entity list from its creation
 * ({@link StandInEntities#create}) to {@link #remove()}; a player is in no list (the world counts the
 * online players itself). Sub-kinds without their own class are proxies over this object, so every
 * method passes {@link #self()} on, never {@code this}.
 */
public class StandInEntity implements Entity
{
    private final UUID id;
    private final EntityType type;
    private final long spawnTick;
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private Entity self = this;
    private Location location;
    private Vector velocity = new Vector();
    private Component customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean silent;
    private boolean sneaking;
    private boolean removed;
    private Entity vehicle;
    private int fireTicks;
    private int freezeTicks;
    private float fallDistance;
    private Pose pose = Pose.STANDING;
    private boolean fixedPose;
    private CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.CUSTOM;
    private EntityDamageEvent lastDamageCause;

    public StandInEntity(EntityType type, UUID id, Location location)
    {
        this.type = type;
        this.id = id;
        this.location = location == null ? null : location.clone();
        this.spawnTick = StandInServer.get().scheduler().currentTick();
    }

    /** The object the plug-ins see: this one, or the proxy of a sub-kind built over it. */
    public Entity self()
    {
        return self;
    }

    void setSelf(Entity self)
    {
        this.self = self;
    }

    /** Moves the entity without any event (the server's own move), from one world's list to the other's. */
    public void setLocation(Location to)
    {
        World from = getWorld();
        location = to.clone();
        if(from != to.getWorld() && !removed && !(self instanceof StandInPlayer))
        {
            if(from instanceof StandInWorld old)
                old.removeEntity(self);
            if(to.getWorld() instanceof StandInWorld now)
                now.addEntity(self);
        }
        for(Entity passenger : passengers)
        {
            if(StandInEntities.base(passenger) instanceof StandInEntity standIn)
                standIn.setLocation(to);
        }
    }

    public void setSpawnReason(CreatureSpawnEvent.SpawnReason spawnReason)
    {
        this.spawnReason = spawnReason;
    }

    public void setLastDamageCause(EntityDamageEvent event)
    {
        this.lastDamageCause = event;
    }

    public void setSneaking(boolean sneaking)
    {
        this.sneaking = sneaking;
    }

    @Override
    public UUID getUniqueId()
    {
        return id;
    }

    @Override
    public org.bukkit.entity.EntitySnapshot createSnapshot()
    {
        // As on the server, a player has none.
        return getType() == EntityType.PLAYER ? null : StandInEntities.factory().createEntitySnapshot(getType().key().asString());
    }

    @Override
    public EntityType getType()
    {
        return type;
    }

    /** The custom name, else the kind's name ("Zombie", "Iron Golem"). */
    @Override
    public String getName()
    {
        if(customName != null)
            return StandInServer.plain(customName);
        return Arrays.stream(type.name().split("_"))
                .map(word -> word.charAt(0) + word.substring(1).toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" "));
    }

    @Override
    public Location getLocation()
    {
        if(location == null)
            location = initialLocation();
        return location.clone();
    }

    /** Where an entity made without a location first stands. */
    protected Location initialLocation()
    {
        throw new IllegalStateException("No location");
    }

    @Override
    public World getWorld()
    {
        return getLocation().getWorld();
    }

    @Override
    public boolean teleport(Location location)
    {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * This moves the passengers along with the entity and keeps it on its vehicle, and the only
     * check is whether it was removed; on Paper, a teleport without the flag to keep passengers
     * returns false for an entity that has passengers.
     */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause)
    {
        if(removed)
            return false;
        setLocation(location);
        return true;
    }

    @Override
    public boolean isDead()
    {
        return removed;
    }

    @Override
    public boolean isValid()
    {
        return !isDead();
    }

    @Override
    public void remove()
    {
        if(removed)
            return;
        removed = true;
        eject();
        leaveVehicle();
        if(getWorld() instanceof StandInWorld world)
            world.removeEntity(self);
    }

    @Override
    public Component customName()
    {
        return customName;
    }

    @Override
    public void customName(Component customName)
    {
        this.customName = customName;
    }

    @Override
    public void setCustomNameVisible(boolean flag)
    {
        customNameVisible = flag;
    }

    @Override
    public void setGlowing(boolean flag)
    {
        glowing = flag;
    }

    public boolean isGlowing()
    {
        return glowing;
    }

    @Override
    public void setInvulnerable(boolean flag)
    {
        invulnerable = flag;
    }

    public boolean isInvulnerable()
    {
        return invulnerable;
    }

    @Override
    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    @Override
    public void setSilent(boolean flag)
    {
        silent = flag;
    }

    @Override
    public Vector getVelocity()
    {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity)
    {
        this.velocity = velocity.clone();
    }

    /** Heights as on the server: a player 1.8, a dropped item 0.25, other living kinds about 1.95. */
    @Override
    public double getHeight()
    {
        // Only the kinds named in the cases get a height of their own; every other living kind
        // gets 1.95 and every other kind 0.98, where the server gives each kind its own
        // bounding-box height (a chicken's is 0.7).
        return switch(type)
        {
            case PLAYER -> 1.8D;
            case ITEM, SNOWBALL, EGG -> 0.25D;
            case ARROW, SPECTRAL_ARROW, TRIDENT -> 0.5D;
            default -> type.isAlive() ? 1.95D : 0.98D;
        };
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z)
    {
        List<Entity> nearby = new ArrayList<>(getWorld().getNearbyEntities(getLocation(), x, y, z));
        nearby.remove(self);
        return nearby;
    }

    @Override
    public boolean addScoreboardTag(String tag)
    {
        return tags.size() < 1024 && tags.add(tag);
    }

    @Override
    public Set<String> getScoreboardTags()
    {
        return tags;
    }

    @Override
    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason()
    {
        return spawnReason;
    }

    @Override
    public EntityScheduler getScheduler()
    {
        return StandInServer.get().scheduler().entity(self);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer()
    {
        return data;
    }

    @Override
    public List<Entity> getPassengers()
    {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger)
    {
        StandInEntity rider = StandInEntities.base(passenger);
        if(rider == null || passenger == self || passengers.contains(passenger))
            return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        rider.vehicle = self;
        rider.setLocation(getLocation());
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger)
    {
        if(!passengers.remove(passenger))
            return false;
        StandInEntities.base(passenger).vehicle = null;
        return true;
    }

    @Override
    public boolean eject()
    {
        if(passengers.isEmpty())
            return false;
        for(Entity passenger : getPassengers())
            removePassenger(passenger);
        return true;
    }

    @Override
    public Entity getVehicle()
    {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle()
    {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle()
    {
        return vehicle != null && vehicle.removePassenger(self);
    }

    @Override
    public int getFireTicks()
    {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks)
    {
        fireTicks = ticks;
    }

    @Override
    public int getFreezeTicks()
    {
        return freezeTicks;
    }

    @Override
    public void setFreezeTicks(int ticks)
    {
        freezeTicks = ticks;
    }

    /** Standing on a block that is not air, at its top face. */
    @Override
    public boolean isOnGround()
    {
        return location != null && location.getWorld() != null && location.getY() == Math.floor(location.getY())
                && !location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ())
                .getType().isAir();
    }

    /** Server ticks since the entity was created. */
    @Override
    public int getTicksLived()
    {
        return (int) Math.max(1L, StandInServer.get().scheduler().currentTick() - spawnTick);
    }

    @Override
    public float getFallDistance()
    {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance)
    {
        fallDistance = distance;
    }

    @Override
    public Pose getPose()
    {
        return pose;
    }

    @Override
    public boolean hasFixedPose()
    {
        return fixedPose;
    }

    @Override
    public void setPose(Pose pose, boolean fixed)
    {
        this.pose = pose;
        this.fixedPose = fixed;
    }

    @Override
    public boolean isSneaking()
    {
        return sneaking;
    }

    @Override
    public EntityDamageEvent getLastDamageCause()
    {
        return lastDamageCause;
    }

    /** No plug-in can set metadata here (the API has no setMetadata), so there is none. */
    @Override
    public List<MetadataValue> getMetadata(String metadataKey)
    {
        return List.of();
    }

    @Override
    public boolean hasMetadata(String metadataKey)
    {
        return false;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{type=" + type + ", id=" + id + ", name=" + getName() + "}";
    }
}
