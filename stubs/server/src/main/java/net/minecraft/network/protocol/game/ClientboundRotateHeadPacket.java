// Stand-in server: the packet that turns an entity's head.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's packet, it cannot encode itself.
 */
public class ClientboundRotateHeadPacket implements Packet
{
    private final int id;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot)
    {
        this.id = entity.getId();
        this.yHeadRot = yHeadRot;
    }

    @Override
    public String toString()
    {
        return "ClientboundRotateHeadPacket entity " + id + " head " + yHeadRot;
    }
}
