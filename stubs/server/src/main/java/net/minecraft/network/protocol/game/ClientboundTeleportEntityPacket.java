// Stand-in server: the packet that moves an entity on a client.
package net.minecraft.network.protocol.game;

import java.util.Locale;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;

public class ClientboundTeleportEntityPacket implements Packet
{
    private final int id;
    private final PositionMoveRotation change;

    private ClientboundTeleportEntityPacket(int id, PositionMoveRotation change)
    {
        this.id = id;
        this.change = change;
    }

    /**
     * In this stub relatives and onGround are ignored; Minecraft's packet keeps and sends both,
     * and only id and change survive here.
     */
    public static ClientboundTeleportEntityPacket teleport(int id, PositionMoveRotation change, Set<?> relatives, boolean onGround)
    {
        return new ClientboundTeleportEntityPacket(id, change);
    }

    @Override
    public String toString()
    {
        return String.format(Locale.ROOT, "ClientboundTeleportEntityPacket entity %d to %.2f %.2f %.2f", id,
                change.position().x(), change.position().y(), change.position().z());
    }
}
