package dev.thunder.minecraftplugins.common.scaffold;

/**
 * Where a worker is on its way to a work spot: walking to the scaffold column, climbing it,
 * stepping onto the roof, or at work.
 */
public enum ScaffoldRoutePhase
{
    APPROACH_BASE,
    CLIMB_COLUMN,
    ENTER_ROOF,
    WORK
}
