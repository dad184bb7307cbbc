// Stand-in of the Paper server API.
package org.bukkit.generator.structure;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Structure implements Keyed
{
    /**
     * Only village structures exist in this stub; the real class has every vanilla structure.
     */
    public static final Structure VILLAGE_DESERT = new Structure("village_desert");
    public static final Structure VILLAGE_PLAINS = new Structure("village_plains");
    public static final Structure VILLAGE_SAVANNA = new Structure("village_savanna");
    public static final Structure VILLAGE_SNOWY = new Structure("village_snowy");
    public static final Structure VILLAGE_TAIGA = new Structure("village_taiga");

    private final NamespacedKey key;

    private Structure(String key)
    {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey()
    {
        return key;
    }
}
