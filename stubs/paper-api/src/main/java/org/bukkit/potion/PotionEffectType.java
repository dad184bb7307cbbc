// Stand-in of the Paper server API.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.key.Key;

public class PotionEffectType
{
    private static final List<PotionEffectType> VALUES = new ArrayList<>();

    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType HASTE = register("haste");
    public static final PotionEffectType NAUSEA = register("nausea");
    public static final PotionEffectType BLINDNESS = register("blindness");
    public static final PotionEffectType HUNGER = register("hunger");
    public static final PotionEffectType WEAKNESS = register("weakness");
    public static final PotionEffectType POISON = register("poison");
    public static final PotionEffectType WITHER = register("wither");
    public static final PotionEffectType LEVITATION = register("levitation");
    public static final PotionEffectType INVISIBILITY = register("invisibility");
    public static final PotionEffectType DARKNESS = register("darkness");

    private final Key key;

    private PotionEffectType(String name)
    {
        this.key = Key.key(Key.MINECRAFT_NAMESPACE, name);
    }

    private static PotionEffectType register(String name)
    {
        PotionEffectType type = new PotionEffectType(name);
        VALUES.add(type);
        return type;
    }

    /** Every effect type, for the server's MOB_EFFECT registry. */
    public static PotionEffectType[] values()
    {
        // Returns only the twelve types declared in this stub, while the server lists every
        // registered effect.
        return VALUES.toArray(new PotionEffectType[0]);
    }

    public Key key()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return key.asString();
    }
}
