package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;

public final class VillageGrowthService implements VillageGrowthApi {
    /**
     * Minimum gap between two chunk-ticket reconciles in reconcileChunkTicketsIfDue.
     */
    private static final long CHUNK_TICKET_RECONCILE_INTERVAL_MILLIS = 5_000L;

    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private VillageGrowthInternals internals;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositCooldowns = new HashMap<>();
    private final Map<UUID, String> inventoryDepositFailureReasons = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositUnsafeRouteMillis = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, ResourceCargo> resourceCollectionCargo = new HashMap<>();
    private final Map<UUID, String> resourceCollectionFailureReasons = new HashMap<>();
    private final Map<String, String> resourceCollectionDiagnostics = new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    private long lastChunkTicketReconcileMillis;
    private long expiredSupportCleanupCount;
    private boolean dirty;

    private record ResourceCargo(String villageId, String group, Material material, int amount, long acquiredMillis) {
        // Same village, group and material stack up; anything else starts a fresh cargo.
        ResourceCargo merge(String newVillageId, String newGroup, Material newMaterial, int addedAmount, long nowMillis) {
            // Negative additions count as zero. A merge keeps the first acquiredMillis, so cargo
            // age runs from the first pickup.
            if (villageId.equals(newVillageId) && group.equals(newGroup) && material == newMaterial) {
                return new ResourceCargo(villageId, group, material, amount + Math.max(0, addedAmount), acquiredMillis);
            }
            // A mismatch drops the old amount; it is not carried over.
            return new ResourceCargo(newVillageId, newGroup, newMaterial, Math.max(0, addedAmount), nowMillis);
        }
    }

    /**
     * SKIPPED_UNLOADED means the support record was kept because its chunk was not available.
     */
    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    private record VillageWorkerCensus(String villageId, long createdMillis, int population, int babies, int adults,
            Map<UUID, Villager> villagers, List<Villager> growthCandidates, Set<UUID> homeReserved,
            Map<String, Integer> workerExclusions) {}

    private record ProjectDiagnostics(String projectId, String reason, String templateId, int steps, int matchingSteps,
            int physicalSteps, int placedBlocks, int unloadedSteps, int blockedSteps, int pathBacklog,
            int completionChecked, int completionTotal, String origin, int centerDistance, String currentTarget,
            String currentTargetChunkState, long lastProgressAgeMillis) {
        /**
         * "-" and -1 fill every field when no project is described. workerDiagnostics reads "-" as
         * "any project".
         */
        private static ProjectDiagnostics empty() {
            return new ProjectDiagnostics("-", "-", "-", 0, 0, 0, 0, 0, 0, 0, 0, 0, "-", -1, "-", "-", 0L);
        }
    }

    private record WorkerDiagnostics(String workerId, String routePhase) {
        private static WorkerDiagnostics empty() {
            return new WorkerDiagnostics("-", "-");
        }
    }

    /**
     * Returns null when nothing fits. The y check runs after keeping only the top support of each
     * x:z column, so a column whose top is out of reach is dropped even if a lower support in it
     * would reach. Among the columns that pass, the pick follows hash-map order, not distance.
     */
    private Location reusableScaffold(String villageId, BlockPos target, Optional<ScaffoldRoutePlanner.Bounds> bounds) {
        // Use the top support of each nearby column and take the first one within reach of the target.
        return data.temporarySupports().values().stream()
            .filter(support -> support.villageId().equals(villageId))
            .filter(support -> support.position().worldName().equals(target.worldName()))
            .filter(support -> horizontalDistanceSquared(support.position(), target) <= 16L)
            .filter(support -> bounds
                .map(value -> ScaffoldRoutePlanner.onPreferredSide(
                    value,
                    support.position().x(),
                    support.position().z(),
                    target.x(),
                    target.z()
                ))
                .orElse(true))
            .filter(support -> !scaffoldColumnRejected(
                villageId,
                support.projectId(),
                target,
                support.position().worldName(),
                support.position().x(),
                support.position().z()
            ))
            .collect(Collectors.groupingBy(
                support -> support.position().x() + ":" + support.position().z(),
                Collectors.maxBy(Comparator.comparingInt(value -> value.position().y()))
            ))
            .values()
            .stream()
            .flatMap(Optional::stream)
            .map(TemporaryGrowthSupport::position)
            .filter(position -> Math.abs(position.y() - target.y())
                <= settings.building().workers().reachDistanceBlocks())
            .findFirst()
            .flatMap(position -> {
                World world = Bukkit.getWorld(position.worldName());
                if (world == null) {
                    return Optional.empty();
                }
                Location location = new Location(world, position.x() + 0.5, position.y() + 0.1, position.z() + 0.5);
                // With water avoidance on, an unsafe spot gives null outright; the next qualifying
                // column is not tried.
                return settings.building().workers().avoidWaterRoutes() && unsafeWorkLocation(location)
                    ? Optional.empty()
                    : Optional.of(location);
            })
            .orElse(null);
    }

