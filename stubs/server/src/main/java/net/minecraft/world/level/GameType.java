// Stand-in server: the server-internal game modes.
package net.minecraft.world.level;

public enum GameType
{
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
