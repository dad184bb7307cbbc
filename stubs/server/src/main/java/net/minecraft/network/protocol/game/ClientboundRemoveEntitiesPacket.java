// Stand-in server: the packet that takes entities away from a client.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet
{
    private final int[] ids;

    public ClientboundRemoveEntitiesPacket(int... ids)
    {
        this.ids = ids.clone();
    }

    @Override
    public String toString()
    {
        return "ClientboundRemoveEntitiesPacket entity " + Arrays.toString(ids);
    }
}
