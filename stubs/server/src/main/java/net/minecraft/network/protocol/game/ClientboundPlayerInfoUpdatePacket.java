// Stand-in server: the packet that adds a player to a client's player list.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet
{
    private final Action action;
    private final ServerPlayer player;

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player)
    {
        this.action = action;
        this.player = player;
    }

    /**
     * In this stub there are only two actions; Minecraft's enum has more, such as
     * UPDATE_GAME_MODE.
     */
    public enum Action
    {
        ADD_PLAYER,
        UPDATE_LISTED
    }

    @Override
    public String toString()
    {
        return "ClientboundPlayerInfoUpdatePacket " + action + " " + player.getBukkitEntity().getName() + " entity " + player.getId();
    }
}
