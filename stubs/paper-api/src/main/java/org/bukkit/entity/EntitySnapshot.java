// Stand-in of the Paper server API.
package org.bukkit.entity;

import org.bukkit.Location;

public interface EntitySnapshot
{
    EntityType getEntityType();

    Entity createEntity(Location location);

    String getAsString();
}
