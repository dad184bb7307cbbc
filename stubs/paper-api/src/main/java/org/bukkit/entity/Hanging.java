// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface Hanging extends Entity
{
}
