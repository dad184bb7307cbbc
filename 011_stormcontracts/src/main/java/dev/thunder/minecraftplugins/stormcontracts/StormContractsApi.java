package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Registered with Bukkit's services manager under this type when the plugin enables.
 */
public interface StormContractsApi {
    Optional<ContractListing> contract(String id);

    Collection<ContractListing> activeContracts();

    List<ContractProgressSnapshot> trackedContracts(UUID playerId);

    Optional<ContractProgressSnapshot> progress(UUID playerId, String contractId);

    /**
     * Keyed by player only; the data holds at most one claim per player id.
     */
    Optional<ContractClaim> claim(UUID playerId);

    List<ClaimBoxEntry> claimBox(UUID playerId);

    /**
     * Money is in minor currency units, matching the minor-unit bounds in the settings.
     */
    Optional<String> postSystemContract(UUID creatorId, String creatorName, String title, String description,
            ReviewMode reviewMode, long expiresAt, List<ContractObjective> objectives, long moneyRewardMinor);

    boolean track(Player player, String contractId);

    boolean untrack(UUID playerId, String contractId);

    boolean credit(Player player, ContractObjectiveType type, String target, double amount);

    boolean submit(Player player, String contractId);

    boolean cancel(Player player, String contractId);

    boolean approve(UUID reviewerId, UUID playerId, String reason);

    boolean reject(UUID reviewerId, UUID playerId, String feedback, String reason);

    /**
     * Refunds are addressed by objective id and player, not by contract id.
     */
    boolean refund(String objectiveId, UUID playerId, String source, String reference);

    String storageDescription();

    boolean storageHealthy();
}
