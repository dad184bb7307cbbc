/*
 * Enumerates the kinds of player activity that teamwork tracking tells apart.
 */
package dev.thunder.minecraftplugins.teamwork;

public enum TeamworkActivity {
    GENERIC_BLOCK_BREAK,
    MINING,
    CUTTING,
    HOSTILE_HIT,
    HOSTILE_KILL
}
