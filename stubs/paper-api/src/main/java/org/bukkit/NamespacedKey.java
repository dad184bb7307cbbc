// Stand-in of the Paper server API.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key
{
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key)
    {
        if(namespace == null || !NAMESPACE.matcher(namespace).matches())
        {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if(key == null || !KEY.matcher(key).matches())
        {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        // No length check is made here. Bukkit's constructor also rejects a key whose
        // namespace:key string is 256 characters or longer.
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key)
    {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key)
    {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static NamespacedKey fromString(String string)
    {
        // A null or empty string gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException for it.
        if(string == null || string.isEmpty())
        {
            return null;
        }
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : string.substring(0, colon);
        String key = colon < 0 ? string : string.substring(colon + 1);
        if(namespace.isEmpty())
        {
            namespace = MINECRAFT;
        }
        if(!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches())
        {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String namespace()
    {
        return namespace;
    }

    @Override
    public String value()
    {
        return key;
    }

    @Override
    public String asString()
    {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Key that && namespace.equals(that.namespace()) && key.equals(that.value());
    }

    @Override
    public int hashCode()
    {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString()
    {
        return asString();
    }
}
