/*
 * Models an inclusive block box in a single world, built from two corners given in any order.
 * Checks against locations, stored blocks and whole boxes all go through one private test of world
 * name and coordinates. Overlap compares each axis in turn, and chunkKeys lists the 16-block chunk
 * columns the box spans.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * A block box in one world, both ends inclusive.
 */
public record HotelCuboid(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

	/**
	 * Throws IllegalArgumentException when a corner has no world or the worlds differ.
	 */
	public static HotelCuboid from(final Location first, final Location second) {
		if (first.getWorld() == null || second.getWorld() == null
				|| !first.getWorld().getName().equals(second.getWorld().getName())) {
			throw new IllegalArgumentException("Both corners must be in the same world.");
		}
		// Min and max per axis put the corners in order, so (5,70,-2) and (1,64,3) give min
		// (1,64,-2) and max (5,70,3).
		return new HotelCuboid(first.getWorld().getName(),
				Math.min(first.getBlockX(), second.getBlockX()), Math.min(first.getBlockY(), second.getBlockY()),
				Math.min(first.getBlockZ(), second.getBlockZ()), Math.max(first.getBlockX(), second.getBlockX()),
				Math.max(first.getBlockY(), second.getBlockY()), Math.max(first.getBlockZ(), second.getBlockZ()));
	}

	public long volume() {
		// Casting the first factor to long makes each product long, so large boxes don't overflow
		// int; the +1 per axis counts both inclusive ends, so a one-block box has volume 1.
		return (long) (this.maxX - this.minX + 1) * (this.maxY - this.minY + 1) * (this.maxZ - this.minZ + 1);
	}

	public boolean contains(final Location location) {
		return location.getWorld() != null && contains(location.getWorld().getName(), location.getBlockX(),
				location.getBlockY(), location.getBlockZ());
	}

	public boolean contains(final StoredBlock block) {
		return contains(block.worldName(), block.x(), block.y(), block.z());
	}

	public boolean contains(final HotelCuboid other) {
		// Checking the two opposite corners is enough, because both boxes are axis-aligned and the
		// world must match.
		return contains(other.worldName, other.minX, other.minY, other.minZ)
				&& contains(other.worldName, other.maxX, other.maxY, other.maxZ);
	}

	public boolean overlaps(final HotelCuboid other) {
		// The comparisons are inclusive, so boxes that share only a face count as overlapping.
		return this.worldName.equals(other.worldName) && this.minX <= other.maxX && other.minX <= this.maxX
				&& this.minY <= other.maxY && other.minY <= this.maxY && this.minZ <= other.maxZ
				&& other.minZ <= this.maxZ;
	}

	/**
	 * Every chunk the box touches, keyed as HotelChunkKey.from(Location) keys a location.
	 */
	public Iterable<HotelChunkKey> chunkKeys() {
		final List<HotelChunkKey> keys = new ArrayList<>();
		// >> 4 is floor division by 16, so negative coordinates land in the right chunk: x=-1 is
		// in chunk -1, not 0.
		for (int chunkX = this.minX >> 4; chunkX <= this.maxX >> 4; chunkX++) {
			for (int chunkZ = this.minZ >> 4; chunkZ <= this.maxZ >> 4; chunkZ++) {
				keys.add(new HotelChunkKey(this.worldName, chunkX, chunkZ));
			}
		}
		return keys;
	}

	private boolean contains(final String world, final int x, final int y, final int z) {
		return this.worldName.equals(world) && x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY
				&& z >= this.minZ && z <= this.maxZ;
	}

}
