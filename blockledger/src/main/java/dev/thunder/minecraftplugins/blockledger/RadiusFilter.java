/*
 * Spatial scope of a query, held as one record for all four modes, with the fields a mode does not
 * use left at zero. nearby and bounds both fill the min and max corners, so in either mode those
 * fields describe the box.
 */
package dev.thunder.minecraftplugins.blockledger;

/**
 * Where a query looks: everywhere, one world, a cube around a centre (centre plus or minus the
 * radius on each axis), or a box.
 */
public record RadiusFilter(
        RadiusMode mode,
        String worldName,
        int centerX,
        int centerY,
        int centerZ,
        int radius,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ) {

    public static RadiusFilter global() {
        return new RadiusFilter(RadiusMode.GLOBAL, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static RadiusFilter world(String worldName) {
        return new RadiusFilter(RadiusMode.WORLD, worldName, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static RadiusFilter nearby(String worldName, int x, int y, int z, int radius) {
        // Centre (3,64,3) with radius 2 gives the corners (1,62,1) and (5,66,5); radius 0 makes
        // both corners the centre block.
        return new RadiusFilter(RadiusMode.NEARBY, worldName, x, y, z, radius,
                x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
    }

    public static RadiusFilter bounds(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // The centre uses int division, which truncates toward zero: minX -5 and maxX 0 give -2,
        // not -3. The radius is stored as 0.
        return new RadiusFilter(RadiusMode.BOUNDS, worldName, (minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2, 0,
                minX, minY, minZ, maxX, maxY, maxZ);
    }

    public enum RadiusMode {
        GLOBAL,
        WORLD,
        NEARBY,
        BOUNDS
    }
}
