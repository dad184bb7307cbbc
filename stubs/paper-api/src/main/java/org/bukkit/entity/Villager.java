// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.NamespacedKey;

public interface Villager extends AbstractVillager
{
    Profession getProfession();

    void setProfession(Profession profession);

    boolean isSleeping();

    /** The villager professions (an enum here; keyed like the real ones). */
    enum Profession
    {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH;

        public NamespacedKey getKey()
        {
            return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
        }
    }
}
