/*
 * Query surface that other plugins use to read homes, warps, spawns, kits, /back locations,
 * moderation state, audit history and storage status. CommandFoundryPlugin registers its service
 * as the implementation with Bukkit's services manager at highest priority.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface CommandFoundryApi {
    Optional<HomeRecord> home(UUID ownerId, String name);

    List<HomeRecord> homes(UUID ownerId);

    Optional<WarpRecord> warp(String name);

    List<WarpRecord> warps();

    Optional<SpawnRecord> spawn(String name);

    Optional<SpawnRecord> spawnScope(String scope);

    Optional<KitRecord> kit(String name);

    List<KitRecord> kits();

    /**
     * The caller passes the current time in nowMillis, and the cooldown check is made against that
     * value.
     */
    boolean canClaimKit(UUID playerId, String kitName, long nowMillis);

    Optional<StoredLocation> backLocation(UUID playerId);

    boolean isVanished(UUID playerId);

    boolean isFrozen(UUID playerId);

    Optional<String> jailName(UUID playerId);

    List<PunishmentRecord> activePunishments(UUID playerId);

    List<AuditRecord> auditRecords(int limit);

    String storageDescription();

    boolean storageHealthy();
}
