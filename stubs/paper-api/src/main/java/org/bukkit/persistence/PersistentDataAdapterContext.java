// Stand-in of the Paper server API.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext
{
    PersistentDataContainer newPersistentDataContainer();
}
