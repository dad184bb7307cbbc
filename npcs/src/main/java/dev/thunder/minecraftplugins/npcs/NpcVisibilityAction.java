package dev.thunder.minecraftplugins.npcs;

/**
 * Describes how one visibility tick should change an NPC for one player.
 */
enum NpcVisibilityAction {
    SHOW,
    UPDATE,
    HIDE,
    /**
     * Leaves this NPC unchanged for the player this tick.
     */
    NONE
}
