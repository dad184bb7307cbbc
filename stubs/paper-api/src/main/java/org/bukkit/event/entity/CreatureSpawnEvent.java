// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent
{
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason)
    {
        super(entity);
        this.spawnReason = spawnReason;
    }

    public SpawnReason getSpawnReason()
    {
        return spawnReason;
    }

    @Override
    public LivingEntity getEntity()
    {
        return (LivingEntity) entity;
    }

    /**
     * Three reasons only; Paper's enum has many more, such as BREEDING.
     */
    public enum SpawnReason
    {
        CUSTOM,
        NATURAL,
        SPAWNER
    }
}
