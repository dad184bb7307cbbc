// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface EntityFactory
{
    /** Throws IllegalArgumentException when the data can't be read. */
    EntitySnapshot createEntitySnapshot(String input);
}
