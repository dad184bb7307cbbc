/*
 * Which player earned kill credit, with their name and the millisecond time it was recorded.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.UUID;

public record KillCredit(
        UUID playerId,
        String playerName,
        long timestampMillis
) {
}
