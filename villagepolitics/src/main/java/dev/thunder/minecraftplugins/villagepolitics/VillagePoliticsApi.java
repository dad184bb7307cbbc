/*
 * Defines the public contract for village politics. It groups read queries that return view
 * objects, player-driven operations that return an ActionResult, and operations without a player
 * that return a boolean or an optional view. Lookups that may find nothing return an Optional or a
 * collection, while relationship and reputation return a view directly for the ids given. Storage
 * state is exposed as a description and a health flag.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface VillagePoliticsApi {
    Collection<PoliticsVillageView> villages();

    Optional<PoliticsVillageView> village(String villageId);

    Optional<PoliticsVillageView> nearestVillage(Player player);

    Optional<PoliticsVillageView> currentVillage(Player player);

    VillageRelationshipView relationship(String firstVillageId, String secondVillageId);

    Collection<VillageRelationshipView> relationships(String villageId);

    PlayerReputationView reputation(UUID playerId, String villageId, String playerName);

    Optional<PoliticsEventView> event(UUID eventId);

    Collection<PoliticsEventView> activeEvents(String villageId);

    Collection<VillageTradeRoute> tradeRoutes(String villageId);

    Optional<MayorView> mayor(String villageId);

    Optional<ElectionView> activeElection(String villageId);

    ActionResult recordAction(Player player, String villageId, PoliticsAction action, int amount, String reason, boolean allowNearest);

    /**
     * Progress is credited as a double to an event chosen by UUID, and the outcome is a plain
     * boolean rather than an ActionResult.
     */
    boolean creditEventProgress(Player player, UUID eventId, double amount);

    ActionResult nominate(Player player, String villageId);

    ActionResult vote(Player player, String villageId, UUID candidateId);

    ActionResult setPolicy(Player player, String villageId, MayorPolicy policy, String value);

    ActionResult setNotice(Player player, String villageId, String message);

    ActionResult spendTreasury(Player player, String villageId, MayorBudgetAction action, long amount);

    ActionResult setTrust(Player player, String villageId, String targetVillageId, VillageTrustStance stance);

    ActionResult configureRentals(Player player, String villageId, boolean enabled, long nightlyPrice, long deposit);

    ActionResult syncVillageBeds(String villageId);

    ActionResult rentVillageBed(Player player, String villageId, boolean requireBed);

    ActionResult requestBuild(Player player, String villageId, String template, String reason);

    ActionResult createTradeRoute(Player player, String sourceVillageId, String targetVillageId, String materialGroup, int amountPerInterval, long wagePerInterval);

    ActionResult abdicate(Player player, String villageId);

    /**
     * Starting and ending an election both report the affected election as an Optional view, and
     * endElection takes the phase to finish it in.
     */
    Optional<ElectionView> startElection(String villageId, String reason);

    Optional<ElectionView> endElection(UUID electionId, ElectionPhase phase, String reason);

    /**
     * setRelationship and setReputation take an explicit value and reason and report the outcome
     * only as a boolean.
     */
    boolean setRelationship(String firstVillageId, String secondVillageId, int value, String reason);

    boolean setReputation(UUID playerId, String villageId, String playerName, int value, String reason);

    boolean pause(String villageId, boolean paused);

    String storageDescription();

    boolean storageHealthy();
}
