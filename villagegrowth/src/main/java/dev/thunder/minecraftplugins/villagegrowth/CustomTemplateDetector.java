/*
 * Finds the building nearest a start point among the blocks of a scan area. detect keeps only
 * non-air, capturable blocks inside scanBounds and picks the closest one within the configured
 * seed radius. It then flood-fills through face-adjacent kept blocks to collect the connected
 * structure and the box around it. It applies the same keep rules as CustomTemplateCapture, and it
 * throws for structures over the volume or block limits rather than returning empty.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class CustomTemplateDetector {
    private static final int[][] NEIGHBORS = {
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    private CustomTemplateDetector() {
    }

    static Optional<Detection> detect(
            int startX,
            int startY,
            int startZ,
            CustomTemplateCapture.Bounds scanBounds,
            Collection<CustomTemplateCapture.SourceBlock> sourceBlocks,
            VillageGrowthSettings.CustomTemplates settings
    ) throws CustomTemplateException {
        // Keyed by position, so a duplicate source block at one position replaces the earlier one.
        Map<Position, CustomTemplateCapture.SourceBlock> capturable = new HashMap<>();
        for (CustomTemplateCapture.SourceBlock block : sourceBlocks) {
            if (scanBounds.contains(block.x(), block.y(), block.z())
                    && !CustomTemplateCapture.isAir(block.material())
                    && CustomTemplateCapture.capturable(block.material(), settings)) {
                capturable.put(new Position(block.x(), block.y(), block.z()), block);
            }
        }
        // An empty result means there is nothing to detect; structures that are too large throw
        // instead.
        if (capturable.isEmpty()) {
            return Optional.empty();
        }
        // Having no kept block within the seed radius also gives an empty result.
        Position seed = nearestSeed(
                startX,
                startY,
                startZ,
                capturable.keySet(),
                settings.detectionSeedRadiusBlocks()
        );
        if (seed == null) {
            return Optional.empty();
        }

        // Breadth-first fill in which component.add doubles as the visited check, and the box
        // grows as each block is dequeued. Only face neighbors connect, so blocks touching only
        // diagonally form separate structures.
        Set<Position> component = new HashSet<>();
        ArrayDeque<Position> queue = new ArrayDeque<>();
        component.add(seed);
        queue.add(seed);
        CustomTemplateCapture.Bounds bounds = CustomTemplateCapture.Bounds.single(seed.x(), seed.y(), seed.z());
        while (!queue.isEmpty()) {
            Position current = queue.removeFirst();
            bounds = bounds.expandTo(current.x(), current.y(), current.z());
            for (int[] offset : NEIGHBORS) {
                Position next = new Position(
                        current.x() + offset[0],
                        current.y() + offset[1],
                        current.z() + offset[2]
                );
                if (!capturable.containsKey(next) || !component.add(next)) {
                    continue;
                }
                queue.add(next);
            }
        }
        // Both limits are checked after the full fill, so the whole structure is walked even when
        // it ends up over a limit.
        if (bounds.volume() > settings.maxSelectionVolume()) {
            throw new CustomTemplateException("Detected building is too large: " + bounds.volume() + " blocks, max " + settings.maxSelectionVolume() + ".");
        }
        if (component.size() > settings.maxSavedBlocks()) {
            throw new CustomTemplateException("Detected building has too many kept blocks: " + component.size() + ", max " + settings.maxSavedBlocks() + ".");
        }
        return Optional.of(new Detection(bounds, component.size()));
    }

    /**
     * Compares squared distances; e.g. radius 4 allows up to 16, so a block offset (3,0,2) at 13
     * qualifies while (3,3,0) at 18 does not. Ties keep whichever candidate the set yields first,
     * and the method returns null when none qualify.
     */
    private static Position nearestSeed(int startX, int startY, int startZ, Set<Position> candidates, int seedRadius) {
        long maxDistance = (long) seedRadius * seedRadius;
        Position nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (Position candidate : candidates) {
            long distance = candidate.distanceSquared(startX, startY, startZ);
            if (distance > maxDistance || distance >= nearestDistance) {
                continue;
            }
            nearest = candidate;
            nearestDistance = distance;
        }
        return nearest;
    }

    record Detection(CustomTemplateCapture.Bounds bounds, int capturableBlocks) {
    }

    private record Position(int x, int y, int z) {
        long distanceSquared(int startX, int startY, int startZ) {
            // Coordinates are widened to long before subtracting, so large coordinates cannot
            // overflow the squares.
            long dx = (long) x - startX;
            long dy = (long) y - startY;
            long dz = (long) z - startZ;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
