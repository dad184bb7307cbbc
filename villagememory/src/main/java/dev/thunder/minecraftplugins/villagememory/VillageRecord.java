/*
 * Immutable village area: a vertical cylinder in one world, set by a center block, a horizontal
 * radius and a vertical half-height, plus a pause flag and timestamps. The with-methods return
 * changed copies.
 */
package dev.thunder.minecraftplugins.villagememory;

public record VillageRecord(
        String id,
        String name,
        String worldName,
        int centerX,
        int centerY,
        int centerZ,
        int radius,
        int verticalRadius,
        boolean paused,
        long discoveredMillis,
        long lastSnapshotMillis
) {
    public VillageRecord withPaused(boolean newPaused) {
        return new VillageRecord(id, name, worldName, centerX, centerY, centerZ, radius, verticalRadius, newPaused, discoveredMillis, lastSnapshotMillis);
    }

    public VillageRecord withSnapshotMillis(long snapshotMillis) {
        return new VillageRecord(id, name, worldName, centerX, centerY, centerZ, radius, verticalRadius, paused, discoveredMillis, snapshotMillis);
    }

    public boolean contains(BlockPos position) {
        if (!worldName.equals(position.worldName())) {
            return false;
        }
        // The values are widened to long before subtracting and squaring, so the distance check
        // cannot overflow int. For example, dx 3, dz 4 and radius 5 give 25 <= 25, which counts as
        // inside.
        long dx = (long) position.x() - centerX;
        long dz = (long) position.z() - centerZ;
        return Math.abs(position.y() - centerY) <= verticalRadius
                && (dx * dx) + (dz * dz) <= ((long) radius * radius);
    }
}
