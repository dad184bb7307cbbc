/*
 * An immutable cylindrical region belonging to one village: a world, a centre, a horizontal radius
 * and a vertical half-height, plus timestamps and a source label. The with* methods return copies
 * with selected fields replaced, while contains and horizontalDistanceSquared measure positions
 * against the centre using long arithmetic.
 */
package dev.thunder.minecraftplugins.villagememory;

public record VillagePart(
        String id,
        String villageId,
        String worldName,
        int centerX,
        int centerY,
        int centerZ,
        int radius,
        int verticalRadius,
        long discoveredMillis,
        long lastSnapshotMillis,
        String source
) {

    /**
     * The core part reuses the village's geometry and timestamps, and its id is the village id
     * plus '-core'.
     */
    public static VillagePart fromVillage(VillageRecord village, String source) {
        return new VillagePart(
                village.id() + "-core",
                village.id(),
                village.worldName(),
                village.centerX(),
                village.centerY(),
                village.centerZ(),
                village.radius(),
                village.verticalRadius(),
                village.discoveredMillis(),
                village.lastSnapshotMillis(),
                source
        );
    }

    public VillagePart withCenter(
            int newCenterX,
            int newCenterY,
            int newCenterZ,
            int newRadius,
            int newVerticalRadius,
            long snapshotMillis
    ) {
        return new VillagePart(
                id,
                villageId,
                worldName,
                newCenterX,
                newCenterY,
                newCenterZ,
                newRadius,
                newVerticalRadius,
                discoveredMillis,
                snapshotMillis,
                source
        );
    }

    public VillagePart withVillageId(String newVillageId) {
        // A moved part's id combines the new village id with the chunk coordinates of its centre.
        // Because >> 4 floors, centre (35, -20) in village 'v2' gives 'v2-part-2--2'.
        String movedId = newVillageId + "-part-" + (centerX >> 4) + "-" + (centerZ >> 4);
        return new VillagePart(
                movedId,
                newVillageId,
                worldName,
                centerX,
                centerY,
                centerZ,
                radius,
                verticalRadius,
                discoveredMillis,
                lastSnapshotMillis,
                source
        );
    }

    public VillagePart withSnapshotMillis(long snapshotMillis) {
        return new VillagePart(
                id,
                villageId,
                worldName,
                centerX,
                centerY,
                centerZ,
                radius,
                verticalRadius,
                discoveredMillis,
                snapshotMillis,
                source
        );
    }

    /**
     * An inclusive test: same world, |dy| ≤ verticalRadius, and horizontal distance squared ≤
     * radius². With radius 32, offsets dx=20 and dz=25 give 1025 > 1024, so the point is outside.
     * Long arithmetic keeps the squares from overflowing int.
     */
    public boolean contains(BlockPos position) {
        if (!worldName.equals(position.worldName())) {
            return false;
        }

        long dx = (long) position.x() - centerX;
        long dz = (long) position.z() - centerZ;
        return Math.abs(position.y() - centerY) <= verticalRadius
                && dx * dx + dz * dz <= (long) radius * radius;
    }

    /**
     * Ignores both world and height.
     */
    public long horizontalDistanceSquared(int x, int z) {
        long dx = (long) x - centerX;
        long dz = (long) z - centerZ;
        return dx * dx + dz * dz;
    }
}
