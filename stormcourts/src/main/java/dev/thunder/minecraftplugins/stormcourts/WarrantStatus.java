/*
 * Lists the four states a warrant can hold, visible only within this package.
 */
package dev.thunder.minecraftplugins.stormcourts;

enum WarrantStatus {
    ACTIVE,
    CAPTURED,
    REVOKED,
    EXPIRED
}
