// Stand-in server: a living entity: health and death, attributes, potion effects, equipment, memories and a mob's AI.
package dev.thunder.minecraftplugins.standin;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Damage goes through the damage event ({@link ConsoleActions#damage}); health that reaches 0 is a death
 * ({@link ConsoleActions#die}). The members of a mob (target, pathfinder, awareness) are here too, for the
 * kinds that are mobs; the world's tick walks a mob along its path.
 */
public class StandInLivingEntity extends StandInEntity implements LivingEntity
{
    private static final int MAXIMUM_AIR = 300;

    private final Map<Attribute, StandInAttribute> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, ActiveEffect> effects = new LinkedHashMap<>();
    private final Map<MemoryKey<?>, Object> memories = new HashMap<>();
    private final StandInPathfinder pathfinder = new StandInPathfinder();
    private double health;
    private Player killer;
    private EntityEquipment equipment;
    private Inventory inventory;
    private int remainingAir = MAXIMUM_AIR;
    private boolean ai = true;
    private boolean aware = true;
    private boolean collidable = true;
    private boolean canPickupItems;
    private boolean removeWhenFarAway;
    private boolean invisible;
    private boolean jumping;
    private LivingEntity target;

    public StandInLivingEntity(EntityType type, UUID id, Location location)
    {
        super(type, id, location);
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    public void setKiller(Player killer)
    {
        this.killer = killer;
    }

    @Override
    public boolean isDead()
    {
        return super.isDead() || health <= 0;
    }

    @Override
    public double getHealth()
    {
        return Math.min(health, getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    /** As on the server: out of 0..max is refused, and 0 kills (the damager is taken from the last damage). */
    @Override
    public void setHealth(double health)
    {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if(health < 0 || health > max)
            throw new IllegalArgumentException("Health must be between 0 and " + max + ", but was " + health);
        boolean alive = !isDead();
        this.health = health;
        if(alive && health <= 0)
        {
            Entity damager = getLastDamageCause() instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;
            ConsoleActions.die(StandInServer.get(), (LivingEntity) self(), damager);
        }
    }

    @Override
    public void damage(double amount)
    {
        ConsoleActions.damage(new EntityDamageEvent(self(), EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    @Override
    public void damage(double amount, Entity source)
    {
        if(source == null)
        {
            damage(amount);
            return;
        }
        EntityDamageEvent.DamageCause cause = source instanceof Projectile
                ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK;
        ConsoleActions.damage(new EntityDamageByEntityEvent(source, self(), cause, amount));
    }

    @Override
    public void heal(double amount)
    {
        if(!isDead())
            health = Math.min(getAttribute(Attribute.MAX_HEALTH).getValue(), getHealth() + amount);
    }

    /** Absorption comes only from effects the stand-in does not apply, so there is none. */
    @Override
    public double getAbsorptionAmount()
    {
        return 0;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute)
    {
        return attributes.computeIfAbsent(attribute, key -> new StandInAttribute(switch(key)
        {
            case MAX_HEALTH -> 20.0D;
            case MOVEMENT_SPEED -> getType() == EntityType.PLAYER ? 0.1D : 0.25D;
        }));
    }

    /** The eyes: 1.62 above the feet of a player, else 85% of the height. */
    @Override
    public Location getEyeLocation()
    {
        double eyes = getType() == EntityType.PLAYER ? 1.62D : getHeight() * 0.85D;
        return getLocation().add(0, eyes, 0);
    }

    @Override
    public Player getKiller()
    {
        return killer;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect)
    {
        // Any effect of the same type is replaced outright and no EntityPotionEffectEvent is
        // fired, where the server merges the new effect with a stronger or longer one already
        // there and calls that event first.
        effects.put(effect.getType(), new ActiveEffect(effect, StandInServer.get().scheduler().currentTick()));
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type)
    {
        effects.remove(type);
    }

    /** The effect with the ticks it has left; an effect whose time is up is gone. */
    @Override
    public PotionEffect getPotionEffect(PotionEffectType type)
    {
        ActiveEffect active = effects.get(type);
        if(active == null)
            return null;
        PotionEffect effect = active.effect();
        if(effect.getDuration() == PotionEffect.INFINITE_DURATION)
            return effect;
        long left = effect.getDuration() - (StandInServer.get().scheduler().currentTick() - active.since());
        if(left <= 0)
        {
            effects.remove(type);
            return null;
        }
        // The copy carries only the type, the ticks left and the amplifier, so the ambient,
        // particle and icon settings of the added effect fall back to PotionEffect's defaults,
        // where the server reports the effect with the settings it was given.
        return new PotionEffect(type, (int) left, effect.getAmplifier());
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects()
    {
        List<PotionEffect> active = new ArrayList<>();
        for(PotionEffectType type : new ArrayList<>(effects.keySet()))
        {
            PotionEffect effect = getPotionEffect(type);
            if(effect != null)
                active.add(effect);
        }
        return active;
    }

    @Override
    public EntityEquipment getEquipment()
    {
        if(equipment == null)
            equipment = new StandInEntityEquipment(self());
        return equipment;
    }

    /** The inventory of a kind that holds one (a villager's or pillager's). */
    public Inventory getInventory()
    {
        if(inventory == null)
            inventory = new StandInInventory((InventoryHolder) self(), 8, getName());
        return inventory;
    }

    @Override
    public int getMaximumAir()
    {
        return MAXIMUM_AIR;
    }

    @Override
    public int getRemainingAir()
    {
        return remainingAir;
    }

    @Override
    public void setRemainingAir(int ticks)
    {
        remainingAir = Math.min(ticks, MAXIMUM_AIR);
    }

    @Override
    public void setAI(boolean ai)
    {
        this.ai = ai;
    }

    public boolean hasAI()
    {
        return ai;
    }

    @Override
    public void setCollidable(boolean collidable)
    {
        this.collidable = collidable;
    }

    @Override
    public void setCanPickupItems(boolean pickup)
    {
        canPickupItems = pickup;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove)
    {
        removeWhenFarAway = remove;
    }

    /** Nothing can leash an entity in the stand-in. */
    @Override
    public boolean isLeashed()
    {
        return false;
    }

    /** Whether no solid block stands between the two pairs of eyes (sampled every 0.2 blocks). */
    @Override
    public boolean hasLineOfSight(Entity other)
    {
        if(other.getWorld() != getWorld())
            return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        double distance = from.distance(to);
        if(distance > 128)
            return false;
        Vector step = to.toVector().subtract(from.toVector()).normalize().multiply(0.2D);
        Location point = from.clone();
        for(double walked = 0; walked < distance; walked += 0.2D)
        {
            if(point.getBlock().getType().isSolid())
                return false;
            point.add(step);
        }
        return true;
    }

    @Override
    public void setInvisible(boolean invisible)
    {
        this.invisible = invisible;
    }

    @Override
    public boolean isInvisible()
    {
        return invisible;
    }

    /** No one can lie in a bed in the stand-in. */
    @Override
    public boolean isSleeping()
    {
        return false;
    }

    @Override
    public void setJumping(boolean jumping)
    {
        this.jumping = jumping;
    }

    /**
     * An empty body: nothing is shown, where the server plays the swing animation to the players
     * who can see the entity.
     */
    @Override
    public void swingMainHand()
    {
    }

    /** A melee hit with the base attack damage: 1 for a player's fist, 2 for others. */
    @Override
    public void attack(Entity target)
    {
        if(target instanceof LivingEntity living)
            living.damage(getType() == EntityType.PLAYER ? 1.0D : 2.0D, self());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getMemory(MemoryKey<T> memoryKey)
    {
        return (T) memories.get(memoryKey);
    }

    @Override
    public <T> void setMemory(MemoryKey<T> memoryKey, T memoryValue)
    {
        if(memoryValue == null)
            memories.remove(memoryKey);
        else
            memories.put(memoryKey, memoryValue);
    }

    /** Entities made here are adults (nothing makes babies). */
    public boolean isAdult()
    {
        return true;
    }

    public Pathfinder getPathfinder()
    {
        return pathfinder;
    }

    /** The world's tick: the mob walks on along its path. */
    void walk()
    {
        pathfinder.step();
    }

    public LivingEntity getTarget()
    {
        return target == null || target.isDead() ? null : target;
    }

    public void setTarget(LivingEntity target)
    {
        this.target = target;
    }

    public void setAware(boolean aware)
    {
        this.aware = aware;
    }

    /** Turns the head (yaw and pitch) toward the point. */
    public void lookAt(Location location)
    {
        Location at = getLocation();
        Location eyes = getEyeLocation();
        at.setDirection(location.toVector().subtract(eyes.toVector()));
        setLocation(at);
    }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile)
    {
        Location from = getEyeLocation();
        Vector direction = from.getDirection();
        T launched = StandInEntities.create(projectile, from.add(direction));
        launched.setShooter((LivingEntity) self());
        launched.setVelocity(direction.multiply(1.5D));
        return launched;
    }

    private record ActiveEffect(PotionEffect effect, long since)
    {
    }

    /** An attribute without modifiers: its value is its base. */
    private static final class StandInAttribute implements AttributeInstance
    {
        private double base;

        StandInAttribute(double base)
        {
            this.base = base;
        }

        @Override
        public double getBaseValue()
        {
            return base;
        }

        @Override
        public void setBaseValue(double value)
        {
            base = value;
        }

        @Override
        public double getValue()
        {
            return base;
        }
    }

    /** Walks a path over the following ticks (the world steps it), a quarter block a tick at speed 1. */
    private final class StandInPathfinder implements Pathfinder
    {
        private static final double STRIDE = 0.25;
        private Location destination;
        private double stride;
        private boolean canOpenDoors;
        private boolean canPassDoors;
        private boolean canFloat = true;

        @Override
        public void stopPathfinding()
        {
            destination = null;
        }

        @Override
        public PathResult findPath(Location location)
        {
            // Gives a straight path to any point in the same world, whatever blocks lie between,
            // where Paper's pathfinder searches for a route around them and gives null when there
            // is none.
            return location.getWorld() == getWorld() ? new Path(location.clone()) : null;
        }

        @Override
        public boolean moveTo(Location location, double speed)
        {
            PathResult path = findPath(location);
            return path != null && moveTo(path, speed);
        }

        @Override
        public boolean moveTo(PathResult path, double speed)
        {
            if(!ai || !(path instanceof Path walk))
                return false;
            destination = walk.end();
            stride = STRIDE * speed;
            return true;
        }

        /** One tick of walking: a stride straight toward the destination, which ends the path when reached. */
        void step()
        {
            // The door and floating settings are stored but never read, and the mob moves in a
            // straight line through any block, unlike the server's navigation.
            if(destination == null || !ai)
                return;
            Location here = getLocation();
            double distance = here.distance(destination);
            if(distance <= stride)
            {
                setLocation(destination);
                destination = null;
                return;
            }
            setLocation(here.add(destination.toVector().subtract(here.toVector()).multiply(stride / distance)));
        }

        @Override
        public void setCanOpenDoors(boolean canOpenDoors)
        {
            this.canOpenDoors = canOpenDoors;
        }

        @Override
        public void setCanPassDoors(boolean canPassDoors)
        {
            this.canPassDoors = canPassDoors;
        }

        @Override
        public void setCanFloat(boolean canFloat)
        {
            this.canFloat = canFloat;
        }
    }

    private record Path(Location end) implements Pathfinder.PathResult
    {
    }
}
