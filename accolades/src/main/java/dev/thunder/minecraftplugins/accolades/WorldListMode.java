/*
 * Enum with two constants, BLACKLIST and WHITELIST, and no attached logic.
 */
package dev.thunder.minecraftplugins.accolades;

public enum WorldListMode {
    BLACKLIST,
    WHITELIST
}
