// Stand-in server: the server-internal handle of the stand-in server, as reached by reflection.
package net.minecraft.server;

public class MinecraftServer
{
}
