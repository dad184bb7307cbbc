// Stand-in of the Paper server API.
package org.bukkit.entity;

public interface LightningStrike extends Entity
{
}
