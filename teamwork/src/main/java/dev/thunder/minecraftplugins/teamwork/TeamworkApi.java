/*
 * Declares the calls other plugins can make into teamwork: teammate counts and ids, active buffs,
 * pair trust and conflict checks, external activity recording, pair rankings and persistence
 * status.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Service exposed to other plugins. */
public interface TeamworkApi {
    int activeTrustedTeammateCount(UUID playerId);

    List<UUID> activeTrustedTeammateIds(UUID playerId);

    Optional<TeamworkBuff> activeTeamworkBuff(UUID playerId);

    int trustScore(UUID firstPlayerId, UUID secondPlayerId);

    boolean isConflictBlocked(UUID firstPlayerId, UUID secondPlayerId);

    /**
     * The accolades listener feeds a method of this name on the plugin with the actor and the
     * non-actor subjects.
     */
    int recordExternalActivity(UUID actorId, Collection<UUID> nearbyTeammateIds, TeamworkActivity activity);

    Optional<TeamworkPairView> pairView(UUID firstPlayerId, UUID secondPlayerId);

    List<TeamworkPairView> topPairs(int limit);

    String persistenceDescription();

    boolean persistenceHealthy();
}
