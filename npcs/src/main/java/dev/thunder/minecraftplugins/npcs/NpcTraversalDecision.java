package dev.thunder.minecraftplugins.npcs;

/**
 * The traversal action chosen for an NPC's next step.
 */
enum NpcTraversalDecision {
    /** Water is in the immediate path. */
    SWIM,
    /** Water is in the path and the target is farther than the configured boat threshold. */
    BOAT,
    /** The support block ahead may be replaced by a temporary bridge block. */
    BRIDGE,
    /**
     * The step ahead is hazardous or obstructed.
     */
    BLOCKED_UNSAFE,
    /**
     * No traversal action applies.
     */
    NONE
}
