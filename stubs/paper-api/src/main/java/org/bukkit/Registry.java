// Stand-in of the Paper server API.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.EntityType;

public interface Registry<T> extends Iterable<T>
{
    Registry<Material> MATERIAL = new SimpleRegistry<>(Material.class);
    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(EntityType.class);
    /**
     * Sounds here are only the constants declared in Sound in this stub, so any other key gives
     * null, unlike Paper, which fills this registry from the server's sound registry.
     */
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.class);

    T get(NamespacedKey key);

    /**
     * A registry of the constants a type declares: each public static field of the type, under
     * its key when it is Keyed, else under minecraft:&lt;field name in lower case&gt;.
     */
    final class SimpleRegistry<T> implements Registry<T>
    {
        private final Class<T> type;
        private Map<NamespacedKey, T> entries;

        public SimpleRegistry(Class<T> type)
        {
            this.type = type;
        }

        private synchronized Map<NamespacedKey, T> entries()
        {
            if(entries == null)
            {
                Map<NamespacedKey, T> found = new LinkedHashMap<>();
                for(Field field : type.getFields())
                {
                    if(Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType()))
                    {
                        try
                        {
                            T value = type.cast(field.get(null));
                            NamespacedKey key = value instanceof Keyed keyed ? keyed.getKey()
                                    : NamespacedKey.minecraft(field.getName().toLowerCase(Locale.ROOT));
                            found.put(key, value);
                        }
                        catch(IllegalAccessException exception)
                        {
                            throw new IllegalStateException(exception);
                        }
                    }
                }
                entries = found;
            }
            return entries;
        }

        @Override
        public T get(NamespacedKey key)
        {
            return entries().get(key);
        }

        @Override
        public Iterator<T> iterator()
        {
            return entries().values().iterator();
        }
    }
}
