// Stand-in of the Paper server API.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta
{
    boolean hasDamageValue();

    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);

    boolean hasMaxDamage();

    int getMaxDamage();

    @Override
    Damageable clone();
}
