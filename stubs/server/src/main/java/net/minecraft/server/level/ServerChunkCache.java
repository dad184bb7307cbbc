// Stand-in server: a level's chunk source; chunk tracking of players does nothing here.
package net.minecraft.server.level;

public class ServerChunkCache
{
    public void move(ServerPlayer player)
    {
    }
}
