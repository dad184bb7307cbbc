/*
 * Flattens a BodyguardRecord and a Location into plain values: world name, coordinates and
 * rotation, plus a suspended flag and a timestamp. toRecord turns the identity part back into a
 * BodyguardRecord.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

record BodyguardSnapshot(
        UUID entityId,
        UUID ownerId,
        String ownerName,
        EntityType type,
        BodyguardAppearance appearance,
        String displayType,
        String name,
        BodyguardMode mode,
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        boolean suspended,
        long updatedMillis
) {
    /**
     * A null location stores an empty world name and zeros for every coordinate and angle. A
     * location whose world is null keeps its coordinates but also stores an empty world name.
     * Either way the snapshot keeps no reference to the Location or the World.
     */
    static BodyguardSnapshot from(BodyguardRecord record, Location location, boolean suspended, long updatedMillis) {
        World world = location == null ? null : location.getWorld();
        return new BodyguardSnapshot(
                record.entityId(), record.ownerId(), record.ownerName(), record.type(), record.appearance(), record.displayType(), record.name(), record.mode(),
                world == null ? "" : world.getName(),
                location == null ? 0.0D : location.getX(),
                location == null ? 0.0D : location.getY(),
                location == null ? 0.0D : location.getZ(),
                location == null ? 0.0F : location.getYaw(),
                location == null ? 0.0F : location.getPitch(),
                suspended,
                updatedMillis
        );
    }

    /**
     * Only the eight identity fields carry over; position, suspended and updatedMillis are
     * dropped.
     */
    BodyguardRecord toRecord() {
        return new BodyguardRecord(entityId, ownerId, ownerName, type, appearance, displayType, name, mode);
    }
}
