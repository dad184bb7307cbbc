/*
 * Declares queries for teammate counts, pair trust and conflict state, single or ranked pair
 * views, and a description and health flag for the persistence layer.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface TeamworkApi {
    int activeTrustedTeammateCount(UUID playerId);

    int trustScore(UUID playerIdA, UUID playerIdB);

    boolean isConflictBlocked(UUID playerIdA, UUID playerIdB);

    Optional<TeamworkPairView> pairView(UUID playerIdA, UUID playerIdB);

    List<TeamworkPairView> topPairs(int limit);

    String persistenceDescription();

    boolean persistenceHealthy();
}
