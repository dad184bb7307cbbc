// Stand-in of the Paper server API.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment, known by its key: the enchantments the plug-ins name. */
public class Enchantment implements Keyed
{
    /**
     * Only these 14 enchantments exist in this stub, built through a private constructor. Paper's
     * Enchantment comes from a registry with many more entries and methods such as getMaxLevel.
     */
    public static final Enchantment PROTECTION = new Enchantment("protection", false);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", false);
    public static final Enchantment POWER = new Enchantment("power", false);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", false);
    public static final Enchantment MENDING = new Enchantment("mending", false);
    public static final Enchantment FROST_WALKER = new Enchantment("frost_walker", false);
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed", false);
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak", false);
    public static final Enchantment WIND_BURST = new Enchantment("wind_burst", false);
    public static final Enchantment CHANNELING = new Enchantment("channeling", false);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", false);
    public static final Enchantment INFINITY = new Enchantment("infinity", false);
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", true);
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse", true);

    private final String name;
    private final boolean cursed;

    private Enchantment(String name, boolean cursed)
    {
        this.name = name;
        this.cursed = cursed;
    }

    @Override
    public NamespacedKey getKey()
    {
        return NamespacedKey.minecraft(name);
    }

    public boolean isCursed()
    {
        return cursed;
    }

    @Override
    public String toString()
    {
        return "Enchantment[" + getKey() + "]";
    }
}
