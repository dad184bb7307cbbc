// Stand-in server: makes the entities of every kind but the player, and reads entity snapshots.
package dev.thunder.minecraftplugins.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.EntitySnapshot;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;

/**
 * An entity of a kind is a proxy of the kind's interface over a {@link StandInEntity} (or
 * {@link StandInLivingEntity}): a call the base object has runs there; the kind's own members are a
 * plain store of values, {@code setX(v)} / {@code x(v)} keep a value that {@code getX()} / {@code isX()}
 * / {@code x()} read back.
 */
public final class StandInEntities
{
    private StandInEntities()
    {
    }

    /** Makes an entity of the kind at the location and puts it in that world's entity list. */
    public static Entity create(EntityType type, Location location)
    {
        if(type == EntityType.PLAYER)
            throw new IllegalArgumentException("Players join, they are not spawned");
        Class<? extends Entity> kind = type.getEntityClass();
        StandInEntity base = LivingEntity.class.isAssignableFrom(kind)
                ? new StandInLivingEntity(type, UUID.randomUUID(), location)
                : new StandInEntity(type, UUID.randomUUID(), location);
        Handler handler = new Handler(base);
        Entity entity = (Entity) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, handler);
        base.setSelf(entity);
        if(type == EntityType.VILLAGER)
            handler.values.put("profession", Villager.Profession.NONE);
        if(org.bukkit.entity.AbstractVillager.class.isAssignableFrom(kind))
            handler.values.put("recipes", new java.util.ArrayList<org.bukkit.inventory.MerchantRecipe>());
        if(type == EntityType.FIREWORK_ROCKET)
            handler.values.put("fireworkMeta", Bukkit.getItemFactory().getItemMeta(Material.FIREWORK_ROCKET));
        if(location.getWorld() instanceof StandInWorld world)
            world.addEntity(entity);
        return entity;
    }

    /** Makes an entity of the kind of that interface (as World.spawn(location, class) does). */
    public static <T extends Entity> T create(Class<T> kind, Location location)
    {
        for(EntityType type : EntityType.values())
        {
            if(kind.isAssignableFrom(type.getEntityClass()) && type != EntityType.PLAYER)
                return kind.cast(create(type, location));
        }
        throw new IllegalArgumentException("No entity kind for " + kind.getName());
    }

    /** The stand-in object behind an entity, or null for an entity this server did not make. */
    public static StandInEntity base(Entity entity)
    {
        if(entity instanceof StandInEntity standIn)
            return standIn;
        if(entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Handler handler)
            return handler.base;
        return null;
    }

    /** Snapshots written as {@code <entity key>[{...}]}, e.g. {@code minecraft:zombie{}}: the kind is what they keep. */
    public static EntityFactory factory()
    {
        return input ->
        {
            String key = input.strip();
            int data = key.indexOf('{');
            key = (data < 0 ? key : key.substring(0, data)).toLowerCase(Locale.ROOT);
            if(!key.contains(":"))
                key = "minecraft:" + key;
            for(EntityType type : EntityType.values())
            {
                if(type.isSpawnable() && type.key().asString().equals(key))
                    return new Snapshot(type);
            }
            throw new IllegalArgumentException("Unknown entity in snapshot: " + input);
        };
    }

    private record Snapshot(EntityType type) implements EntitySnapshot
    {
        @Override
        public EntityType getEntityType()
        {
            return type;
        }

        @Override
        public String getAsString()
        {
            return type.key().asString() + "{}";
        }

        @Override
        public Entity createEntity(Location location)
        {
            return create(type, location);
        }
    }

    private static final class Handler implements InvocationHandler
    {
        private final StandInEntity base;
        private final Map<String, Object> values = new HashMap<>();

        Handler(StandInEntity base)
        {
            this.base = base;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            int count = args == null ? 0 : args.length;
            if(name.equals("equals") && count == 1)
                return proxy == args[0];
            if(name.equals("hashCode") && count == 0)
                return base.hashCode();
            Method own = find(method);
            if(own != null)
            {
                try
                {
                    return own.invoke(base, args);
                }
                catch(java.lang.reflect.InvocationTargetException exception)
                {
                    throw exception.getCause();
                }
            }
            if(count == 1 && (method.getReturnType() == void.class))
            {
                values.put(property(name, "set"), args[0]);
                return null;
            }
            if(count == 0)
            {
                Object value = values.get(property(property(name, "get"), "is"));
                return value != null || !method.getReturnType().isPrimitive() ? value : zero(method.getReturnType());
            }
            throw new UnsupportedOperationException(name + " is not in the stand-in entity");
        }

        private Method find(Method method)
        {
            try
            {
                return base.getClass().getMethod(method.getName(), method.getParameterTypes());
            }
            catch(NoSuchMethodException exception)
            {
                return null;
            }
        }

        /** "setFireworkMeta" with prefix "set" gives "fireworkMeta"; a name without the prefix stays. */
        private static String property(String name, String prefix)
        {
            if(name.length() <= prefix.length() || !name.startsWith(prefix) || !Character.isUpperCase(name.charAt(prefix.length())))
                return name;
            return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
        }

        private static Object zero(Class<?> type)
        {
            if(type == boolean.class)
                return false;
            if(type == int.class)
                return 0;
            if(type == long.class)
                return 0L;
            if(type == float.class)
                return 0F;
            if(type == double.class)
                return 0D;
            return null;
        }
    }
}
