// Stand-in of the Paper server API.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Declares only some of Paper's LivingEntity methods, so calls to others do not compile against
 * this stub.
 */
public interface LivingEntity extends Entity, ProjectileSource
{
    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    void heal(double amount);

    double getAbsorptionAmount();

    AttributeInstance getAttribute(Attribute attribute);

    Location getEyeLocation();

    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();

    int getMaximumAir();

    int getRemainingAir();

    void setRemainingAir(int ticks);

    void setAI(boolean ai);

    void setCollidable(boolean collidable);

    void setCanPickupItems(boolean pickup);

    void setRemoveWhenFarAway(boolean remove);

    boolean isLeashed();

    boolean hasLineOfSight(Entity other);

    void setInvisible(boolean invisible);

    boolean isInvisible();

    boolean isSleeping();

    void setJumping(boolean jumping);

    void swingMainHand();

    void attack(Entity target);

    <T> T getMemory(MemoryKey<T> memoryKey);

    <T> void setMemory(MemoryKey<T> memoryKey, T memoryValue);
}
