/*
 * Immutable summary of jail occupancy, holding count and guard state.
 */
package dev.thunder.minecraftplugins.stormcourts;

public record JailStatusView(String worldName, int totalCells, int occupiedCells, int holdingPrisoners, String guardState) {
}
