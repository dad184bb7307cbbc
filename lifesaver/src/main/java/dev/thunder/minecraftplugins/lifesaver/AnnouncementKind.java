/*
 * Two kinds of announcement; the kind picks the toggle, message, color and reward settings used.
 */
package dev.thunder.minecraftplugins.lifesaver;

public enum AnnouncementKind {
    PROTECTION,
    SAVE
}
