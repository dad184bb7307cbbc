// Stand-in server: the packet that sends an entity's synced data.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityDataPacket implements Packet
{
    private final int id;
    private final List<?> values;

    /**
     * Accepts a list of anything in this stub; Minecraft's packet takes packed data values.
     */
    public ClientboundSetEntityDataPacket(int id, List<?> values)
    {
        this.id = id;
        this.values = values;
    }

    @Override
    public String toString()
    {
        return "ClientboundSetEntityDataPacket entity " + id + " " + values;
    }
}