    /**
     * The casts to long keep far-apart coordinates from overflowing int when squared.
     */
    private long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.x() - second.x();
        long dz = (long) first.z() - second.z();
        return dx * dx + dz * dz;
    }

    /**
     * Scans down from one block below targetY, at most maxHeight blocks, and never below the world
     * minimum. With targetY 70 and maxHeight 5 it checks 69 to 65. Integer.MIN_VALUE means no
     * solid block was found.
     */
    private int nearestGroundY(World world, int x, int targetY, int z, int maxHeight) {
        int minY = Math.max(world.getMinHeight(), targetY - maxHeight);
        for (int y = targetY - 1; y >= minY; y--) {
            if (world.getBlockAt(x, y, z).getType().isSolid()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A support this service already owns counts as placeable even though it is no longer air.
     * Blocks remembered by any village are refused before the water and material checks.
     */
    private boolean canPlaceTemporarySupport(Block block, BlockPos position) {
        if (data.temporarySupports().containsKey(position)) {
            return true;
        }
        if (rememberedAtAnyVillage(position)) {
            return false;
        }
        if (settings.building().workers().avoidWaterRoutes() && unsafeWaterBlock(block)) {
            return false;
        }
        return block.getType().isAir() || settings.safety().replaceableMaterials().contains(block.getType());
    }

    /**
     * Placing twice at one position is a no-op. The stored time drives expiry, and the stored
     * material key lets removal check the block is unchanged.
     */
    private void placeTemporarySupport(String villageId, String projectId, Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (data.temporarySupports().containsKey(position)) {
            return;
        }
        // Placed without physics updates to the neighbouring blocks.
        block.setType(settings.building().scaffolding().material(), false);
        data.temporarySupports().put(position, new TemporaryGrowthSupport(
            villageId,
            projectId,
            position,
            MaterialKeys.key(settings.building().scaffolding().material()),
            System.currentTimeMillis()
        ));
        dirty = true;
    }

    /**
     * Only a support this service owns, at the villager's feet or directly below, resets fall
     * distance. This keeps climbing on scaffolding from building up fall damage. Airborne
     * villagers are left alone.
     */
    private void clearFallDistanceOnSupport(Villager villager) {
        if (!villager.isOnGround()) {
            return;
        }
        Block block = villager.getLocation().getBlock();
        Material scaffold = settings.building().scaffolding().material();
        if ((block.getType() == scaffold && ownedTemporarySupport(block))
            || (block.getRelative(BlockFace.DOWN).getType() == scaffold
            && ownedTemporarySupport(block.getRelative(BlockFace.DOWN)))) {
            villager.setFallDistance(0.0F);
        }
    }

    private boolean ownedTemporarySupport(Block block) {
        return data.temporarySupports().containsKey(BlockPos.fromBlock(block));
    }

    /**
     * Expired positions are collected first so the support map is not changed while it is being
     * streamed. The counter goes up on every attempt, even when the removal is skipped for an
     * unloaded chunk or finds nothing. A skipped support stays recorded and is tried again on the
     * next pass.
     */
    private void expireTemporarySupports() {
        long now = System.currentTimeMillis();
        List<BlockPos> expired = data.temporarySupports().values().stream()
            .filter(support -> WorkerSafetyRules.supportExpired(
                now,
                support.placedMillis(),
                settings.building().scaffolding().expireAfterMillis()
            ))
            .map(TemporaryGrowthSupport::position)
            .toList();
        expired.forEach(position -> {
            removeTemporarySupport(position);
            expiredSupportCleanupCount++;
        });
    }

    /**
     * Does nothing unless scaffolding cleanup is enabled. Removes this village's supports farther
     * than 8 blocks (squared distance 64) from every active target. An empty target set removes
     * all of the village's supports.
     */
    private void cleanupTemporarySupports(String villageId, Set<BlockPos> activeTargets) {
        if (!settings.building().scaffolding().cleanup()) {
            return;
        }
        List<BlockPos> remove = data.temporarySupports().values().stream()
            .filter(support -> support.villageId().equals(villageId))
            .filter(support -> activeTargets.isEmpty() || activeTargets.stream().noneMatch(position ->
                position.distanceSquared(support.position().x(), support.position().y(), support.position().z())
                    <= 64L
            ))
            .map(TemporaryGrowthSupport::position)
            .toList();
        remove.forEach(this::removeTemporarySupport);
    }

    /**
     * Never loads a chunk to remove a support.
     */
    private CleanupWorkResult removeTemporarySupport(BlockPos position) {
        return removeTemporarySupport(position, false);
    }

    /**
     * Returns NO_CHANGE for an unknown position and SKIPPED_UNLOADED, with the record kept, when
     * the chunk is not available. If the world is not loaded, the record is dropped and no block
     * is touched. Either way, a removal is stamped in recentSupportRemovals.
     */
    private CleanupWorkResult removeTemporarySupport(BlockPos position, boolean loadUnloadedChunks) {
        TemporaryGrowthSupport support = data.temporarySupports().get(position);
        if (support == null) {
            return CleanupWorkResult.NO_CHANGE;
        }
        World world = Bukkit.getWorld(position.worldName());
        if (world != null && !rollbackChunkAvailable(world, position, loadUnloadedChunks)) {
            return CleanupWorkResult.SKIPPED_UNLOADED;
        }
        data.temporarySupports().remove(position);
        if (world != null) {
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            Material expected = MaterialKeys.material(support.materialKey()).orElse(null);
            // The block is cleared only if it still holds the recorded material, so a block
            // changed since placement survives. An unreadable material key clears whatever is
            // there.
            if (expected == null || block.getType() == expected) {
                block.setType(Material.AIR, false);
            }
        }
        recentSupportRemovals.put(position, System.currentTimeMillis());
        dirty = true;
        return CleanupWorkResult.CLEANED;
    }

    /**
     * The timestamp is set before reconciling, so the next run waits the full interval. Starting
     * from 0, the first call runs at once.
     */
    private void reconcileChunkTicketsIfDue() {
        long now = System.currentTimeMillis();
        if (now - lastChunkTicketReconcileMillis < CHUNK_TICKET_RECONCILE_INTERVAL_MILLIS) {
            return;
        }
        lastChunkTicketReconcileMillis = now;
        reconcileChunkTickets();
    }

    /**
     * Turning chunk loading off releases every ticket. Otherwise each village gets an ordered set
     * of chunks: worker chunks first, then the chunks for each project. Paused villages, villages
     * in blocked worlds, and villages left with no chunks get no entry.
     */
    private void reconcileChunkTickets() {
        if (!settings.building().chunkLoading().enabled()) {
            chunkTicketManager.releaseAll();
            return;
        }
        Map<String, LinkedHashSet<ChunkKey>> desired = new LinkedHashMap<>();
        for (VillageRecord village : villageMemory.villages()) {
            if (paused(village.id()) || blockedWorld(village.worldName())) {
                continue;
            }
            LinkedHashSet<ChunkKey> chunks = new LinkedHashSet<>();
            for (WorkerAssignment assignment : workers.values()) {
                if (assignment.villageId().equals(village.id())) {
                    chunks.add(chunkKey(assignment.target()));
                    chunks.add(chunkKey(assignment.lastKnownPosition()));
                }
            }
            for (BuildProject project : projects(village.id()).stream().toList()) {
                if (!activeProjectStatus(project.status())) {
                    continue;
                }
                // Projects without an assigned worker keep no chunks, except bed projects.
                if (!projectHasAssignedWorker(project.id()) && project.reason() != BuildReason.NEED_BEDS) {
                    continue;
                }
                chunks.add(chunkKey(projectAnchor(project)));
                chunks.add(chunkKey(projectBuildAnchor(project)));
                addNextStepTicketChunks(project, chunks);
                data.temporarySupports().values().stream()
                    .filter(support -> support.villageId().equals(village.id())
                        && support.projectId().equals(project.id()))
                    .map(TemporaryGrowthSupport::position)
                    .map(this::chunkKey)
                    .forEach(chunks::add);
                addVillageAnchorChunks(village, chunks, projectBuildAnchor(project));
            }
            // chunkKey turns null positions, such as a missing lastKnownPosition, into null; they
            // are dropped here.
            chunks.remove(null);
            if (!chunks.isEmpty()) {
                desired.put(village.id(), chunks);
            }
        }
        VillageGrowthSettings.ChunkLoading chunkLoading = settings.building().chunkLoading();
        chunkTicketManager.reconcile(desired, new PluginChunkTicketManager.Settings(
            true,
            chunkLoading.maxLoadedChunksPerVillage(),
            chunkLoading.maxLoadedChunksTotal(),
            chunkLoading.releaseDelayMillis()
        ));
    }

    /**
     * Walks the steps from the cursor and wraps around, skipping steps already MATCHING, until the
     * limit of distinct chunks is reached. With 10 steps and cursor 8, the order is 8, 9, 0 … 7.
     * The limit is checked only after a non-matching step, so a limit of 0 still adds at most one
     * chunk. A negative cursor would give a negative index.
     */
    private void addNextStepTicketChunks(BuildProject project, Set<ChunkKey> chunks) {
        if (project.steps().isEmpty()) {
            return;
        }
        LinkedHashSet<ChunkKey> nextChunks = new LinkedHashSet<>();
        int limit = settings.building().chunkLoading().maxNextStepTicketChunks();
        for (int offset = 0; offset < project.steps().size(); offset++) {
            BuildStep step = project.steps().get((project.cursor() + offset) % project.steps().size());
            if (placementState(step) == PlacementState.MATCHING) {
                continue;
            }
            ChunkKey key = chunkKey(step.position());
            if (key != null) {
                nextChunks.add(key);
            }
            if (nextChunks.size() >= limit) {
                break;
            }
        }
        chunks.addAll(nextChunks);
    }

    private boolean projectHasAssignedWorker(String projectId) {
        return workers.values().stream().anyMatch(assignment -> assignment.projectId().equals(projectId));
    }

    /**
     * Adds a (2r+1)² square of chunks; radius 1 gives 9. The center is the village part nearest
     * the anchor, or the village center when there are no parts. >> 4 floors, so block -1 is in
     * chunk -1.
     */
    private void addVillageAnchorChunks(VillageRecord village, Set<ChunkKey> chunks, BlockPos anchor) {
        int radius = settings.building().chunkLoading().villageAnchorRadiusChunks();
        VillagePart part = nearestPart(village.id(), anchor).orElse(null);
        int centerX = part == null ? village.centerX() : part.centerX();
        int centerZ = part == null ? village.centerZ() : part.centerZ();
        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                chunks.add(new ChunkKey(village.worldName(), centerChunkX + dx, centerChunkZ + dz));
            }
        }
    }

    /**
     * Squared 3D distance in longs. No parts gives empty.
     */
    private Optional<VillagePart> nearestPart(String villageId, BlockPos anchor) {
        return villageMemory.villageParts(villageId).stream()
            .min(Comparator.comparingLong(part -> {
                long dx = (long) part.centerX() - anchor.x();
                long dy = (long) part.centerY() - anchor.y();
                long dz = (long) part.centerZ() - anchor.z();
                return dx * dx + dy * dy + dz * dz;
            }));
    }

    private ChunkKey chunkKey(BlockPos position) {
        if (position == null) {
            return null;
        }
        return ChunkKey.fromBlock(position.worldName(), position.x(), position.z());
    }

    private VillageGrowthStatus status(VillageRecord village) {
        VillageMetrics metrics = metrics(village);
        int templates = (int) templates(village.id()).stream().count();
        VillageWorkerCensus census = workerCensus(village);
        ProjectDiagnostics projectDiagnostics = projectDiagnostics(village.id());
        WorkerDiagnostics workerDiagnostics = workerDiagnostics(village.id(), projectDiagnostics.projectId());
        String noWorkReason = noWorkReason(village, census, projectDiagnostics, workerDiagnostics);
        VillageWarehouse warehouse = data.warehouses().get(village.id());
        List<Inventory> warehouseInventories = warehouseInventories(village.id());
        return new VillageGrowthStatus(
            village.id(),
            village.worldName(),
            village.centerX(),
            village.centerY(),
            village.centerZ(),
            metrics.population(),
            metrics.babies(),
            metrics.beds(),
            metrics.plannedBeds(),
            metrics.effectiveBeds(),
            metrics.employedAdults(),
            metrics.unemployedAdults(),
            metrics.realProfessions().size(),
            metrics.plannedProfessions().size(),
            metrics.missingProfessions().size(),
            metrics.activeProjects(),
            metrics.queuedProjects(),
            scoutingProjectCount(village.id()),
            templates,
            completedHouseBuildings(village.id()),
            completedBuildings(village.id()),
            activeWorkerCount(village.id()),
            census.growthCandidates().size(),
            census.workerExclusions(),
            workerAssignmentStatus(village.id(), projectDiagnostics.projectId()),
            workerAssignmentAgeMillis(village.id(), projectDiagnostics.projectId()),
            census.homeReserved().size(),
            activeWorkerCount(village.id(), WorkerRole.SCOUT),
            activeWorkerCount(village.id(), WorkerRole.BUILDER),
            activeWorkerCount(village.id(), WorkerRole.LOCAL_BUILDER),
            temporarySupportCount(village.id()),
            dangerPausedTargetCount(village),
            routeBlockedTargetCount(village),
            workerHandoffCooldownCount(village),
            rejectedSiteCount(village.id()),
            projectDiagnostics.projectId(),
            projectDiagnostics.reason(),
            projectDiagnostics.templateId(),
            projectDiagnostics.steps(),
            projectDiagnostics.matchingSteps(),
            projectDiagnostics.physicalSteps(),
            projectDiagnostics.placedBlocks(),
            projectDiagnostics.unloadedSteps(),
            projectDiagnostics.blockedSteps(),
            projectDiagnostics.pathBacklog(),
            projectDiagnostics.completionChecked(),
            projectDiagnostics.completionTotal(),
            projectDiagnostics.origin(),
            projectDiagnostics.centerDistance(),
            projectDiagnostics.currentTarget(),
            workerDiagnostics.workerId(),
            workerDiagnostics.routePhase(),
            workerWatchdogStatus(workerDiagnostics),
            workerBlockerStatus(village, projectDiagnostics.projectId()),
            noWorkReason,
            projectDiagnostics.currentTargetChunkState(),
            villageMemory.activeRepairStatus(village.id()),
            projectDiagnostics.lastProgressAgeMillis(),
            chunkTicketManager.ticketedCount(village.id()),
            chunkTicketManager.pendingReleaseCount(village.id()),
            chunkTicketManager.lastSnapshot().capDeniedChunks(),
            cachedCensusAgeMillis(village.id()),
            expiredSupportCleanupCount,
            villageMemory.growthBlockingDamageSummary(village.id(), 5),
            villageMemory.blockedPathTargetCount(village.id()),
            warehouse != null,
            warehouse == null ? 0 : warehouse.containers().size(),
            warehouseInventories.stream().mapToInt(Inventory::getSize).sum(),
            warehouseResourceCounts(village.id()),
            Map.copyOf(data.stockpile(village.id())),
            internals.mode(),
            internals.usesNativeVillagerInventory() ? "nms" : "paper",
            activeResourceCollectorCount(village.id()),
            activeResourceCollectorIds(village.id()),
            activeResourceCargoAmount(village.id()),
            activeInventoryDepositors(village.id()),
            activeInventoryDepositorIds(village.id()),
            inventoryDepositCooldownCount(village),
            unsafeWarehouseRouteAgeMillis(village),
            lastResourceCollectionFailure(village),
            resourceCollectionDiagnostics.getOrDefault(village.id(), "-"),
            lastInventoryDepositFailure(village),
            activeTransferCount(village.id()),
            paused(village.id())
        );
    }

    private int completedHouseBuildings(String villageId) {
        return (int) data.projects().values().stream()
            .filter(project -> project.villageId().equals(villageId))
            .filter(project -> project.status() == ProjectStatus.COMPLETED)
            .filter(this::houseProject)
            .count();
    }

    private int completedBuildings(String villageId) {
        return (int) data.projects().values().stream()
            .filter(project -> project.villageId().equals(villageId))
            .filter(project -> project.status() == ProjectStatus.COMPLETED)
            .count();
    }

    /**
     * && binds tighter than ||, so an id containing "house" in any case counts even when no
     * template is stored under that id.
     */
    private boolean houseProject(BuildProject project) {
        if (project.reason() == BuildReason.NEED_BEDS) {
            return true;
        }
        GrowthTemplate template = data.templates().get(project.templateId());
        return template != null && template.type() == TemplateType.HOUSE
            || project.templateId().toLowerCase(Locale.ROOT).contains("house");
    }

    private int activeResourceCollectorCount(String villageId) {
        return (int) resourceCollectors.values().stream()
            .filter(assignment -> assignment.villageId().equals(villageId))
            .count();
    }

    private String activeResourceCollectorIds(String villageId) {
        return resourceCollectors.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(villageId))
            .map(entry -> shortUuid(entry.getKey()))
            .sorted()
            .collect(Collectors.joining(","));
    }

    private int activeResourceCargoAmount(String villageId) {
        return resourceCollectionCargo.values().stream()
            .filter(cargo -> cargo.villageId().equals(villageId))
            .mapToInt(ResourceCargo::amount)
            .sum();
    }

    /**
     * Only villagers in the current census count, so cooldowns left by villagers who are gone are
     * ignored.
     */
    private int inventoryDepositCooldownCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        return (int) workerCensus(village).villagers().keySet().stream()
            .filter(id -> WarehouseInventoryDepositRules.cooldownActive(
                now,
                inventoryDepositCooldowns.get(id)
            ))
            .count();
    }

    private String activeInventoryDepositorIds(String villageId) {
        return inventoryDepositVillagers.entrySet().stream()
            .filter(entry -> entry.getValue().equals(villageId))
            .map(entry -> shortUuid(entry.getKey()))
            .sorted()
            .collect(Collectors.joining(","));
    }

    /**
     * Unset, zero or negative timestamps are ignored. A timestamp in the future gives age 0, and
     * no entry at all gives -1.
     */
    private long unsafeWarehouseRouteAgeMillis(VillageRecord village) {
        long now = System.currentTimeMillis();
        return workerCensus(village).villagers().keySet().stream()
            .map(inventoryDepositUnsafeRouteMillis::get)
            .filter(value -> value != null && value > 0L)
            .mapToLong(value -> Math.max(0L, now - value))
            .max()
            .orElse(-1L);
    }

    /**
     * "Last" here is the first non-blank reason in census order, not the newest.
     */
    private String lastInventoryDepositFailure(VillageRecord village) {
        return workerCensus(village).villagers().keySet().stream()
            .map(inventoryDepositFailureReasons::get)
            .filter(reason -> reason != null && !reason.isBlank())
            .findFirst()
            .orElse("-");
    }

    private String lastResourceCollectionFailure(VillageRecord village) {
        return workerCensus(village).villagers().keySet().stream()
            .map(resourceCollectionFailureReasons::get)
            .filter(reason -> reason != null && !reason.isBlank())
            .findFirst()
            .orElse("-");
    }

    /**
     * A projectId of "-" (the empty diagnostics value) matches any project of the village. The
     * earliest assignment wins, and ties go to the smaller UUID so the pick is stable.
     */
    private WorkerDiagnostics workerDiagnostics(String villageId, String projectId) {
        return workers.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(villageId))
            .filter(entry -> "-".equals(projectId) || entry.getValue().projectId().equals(projectId))
            .min(Comparator.comparingLong((Map.Entry<UUID, WorkerAssignment> entry) -> entry.getValue().assignedMillis())
                .thenComparing(Map.Entry::getKey))
            .map(entry -> new WorkerDiagnostics(
                entry.getKey().toString(),
                entry.getValue().routePhase().name()
            ))
            .orElseGet(WorkerDiagnostics::empty);
    }

}
