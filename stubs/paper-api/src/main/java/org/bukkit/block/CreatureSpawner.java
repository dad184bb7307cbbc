// Stand-in of the Paper server API.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState
{
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
