// Stand-in of the Paper server API.
package io.papermc.paper.registry;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public interface RegistryKey<T>
{
    RegistryKey<Enchantment> ENCHANTMENT = new TypeKey<>("enchantment", Enchantment.class);
    RegistryKey<PotionEffectType> MOB_EFFECT = new TypeKey<>("mob_effect", PotionEffectType.class);

    /**
     * The stand-in's key: the registry's name and the type whose constants it holds.
     */
    record TypeKey<T>(String name, Class<T> type) implements RegistryKey<T>
    {
    }
}
