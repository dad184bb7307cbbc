/*
 * Maps a local (x, z) cell of a sizeX by sizeZ footprint, and the footprint's size, through a
 * quarter-turn rotation.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    CLOCKWISE_270;

    /**
     * Example: with CLOCKWISE_90, sizeX 4 and sizeZ 3, cell (0,0) maps to x = 3-1-0 = 2 and z = 0,
     * inside a rotated footprint 3 wide and 4 deep.
     */
    public int rotatedX(int x, int z, int sizeX, int sizeZ) {
        return switch (this) {
            case NONE -> x;
            case CLOCKWISE_90 -> sizeZ - 1 - z;
            case CLOCKWISE_180 -> sizeX - 1 - x;
            case CLOCKWISE_270 -> z;
        };
    }

    public int rotatedZ(int x, int z, int sizeX, int sizeZ) {
        return switch (this) {
            case NONE -> z;
            case CLOCKWISE_90 -> x;
            case CLOCKWISE_180 -> sizeZ - 1 - z;
            case CLOCKWISE_270 -> sizeX - 1 - x;
        };
    }

    /**
     * The 90 and 270 turns swap the two dimensions; NONE and 180 keep them.
     */
    public int rotatedSizeX(int sizeX, int sizeZ) {
        return this == CLOCKWISE_90 || this == CLOCKWISE_270 ? sizeZ : sizeX;
    }

    public int rotatedSizeZ(int sizeX, int sizeZ) {
        return this == CLOCKWISE_90 || this == CLOCKWISE_270 ? sizeX : sizeZ;
    }
}
