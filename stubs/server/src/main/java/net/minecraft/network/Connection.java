// Stand-in server: a network connection; the stand-in has no network, so it keeps only its direction.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection
{
    private final PacketFlow flow;

    public Connection(PacketFlow flow)
    {
        this.flow = flow;
    }

    public PacketFlow flow()
    {
        return flow;
    }
}
