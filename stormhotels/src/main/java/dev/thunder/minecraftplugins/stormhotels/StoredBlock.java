package dev.thunder.minecraftplugins.stormhotels;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A block position by world name, kept as a value in sets and index maps.
 */
public record StoredBlock(String worldName, int x, int y, int z) {

	public static StoredBlock from(final Block block) {
		return new StoredBlock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
	}

	public static StoredBlock from(final Location location) {
		return new StoredBlock(location.getWorld() == null ? "" : location.getWorld().getName(),
				location.getBlockX(), location.getBlockY(), location.getBlockZ());
	}

	public String key() {
		return this.worldName + ":" + this.x + ":" + this.y + ":" + this.z;
	}

	/**
	 * Empty when the world is not loaded.
	 */
	public Optional<Block> block() {
		final World world = Bukkit.getWorld(this.worldName);
		return world == null ? Optional.empty() : Optional.of(world.getBlockAt(this.x, this.y, this.z));
	}

}
