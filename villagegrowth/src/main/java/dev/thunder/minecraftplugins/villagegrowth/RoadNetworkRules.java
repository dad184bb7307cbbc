/*
 * Geometry helpers for roads: a clamped width, the cross-section offsets of a corridor cell, and a
 * test for a path cell with no path neighbours.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.ArrayList;
import java.util.List;

final class RoadNetworkRules {
    private RoadNetworkRules() {
    }

    static int roadWidth(int configuredWidth) {
        // Widths are clamped to 2 or 3; for example, 1 becomes 2 and 5 becomes 3.
        return Math.max(2, Math.min(3, configuredWidth));
    }

    static List<GridOffset> corridorOffsets(int directionX, int directionZ, int configuredWidth) {
        int width = roadWidth(configuredWidth);
        // The side step is perpendicular to travel. For direction (1,0), sideX is 0 and sideZ is
        // 1, so width 2 gives (0,0),(0,1) and width 3 adds (0,-1). Width 2 widens only toward the
        // positive side.
        int sideX = directionZ == 0 ? 0 : 1;
        int sideZ = directionX == 0 ? 0 : 1;
        List<GridOffset> offsets = new ArrayList<>();
        offsets.add(new GridOffset(0, 0));
        if (width == 2) {
            offsets.add(new GridOffset(sideX, sideZ));
            return List.copyOf(offsets);
        }
        offsets.add(new GridOffset(sideX, sideZ));
        offsets.add(new GridOffset(-sideX, -sideZ));
        return List.copyOf(offsets);
    }

    static boolean isolatedOwnedPath(boolean north,
                                     boolean south,
                                     boolean east,
                                     boolean west) {
        // Returns true only when none of the four neighbours is flagged.
        return !north && !south && !east && !west;
    }

    record GridOffset(int dx, int dz) {
    }
}
