// Stand-in server: the packet that takes players off a client's player list.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet
{
    private final List<?> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<?> profileIds)
    {
        this.profileIds = List.copyOf(profileIds);
    }

    @Override
    public String toString()
    {
        return "ClientboundPlayerInfoRemovePacket " + profileIds;
    }
}
