/*
 * Public contract that other plugins use to read and change contracts; the plugin registers its
 * service under this interface with the Bukkit services manager. Lookups return Optional or
 * collections, so a missing contract or claim comes back empty rather than null. Actions that
 * change state return a boolean reporting whether they took effect.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface StormContractsApi {
    Optional<ContractListing> contract(String id);

    Collection<ContractListing> activeContracts();

    List<ContractProgressSnapshot> trackedContracts(UUID playerId);

    Optional<ContractProgressSnapshot> progress(UUID playerId, String contractId);

    /**
     * Claims are keyed by UUID, while contracts are looked up by String id.
     */
    Optional<ContractClaim> claim(UUID claimId);

    List<ClaimBoxEntry> claimBox(UUID playerId);

    /**
     * Money is in minor currency units, matching the minor-unit bounds in the settings. The expiry
     * is a duration from now, clamped to 1 ms..max-expiry.
     */
    Optional<String> postSystemContract(UUID creatorId, String creatorName, String title, String description,
            ReviewMode reviewMode, long rewardMoneyMinor, List<ContractObjective> objectives, long expiryMillis);

    boolean track(Player player, String contractId);

    boolean untrack(UUID playerId, String contractId);

    boolean credit(Player player, ContractObjectiveType type, String target, double amount);

    boolean submit(Player player, String contractId);

    boolean cancel(Player player, String contractId);

    boolean approve(UUID claimId, UUID reviewerId, String reviewerName);

    boolean reject(UUID claimId, UUID reviewerId, String reviewerName, String reason);

    boolean refund(String contractId, UUID actorId, String actorName, String reason);

    String storageDescription();

    boolean storageHealthy();
}
