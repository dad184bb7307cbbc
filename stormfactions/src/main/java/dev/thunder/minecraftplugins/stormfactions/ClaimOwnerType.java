/*
 * Lists the three kinds of owner a claimed chunk can record.
 */
package dev.thunder.minecraftplugins.stormfactions;

public enum ClaimOwnerType {
    FACTION,
    SAFEZONE,
    WARZONE
}
