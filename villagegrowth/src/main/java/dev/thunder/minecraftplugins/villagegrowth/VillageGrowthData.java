/*
 * Mutable in-memory store of growth state: templates, projects, per-village stockpiles, pause
 * flags, temporary supports, placed blocks, warehouses and logistics transfers. The accessors hand
 * out the live maps, so callers change state by editing them directly. copy builds a separate
 * snapshot with new top-level maps and new lists inside its records. Every map is a LinkedHashMap,
 * so iteration follows insertion order.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VillageGrowthData {
    private final Map<String, GrowthTemplate> templates = new LinkedHashMap<>();
    private final Map<String, BuildProject> projects = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> stockpiles = new LinkedHashMap<>();
    private final Map<String, Boolean> pausedVillages = new LinkedHashMap<>();
    private final Map<BlockPos, TemporaryGrowthSupport> temporarySupports = new LinkedHashMap<>();
    private final Map<BlockPos, GrowthPlacedBlock> placedBlocks = new LinkedHashMap<>();
    private final Map<String, VillageWarehouse> warehouses = new LinkedHashMap<>();
    private final Map<String, WarehouseLogisticsTransfer> logisticsTransfers = new LinkedHashMap<>();

    public Map<String, GrowthTemplate> templates() {
        return templates;
    }

    public Map<String, BuildProject> projects() {
        return projects;
    }

    public Map<String, Map<String, Integer>> stockpiles() {
        return stockpiles;
    }

    /**
     * Creates and stores an empty stockpile the first time a village is asked for, so even a read
     * adds an entry; later calls return the same live map.
     */
    public Map<String, Integer> stockpile(String villageId) {
        return stockpiles.computeIfAbsent(villageId, ignored -> new LinkedHashMap<>());
    }

    public Map<String, Boolean> pausedVillages() {
        return pausedVillages;
    }

    public Map<BlockPos, TemporaryGrowthSupport> temporarySupports() {
        return temporarySupports;
    }

    public Map<BlockPos, GrowthPlacedBlock> placedBlocks() {
        return placedBlocks;
    }

    public Map<String, VillageWarehouse> warehouses() {
        return warehouses;
    }

    public Map<String, WarehouseLogisticsTransfer> logisticsTransfers() {
        return logisticsTransfers;
    }

    /**
     * Templates, projects and warehouses are rebuilt through their constructors with lists made by
     * List.copyOf, and each stockpile gets a new map, so edits to the copy's maps and stockpiles
     * do not reach this store. Pause flags, supports, placed blocks and transfers are put in as
     * the same instances, and List.copyOf copies only the list, not the elements inside it.
     */
    public VillageGrowthData copy() {
        VillageGrowthData copy = new VillageGrowthData();
        templates.forEach((id, template) -> copy.templates().put(id, new GrowthTemplate(
                template.id(),
                template.villageId(),
                template.type(),
                template.professionKey(),
                template.sizeX(),
                template.sizeY(),
                template.sizeZ(),
                List.copyOf(template.blocks()),
                template.learnedMillis(),
                template.displayName(),
                template.category(),
                template.custom()
        )));
        projects.forEach((id, project) -> copy.projects().put(id, new BuildProject(
                project.id(),
                project.villageId(),
                project.templateId(),
                project.reason(),
                project.professionKey(),
                project.worldName(),
                project.originX(),
                project.originY(),
                project.originZ(),
                project.rotation(),
                List.copyOf(project.steps()),
                project.status(),
                project.cursor(),
                project.createdMillis(),
                project.updatedMillis()
        )));
        // A new map per village lets the stockpile counts in the copy change independently of this
        // store.
        stockpiles.forEach((villageId, stockpile) -> copy.stockpiles().put(villageId, new LinkedHashMap<>(stockpile)));
        copy.pausedVillages().putAll(pausedVillages);
        copy.temporarySupports().putAll(temporarySupports);
        copy.placedBlocks().putAll(placedBlocks);
        warehouses.forEach((id, warehouse) -> copy.warehouses().put(id, new VillageWarehouse(
                warehouse.villageId(),
                warehouse.templateId(),
                warehouse.worldName(),
                warehouse.originX(),
                warehouse.originY(),
                warehouse.originZ(),
                warehouse.rotation(),
                List.copyOf(warehouse.containers()),
                warehouse.completedMillis()
        )));
        copy.logisticsTransfers().putAll(logisticsTransfers);
        return copy;
    }
}
