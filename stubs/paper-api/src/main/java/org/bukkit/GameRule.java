// Stand-in of the Paper server API.
package org.bukkit;

public final class GameRule<T> implements Keyed
{
    private final NamespacedKey key;
    private final Class<T> type;

    GameRule(String key, Class<T> type)
    {
        this.key = NamespacedKey.minecraft(key);
        this.type = type;
    }

    @Override
    public NamespacedKey getKey()
    {
        return key;
    }

    public Class<T> getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return key.asString();
    }
}
