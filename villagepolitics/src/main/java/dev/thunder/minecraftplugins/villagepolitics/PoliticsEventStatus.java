/*
 * Lifecycle states of an event; PoliticsEvent treats only ACTIVE as active or able to expire.
 */
package dev.thunder.minecraftplugins.villagepolitics;

public enum PoliticsEventStatus {
    ACTIVE,
    COMPLETED,
    EXPIRED,
    CANCELLED
}
