// Stand-in server: persistent data of an entity, block or item, kept in memory by key.
package dev.thunder.minecraftplugins.standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** It is also the context that data types convert their values in. */
public final class StandInPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext
{
    /** Values in their primitive form (as the real server stores them), by key. */
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value)
    {
        // The real server rejects a null key, type or value with IllegalArgumentException, but
        // this stub checks none of them, so a value whose primitive form is null is stored anyway,
        // and then has reports false and get returns null.
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type)
    {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type)
    {
        Object value = values.get(key);
        if(value == null)
        {
            return null;
        }
        if(!type.getPrimitiveType().isInstance(value))
        {
            throw new IllegalArgumentException("The value of " + key + " is a " + value.getClass().getSimpleName()
                + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override
    public Set<NamespacedKey> getKeys()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public void remove(NamespacedKey key)
    {
        values.remove(key);
    }

    @Override
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer()
    {
        return new StandInPersistentDataContainer();
    }

    /** The stored values in primitive form, for copying and encoding items. */
    Map<NamespacedKey, Object> primitives()
    {
        return values;
    }

    StandInPersistentDataContainer copy()
    {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StandInPersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
