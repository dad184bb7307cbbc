// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Biome extends Keyed
{
    Biome PLAINS = new Constant("PLAINS", NamespacedKey.minecraft("plains"));

    /**
     * The stand-in's biome: a name and its key.
     */
    record Constant(String name, NamespacedKey getKey) implements Biome
    {
        @Override
        public String toString()
        {
            return name;
        }
    }
}
