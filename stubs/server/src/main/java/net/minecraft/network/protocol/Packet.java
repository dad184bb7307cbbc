// Stand-in server: a packet; the stand-in prints it (its toString names it and the entity) instead of sending it.
package net.minecraft.network.protocol;

public interface Packet
{
}
