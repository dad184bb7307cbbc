/*
 * Identifies a chunk by world name and chunk coordinates, and renders it as a single
 * colon-separated storage string.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.Locale;

public record ClaimKey(String worldName, int chunkX, int chunkZ) {
    public ClaimKey {
        // A null name becomes an empty string, and " World " becomes "world", so keys that differ
        // only in case or padding compare equal.
        worldName = worldName == null ? "" : worldName.trim().toLowerCase(Locale.ROOT);
    }

    public String storageKey() {
        return worldName + ":" + chunkX + ":" + chunkZ;
    }

    public static ClaimKey of(String worldName, int chunkX, int chunkZ) {
        return new ClaimKey(worldName, chunkX, chunkZ);
    }
}
