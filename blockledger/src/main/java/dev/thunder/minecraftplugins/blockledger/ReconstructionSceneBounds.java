/*
 * Takes the axis-aligned box over a list of rows and derives its centre, its horizontal and
 * vertical spans and a containment test with a margin. An empty list gives a box with every
 * coordinate at 0.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.List;

/**
 * The box around a scene's rows, in block coordinates, both ends included.
 */
record ReconstructionSceneBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    static ReconstructionSceneBounds from(List<LedgerEntry> entries) {
        return new ReconstructionSceneBounds(
                entries.stream().mapToInt(LedgerEntry::x).min().orElse(0),
                entries.stream().mapToInt(LedgerEntry::y).min().orElse(0),
                entries.stream().mapToInt(LedgerEntry::z).min().orElse(0),
                entries.stream().mapToInt(LedgerEntry::x).max().orElse(0),
                entries.stream().mapToInt(LedgerEntry::y).max().orElse(0),
                entries.stream().mapToInt(LedgerEntry::z).max().orElse(0));
    }

    int centerX() {
        // floorDiv rounds toward negative infinity, so min -5 and max 0 give -3, where plain
        // division would give -2.
        return Math.floorDiv(minX + maxX, 2);
    }

    int centerY() {
        return Math.floorDiv(minY + maxY, 2);
    }

    int centerZ() {
        return Math.floorDiv(minZ + maxZ, 2);
    }

    int horizontalSpan() {
        // Spans are coordinate differences rather than block counts, so a scene of one block has
        // span 0.
        return Math.max(maxX - minX, maxZ - minZ);
    }

    int verticalSpan() {
        return maxY - minY;
    }

    boolean contains(double x, double y, double z, int margin) {
        // Each upper bound gets one added because a block fills the space from its coordinate to
        // the next one. With maxX 10 and margin 0, x 10.9 is inside and 11.0 is not; a margin of 2
        // widens the box by two blocks on every side.
        return x >= minX - margin && x < maxX + 1 + margin
                && y >= minY - margin && y < maxY + 1 + margin
                && z >= minZ - margin && z < maxZ + 1 + margin;
    }
}
