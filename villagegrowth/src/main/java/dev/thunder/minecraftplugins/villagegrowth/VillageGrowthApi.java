/*
 * Contract for querying and steering village growth: statuses, templates, projects, resources,
 * storage health and pause state. Only the abstract methods must be implemented. The defaults
 * answer empty, false or do nothing, so an implementation that skips them offers no forced plans
 * or builds, resource grants or transfers, warehouse locations, spawn filtering or drop recording.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;

public interface VillageGrowthApi {
    Collection<VillageGrowthStatus> villageStatuses();

    /**
     * Rebuilt from villageStatuses on every call, converting each status through
     * VillageGrowthSummary.fromStatus.
     */
    default Collection<VillageGrowthSummary> villageSummaries() {
        return villageStatuses().stream()
                .map(VillageGrowthSummary::fromStatus)
                .toList();
    }

    Optional<VillageGrowthStatus> nearestStatus(Player player);

    Collection<GrowthTemplate> templates(String villageId);

    Collection<BuildProject> projects(String villageId);

    default Optional<BuildProject> forcePlan(String villageId, Optional<String> profession) {
        return Optional.empty();
    }

    default Optional<BuildProject> forceCustomBuild(String villageId, String rawTemplateName) {
        return Optional.empty();
    }

    Map<String, Integer> resources(String villageId);

    Map<String, Integer> shortages(String villageId);

    default boolean grantVillageResources(String villageId, String source, Map<String, Integer> groups) {
        return false;
    }

    default boolean transferVillageResources(String sourceVillageId, String destinationVillageId, String materialGroup, int amount, String source) {
        return false;
    }

    default Optional<Location> warehouseAccessLocation(String villageId) {
        return Optional.empty();
    }

    default Collection<Location> warehouseContainerLocations(String villageId) {
        return List.of();
    }

    /**
     * Returning false by default lets every hostile spawn through unless an implementation
     * overrides it.
     */
    default boolean shouldCancelHostileSpawn(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        return false;
    }

    default void recordResourceDrop(Item item) {
    }

    /**
     * Takes a village name rather than the village id used by the other methods.
     */
    boolean pause(String villageName, boolean paused);

    String storageDescription();

    boolean storageHealthy();
}
