/*
 * Lists the kinds of surface an NPC moves over, each marked as water or land. Only LAND counts as
 * dry.
 */
package dev.thunder.minecraftplugins.npcs;

enum NpcMovementSurfaceType {
    LAND(false),
    SHALLOW_WATER(true),
    WATER_SURFACE(true);

    private final boolean water;

    NpcMovementSurfaceType(final boolean water) {
        this.water = water;
    }

    boolean water() {
        return water;
    }
}
