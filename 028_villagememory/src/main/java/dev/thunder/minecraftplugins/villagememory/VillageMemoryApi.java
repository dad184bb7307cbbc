/*
 * Defines the plugin's public village service: lookup of remembered villages and their parts,
 * remembered blocks, resource and damage counts, snapshot jobs, pausing, forgetting and storage
 * status. The abstract methods are the core that each implementation must supply. The default
 * methods build on them or fall back to "not supported" answers. currentVillage, for example, is
 * derived purely from villages() and containsVillagePosition.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

public interface VillageMemoryApi {
    Collection<VillageRecord> villages();

    Optional<VillageRecord> village(String villageId);

    Optional<VillageRecord> nearestVillage(Player player);

    Optional<VillageRecord> nearestVillage(Location location);

    default Optional<VillageRecord> currentVillage(Player player) {
        return currentVillage(player.getLocation());
    }

    /**
     * Yields empty when the location has no world. Otherwise it keeps only villages in the same
     * world whose containment check accepts the block position, then picks the one with the
     * smallest squared distance to its center. For example, if position 3,64,0 lies inside both A
     * centered at 0,64,0 and B at 10,64,0, A wins with 9 against 49.
     */
    default Optional<VillageRecord> currentVillage(Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        return villages().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> containsVillagePosition(village.id(), position))
                .min(Comparator.comparingLong(village -> position.distanceSquared(
                        village.centerX(),
                        village.centerY(),
                        village.centerZ()
                )));
    }

    Collection<VillagePart> villageParts(String villageId);

    Optional<VillagePart> nearestVillagePart(Location location);

    boolean containsVillagePosition(String villageId, BlockPos position);

    /**
     * Implementations without origin tracking report no origin for any villager.
     */
    default Optional<String> villagerOrigin(Villager villager) {
        return Optional.empty();
    }

    /**
     * Returning false here tells callers the operation is unsupported or did nothing; the same
     * holds for the other boolean defaults below.
     */
    default boolean tagVillagerOrigin(Villager villager, String villageId) {
        return false;
    }

    default boolean remapVillagerOrigin(Villager villager, String oldVillageId, String newVillageId) {
        return false;
    }

    /**
     * Without an override this is identical to currentVillage, so no worksite-based lookup
     * happens.
     */
    default Optional<VillageRecord> currentOrWorksiteVillage(Location location) {
        return currentVillage(location);
    }

    default boolean upsertExternalVillagePart(
            String villageId,
            String externalId,
            BlockPos center,
            int radius,
            int verticalRadius,
            String source
    ) {
        return false;
    }

    default boolean removeExternalVillagePart(String villageId, String externalId, String source) {
        return false;
    }

    Map<BlockPos, RememberedBlock> rememberedBlocks(String villageId);

    Map<String, Integer> resources(String villageId);

    Map<String, Integer> shortages(String villageId);

    int rememberedBlockCount(String villageId);

    int damagedBlockCount(String villageId);

    Map<String, Integer> damageSummary(String villageId, int limit);

    int growthBlockingDamagedBlockCount(String villageId);

    Map<String, Integer> growthBlockingDamageSummary(String villageId, int limit);

    int blockedPathTargetCount(String villageId);

    String activeRepairStatus(String villageId);

    int rememberExternalBlocks(String villageId, String sourceName, Collection<RememberedBlock> blocks);

    boolean snapshot(String villageId);

    VillageSnapshotStatus snapshotJobStatus(String villageId);

    long topologyRevision();

    boolean pause(String villageId, boolean paused);

    boolean forget(String villageId);

    String storageDescription();

    boolean storageHealthy();
}
