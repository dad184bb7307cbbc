/*
 * Immutable per-player counts whose total sums protections and saves but not victimsProtected.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.UUID;

public record LifesaverPlayerStats(UUID playerId, String playerName, int protections, int saves, int victimsProtected) {
    public int total() {
        return protections + saves;
    }
}
