package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;

    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;

    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<String, BlockPos> worksiteAnchors = new HashMap<>();
    private final Map<String, Long> projectStallWarnings = new HashMap<>();

    private CleanupJob cleanupJob;
    private CleanupJobStatus lastCleanupStatus;
    private boolean dirty;

    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    private record BuildSite(int originX, int originY, int originZ, Rotation rotation) {
    }

    private record GeneratedProjectRefresh(BuildProject project, int recoveredBlocks) {
    }

    private record GeneratedProjectRefreshResult(int projects, int recoveredBlocks) {
    }

    private int refreshActiveGeneratedVanillaProjects() {
        int refreshedTemplates = 0;
        int refreshedProjects = 0;
        int recoveredBlocks = 0;
        long now = System.currentTimeMillis();
        // The loop runs over a copy because templates are replaced inside it.
        for (GrowthTemplate template : new ArrayList<>(data.templates().values())) {
            if (!generatedVanillaBuildingTemplate(template)) {
                continue;
            }
            GrowthTemplate refreshedTemplate = refreshedGeneratedVanillaTemplate(template, now).orElse(template);
            boolean templateChanged = !refreshedTemplate.equals(template);
            if (templateChanged) {
                data.templates().put(refreshedTemplate.id(), refreshedTemplate);
                refreshedTemplates++;
            }
            GeneratedProjectRefreshResult result = refreshActiveProjectsForGeneratedTemplate(refreshedTemplate, now, templateChanged);
            refreshedProjects += result.projects();
            recoveredBlocks += result.recoveredBlocks();
        }
        if (refreshedTemplates > 0 || refreshedProjects > 0 || recoveredBlocks > 0) {
            dirty = true;
            plugin.getLogger().info("Refreshed VillageGrowth generated vanilla templates="
                    + refreshedTemplates + " activeProjects=" + refreshedProjects
                    + " recoveredBlocks=" + recoveredBlocks + ".");
        }
        // Only projects and recovered blocks are counted. A refresh that changes templates alone
        // returns 0, although it still marks the data dirty.
        return refreshedProjects + recoveredBlocks;
    }

    private Optional<GrowthTemplate> refreshedGeneratedVanillaTemplate(GrowthTemplate template, long nowMillis) {
        if (!generatedVanillaBuildingTemplate(template)) {
            return Optional.empty();
        }
        // A template with no positive learned time takes the current time, and the same value is
        // stored in the refreshed template.
        long learnedMillis = template.learnedMillis() > 0L ? template.learnedMillis() : nowMillis;
        Optional<GrowthTemplate> generated = template.type() == TemplateType.HOUSE
                ? CanonicalVanillaTemplateCatalog.house(
                        template.villageId(),
                        generatedHouseBedCount(template),
                        template.id(),
                        groupResolver,
                        learnedMillis)
                : CanonicalVanillaTemplateCatalog.profession(
                        template.villageId(),
                        template.professionKey(),
                        template.id(),
                        groupResolver,
                        learnedMillis);
        if (generated.isEmpty()) {
            return Optional.empty();
        }
        GrowthTemplate refreshed = new GrowthTemplate(
                template.id(),
                template.villageId(),
                generated.orElseThrow().type(),
                generated.orElseThrow().professionKey(),
                generated.orElseThrow().sizeX(),
                generated.orElseThrow().sizeY(),
                generated.orElseThrow().sizeZ(),
                generated.orElseThrow().blocks(),
                learnedMillis,
                template.displayName(),
                template.category(),
                template.custom());
        // Returning empty for an unchanged template makes the caller fall back to the same
        // instance, so templateChanged stays false.
        return refreshed.equals(template) ? Optional.empty() : Optional.of(refreshed);
    }

    private boolean generatedVanillaBuildingTemplate(GrowthTemplate template) {
        if (template.custom()) {
            return false;
        }
        if (template.type() == TemplateType.HOUSE) {
            return generatedTemplateId(template, "vanilla-plains-house");
        }
        if (template.type() == TemplateType.PROFESSION
                && template.professionKey() != null
                && !template.professionKey().isBlank()
                && !"farmer".equals(template.professionKey())) {
            // Profession templates match either the bare generated id or a prefixed
            // "-vanilla-plains-<key>" id. Farmer templates are never treated as generated.
            return template.id().equals("vanilla-plains-" + template.professionKey())
                    || template.id().endsWith("-vanilla-plains-" + template.professionKey());
        }
        return false;
    }

    private boolean generatedTemplateId(GrowthTemplate template, String generatedId) {
        return template.id().equals(generatedId)
                || template.id().endsWith("-" + generatedId);
    }

    private int generatedHouseBedCount(GrowthTemplate template) {
        long bedFeet = template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_BED"))
                .filter(block -> block.blockData().contains("part=foot"))
                .count();
        // Only bed foot halves are counted, so each two-block bed counts once. The result is
        // clamped to 1..4: no beds gives 1 and six beds give 4.
        return Math.max(1, Math.min(4, (int) bedFeet));
    }

    private Material dominantTemplateMaterial(
            GrowthTemplate template,
            Predicate<TemplateBlock> predicate,
            Material fallback) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (TemplateBlock block : template.blocks()) {
            if (predicate.test(block)) {
                counts.merge(block.material(), 1, Integer::sum);
            }
        }
        // The counts keep insertion order and Stream.max keeps the earlier entry on ties, so the
        // first-seen material wins a tie. With no matching block, the fallback is returned.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(fallback);
    }

    private boolean generatedFloorBlock(TemplateBlock block) {
        Material material = block.material();
        // Floor blocks are solid blocks at y 0, excluding stairs and doors.
        return block.y() == 0
                && material.isBlock()
                && material.isSolid()
                && !material.name().endsWith("_STAIRS")
                && !material.name().endsWith("_DOOR");
    }

    private boolean generatedWallBlock(TemplateBlock block) {
        Material material = block.material();
        // Wall blocks are solid blocks at y 1 to 3, excluding doors and beds.
        return block.y() >= 1
                && block.y() <= 3
                && material.isBlock()
                && material.isSolid()
                && !material.name().endsWith("_DOOR")
                && !material.name().endsWith("_BED");
    }

    private boolean generatedRoofBlock(TemplateBlock block) {
        String name = block.material().name();
        // Roof blocks are stairs or slabs at y 4 and above.
        return block.y() >= 4 && (name.endsWith("_STAIRS") || name.endsWith("_SLAB"));
    }

    private GeneratedProjectRefreshResult refreshActiveProjectsForGeneratedTemplate(
            GrowthTemplate template,
            long nowMillis,
            boolean templateChanged) {
        int refreshed = 0;
        int recoveredBlocks = 0;
        // The loop runs over a copy because the refresh removes and re-puts projects in the map.
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status()) || !project.templateId().equals(template.id())) {
                continue;
            }
            if (!projectNeedsGeneratedRefresh(project, template, templateChanged)) {
                continue;
            }
            Optional<GeneratedProjectRefresh> updated = refreshedGeneratedProject(project, template, nowMillis);
            if (updated.isEmpty()) {
                continue;
            }
            GeneratedProjectRefresh refresh = updated.orElseThrow();
            BuildProject updatedProject = refresh.project();
            // Runtime state is cleared with the old project because its step positions key the
            // cooldown and blocker maps. Clearing after the swap would miss positions that the
            // refresh dropped.
            clearProjectRuntimeState(project);
            data.projects().put(project.id(), updatedProject);
            reconcileProjectPlacedBlocks(updatedProject);
            worksiteAnchors.put(project.id(), projectAnchor(updatedProject));
            registerProjectVillagePart(updatedProject, false);
            refreshed++;
            recoveredBlocks += refresh.recoveredBlocks();
        }
        return new GeneratedProjectRefreshResult(refreshed, recoveredBlocks);
    }

    private boolean projectNeedsGeneratedRefresh(BuildProject project, GrowthTemplate template, boolean templateChanged) {
        // A project is refreshed when its template changed, when its steps contain conflicting
        // support steps, or when any template block has no matching step.
        return templateChanged
                || !GrowthStepRules.withoutConflictingSupportSteps(project.steps()).equals(project.steps())
                || missingGeneratedTemplateTarget(project, template);
    }

    private boolean missingGeneratedTemplateTarget(BuildProject project, GrowthTemplate template) {
        for (TemplateBlock block : template.blocks()) {
            int x = project.originX()
                    + project.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = project.originY() + block.y();
            int z = project.originZ()
                    + project.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            BlockPos position = new BlockPos(project.worldName(), x, y, z);
            String blockData = RotatedBlockData.rotate(block.blockData(), project.rotation());
            // A template block counts as present only if some step has the same position and the
            // same material key, and its block data matches the rotated template data.
            boolean present = project.steps().stream()
                    .filter(step -> step.position().equals(position))
                    .filter(step -> step.materialKey().equals(block.materialKey()))
                    .anyMatch(step -> RememberedBlockDataMatcher.matches(blockData, step.blockData()));
            if (!present) {
                return true;
            }
        }
        return false;
    }

    private Optional<GeneratedProjectRefresh> refreshedGeneratedProject(
            BuildProject project,
            GrowthTemplate template,
            long nowMillis) {
        Optional<VillageRecord> village = villageMemory.village(project.villageId());
        World world = Bukkit.getWorld(project.worldName());
        if (village.isEmpty() || world == null) {
            return Optional.empty();
        }
        // The project is taken out of the project map while its steps are rebuilt, so buildSteps
        // runs without it. The finally block always puts the original back, even if buildSteps
        // throws. The caller swaps in the refreshed project later.
        data.projects().remove(project.id());
        List<BuildStep> updatedSteps;
        try {
            updatedSteps = buildSteps(
                    project.id(),
                    village.orElseThrow(),
                    template,
                    new BuildSite(project.originX(), project.originY(), project.originZ(), project.rotation()),
                    world);
        } finally {
            data.projects().put(project.id(), project);
        }
        if (updatedSteps.isEmpty()) {
            return Optional.empty();
        }
        int recoveredBlocks = rollbackObsoleteGeneratedProjectBlocks(project, updatedSteps);
        // No refresh happens when the rebuilt steps equal the current ones and no obsolete block
        // was rolled back.
        if (project.steps().equals(updatedSteps) && recoveredBlocks == 0) {
            return Optional.empty();
        }
        return GeneratedVanillaProjectRefresh.refreshedProject(project, updatedSteps, recoveredBlocks, nowMillis)
                .map(updated -> new GeneratedProjectRefresh(updated, recoveredBlocks));
    }

    private int rollbackObsoleteGeneratedProjectBlocks(BuildProject project, List<BuildStep> updatedSteps) {
        Map<BlockPos, BuildStep> updatedStructureTargets = new LinkedHashMap<>();
        for (BuildStep step : updatedSteps) {
            if (GeneratedVanillaProjectRefresh.structurePlacementStep(step)) {
                // putIfAbsent keeps the first structure step at each position. Later steps at the
                // same position do not replace it.
                updatedStructureTargets.putIfAbsent(step.position(), step);
            }
        }

        int rolledBack = 0;
        for (BuildStep step : project.steps()) {
            GrowthPlacedBlock placedBlock = data.placedBlocks().get(step.position());
            if (!GeneratedVanillaProjectRefresh.shouldRollbackObsoletePlacedStep(
                    project,
                    step,
                    updatedStructureTargets,
                    placedBlock)) {
                continue;
            }
            // The placed-block record is dropped only when the rollback reports CLEANED. NO_CHANGE
            // or SKIPPED_UNLOADED keep the record in place.
            if (rollbackPlacedBlock(placedBlock, false) == CleanupWorkResult.CLEANED) {
                data.placedBlocks().remove(step.position());
                invalidateProjectRuntime(project.id());
                clearTargetBlocker(step.position());
                rolledBack++;
            }
        }
        return rolledBack;
    }

    // Only custom templates resync their active projects; each project keeps
    // its original origin and rotation.
    private int refreshProjectsForTemplate(GrowthTemplate template) {
        // Only custom templates resync their projects here, so non-custom templates always return
        // 0.
        if (!template.custom()) {
            return 0;
        }
        int refreshed = 0;
        long now = System.currentTimeMillis();
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status()) || !project.templateId().equals(template.id())) {
                continue;
            }
            Optional<BuildProject> updated = refreshedProjectForTemplate(project, template, now);
            if (updated.isEmpty()) {
                continue;
            }
            BuildProject updatedProject = updated.orElseThrow();
            clearProjectRuntimeState(project);
            data.projects().put(project.id(), updatedProject);
            reconcileProjectPlacedBlocks(updatedProject);
            worksiteAnchors.put(project.id(), projectAnchor(updatedProject));
            registerProjectVillagePart(updatedProject, false);
            refreshed++;
        }
        if (refreshed > 0) {
            dirty = true;
            plugin.getLogger().info("Refreshed " + refreshed + " active VillageGrowth project(s) using custom template "
                    + template.id() + ".");
        }
        return refreshed;
    }

    private Optional<BuildProject> refreshedProjectForTemplate(BuildProject project, GrowthTemplate template, long nowMillis) {
        Optional<VillageRecord> village = villageMemory.village(project.villageId());
        World world = Bukkit.getWorld(project.worldName());
        if (village.isEmpty() || world == null) {
            return Optional.empty();
        }
        // As in the generated refresh, the project is absent from the map only while buildSteps
        // runs, and the finally block always restores the original entry.
        data.projects().remove(project.id());
        List<BuildStep> updatedSteps;
        try {
            updatedSteps = buildSteps(
                    project.id(),
                    village.orElseThrow(),
                    template,
                    new BuildSite(project.originX(), project.originY(), project.originZ(), project.rotation()),
                    world);
        } finally {
            data.projects().put(project.id(), project);
        }
        return CustomTemplateProjectRefresh.refreshedProject(project, template, updatedSteps, nowMillis);
    }

    private void clearProjectRuntimeState(BuildProject project) {
        invalidateProjectRuntime(project.id());
        // The worker ids are collected into a list first, so removeWorker can change the workers
        // map without the stream still iterating it.
        workers.entrySet().stream()
                .filter(entry -> entry.getValue().projectId().equals(project.id()))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeWorker);
        releaseProjectRoster(project.id());
        villagerWorksites.entrySet().removeIf(entry -> project.id().equals(entry.getValue()));
        worksiteAnchors.remove(project.id());
        projectStallWarnings.remove(project.id());
        clearWorkerAssignmentDiagnostic(project.villageId(), project.id());
        for (BuildStep step : project.steps()) {
            targetDangerCooldowns.remove(step.position());
            targetRouteBlockedCooldowns.remove(step.position());
            targetBlockerStatuses.remove(step.position());
            workerHandoffCooldowns.keySet().removeIf(key -> key.target().equals(step.position()));
        }
        // The project id is wrapped in pipes so that only whole key segments match. For a project
        // "ab", "|ab|" matches "x|ab|3" but not "x|abc|3".
        String projectKey = "|" + project.id() + "|";
        scaffoldRouteFailures.keySet().removeIf(key -> key.contains(projectKey));
        rejectedScaffoldColumns.keySet().removeIf(key -> key.contains(projectKey));
    }

    private void reconcileMergedVillageIds() {
        Map<String, String> remaps = new LinkedHashMap<>();
        for (BuildProject project : data.projects().values()) {
            if (villageMemory.village(project.villageId()).isPresent()) {
                continue;
            }
            // Remaps are keyed by the missing village id. A later project or template with the
            // same old id overwrites the earlier target.
            survivingVillageFor(project).ifPresent(village -> remaps.put(project.villageId(), village.id()));
        }
        for (GrowthTemplate template : data.templates().values()) {
            if (template.custom() || villageMemory.village(template.villageId()).isPresent()) {
                continue;
            }
            nearestVillageForTemplate(template).ifPresent(village -> remaps.put(template.villageId(), village.id()));
        }
        // Split and orphan checks run even when no village id needs remapping. Anchors and village
        // parts are rebuilt here only after a remap; the split check rebuilds them itself when it
        // changes anything.
        if (remaps.isEmpty()) {
            reconcileSplitVillageReferences();
            cancelOrphanActiveProjectsAfterRemap();
            return;
        }
        long now = System.currentTimeMillis();
        remaps.forEach((oldVillageId, newVillageId) -> {
            // A project whose stale id resolves to a village with the same id is left as it is.
            if (!oldVillageId.equals(newVillageId)) {
                remapVillageReferences(oldVillageId, newVillageId, now);
            }
        });
        // Split references are resolved before orphan cancellation, so a project moved to a known
        // village is not cancelled.
        reconcileSplitVillageReferences();
        cancelOrphanActiveProjectsAfterRemap();
        rebuildWorksiteAnchors();
        registerKnownProjectVillageParts();
        dirty = true;
    }

    // Active projects whose village is no longer known are cancelled and their
    // owned blocks, steps and supports are queued for cleanup.
    private void cancelOrphanActiveProjectsAfterRemap() {
        long now = System.currentTimeMillis();
        List<BuildProject> orphanProjects = new ArrayList<>();
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) {
                continue;
            }
            if (villageMemory.village(project.villageId()).isPresent()) {
                continue;
            }
            orphanProjects.add(project);
        }
        if (orphanProjects.isEmpty()) {
            return;
        }
        Set<String> orphanProjectIds = orphanProjects.stream()
                .map(BuildProject::id)
                .collect(Collectors.toUnmodifiableSet());
        // Owned placed blocks, steps and supports are gathered before the projects are cancelled
        // and their runtime state is cleared.
        List<GrowthPlacedBlock> placedBlocks = data.placedBlocks().values().stream()
                .filter(placedBlock -> orphanProjectIds.contains(placedBlock.projectId()))
                .toList();
        List<BuildStep> projectSteps = orphanProjects.stream()
                .flatMap(orphanProject -> orphanProject.steps().stream())
                .toList();
        List<BlockPos> supports = data.temporarySupports().values().stream()
                .filter(support -> orphanProjectIds.contains(support.projectId()))
                .map(TemporaryGrowthSupport::position)
                .toList();
        for (BuildProject project : orphanProjects) {
            removeProjectVillagePart(project);
            // Orphan projects stay in the data as CANCELLED rather than being removed.
            data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, now));
            clearProjectRuntimeState(project);
        }
        dirty = true;
        int cleanupTargets = placedBlocks.size() + projectSteps.size() + supports.size();
        // Only one cleanup job exists at a time. If one is already queued, these targets are not
        // added to it.
        if (cleanupTargets > 0 && cleanupJob == null) {
            cleanupJob = new CleanupJob(
                    "orphan-project",
                    0,
                    placedBlocks,
                    projectSteps,
                    supports,
                    new ArrayDeque<>(),
                    settings.cleanup().loadUnloadedChunks(),
                    true,
                    now);
            lastCleanupStatus = cleanupJob.status(true);
            ensureCleanupTask();
            plugin.getLogger().info("Cancelled " + orphanProjects.size()
                    + " orphan active VillageGrowth project(s) after village remap checks and queued "
                    + cleanupTargets + " owned cleanup target(s).");
        } else {
            plugin.getLogger().info("Cancelled " + orphanProjects.size()
                    + " orphan active VillageGrowth project(s) after village remap checks; no owned cleanup target was available.");
        }
    }

    // Projects and warehouses whose anchor lies outside their known village are
    // moved to the village nearest that anchor.
    private void reconcileSplitVillageReferences() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            BlockPos anchor = projectBuildAnchor(project);
            if (villageMemory.village(project.villageId()).isEmpty()
                    || villageMemory.containsVillagePosition(project.villageId(), anchor)) {
                continue;
            }
            World world = Bukkit.getWorld(project.worldName());
            if (world == null) {
                continue;
            }
            Optional<VillageRecord> nearest = villageMemory.nearestVillage(
                    new Location(world, anchor.x() + 0.5, anchor.y(), anchor.z() + 0.5));
            if (nearest.isEmpty() || nearest.orElseThrow().id().equals(project.villageId())) {
                continue;
            }
            data.projects().put(project.id(), project.withVillageId(nearest.orElseThrow().id(), now));
            // Temporary supports and placed blocks owned by the moved project follow it to the new
            // village id.
            data.temporarySupports().replaceAll((position, support) -> support.projectId().equals(project.id())
                    ? support.withVillageId(nearest.orElseThrow().id())
                    : support);
            data.placedBlocks().replaceAll((position, placedBlock) -> placedBlock.projectId().equals(project.id())
                    ? placedBlock.withVillageId(nearest.orElseThrow().id())
                    : placedBlock);
            // Workers are cleared for the village the project is leaving, since project still
            // holds the old id.
            clearVillageWorkers(project.villageId());
            changed = true;
        }
        for (VillageWarehouse warehouse : new ArrayList<>(data.warehouses().values())) {
            BlockPos origin = new BlockPos(warehouse.worldName(), warehouse.originX(), warehouse.originY(), warehouse.originZ());
            if (villageMemory.village(warehouse.villageId()).isEmpty()
                    || villageMemory.containsVillagePosition(warehouse.villageId(), origin)) {
                continue;
            }
            World world = Bukkit.getWorld(warehouse.worldName());
            if (world == null) {
                continue;
            }
            Optional<VillageRecord> nearest = villageMemory.nearestVillage(
                    new Location(world, warehouse.originX() + 0.5, warehouse.originY(), warehouse.originZ() + 0.5));
            // Warehouses are keyed by village id, so a warehouse moves only when the nearest
            // village has none yet.
            if (nearest.isEmpty()
                    || nearest.orElseThrow().id().equals(warehouse.villageId())
                    || data.warehouses().containsKey(nearest.orElseThrow().id())) {
                continue;
            }
            // The old key is removed and the resource caches of both the old and the new village
            // are invalidated.
            data.warehouses().remove(warehouse.villageId());
            invalidateWarehouseResourceCache(warehouse.villageId());
            data.warehouses().put(nearest.orElseThrow().id(), warehouse.withVillageId(nearest.orElseThrow().id()));
            invalidateWarehouseResourceCache(nearest.orElseThrow().id());
            changed = true;
        }
        if (changed) {
            rebuildWorksiteAnchors();
            registerKnownProjectVillageParts();
            dirty = true;
        }
    }

    private Optional<VillageRecord> survivingVillageFor(BuildProject project) {
        World world = Bukkit.getWorld(project.worldName());
        if (world == null) {
            return Optional.empty();
        }
        // The 0.5 offsets place the lookup at the centre of the origin block column.
        Location location = new Location(world, project.originX() + 0.5D, project.originY(), project.originZ() + 0.5D);
        Optional<VillageRecord> nearest = villageMemory.nearestVillage(location);
        if (nearest.isEmpty()) {
            return Optional.empty();
        }
        VillageRecord village = nearest.orElseThrow();
        BlockPos position = new BlockPos(project.worldName(), project.originX(), project.originY(), project.originZ());
        if (villageMemory.containsVillagePosition(village.id(), position)) {
            return nearest;
        }
        // The limit is the village radius plus the planning radius plus 32 blocks. Both sides are
        // compared squared in long. For radius 48 and a planning radius of 64, the limit is 144,
        // so distances up to 20736 squared blocks are kept.
        long maxDistance = (long) village.radius() + settings.planning().maxVillageRadiusBlocks() + 32L;
        long distance = position.distanceSquared(village.centerX(), village.centerY(), village.centerZ());
        return distance <= maxDistance * maxDistance ? nearest : Optional.empty();
    }

    private Optional<VillageRecord> nearestVillageForTemplate(GrowthTemplate template) {
        return villageMemory.villages().stream()
                .filter(village -> village.id().startsWith(template.villageId()) || template.id().startsWith(village.id()))
                .findFirst();
    }

}
