// Stand-in server: the packet that shows an entity to a client.
package net.minecraft.network.protocol.game;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * In this stub the constructor keeps only id, type and position for the printed text; Minecraft's
 * packet also keeps the UUID, rotations, data and movement.
 */
public class ClientboundAddEntityPacket implements Packet
{
    private final int id;
    private final EntityType type;
    private final double x;
    private final double y;
    private final double z;

    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
            EntityType type, int data, Vec3 deltaMovement, double yHeadRot)
    {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.ROOT, "ClientboundAddEntityPacket entity %d %s at %.2f %.2f %.2f", id, type, x, y, z);
    }
}
