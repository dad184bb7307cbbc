/*
 * Declares the queries other plugins use to read faction data: a faction by id, name or member, a
 * player's rank, the relation between two factions, chunk claims, build and interact checks,
 * power, land counts and limits, the linked bank, and friendly-fire and vulnerability checks.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * The plugin registers this with Bukkit's ServicesManager at Highest priority. Other plugins
 * obtain it through getRegistration rather than by constructing it. claimAt takes chunk
 * coordinates.
 */
public interface StormFactionsApi {
    Optional<Faction> faction(UUID factionId);

    Optional<Faction> factionByName(String name);

    Optional<Faction> factionOf(UUID playerId);

    Optional<FactionRank> rank(UUID playerId);

    FactionRelation relation(UUID firstFactionId, UUID secondFactionId);

    Optional<FactionClaim> claimAt(String world, int chunkX, int chunkZ);

    boolean canBuild(UUID playerId, String world, int chunkX, int chunkZ);

    boolean canInteract(UUID playerId, String world, int chunkX, int chunkZ);

    double playerPower(UUID playerId);

    /**
     * This overload takes the faction id explicitly, alongside the player id.
     */
    double playerPower(UUID factionId, UUID playerId);

    double factionPower(UUID factionId);

    int landCount(UUID factionId);

    int availableLand(UUID factionId);

    Optional<String> linkedBankName(UUID factionId);

    boolean friendlyFireAllowed(UUID attackerId, UUID victimId);

    /**
     * Takes a block Location, unlike canBuild and canInteract, which take a world name and chunk
     * coordinates.
     */
    boolean protectionAllows(UUID playerId, Location location, boolean buildAction);

    boolean factionVulnerable(UUID factionId);

    int claimCapacity(UUID factionId);

    String bankBalance(UUID actorId);
}
