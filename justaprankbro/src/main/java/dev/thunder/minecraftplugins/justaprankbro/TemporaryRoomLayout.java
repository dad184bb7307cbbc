/*
 * Works out a room's block box from its center, radius and height, and estimates how many blocks
 * building it takes.
 */
package dev.thunder.minecraftplugins.justaprankbro;

/**
 * Layout helpers for generated prank rooms, including a block-count estimate.
 */
final class TemporaryRoomLayout {
    private TemporaryRoomLayout() {
    }

    /**
     * X and Z span center ± radius. Y runs from baseY to baseY + height + 1, so height counts the
     * air layers between floor and ceiling.
     */
    static RoomBounds bounds(String worldName, int centerX, int baseY, int centerZ, int radius, int height) {
        return new RoomBounds(
                worldName,
                centerX - radius,
                baseY,
                centerZ - radius,
                centerX + radius,
                baseY + height + 1,
                centerZ + radius
        );
    }

    /**
     * Counts the full floor and ceiling plus the ring of wall blocks on each inner layer. With
     * radius 5 and height 4: width 11, 242 + (121 - 81) * 4 = 402.
     */
    static int estimatedBlockCount(int radius, int height) {
        int width = (radius * 2) + 1;
        int floorAndCeiling = width * width * 2;
        int wallBlocksPerLayer = Math.max(0, (width * width) - Math.max(0, width - 2) * Math.max(0, width - 2));
        return floorAndCeiling + (wallBlocksPerLayer * height);
    }
}
