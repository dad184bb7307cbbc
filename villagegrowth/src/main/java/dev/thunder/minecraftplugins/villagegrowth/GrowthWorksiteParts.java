/*
 * Turns a build project into a worksite registration: a center with horizontal and vertical radii
 * covering every step, plus an id and a source tag. Active and completed registrations share the
 * same geometry and differ only in source. contains tests a position against the active footprint.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

final class GrowthWorksiteParts {
    private static final String ACTIVE_SOURCE = "growth-active";
    private static final String COMPLETED_SOURCE = "growth-project";

    private GrowthWorksiteParts() {
    }

    static Registration active(BuildProject project, int radius, int verticalRadius) {
        return registration(project, radius, verticalRadius, ACTIVE_SOURCE);
    }

    static Registration completed(BuildProject project, int radius, int verticalRadius) {
        return registration(project, radius, verticalRadius, COMPLETED_SOURCE);
    }

    /**
     * Rebuilds the footprint on each call. It then requires the same world, a vertical gap within
     * the vertical radius, and a horizontal distance inside the radius circle.
     */
    static boolean contains(BuildProject project, BlockPos position, int radius, int verticalRadius) {
        Registration registration = active(project, radius, verticalRadius);
        return registration.center().worldName().equals(position.worldName())
                && Math.abs(position.y() - registration.center().y()) <= registration.verticalRadius()
                && horizontalDistanceSquared(registration.center(), position)
                <= (long) registration.radius() * registration.radius();
    }

    /**
     * The bounding box starts at the project origin, so the origin is always inside it, even with
     * no steps.
     */
    private static Registration registration(BuildProject project, int radius, int verticalRadius, String source) {
        int minX = project.originX();
        int maxX = project.originX();
        int minY = project.originY();
        int maxY = project.originY();
        int minZ = project.originZ();
        int maxZ = project.originZ();
        for (BuildStep step : project.steps()) {
            minX = Math.min(minX, step.position().x());
            maxX = Math.max(maxX, step.position().x());
            minY = Math.min(minY, step.position().y());
            maxY = Math.max(maxY, step.position().y());
            minZ = Math.min(minZ, step.position().z());
            maxZ = Math.max(maxZ, step.position().z());
        }
        // The center is the rounded midpoint: x from 0 to 5 gives 2.5, which Math.round turns into
        // 3.
        BlockPos center = new BlockPos(
                project.worldName(),
                Math.round((minX + maxX) / 2.0f),
                Math.round((minY + maxY) / 2.0f),
                Math.round((minZ + maxZ) / 2.0f));
        // Adds four blocks past the farthest corner and never goes below the given radius. A box
        // from x 0 to 10 and z 0 to 6, centered at (5,3), has a corner distance of about 5.83;
        // that rounds up to 6, giving 10.
        int footprintRadius = Math.max(radius, horizontalRadius(center, minX, maxX, minZ, maxZ) + 4);
        // Vertical reach adds two blocks to the larger of the distances to the top and bottom of
        // the box.
        int footprintVerticalRadius = Math.max(
                verticalRadius,
                Math.max(Math.abs(center.y() - minY), Math.abs(center.y() - maxY)) + 2);
        return new Registration("growth-" + project.id(), center, footprintRadius, footprintVerticalRadius, source);
    }

    private static int horizontalRadius(BlockPos center, int minX, int maxX, int minZ, int maxZ) {
        long maxDistanceSquared = 0L;
        for (int x : new int[] {minX, maxX}) {
            for (int z : new int[] {minZ, maxZ}) {
                maxDistanceSquared = Math.max(maxDistanceSquared, horizontalDistanceSquared(
                        center, new BlockPos(center.worldName(), x, center.y(), z)));
            }
        }
        return (int) Math.ceil(Math.sqrt(maxDistanceSquared));
    }

    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.x() - second.x();
        long dz = (long) first.z() - second.z();
        return dx * dx + dz * dz;
    }

    record Registration(
            String externalId,
            BlockPos center,
            int radius,
            int verticalRadius,
            String source) {
    }
}
