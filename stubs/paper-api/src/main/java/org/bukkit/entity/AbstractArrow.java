// Stand-in of the Paper server API.
package org.bukkit.entity;

/**
 * Declares only some of Paper's methods.
 */
public interface AbstractArrow extends Projectile
{
    void setDamage(double damage);

    void setCritical(boolean critical);

    void setPickupStatus(PickupStatus status);

    enum PickupStatus
    {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
