/*
 * Four states a planned block position can be in when checked.
 */
package dev.thunder.minecraftplugins.villagegrowth;

enum PlacementState {
    MATCHING,
    NEEDS_WORK,
    UNLOADED,
    BLOCKED
}
