// Stand-in server: a player's game connection; a packet sent to it prints one line to that player.
package net.minecraft.server.network;

import dev.thunder.minecraftplugins.standin.StandInServer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl
{
    private final Connection connection;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie)
    {
        this.connection = connection;
        this.player = player;
    }

    /** Prints {@code [<player>] [packet] <packet>}. */
    public void send(Packet packet)
    {
        StandInServer.get().println("[" + player.getBukkitEntity().getName() + "] [packet] " + packet);
    }
}
