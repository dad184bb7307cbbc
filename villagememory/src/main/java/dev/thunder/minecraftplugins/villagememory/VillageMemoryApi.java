/*
 * Defines the lookup and control operations offered for village memory: villages, parts,
 * remembered blocks, resources, damage counts, repair and snapshot status, and storage health. The
 * default methods cover optional features. Villager-origin, external-part and resource-grant calls
 * return empty or false unless overridden, so such an implementation rejects those requests.
 * currentVillage is composed from villages and containsVillagePosition, so its answer follows
 * whatever those two report.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/** Dependency boundary for village memory. */
public interface VillageMemoryApi {
    Collection<VillageRecord> villages();

    Optional<VillageRecord> village(String villageId);

    Optional<VillageRecord> nearestVillage(Player player);

    Optional<VillageRecord> nearestVillage(Location location);

    default Optional<VillageRecord> currentVillage(Player player) {
        return currentVillage(player.getLocation());
    }

    default Optional<VillageRecord> currentVillage(Location location) {
        // A location without a world yields empty before any village is examined.
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // Among villages in the same world that contain the block position, picks the one whose
        // centre has the smallest position.distanceSquared.
        return villages().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> containsVillagePosition(village.id(), position))
                .min(Comparator.comparingLong(village -> position.distanceSquared(village.centerX(), village.centerY(),
                        village.centerZ())));
    }

    Collection<VillagePart> villageParts(String villageId);

    Optional<VillagePart> nearestVillagePart(Location location);

    boolean containsVillagePosition(String villageId, BlockPos position);

    /**
     * Returns the persistent origin village stored on a villager.
     */
    default Optional<String> villagerOrigin(Villager villager) {
        // With no stored origin to read, every villager reports none by default.
        return Optional.empty();
    }

    default boolean tagVillagerOrigin(Villager villager, String villageId) {
        // False by default means nothing was tagged.
        return false;
    }

    default boolean remapVillagerOrigin(Villager villager, String oldVillageId, String newVillageId) {
        return false;
    }

    /**
     * Resolves the village or maintained worksite containing {@code location}.
     */
    default Optional<VillageRecord> currentOrWorksiteVillage(Location location) {
        // By default worksites are not considered, so the result is identical to currentVillage.
        return currentVillage(location);
    }

    /**
     * Registers an externally owned maintainable plot. Returns false when the
     * plot is not accepted.
     */
    default boolean upsertExternalVillagePart(String villageId, String externalId, BlockPos center, int radius,
            int verticalRadius, String source) {
        // By default every plot is rejected.
        return false;
    }

    default boolean removeExternalVillagePart(String villageId, String externalId, String source) {
        return false;
    }

    Map<BlockPos, RememberedBlock> rememberedBlocks(String villageId);

    Map<String, Integer> resources(String villageId);

    Map<String, Integer> shortages(String villageId);

    /**
     * Grants external repair resources as normalized material groups. Returns
     * false when the grant is not accepted.
     */
    default boolean grantRepairResources(String villageId, UUID playerId, String playerName, String source,
            Map<String, Integer> groups) {
        // By default every grant is rejected.
        return false;
    }

    int rememberedBlockCount(String villageId);

    int damagedBlockCount(String villageId);

    Map<String, Integer> damageSummary(String villageId, int radius);

    int growthBlockingDamagedBlockCount(String villageId);

    Map<String, Integer> growthBlockingDamageSummary(String villageId, int radius);

    int blockedPathTargetCount(String villageId);

    String activeRepairStatus(String villageId);

    /** Age of the most recent repaired/retried target, or zero if none tracked. */
    default long repairLastProgressAgeMillis(String villageId) {
        // The default of zero equals the "none tracked" value, so callers cannot tell an
        // implementation without tracking from one with no progress.
        return 0L;
    }

    int rememberExternalBlocks(String villageId, String source, Collection<RememberedBlock> blocks);

    boolean snapshot(String villageId);

    VillageSnapshotStatus snapshotJobStatus(String villageId);

    long topologyRevision();

    boolean pause(String villageId, boolean paused);

    boolean forget(String villageId);

    String storageDescription();

    boolean storageHealthy();
}
