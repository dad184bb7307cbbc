// Stand-in server: the server-internal handle of a player; one made by a plug-in is a stand-in player that is not online.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import dev.thunder.minecraftplugins.standin.StandInPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import org.bukkit.GameMode;
import org.bukkit.Location;

public class ServerPlayer extends Entity
{
    public ServerGamePacketListenerImpl connection;

    /** The handle of a stand-in player; its packets print to that player. */
    public ServerPlayer(StandInPlayer player)
    {
        super(player);
        connection = new ServerGamePacketListenerImpl(null, new Connection(PacketFlow.CLIENTBOUND), this, null);
    }

    /** A new player in the level's world that has not joined: it is in no list of online players. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information)
    {
        super(new StandInPlayer(profile.getName(), profile.getId()));
        player().setHandle(this);
        snapTo(level.world().getSpawnLocation());
    }

    private StandInPlayer player()
    {
        return (StandInPlayer) getBukkitEntity();
    }

    public void setGameMode(GameType type)
    {
        player().setGameMode(GameMode.valueOf(type.name()));
    }

    public void absSnapTo(double x, double y, double z, float yaw, float pitch)
    {
        snapTo(new Location(player().getWorld(), x, y, z, yaw, pitch));
    }
}
