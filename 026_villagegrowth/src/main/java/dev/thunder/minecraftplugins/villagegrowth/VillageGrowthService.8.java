package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectStartedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;

    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private final GrowthPlanner planner = new GrowthPlanner();
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private boolean dirty;

    /**
     * Moves every reference held under oldVillageId over to newVillageId. Each stored entry is
     * rewritten or merged, so nothing stays keyed to the old id; workers of the old village are
     * removed, not moved.
     */
    private void remapVillageReferences(String oldVillageId, String newVillageId, long nowMillis) {
        data.projects().replaceAll((projectId, project) -> project.villageId().equals(oldVillageId) ? project.withVillageId(newVillageId, nowMillis) : project);
        data.templates().replaceAll((templateId, template) -> template.villageId().equals(oldVillageId) ? template.withVillageId(newVillageId) : template);
        // Merges with Integer::sum, so if the new village already has a stockpile the amounts add
        // up. For example, 5 planks from the old village plus 3 already held gives 8. The merge
        // must run before the old stockpile is removed below.
        data.stockpile(oldVillageId).forEach((group, amount) -> data.stockpile(newVillageId).merge(group, amount, Integer::sum));
        data.stockpiles().remove(oldVillageId);
        // Only a true pause flag is carried over. A false or missing entry for the old id is
        // dropped, and the new village keeps its own flag.
        Boolean paused = data.pausedVillages().remove(oldVillageId);
        if (Boolean.TRUE.equals(paused)) data.pausedVillages().put(newVillageId, true);
        data.temporarySupports().replaceAll((position, support) -> support.villageId().equals(oldVillageId) ? support.withVillageId(newVillageId) : support);
        data.placedBlocks().replaceAll((position, placedBlock) -> placedBlock.villageId().equals(oldVillageId) ? placedBlock.withVillageId(newVillageId) : placedBlock);
        VillageWarehouse warehouse = data.warehouses().remove(oldVillageId);
        // The cache for the old id is cleared even when no warehouse was stored. The new id is
        // only cleared when a warehouse was actually moved onto it.
        invalidateWarehouseResourceCache(oldVillageId);
        if (warehouse != null) {
            data.warehouses().put(newVillageId, warehouse.withVillageId(newVillageId));
            invalidateWarehouseResourceCache(newVillageId);
        }
        // The matching keys are copied into a list first, so removeWorker can change the workers
        // map without breaking the stream over its entries.
        workers.entrySet().stream().filter(entry -> entry.getValue().villageId().equals(oldVillageId)).map(Map.Entry::getKey).toList().forEach(this::removeWorker);
    }

    /**
     * Returns whether an active project already covers this demand. A warehouse demand also
     * matches any project built from the configured warehouse template, whatever its reason. A bed
     * demand matches any NEED_BEDS project. Any other demand matches only by profession.
     */
    private boolean equivalentProjectExists(String villageId, GrowthDemand demand) {
        return projects(villageId).stream().filter(project -> activeProjectStatus(project.status())).anyMatch(project -> {
            if (demand.reason() == BuildReason.WAREHOUSE) {
                return project.reason() == BuildReason.WAREHOUSE || project.templateId().equals(settings.building().warehouse().templateId());
            }
            if (demand.reason() == BuildReason.NEED_BEDS) return project.reason() == BuildReason.NEED_BEDS;
            // If the demand has no profession, the filter leaves it empty and this returns false.
            return demand.profession().filter(project::targetsProfession).isPresent();
        });
    }

    private Optional<BuildProject> planWarehouseIfNeeded(VillageRecord village) {
        if (!settings.building().warehouse().enabled() || settings.building().warehouse().maxPerVillage() <= 0 || warehouseKnown(village.id()))
            return Optional.empty();
        VillageMetrics metrics = metrics(village);
        // There are two caps. The active count alone is checked against the active limit, and
        // active plus queued against the queued limit. For example, with limits 2 and 4, one
        // active and three queued projects already block planning.
        if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage()) {
            setPlanningBlocker(village.id(), "max-projects");
            return Optional.empty();
        }
        // Forced, so the planner's own demand logic is skipped. The cap check above is the only
        // limit applied.
        return planVillage(village, BuildReason.WAREHOUSE, Optional.empty(), true);
    }

    /**
     * Unlike the other planners, this one never sets a planning blocker when it returns empty. It
     * also does not register a village part.
     */
    private Optional<BuildProject> planPathLightingIfNeeded(VillageRecord village) {
        VillageGrowthSettings.PathLights lights = settings.building().paths().lights();
        if (!settings.templates().includePaths() || !lights.enabled() || lights.maxPerProject() <= 0 || pathLightingProjectKnown(village.id()))
            return Optional.empty();
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return Optional.empty();
        VillageMetrics metrics = metrics(village);
        if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage())
            return Optional.empty();
        long now = System.currentTimeMillis();
        String projectId = uniqueProjectId(village.id(), BuildReason.PATH_LIGHTING, now);
        List<BuildStep> steps = maintenancePathLightSteps(projectId, village, world, lights);
        if (steps.isEmpty()) return Optional.empty();
        // The steps arrive sorted, so the origin is the lowest-priority step, then the lowest y, x
        // and z.
        BlockPos origin = steps.getFirst().position();
        BuildProject project = new BuildProject(
                projectId,
                village.id(),
                "path-lighting",
                BuildReason.PATH_LIGHTING,
                "",
                world.getName(),
                origin.x(),
                origin.y(),
                origin.z(),
                Rotation.NONE,
                steps,
                ProjectStatus.QUEUED,
                0,
                now,
                now
        );
        data.projects().put(project.id(), project);
        // The event fires after the project is stored, so a listener that looks it up by id finds
        // it.
        plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectStartedEvent(project.id(), project.villageId(), project.reason()));
        clearPlanningBlocker(village.id());
        dirty = true;
        return Optional.of(project);
    }

    private boolean pathLightingProjectKnown(String villageId) {
        return projects(villageId).stream().filter(project -> activeProjectStatus(project.status())).anyMatch(project -> project.reason() == BuildReason.PATH_LIGHTING);
    }

    /**
     * Picks up to maxPerProject dark path blocks and asks pathLightSteps for a lamp at each. Paths
     * come nearest-centre first, so lamps fill in from the centre outward.
     */
    private List<BuildStep> maintenancePathLightSteps(String projectId, VillageRecord village, World world, VillageGrowthSettings.PathLights lights) {
        List<BlockPos> paths = knownVillagePathPositions(village, world);
        if (paths.isEmpty()) return List.of();
        Set<String> pathColumns = paths.stream()
                .map(position -> entranceAccessColumn(position.worldName(), position.x(), position.z()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<BuildStep> lightSteps = new ArrayList<>();
        List<BlockPos> selectedPaths = new ArrayList<>();
        int lamps = 0;
        int nextIndex = 0;
        // Spacing is at least 4. With spacing 10 the squared limit is 100, so a path less than 10
        // blocks away horizontally from an already chosen lamp path is skipped. The long cast
        // keeps the square from overflowing for large configured values.
        int spacing = Math.max(4, lights.spacingBlocks());
        long minimumSpacingSquared = (long) spacing * spacing;
        for (BlockPos path : paths) {
            if (lamps >= lights.maxPerProject()) break;
            if (selectedPaths.stream().anyMatch(selected -> horizontalDistanceSquared(selected, path) < minimumSpacingSquared)
                    || !pathNeedsLighting(world, path, spacing)) continue;
            BuildStep pathStep = new BuildStep(-1, path, MaterialKeys.key(Material.DIRT_PATH), MaterialKeys.simpleBlockData(Material.DIRT_PATH), "path", 12);
            Optional<List<BuildStep>> lamp = pathLightSteps(world, pathStep, nextIndex, pathColumns);
            // A path that yields no lamp does not count toward the cap, so the next candidate is
            // tried.
            if (lamp.isEmpty()) continue;
            lightSteps.addAll(lamp.orElseThrow());
            selectedPaths.add(path);
            // Step indices run on across lamps. Two lamps of 3 steps each use indices 0 to 2 and 3
            // to 5.
            nextIndex += lamp.orElseThrow().size();
            lamps++;
        }
        // Sorting by priority, then y, x and z, gives a stable build order that does not depend on
        // the order lamps were found.
        return lightSteps.stream()
                .sorted(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingInt(step -> step.position().y())
                        .thenComparingInt(step -> step.position().x())
                        .thenComparingInt(step -> step.position().z()))
                .toList();
    }

    /**
     * Path blocks come from memory plus blocks this plugin placed that are still present. The map
     * drops a position known from both sources.
     */
    private List<BlockPos> knownVillagePathPositions(VillageRecord village, World world) {
        Map<BlockPos, BlockPos> paths = new LinkedHashMap<>();
        villageMemory.rememberedBlocks(village.id()).values().stream()
                .filter(block -> block.position().worldName().equals(world.getName()))
                .filter(block -> MaterialKeys.material(block.materialKey()).filter(Material.DIRT_PATH::equals).isPresent())
                .map(RememberedBlock::position)
                .forEach(position -> paths.put(position, position));
        data.placedBlocks().values().stream()
                .filter(block -> block.villageId().equals(village.id()))
                .filter(block -> block.position().worldName().equals(world.getName()))
                .filter(block -> MaterialKeys.material(block.materialKey()).filter(Material.DIRT_PATH::equals).isPresent())
                .filter(this::placedBlockStillPresent)
                .map(GrowthPlacedBlock::position)
                .forEach(position -> paths.put(position, position));
        BlockPos center = new BlockPos(world.getName(), village.centerX(), village.centerY(), village.centerZ());
        return paths.values().stream()
                .filter(position -> world.isChunkLoaded(position.x() >> 4, position.z() >> 4))
                .sorted(Comparator.comparingLong(position -> position.distanceSquared(center.x(), center.y(), center.z())))
                .limit(settings.building().performance().pathCandidateScanPerCycle())
                .toList();
    }

    /**
     * A path needs light only if it is still DIRT_PATH, its block light is below 8, and no light
     * source stands within max(4, spacing / 2). Spacing 10 gives a radius of 5, and spacing 6
     * gives 4.
     */
    private boolean pathNeedsLighting(World world, BlockPos path, int spacingBlocks) {
        if (!world.isChunkLoaded(path.x() >> 4, path.z() >> 4)) return false;
        Block block = world.getBlockAt(path.x(), path.y(), path.z());
        return block.getType() == Material.DIRT_PATH
                && block.getLightFromBlocks() < 8
                && !lightSourceNear(world, path, Math.max(4, spacingBlocks / 2));
    }

    /**
     * Scans a horizontal disc, not a square, from 3 below to 5 above the centre, clamped to the
     * world's height range. Columns in unloaded chunks are skipped, which counts them as unlit. A
     * radius of 5 reads at most 121 columns of 9 blocks.
     */
    private boolean lightSourceNear(World world, BlockPos center, int radius) {
        int minY = Math.max(world.getMinHeight(), center.y() - 3);
        int maxY = Math.min(world.getMaxHeight() - 1, center.y() + 5);
        int radiusSquared = radius * radius;
        for (int x = center.x() - radius; x <= center.x() + radius; x++) {
            for (int z = center.z() - radius; z <= center.z() + radius; z++) {
                int dx = x - center.x();
                int dz = z - center.z();
                if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
                for (int y = minY; y <= maxY; y++) {
                    if (PathLightRules.lightMaterial(world.getBlockAt(x, y, z).getType())) return true;
                }
            }
        }
        return false;
    }

    private boolean shouldPlanInitialShelterBeforeWarehouse(VillageRecord village) {
        VillageMetrics metrics = metrics(village);
        // Any existing bed counts as shelter, even with no shelter project.
        boolean shelterKnown = initialShelterKnown(village.id()) || metrics.beds() > 0;
        return GrowthPlanningRules.shouldPlanInitialShelterBeforeWarehouse(
                settings.building().warehouse().enabled(),
                settings.building().warehouse().maxPerVillage(),
                warehouseKnown(village.id()),
                shelterKnown
        );
    }

    private boolean initialShelterKnown(String villageId) {
        return GrowthPlanningRules.initialShelterProjectKnown(villageId, data.projects().values());
    }

    /**
     * Always builds the generated default house. It does not go through selectTemplate, so copied
     * templates and the generatedFallbacks setting play no part.
     */
    private Optional<BuildProject> planInitialShelter(VillageRecord village) {
        VillageMetrics metrics = metrics(village);
        if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage()) {
            setPlanningBlocker(village.id(), "max-projects");
            return Optional.empty();
        }
        GrowthDemand demand = GrowthDemand.beds();
        if (equivalentProjectExists(village.id(), demand)) {
            setPlanningBlocker(village.id(), "equivalent-project");
            return Optional.empty();
        }
        GrowthTemplate template = generatedDefaultHouseTemplate(village);
        Optional<BuildProject> project = createProject(village, template, demand, metrics);
        project.ifPresent(value -> {
            data.projects().put(value.id(), value);
            registerProjectVillagePart(value, false);
            plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectStartedEvent(value.id(), value.villageId(), value.reason()));
            clearPlanningBlocker(value.villageId());
            dirty = true;
        });
        return project;
    }

    private void reconcileFreshStarterProjects() {
        // Iterates over a copy because planInitialShelter puts new projects into data.projects()
        // during the loop.
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) continue;
            if (project.reason() != BuildReason.NEED_BEDS) continue;
            Optional<VillageRecord> village = villageMemory.village(project.villageId());
            if (village.isEmpty() || !staleFreshStarterProject(village.orElseThrow(), project)) continue;
            // The cancel comes before the replan. planInitialShelter rejects the demand while any
            // active NEED_BEDS project for this village remains.
            cancelProject(project, false, "fresh-starter-replan");
            planInitialShelter(village.orElseThrow());
        }
    }

    /**
     * Only a generated, non-custom house counts. The village must have no remembered blocks and no
     * real beds, and the project must have no placed blocks. It is stale when its centre lies
     * farther than max(24, radius / 2) from the village: a radius of 80 gives 40, and a radius of
     * 30 gives 24.
     */
    private boolean staleFreshStarterProject(VillageRecord village, BuildProject project) {
        GrowthTemplate template = data.templates().get(project.templateId());
        if (template == null || template.type() != TemplateType.HOUSE || template.custom()) return false;
        if (villageMemory.rememberedBlockCount(village.id()) > 0 || placedBlockRecordCount(project.id()) > 0) return false;
        VillageMetrics metrics = metrics(village);
        if (metrics.realBeds() > 0) return false;
        int staleDistance = Math.max(24, village.radius() / 2);
        return projectCenterDistance(village.id(), project) > staleDistance;
    }

    private boolean warehouseKnown(String villageId) {
        return data.warehouses().containsKey(villageId) || GrowthPlanningRules.warehouseProjectKnown(
                villageId,
                settings.building().warehouse().templateId(),
                data.projects().values()
        );
    }

    /**
     * The blocker is set in a fixed order of checks: world-blocked, then max-projects or
     * no-demand, then no-template, then equivalent-project. Forced plans skip only the demand
     * step.
     */
    private Optional<BuildProject> planVillage(VillageRecord village, BuildReason forcedReason, Optional<String> forcedProfession, boolean forced) {
        if (blockedWorld(village.worldName())) {
            setPlanningBlocker(village.id(), "world-blocked");
            return Optional.empty();
        }
        VillageMetrics metrics = metrics(village);
        Optional<GrowthDemand> demand = forced
                ? Optional.of(new GrowthDemand(forcedReason, forcedProfession))
                : planner.demand(metrics, settings.planning());
        if (demand.isEmpty()) {
            // Here the caps only choose which blocker to report when the planner returned no
            // demand.
            if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage()) setPlanningBlocker(village.id(), "max-projects");
            else setPlanningBlocker(village.id(), "no-demand");
            return Optional.empty();
        }
        Optional<GrowthTemplate> template = selectTemplate(village, demand.orElseThrow());
        if (template.isEmpty()) {
            setPlanningBlocker(village.id(), "no-template");
            return Optional.empty();
        }
        if (equivalentProjectExists(village.id(), demand.orElseThrow())) {
            setPlanningBlocker(village.id(), "equivalent-project");
            return Optional.empty();
        }
        Optional<BuildProject> project = createProject(village, template.orElseThrow(), demand.orElseThrow(), metrics);
        project.ifPresent(value -> {
            data.projects().put(value.id(), value);
            registerProjectVillagePart(value, false);
            plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectStartedEvent(value.id(), value.villageId(), value.reason()));
            clearPlanningBlocker(value.villageId());
            dirty = true;
        });
        return project;
    }

    /**
     * Warehouses come only from the configured custom template. Copied templates are tried first
     * unless the source is VANILLA, and only ones passing the quality gate are used. Generated
     * templates come last, and only when fallbacks are enabled.
     */
    private Optional<GrowthTemplate> selectTemplate(VillageRecord village, GrowthDemand demand) {
        List<GrowthTemplate> villageTemplates = templates(village.id()).stream().toList();
        if (demand.reason() == BuildReason.WAREHOUSE) {
            return customTemplate(settings.building().warehouse().templateId()).map(template -> template.withVillageId(village.id()));
        }
        if (settings.templates().source() != TemplateSource.VANILLA && settings.templates().copied().enabled()) {
            if (demand.reason() == BuildReason.NEED_BEDS) {
                Optional<GrowthTemplate> copiedHouse = villageTemplates.stream()
                        .filter(TemplateValidator::copiedTemplate)
                        .filter(template -> template.type() == TemplateType.HOUSE)
                        .filter(this::templateAllowedForBuild)
                        .findFirst();
                if (copiedHouse.isPresent()) return copiedHouse;
            }
            if (demand.profession().isPresent()) {
                String profession = demand.profession().orElseThrow();
                Optional<GrowthTemplate> copiedProfession = villageTemplates.stream()
                        .filter(TemplateValidator::copiedTemplate)
                        .filter(template -> template.type() == TemplateType.PROFESSION)
                        .filter(template -> template.matchesProfession(profession))
                        .filter(this::templateAllowedForBuild)
                        .findFirst();
                if (copiedProfession.isPresent()) return copiedProfession;
            }
        }
        if (!settings.templates().generatedFallbacks()) return Optional.empty();
        long now = System.currentTimeMillis();
        Optional<GrowthTemplate> generated;
        if (demand.profession().isPresent()) {
            String profession = demand.profession().orElseThrow();
            generated = "farmer".equals(profession)
                    ? Optional.of(TemplateFactory.generatedFarm(village.id(), 9, dominantMaterial(village, "wood", Material.OAK_LOG), dominantMaterial(village, "stone", Material.COBBLESTONE), groupResolver, now))
                    : CanonicalVanillaTemplateCatalog.profession(village.id(), profession, village.id(), groupResolver, now);
        } else {
            generated = CanonicalVanillaTemplateCatalog.house(village.id(), settings.templates().defaultHouseBeds(), village.id(), groupResolver, now);
        }
        if (generated.isEmpty()) return Optional.empty();
        // Generated ids are prefixed with the village id, so each village stores its own copy. For
        // example, "v1" and "house" become "v1-house".
        GrowthTemplate stored = new GrowthTemplate(
                village.id() + "-" + generated.orElseThrow().id(),
                generated.orElseThrow().villageId(),
                generated.orElseThrow().type(),
                generated.orElseThrow().professionKey(),
                generated.orElseThrow().sizeX(),
                generated.orElseThrow().sizeY(),
                generated.orElseThrow().sizeZ(),
                generated.orElseThrow().blocks(),
                generated.orElseThrow().learnedMillis()
        );
        return Optional.of(storeGeneratedTemplate(stored));
    }

    private GrowthTemplate generatedDefaultHouseTemplate(VillageRecord village) {
        GrowthTemplate generated = CanonicalVanillaTemplateCatalog.house(
                        village.id(),
                        settings.templates().defaultHouseBeds(),
                        village.id(),
                        groupResolver,
                        System.currentTimeMillis()
                )
                .orElseGet(() -> TemplateFactory.generatedHouse(
                        village.id(),
                        settings.templates().defaultHouseBeds(),
                        dominantMaterial(village, "wood", Material.OAK_PLANKS),
                        dominantMaterial(village, "stone", Material.COBBLESTONE),
                        dominantMaterial(village, "wood", Material.OAK_PLANKS),
                        groupResolver,
                        System.currentTimeMillis()
                ));
        GrowthTemplate stored = new GrowthTemplate(
                village.id() + "-" + generated.id(),
                generated.villageId(),
                generated.type(),
                generated.professionKey(),
                generated.sizeX(),
                generated.sizeY(),
                generated.sizeZ(),
                generated.blocks(),
                generated.learnedMillis()
        );
        return storeGeneratedTemplate(stored);
    }

    /**
     * A regenerated template keeps the learned time, display name, category and custom flag of the
     * stored one. It is written, and the data marked dirty, only when something changed, so
     * replanning with the same template causes no save.
     */
    private GrowthTemplate storeGeneratedTemplate(GrowthTemplate template) {
        GrowthTemplate previous = data.templates().get(template.id());
        GrowthTemplate stored = previous == null
                ? template
                : new GrowthTemplate(
                template.id(),
                template.villageId(),
                template.type(),
                template.professionKey(),
                template.sizeX(),
                template.sizeY(),
                template.sizeZ(),
                template.blocks(),
                previous.learnedMillis(),
                previous.displayName(),
                previous.category(),
                previous.custom()
        );
        if (!stored.equals(previous)) {
            data.templates().put(stored.id(), stored);
            dirty = true;
        }
        return stored;
    }

    /**
     * A fresh starter has a plain bed demand with no profession, no real beds, nothing remembered
     * and none of this plugin's placed blocks still standing.
     */
    private boolean freshStarterVillage(VillageRecord village, GrowthDemand demand, VillageMetrics metrics) {
        return demand.reason() == BuildReason.NEED_BEDS
                && demand.profession().isEmpty()
                && metrics.realBeds() == 0
                && villageMemory.rememberedBlockCount(village.id()) == 0
                && data.placedBlocks().values().stream().noneMatch(block -> block.villageId().equals(village.id()) && placedBlockStillPresent(block));
    }

    private boolean templateAllowedForBuild(GrowthTemplate template) {
        // Validation runs only when copied templates must meet the quality setting. Otherwise
        // every template passes.
        if (!settings.templates().copied().requireQuality()) return true;
        return TemplateValidator.validate(template, settings.templates().validation()).valid();
    }

}
