/*
 * Lifecycle states of a player's quest; the container-search and clue-pickup handlers credit
 * progress only while the quest is ACTIVE.
 */
package dev.thunder.minecraftplugins.stormquests;

public enum QuestStatus {
    ACTIVE,
    COMPLETED,
    ABANDONED
}
