// Stand-in server: the server-internal handle of a stand-in world, with the players counted in it.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.thunder.minecraftplugins.standin.StandInWorld;
import net.minecraft.world.entity.Entity;
import org.bukkit.entity.Player;

public class ServerLevel
{
    private final StandInWorld world;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(StandInWorld world)
    {
        this.world = world;
    }

    public StandInWorld world()
    {
        return world;
    }

    /** Adds a player that is not online to the world's players (and so to its entities). */
    public void addNewPlayer(ServerPlayer player)
    {
        if(!players.contains(player))
            players.add(player);
    }

    public boolean addFreshEntity(Entity entity)
    {
        world.addEntity(entity.getBukkitEntity());
        return true;
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason)
    {
        players.remove(player);
        player.remove(reason);
    }

    /** The players counted in this world beside the online ones; callers may remove from it. */
    public List<ServerPlayer> players()
    {
        return players;
    }

    /** The Bukkit side of the counted players. */
    public List<Player> bukkitPlayers()
    {
        return players.stream().map(ServerPlayer::getBukkitEntity).map(Player.class::cast).toList();
    }

    public ServerChunkCache getChunkSource()
    {
        return chunkSource;
    }
}
