/*
 * Keeps the ids of players with inspection turned on in a concurrent set; toggle flips membership
 * and returns true only when inspection has just been enabled.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks which players have inspection enabled.
 */
public final class InspectorManager {
	private final Set<UUID> inspectors = ConcurrentHashMap.newKeySet();

	public boolean toggle(UUID playerId) {
		if (inspectors.remove(playerId)) {
			return false;
		}
		inspectors.add(playerId);
		return true;
	}

	public boolean enabled(UUID playerId) {
		return inspectors.contains(playerId);
	}

	public void remove(UUID playerId) {
		inspectors.remove(playerId);
	}
}
