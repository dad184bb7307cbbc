// Stand-in of the Paper server API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Declares only some of Paper's Entity methods. It extends Metadatable alone, while Paper's Entity
 * also extends CommandSender, Nameable and PersistentDataHolder.
 */
public interface Entity extends Metadatable
{
    UUID getUniqueId();

    EntityType getType();

    String getName();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    boolean isDead();

    boolean isValid();

    void remove();

    Component customName();

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);

    void setGlowing(boolean flag);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    void setSilent(boolean flag);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    double getHeight();

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean addScoreboardTag(String tag);

    Set<String> getScoreboardTags();

    CreatureSpawnEvent.SpawnReason getEntitySpawnReason();

    EntityScheduler getScheduler();

    PersistentDataContainer getPersistentDataContainer();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    int getFireTicks();

    void setFireTicks(int ticks);

    int getFreezeTicks();

    void setFreezeTicks(int ticks);

    boolean isOnGround();

    int getTicksLived();

    float getFallDistance();

    void setFallDistance(float distance);

    Pose getPose();

    boolean hasFixedPose();

    void setPose(Pose pose, boolean fixed);

    boolean isSneaking();

    EntityDamageEvent getLastDamageCause();

    /** The entity's type and data, which EntityFactory.createEntitySnapshot reads back. */
    EntitySnapshot createSnapshot();
}
