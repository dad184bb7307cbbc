/*
 * Chooses how completeProtections turns several attacked victims into announcements.
 */
package dev.thunder.minecraftplugins.accolades;

public enum MultiVictimMode {
    GROUPED_BY_KIND,
    PREFER_SAVE_RECENT
}
