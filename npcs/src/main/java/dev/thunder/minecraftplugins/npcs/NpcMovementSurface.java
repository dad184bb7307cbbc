/*
 * Gives the height of a surface an NPC can move on and what kind of surface it is.
 */
package dev.thunder.minecraftplugins.npcs;

record NpcMovementSurface(double y, NpcMovementSurfaceType type) {
    boolean water() {
        return type.water();
    }
}
