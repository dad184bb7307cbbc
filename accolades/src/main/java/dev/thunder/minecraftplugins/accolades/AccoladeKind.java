/*
 * Categories that select per-kind messages, colors, rewards, cooldowns and stat counts.
 */
package dev.thunder.minecraftplugins.accolades;

/** Accolade categories. */
public enum AccoladeKind {
    PROTECTION,
    SAVE,
    SHARPSHOOTER,
    SHUTDOWN,
    HOT_STREAK,
    AVENGER
}
