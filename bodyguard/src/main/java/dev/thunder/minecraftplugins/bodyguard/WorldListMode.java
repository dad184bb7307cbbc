/*
 * Selects whether a world list is treated as a blacklist or a whitelist.
 */
package dev.thunder.minecraftplugins.bodyguard;

public enum WorldListMode {
    BLACKLIST,
    WHITELIST
}
