package dev.thunder.minecraftplugins.stormcourts;

/** A jail cell with its spawn point and bounds. */
public record JailCell(String id, String row, int index, StoredPosition spawn, CourtBounds bounds) {
}
