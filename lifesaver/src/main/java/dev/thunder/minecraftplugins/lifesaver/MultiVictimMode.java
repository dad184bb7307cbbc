/*
 * Two victim-list modes read from messages.victim-list.mode; PREFER_SAVE_RECENT is the fallback.
 */
package dev.thunder.minecraftplugins.lifesaver;

public enum MultiVictimMode {
    GROUPED_BY_KIND,
    PREFER_SAVE_RECENT
}
