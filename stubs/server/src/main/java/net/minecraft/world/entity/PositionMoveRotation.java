// Stand-in server: an entity's position, movement and rotation, as sent in a teleport packet.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot)
{
    public static PositionMoveRotation of(Entity entity)
    {
        return new PositionMoveRotation(new Vec3(entity.getX(), entity.getY(), entity.getZ()),
                entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }
}
