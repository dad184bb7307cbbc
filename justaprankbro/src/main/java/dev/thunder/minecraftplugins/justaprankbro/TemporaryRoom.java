package dev.thunder.minecraftplugins.justaprankbro;

import org.bukkit.Location;

/**
 * A pre-built temporary prank room.
 *
 * @param bounds owned room bounds
 * @param center safe entry point in the room
 */
record TemporaryRoom(RoomBounds bounds, Location center) {
}
