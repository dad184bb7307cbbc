/*
 * Two constants, BLACKLIST and WHITELIST, for how a world list is applied.
 */
package dev.thunder.minecraftplugins.teamwork;

public enum WorldListMode {
    BLACKLIST,
    WHITELIST
}
