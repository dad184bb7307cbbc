// Stand-in of the Paper server API.
package org.bukkit;

public enum GameMode
{
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;
}
