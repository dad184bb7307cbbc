/*
 * Stores inventory snapshots per player and block position. remove returns a snapshot and deletes
 * it in one step, so each is used once, and clearPlayer drops all snapshots of one player.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Holds single-use inventory snapshots keyed by player and block position.
 */
public final class InventorySnapshotManager {
	private final Map<SnapshotKey, InventorySnapshot> snapshots = new HashMap<>();

	public void put(UUID playerId, Location location, InventorySnapshot snapshot) {
		snapshots.put(SnapshotKey.of(playerId, location), snapshot);
	}

	public Optional<InventorySnapshot> remove(UUID playerId, Location location) {
		return Optional.ofNullable(snapshots.remove(SnapshotKey.of(playerId, location)));
	}

	public void clearPlayer(UUID playerId) {
		snapshots.keySet().removeIf(key -> key.playerId().equals(playerId));
	}

	private record SnapshotKey(UUID playerId, String world, int x, int y, int z) {
		/**
		 * A missing location or world maps to one fixed key per player, so such snapshots
		 * overwrite each other.
		 */
		private static SnapshotKey of(UUID playerId, Location location) {
			if (location == null || location.getWorld() == null) {
				return new SnapshotKey(playerId, "player", 0, 0, 0);
			}
			return new SnapshotKey(
					playerId,
					location.getWorld().getName(),
					location.getBlockX(),
					location.getBlockY(),
					location.getBlockZ()
			);
		}
	}
}
