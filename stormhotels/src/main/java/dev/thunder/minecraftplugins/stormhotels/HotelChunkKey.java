/*
 * Identifies the chunk holding a location by world name and block coordinates shifted right by
 * four, which floors them to sixteen-block chunks, so block x -1 maps to chunk -1 and block 31
 * maps to chunk 1.
 */
package dev.thunder.minecraftplugins.stormhotels;

import org.bukkit.Location;

public record HotelChunkKey(String worldName, int x, int z) {

	public static HotelChunkKey from(final Location location) {
		// A location with no world gets an empty world name instead of failing.
		return new HotelChunkKey(location.getWorld() == null ? "" : location.getWorld().getName(),
				location.getBlockX() >> 4, location.getBlockZ() >> 4);
	}

}
