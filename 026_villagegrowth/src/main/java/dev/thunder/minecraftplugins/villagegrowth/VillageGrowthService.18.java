package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectCompletedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;

    private final VillageMemoryApi villageMemory;

    private VillageGrowthSettings settings;

    private VillageGrowthData data = new VillageGrowthData();

    private MaterialGroupResolver groupResolver;

    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();

    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();

    private final Map<String, Integer> populationRescueCounts = new HashMap<>();

    private boolean dirty;

    private record OrphanPlacedProjectKey(String projectId, String villageId) {
    }

    private boolean withinProtectionRadius(Location entityLocation, Location protectedLocation, int radius, int verticalRadius) {
        return sameWorld(entityLocation, protectedLocation)
                && Math.abs(entityLocation.getY() - protectedLocation.getY()) <= verticalRadius
                && horizontalDistanceSquared(entityLocation, protectedLocation) <= (double) radius * radius;
    }

    private boolean protectedSpawnProtectionAreaNear(Location location, int radius, int verticalRadius) {
        return protectedVillagerNear(location, radius, verticalRadius)
                || protectedVillageSiteNear(location, radius, verticalRadius);
    }

    private boolean protectedVillageSiteNear(Location location, int radius, int verticalRadius) {
        World world = location.getWorld();
        // A radius or vertical radius of zero or less turns site protection off for this check.
        if (world == null || radius <= 0 || verticalRadius <= 0 || blockedWorld(world.getName())) {
            return false;
        }
        if (villageMemory.currentOrWorksiteVillage(location)
                .filter(currentVillage -> !paused(currentVillage.id()) && !currentVillage.paused())
                .isPresent()) {
            return true;
        }
        for (VillageRecord village : villageMemory.villages()) {
            if (!world.getName().equals(village.worldName()) || paused(village.id()) || village.paused()) {
                continue;
            }
            // Centers get 0.5 on x and z to sit in the middle of the block, while y keeps the
            // block's base height.
            Location center = new Location(world, village.centerX() + 0.5D, village.centerY(), village.centerZ() + 0.5D);
            // The village's own radii are widened by the requested radii. A village radius of 32
            // plus 16 protects out to 48.
            if (withinProtectionRadius(location, center, village.radius() + radius, village.verticalRadius() + verticalRadius)) {
                return true;
            }
            for (VillagePart part : villageMemory.villageParts(village.id())) {
                Location partCenter = new Location(world, part.centerX() + 0.5D, part.centerY(), part.centerZ() + 0.5D);
                if (withinProtectionRadius(location, partCenter, part.radius() + radius, part.verticalRadius() + verticalRadius)) {
                    return true;
                }
            }
        }
        // Build centers of active projects use only the requested radii, with no project size
        // added.
        return data.projects().values().stream()
                .filter(project -> buildableProjectStatus(project.status()))
                .filter(project -> !paused(project.villageId()))
                .map(this::projectCenter)
                .flatMap(Optional::stream)
                .anyMatch(buildCenter -> withinProtectionRadius(location, buildCenter, radius, verticalRadius));
    }

    private boolean protectedVillagerNear(Location location, int radius, int verticalRadius) {
        World world = location.getWorld();
        if (world == null || radius <= 0 || verticalRadius <= 0) {
            return false;
        }
        return world.getNearbyEntities(location, radius, verticalRadius, radius).stream()
                .anyMatch(entity -> entity instanceof Villager villager && entity.isValid() && !entity.isDead()
                        && protectedVillageVillager(villager));
    }

    private boolean protectedVillageVillager(Villager villager) {
        return protectedVillageFor(villager).isPresent();
    }

    /**
     * The village a villager came from wins over the village at its current location, as long as
     * neither is paused.
     */
    private Optional<VillageRecord> protectedVillageFor(Villager villager) {
        Optional<String> origin = villageMemory.villagerOrigin(villager);
        Optional<VillageRecord> originVillage = origin.flatMap(villageMemory::village)
                .filter(village -> !paused(village.id()) && !village.paused());
        if (originVillage.isPresent()) {
            return originVillage;
        }
        return villageMemory.currentOrWorksiteVillage(villager.getLocation())
                .filter(village -> !paused(village.id()) && !village.paused());
    }

    private Entity attackingEntity(Entity damager) {
        // A projectile counts as its shooter. When the shooter is not an entity, the projectile
        // itself is returned.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private boolean hostileVillagerThreat(Entity entity) {
        return entity instanceof Enemy
                || entity instanceof Raider
                || entity instanceof Enderman
                || settings.building().workers().extraHostileEntityTypes().contains(entity.getType());
    }

    private void rescueProtectedVillager(VillageRecord village, Villager villager, String reason) {
        // Damage state is cleared and the rescue is counted even when moving the worker fails. The
        // event is then recorded as "rescue-failed".
        boolean rescued = rescueUnsafeWorker(villager, village);
        clearVillagerDamageState(villager);
        populationRescueCounts.merge(village.id(), 1, Integer::sum);
        recordPopulationEvent(village.id(),
                rescued ? "rescue" : "rescue-failed",
                shortUuid(villager.getUniqueId()) + " reason=" + reason + " at " + formatLocation(villager.getLocation()));
    }

    private void clearVillagerDamageState(Villager villager) {
        villager.setFallDistance(0.0F);
        villager.setFireTicks(0);
        villager.setFreezeTicks(0);
        villager.setRemainingAir(villager.getMaximumAir());
    }

    private boolean recordScaffoldRouteFailure(String villageId, String projectId, BlockPos target, Location workLocation, int failures) {
        Block block = workLocation.getBlock();
        if (!isOwnedSupport(block)) {
            return false;
        }
        String key = scaffoldFailureKey(villageId, projectId, target, block.getWorld().getName(), block.getX(), block.getZ());
        // Math::max keeps the highest failure count reported for this column rather than adding
        // them up. Reports of 2 and then 3 give 3, not 5.
        int totalFailures = scaffoldRouteFailures.merge(key, failures, Math::max);
        if (!WorkerSafetyRules.rejectColumn(totalFailures, settings.building().scaffolding().maxRouteFailuresBeforeColumnReject())) {
            return false;
        }
        // A rejected column stays blocked for the worker danger cooldown, but never for less than
        // 60 seconds.
        rejectedScaffoldColumns.put(key, System.currentTimeMillis()
                + Math.max(60_000L, settings.building().workers().dangerCooldownMillis()));
        // The failure count is cleared on rejection, so after the cooldown the column starts again
        // from zero.
        scaffoldRouteFailures.remove(key);
        removeScaffoldColumn(villageId, projectId, block.getWorld().getName(), block.getX(), block.getZ());
        return true;
    }

    private boolean scaffoldColumnRejected(String villageId, String projectId, BlockPos target, String worldName, int x, int z) {
        // The lookup may return null for a column that was never rejected. cooldownActive receives
        // that value directly.
        return WorkerSafetyRules.cooldownActive(System.currentTimeMillis(),
                rejectedScaffoldColumns.get(scaffoldFailureKey(villageId, projectId, target, worldName, x, z)));
    }

    /**
     * The key includes the build target, so one column can be rejected for one target and still be
     * used for another. Example: "v|p|world:10:64:-3|world:11:-2".
     */
    private String scaffoldFailureKey(String villageId, String projectId, BlockPos target, String worldName, int x, int z) {
        return villageId + "|" + projectId + "|" + target.worldName() + ":" + target.x() + ":" + target.y() + ":" + target.z()
                + "|" + worldName + ":" + x + ":" + z;
    }

    private void removeScaffoldColumn(String villageId, String projectId, String worldName, int x, int z) {
        // Matching positions are collected into a list first, so supports are removed after the
        // stream over temporarySupports has finished.
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(villageId))
                .filter(support -> support.projectId().equals(projectId))
                .filter(support -> support.position().worldName().equals(worldName))
                .filter(support -> support.position().x() == x && support.position().z() == z)
                .map(TemporaryGrowthSupport::position)
                .toList();
        remove.forEach(position -> removeTemporarySupport(position));
    }

    /**
     * Places a build step and records the matching growth data.
     */
    private boolean placeStep(String villageId, String projectId, BuildStep step) {
        if (!consumeResource(villageId, step.materialGroup())) {
            // The resource is taken before any world check, so every later failure path must
            // refund it. Otherwise a skipped step would still use up stock.
            return false;
        }
        World world = Bukkit.getWorld(step.position().worldName());
        if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
            refundResource(villageId, step.materialGroup());
            return false;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        if (!canPlaceStep(step)) {
            refundResource(villageId, step.materialGroup());
            return false;
        }
        // The previous state is captured before the paired half is cleared or the block is
        // replaced. The placed-block record stores it as the state this position had before
        // growth.
        String previousBlockData = block.getBlockData().getAsString();
        Material previousMaterial = block.getType();
        try {
            // Block data is parsed before the world is touched. A bad string throws here, into the
            // catch below, while the block and its paired half are still unchanged.
            BlockData blockData = Bukkit.createBlockData(RememberedBlockDataMatcher.normalizedForStorage(step.blockData()));
            // This must run before setBlockData. It reads the block's current data to find the
            // other half of a two-block plant, and that data is gone once the new block is set.
            clearPairedSoftNaturalPlantHalf(block, previousMaterial);
            block.setBlockData(blockData, true);
            data.placedBlocks().put(step.position(), new GrowthPlacedBlock(projectId, villageId, step.position(),
                    previousBlockData, blockData.getAsString(), step.materialKey(), System.currentTimeMillis()));
            // A permanent block now occupies this position, so any temporary support recorded here
            // is dropped from the support map.
            data.temporarySupports().remove(step.position());
            reconcileWindowConnectionsAndNeighbors(block);
            refreshNeighborPhysics(block);
            playPlacementFeedback(world, block, previousMaterial, blockData.getMaterial());
            clearTargetBlocker(step.position());
            dirty = true;
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING, "Invalid VillageGrowth block data for " + step.position() + ".", exception);
            refundResource(villageId, step.materialGroup());
            return false;
        }
    }

    private void clearPairedSoftNaturalPlantHalf(Block block, Material previousMaterial) {
        if (!GrowthPlacementRules.softNaturalBuildObstruction(previousMaterial)
                || !(block.getBlockData() instanceof Bisected bisected)) {
            return;
        }
        BlockFace pairedFace = GrowthPlacementRules.pairedBisectedFace(bisected.getHalf());
        int pairedY = block.getY() + pairedFace.getModY();
        // This skips the paired half when it would fall below the minimum height or at or above
        // the maximum height of the world.
        if (pairedY < block.getWorld().getMinHeight() || pairedY >= block.getWorld().getMaxHeight()) {
            return;
        }
        Block paired = block.getRelative(pairedFace);
        if (paired.getBlockData() instanceof Bisected pairedBisected
                && GrowthPlacementRules.pairedSoftNaturalBisectedHalf(previousMaterial, paired.getType(),
                bisected.getHalf(), pairedBisected.getHalf())) {
            // Physics is off, so clearing the other half applies no block updates around the plant
            // that is about to be replaced.
            paired.setType(Material.AIR, false);
        }
    }

    /**
     * Replacing a non-air block with air counts as clearing. Placing air over air plays no
     * feedback, because neither check passes.
     */
    private void playPlacementFeedback(World world, Block block, Material previousMaterial, Material targetMaterial) {
        if (shouldPlayClearFeedback(previousMaterial, targetMaterial)) {
            if (settings.building().particles()) {
                world.spawnParticle(Particle.POOF, block.getLocation().add(0.5D, 0.5D, 0.5D), 3);
            }
            if (settings.building().sounds()) {
                world.playSound(block.getLocation(), Sound.BLOCK_GRASS_BREAK, 0.35F, 1.4F);
            }
            return;
        }
        if (!shouldPlayPlaceFeedback(targetMaterial)) {
            return;
        }
        if (settings.building().particles()) {
            world.spawnParticle(Particle.HAPPY_VILLAGER, block.getLocation().add(0.5D, 0.7D, 0.5D), 3);
        }
        if (settings.building().sounds()) {
            world.playSound(block.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.6F, 1.2F);
        }
    }

    static boolean shouldPlayClearFeedback(Material previousMaterial, Material targetMaterial) {
        return airMaterial(targetMaterial) && !airMaterial(previousMaterial);
    }

    static boolean shouldPlayPlaceFeedback(Material targetMaterial) {
        return !airMaterial(targetMaterial);
    }

    /**
     * All three air variants count as empty, so replacing cave or void air is not treated as
     * clearing.
     */
    private static boolean airMaterial(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }

    /**
     * Advances a project's placement cursor and updates runtime indexes.
     */
    private void advanceProject(BuildProject project, BuildStep step) {
        int nextCursor = GrowthStepRules.nextCursorAfterStep(project.steps(), project.cursor(), step);
        BuildProject advanced = project.withCursor(nextCursor, System.currentTimeMillis());
        data.projects().put(project.id(), advanced);
        // The step is marked in the index before the completion check, so that check already sees
        // this step as placed.
        ProjectRuntimeIndex index = runtimeIndex(advanced);
        index.markPlaced(step);
        completeProjectIfReady(advanced, index);
        dirty = true;
    }

    private boolean completeProjectIfReady(BuildProject project) {
        return completeProjectIfReady(project, runtimeIndex(project));
    }

    private boolean completeProjectIfReady(BuildProject project, ProjectRuntimeIndex index) {
        if (!projectComplete(project, index)) {
            return false;
        }
        // The completed status is stored and the runtime index dropped before cleanup. The event
        // fires last, once data, memory and rosters reflect completion.
        BuildProject completed = project.withStatus(ProjectStatus.COMPLETED, System.currentTimeMillis());
        data.projects().put(project.id(), completed);
        invalidateProjectRuntime(project.id());
        registerProjectVillagePart(completed, true);
        rememberCompletedTemplateProject(completed);
        cleanupTemporarySupports(project.villageId(), Set.of());
        releaseProjectRoster(project.id());
        clearWorkerAssignmentDiagnostic(project.villageId(), project.id());
        clearPlanningBlocker(project.villageId());
        plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectCompletedEvent(project.id(), project.villageId(), project.reason()));
        dirty = true;
        return true;
    }

    private boolean projectComplete(BuildProject project, ProjectRuntimeIndex index) {
        // Only a bounded batch of steps is checked per call, so a large project is scanned across
        // several cycles. The first step that does not match ends the scan of this batch.
        ProjectRuntimeIndex.CompletionBatch batch = index.nextCompletionBatch(
                settings.building().performance().retargetCandidateScanPerCycle());
        boolean sawWork = false;
        for (BuildStep step : batch.steps()) {
            if (placementState(step) != PlacementState.MATCHING) {
                sawWork = true;
                break;
            }
        }
        return index.recordCompletionBatch(sawWork, batch.completedPass());
    }

    /**
     * Stores completed project blocks in VillageMemory and warehouse metadata.
     */
    private void rememberCompletedTemplateProject(BuildProject project) {
        GrowthTemplate template = data.templates().get(project.templateId());
        long now = System.currentTimeMillis();
        List<RememberedBlock> remembered = CompletedProjectMemoryRules.rememberedBlocks(project, now);
        int added = villageMemory.rememberExternalBlocks(project.villageId(),
                CompletedProjectMemoryRules.source(template), remembered);
        if (added > 0) {
            plugin.getLogger().fine("Registered " + added + " completed project block(s) with VillageMemory for " + project.id() + ".");
        }
        // A warehouse is recorded only when the template is known, since container positions come
        // from the template's blocks.
        if (template != null && (project.reason() == BuildReason.WAREHOUSE
                || template.id().equals(settings.building().warehouse().templateId()))) {
            recordWarehouse(project, template);
        }
    }

    /**
     * Registers completed projects and orphaned placed blocks that are still
     * missing from VillageMemory.
     */
    private void rememberKnownCompletedProjects() {
        long now = System.currentTimeMillis();
        int registeredProjects = 0;
        int registeredBlocks = 0;
        for (BuildProject project : data.projects().values()) {
            if (project.status() != ProjectStatus.COMPLETED) {
                continue;
            }
            GrowthTemplate template = data.templates().get(project.templateId());
            List<RememberedBlock> missing = CompletedProjectMemoryRules.missingRememberedBlocks(
                    project, now, villageMemory.rememberedBlocks(project.villageId()));
            if (missing.isEmpty()) {
                continue;
            }
            int added = villageMemory.rememberExternalBlocks(project.villageId(), CompletedProjectMemoryRules.source(template), missing);
            if (added > 0) {
                registeredProjects++;
                registeredBlocks += added;
            }
        }
        // Placed blocks whose project no longer exists are grouped by project and village.
        // LinkedHashMap keeps them in the order they were first seen.
        Map<OrphanPlacedProjectKey, List<RememberedBlock>> orphanBlocks = new LinkedHashMap<>();
        for (GrowthPlacedBlock placedBlock : data.placedBlocks().values()) {
            if (data.projects().containsKey(placedBlock.projectId())) {
                continue;
            }
            Optional<Material> material = MaterialKeys.material(placedBlock.materialKey());
            // A placed block whose material key does not resolve to a Material is skipped.
            if (material.isEmpty()) {
                continue;
            }
            CompletedProjectMemoryRules.rememberedPlacedBlock(placedBlock, groupResolver.group(material.orElseThrow()), now)
                    .ifPresent(block -> orphanBlocks.computeIfAbsent(
                            new OrphanPlacedProjectKey(placedBlock.projectId(), placedBlock.villageId()),
                            ignored -> new ArrayList<>()).add(block));
        }
        for (Map.Entry<OrphanPlacedProjectKey, List<RememberedBlock>> entry : orphanBlocks.entrySet()) {
            // Orphan groups with fewer than 64 blocks are not registered.
            if (entry.getValue().size() < 64) {
                continue;
            }
            Map<BlockPos, RememberedBlock> existing = villageMemory.rememberedBlocks(entry.getKey().villageId());
            // Only positions VillageMemory does not already hold are sent. A group that is fully
            // known is skipped.
            List<RememberedBlock> missing = entry.getValue().stream()
                    .filter(block -> !existing.containsKey(block.position()))
                    .toList();
            if (missing.isEmpty()) {
                continue;
            }
            int added = villageMemory.rememberExternalBlocks(entry.getKey().villageId(),
                    orphanPlacedProjectSource(entry.getKey().projectId()), missing);
            if (added > 0) {
                // Each orphan group that adds blocks counts as one project in the summary log.
                registeredProjects++;
                registeredBlocks += added;
            }
        }
        if (registeredBlocks > 0) {
            plugin.getLogger().info("Registered " + registeredBlocks + " completed VillageGrowth project block(s) with VillageMemory across " + registeredProjects + " project(s).");
        }
    }

    private String orphanPlacedProjectSource(String projectId) {
        // The warehouse check comes first, so an id containing both markers is tagged
        // "growth-custom".
        if (projectId.contains("-warehouse-")) {
            return "growth-custom";
        }
        if (projectId.contains("-need-beds-") || projectId.contains("-missing-profession-")) {
            return "growth-generated";
        }
        return "growth-placed-blocks";
    }

    /**
     * Re-tags known warehouse containers and detects missing warehouse records
     * for each village.
     */
    private void reconcileWarehouseRecords() {
        // When warehouses are disabled, or at most zero are allowed per village, no containers are
        // tagged and no records are detected.
        if (!settings.building().warehouse().enabled() || settings.building().warehouse().maxPerVillage() <= 0) {
            return;
        }
        // The loop runs over a copy of the values, so changes to the warehouses map while
        // containers are tagged do not affect it.
        for (VillageWarehouse warehouse : new ArrayList<>(data.warehouses().values())) {
            tagWarehouseContainers(warehouse);
        }
        for (VillageRecord village : villageMemory.villages()) {
            reconcileWarehouseRecord(village);
        }
    }

    private void reconcileWarehouseRecord(VillageRecord village) {
        if (data.warehouses().containsKey(village.id())) {
            return;
        }
        // A completed warehouse project takes precedence. Detection from remembered blocks runs
        // only when no usable project exists.
        completedWarehouseProject(village.id())
                .or(() -> rememberedWarehouse(village))
                .ifPresent(warehouse -> {
                    data.warehouses().put(village.id(), warehouse);
                    invalidateWarehouseResourceCache(village.id());
                    tagWarehouseContainers(warehouse);
                    dirty = true;
                    plugin.getLogger().info("Detected existing warehouse for " + village.id()
                            + " at " + warehouse.worldName()
                            + " " + warehouse.originX() + "," + warehouse.originY() + "," + warehouse.originZ() + ".");
                });
    }

    private Optional<VillageWarehouse> completedWarehouseProject(String villageId) {
        return data.projects().values().stream()
                .filter(project -> project.villageId().equals(villageId))
                .filter(project -> project.status() == ProjectStatus.COMPLETED)
                .filter(project -> project.reason() == BuildReason.WAREHOUSE
                        || project.templateId().equals(settings.building().warehouse().templateId()))
                .sorted(Comparator.comparingLong(BuildProject::updatedMillis).reversed())
                .map(project -> {
                    GrowthTemplate template = data.templates().get(project.templateId());
                    return template == null ? null : warehouseForProject(project, template);
                })
                .filter(Objects::nonNull)
                .findFirst();
    }

    private Optional<VillageWarehouse> rememberedWarehouse(VillageRecord village) {
        return customTemplate(settings.building().warehouse().templateId())
                .flatMap(template -> WarehouseStructureRules.detect(
                                village.id(),
                                village.worldName(),
                                villageMemory.rememberedBlocks(village.id()),
                                template)
                        .map(detected -> new VillageWarehouse(
                                village.id(),
                                template.id(),
                                village.worldName(),
                                detected.originX(),
                                detected.originY(),
                                detected.originZ(),
                                detected.rotation(),
                                detected.containers(),
                                System.currentTimeMillis())));
    }

    private void recordWarehouse(BuildProject project, GrowthTemplate template) {
        VillageWarehouse warehouse = warehouseForProject(project, template);
        data.warehouses().put(project.villageId(), warehouse);
        invalidateWarehouseResourceCache(project.villageId());
        tagWarehouseContainers(warehouse);
        dirty = true;
    }

    private VillageWarehouse warehouseForProject(BuildProject project, GrowthTemplate template) {
        List<BlockPos> containers = new ArrayList<>();
        for (TemplateBlock block : template.blocks()) {
            if (!warehouseContainerMaterial(block.material())) {
                continue;
            }
            // The right half of a double chest is skipped, so each double chest is listed once.
            if (block.blockData().contains("type=right")) {
                continue;
            }
            // x and z are rotated within the template's footprint before the origin is added.
            // Template y is only offset by the origin y.
            int x = project.originX() + project.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int z = project.originZ() + project.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            containers.add(new BlockPos(project.worldName(), x, project.originY() + block.y(), z));
        }
        VillageWarehouse warehouse = new VillageWarehouse(
                project.villageId(),
                template.id(),
                project.worldName(),
                project.originX(),
                project.originY(),
                project.originZ(),
                project.rotation(),
                containers,
                System.currentTimeMillis());
        return warehouse;
    }

    private void tagWarehouseContainers(VillageWarehouse warehouse) {
        for (BlockPos position : warehouse.containers()) {
            World world = Bukkit.getWorld(position.worldName());
            // Containers in missing worlds or unloaded chunks are skipped rather than loaded.
            if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            ensureWarehouseContainerRegistered(warehouse, block);
        }
    }

}
