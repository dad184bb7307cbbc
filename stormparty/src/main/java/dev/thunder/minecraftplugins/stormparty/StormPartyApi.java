/*
 * Query methods over parties: lookups by party id, name or member, role and same-party checks,
 * reward-sharing eligibility, nearby share targets and the linked bank name.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface StormPartyApi {
    Optional<Party> party(UUID partyId);

    Optional<Party> partyByName(String name);

    Optional<Party> partyOf(UUID playerId);

    Optional<PartyRole> role(UUID playerId);

    boolean sameParty(UUID first, UUID second);

    boolean canShareRewards(UUID playerId);

    List<UUID> eligibleNearbyShareTargets(UUID sourceId, double rangeBlocks);

    Optional<String> linkedBankName(UUID partyId);
}
