package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthBlockPlacedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Villager;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private final Map<UUID, Long> villagerShelterRetryCooldowns = new HashMap<>();
    private final Map<BlockPos, DoorCloseTask> pendingDoorCloses = new HashMap<>();
    private final Map<String, Long> projectStallWarnings = new HashMap<>();
    private long lastVillagerSafetyTick;
    private int villagerSafetyVillageCursor;
    private boolean dirty;

    private enum VillagerShelterState {
        ALERT,
        SHELTERING,
        SHELTERED,
        RECOVERING
    }

    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    private record VillageWorkerCensus(
        String villageId,
        long createdMillis,
        int population,
        int babies,
        int adults,
        Map<UUID, Villager> villagers,
        List<Villager> growthCandidates,
        Set<UUID> homeReserved,
        Map<String, Integer> workerExclusions
    ) {
    }

    private record ProjectDiagnostics(
        String projectId,
        String reason,
        String templateId,
        int steps,
        int matchingSteps,
        int physicalSteps,
        int placedBlocks,
        int unloadedSteps,
        int blockedSteps,
        int pathBacklog,
        int completionChecked,
        int completionTotal,
        String origin,
        int centerDistance,
        String currentTarget,
        String currentTargetChunkState,
        long lastProgressAgeMillis
    ) {
        /**
         * "-" and a distance of -1 mark fields that have no value.
         */
        private static ProjectDiagnostics empty() {
            return new ProjectDiagnostics("-", "-", "-", 0, 0, 0, 0, 0, 0, 0, 0, 0, "-", -1, "-", "-", 0L);
        }
    }

    private record WorkerDiagnostics(
        String workerId,
        String routePhase
    ) {
        private static WorkerDiagnostics empty() {
            return new WorkerDiagnostics("-", "-");
        }
    }

    private void logProjectStall(VillageRecord village, String projectId, VillageWorkerCensus census) {
        if (!settings.building().diagnostics().progressLogEnabled()) {
            return;
        }
        BuildProject project = data.projects().get(projectId);
        if (project == null || !activeProjectStatus(project.status())) {
            projectStallWarnings.remove(projectId);
            return;
        }
        long now = System.currentTimeMillis();
        // Clamped at 0 so a future updatedMillis cannot produce a negative age.
        long age = Math.max(0L, now - project.updatedMillis());
        // A project that progressed recently clears its warning, so the next stall warns again
        // right away.
        if (age < settings.building().diagnostics().stallWarningMillis()) {
            projectStallWarnings.remove(projectId);
            return;
        }
        long lastWarning = projectStallWarnings.getOrDefault(projectId, 0L);
        // Limits the warning to once per stallWarningMillis for each project.
        if (now - lastWarning < settings.building().diagnostics().stallWarningMillis()) {
            return;
        }
        ProjectDiagnostics projectDiagnostics = projectDiagnostics(village.id());
        WorkerDiagnostics workerDiagnostics = workerDiagnostics(village.id(), projectDiagnostics.projectId());
        projectStallWarnings.put(projectId, now);
        plugin.getLogger().info("VillageGrowth stalled project="
            + project.id()
            + " village="
            + village.id()
            + " ageMs="
            + age
            + " progress="
            + projectDiagnostics.matchingSteps()
            + "/"
            + projectDiagnostics.steps()
            + " target="
            + projectDiagnostics.currentTarget()
            + " chunk="
            + projectDiagnostics.currentTargetChunkState()
            + " worker="
            + workerDiagnostics.workerId()
            + " reason="
            + noWorkReason(village, census, projectDiagnostics, workerDiagnostics)
            + " blocker="
            + workerBlockerStatus(village, project.id())
            + ".");
    }

    /**
     * Project priority is ACTIVE, then SCOUTING, then QUEUED. Within each status, the first
     * project in list order wins.
     */
    private Optional<BuildProject> focusedProject(List<BuildProject> projects) {
        return projects.stream()
            .filter(project -> project.status() == ProjectStatus.ACTIVE)
            .findFirst()
            .or(() -> projects.stream()
                .filter(project -> project.status() == ProjectStatus.SCOUTING)
                .findFirst())
            .or(() -> projects.stream()
                .filter(project -> project.status() == ProjectStatus.QUEUED)
                .findFirst());
    }

    private void pruneUnsafePathSteps(BuildProject project) {
        if (!settings.building().paths().skipUnsafeGaps()) {
            return;
        }
        List<BuildStep> retained = project.steps().stream()
            .filter(step -> !unsafeOptionalPathStep(step))
            .toList();
        // Nothing was pruned, so the project record is left untouched.
        if (retained.size() == project.steps().size()) {
            return;
        }
        BuildProject pruned = project.withSteps(
            retained,
            Math.floorMod(project.cursor(), Math.max(1, retained.size())),
            System.currentTimeMillis());
        data.projects().put(project.id(), pruned);
        reconcileProjectPlacedBlocks(pruned);
        invalidateProjectRuntime(pruned.id());
        dirty = true;
    }

    private boolean unsafeOptionalPathStep(BuildStep step) {
        if (!GrowthStepRules.fastLanePathStep(step)) {
            return false;
        }
        World world = Bukkit.getWorld(step.position().worldName());
        // Steps in missing worlds or unloaded chunks are never pruned, because their state cannot
        // be checked. The shift by 4 converts block coordinates to chunk coordinates.
        if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
            return false;
        }
        PlacementState state = placementState(step);
        // Already-placed and unloaded steps are always kept.
        if (state == PlacementState.MATCHING || state == PlacementState.UNLOADED) {
            return false;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        return state == PlacementState.BLOCKED
            || unsupportedPathGap(block, settings.building().paths().maxSupportDepth());
    }

    private void cleanupOwnedOrphanPaths() {
        VillageGrowthSettings.Paths paths = settings.building().paths();
        if (!paths.cleanupOwnedOrphanPaths()) {
            return;
        }
        int cleaned = 0;
        // Iterates over a copy because entries are removed inside the loop. At most
        // maxOrphanCleanupPerCycle paths are rolled back per call.
        for (GrowthPlacedBlock placedBlock : new ArrayList<>(data.placedBlocks().values())) {
            if (cleaned >= paths.maxOrphanCleanupPerCycle()) {
                break;
            }
            if (!MaterialKeys.material(placedBlock.materialKey()).filter(Material.DIRT_PATH::equals).isPresent()) {
                continue;
            }
            World world = Bukkit.getWorld(placedBlock.position().worldName());
            if (world == null || !world.isChunkLoaded(placedBlock.position().x() >> 4, placedBlock.position().z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(placedBlock.position().x(), placedBlock.position().y(), placedBlock.position().z());
            // Only rolls back a path that still matches the remembered block data and has no
            // connected path neighbour.
            if (block.getType() != Material.DIRT_PATH
                || !RememberedBlockDataMatcher.matches(placedBlock.placedBlockData(), block.getBlockData().getAsString())
                || !ownedPathIsolated(block)) {
                continue;
            }
            if (rollbackPlacedBlock(placedBlock, false) == CleanupWorkResult.CLEANED) {
                // The placed-block record is dropped only when the rollback actually changed the
                // world.
                data.placedBlocks().remove(placedBlock.position());
                invalidateProjectRuntime(placedBlock.projectId());
                cleaned++;
                dirty = true;
            }
        }
    }

    private boolean ownedPathIsolated(Block block) {
        return RoadNetworkRules.isolatedOwnedPath(
            pathNeighbor(block, BlockFace.NORTH),
            pathNeighbor(block, BlockFace.SOUTH),
            pathNeighbor(block, BlockFace.EAST),
            pathNeighbor(block, BlockFace.WEST));
    }

    /**
     * A neighbour counts as a path if it, or the block directly above or below it, is dirt path.
     * This lets paths on slopes connect.
     */
    private boolean pathNeighbor(Block block, BlockFace face) {
        Block neighbor = block.getRelative(face);
        if (neighbor.getType() == Material.DIRT_PATH) {
            return true;
        }
        Block above = neighbor.getRelative(BlockFace.UP);
        Block below = neighbor.getRelative(BlockFace.DOWN);
        return above.getType() == Material.DIRT_PATH || below.getType() == Material.DIRT_PATH;
    }

    private void fastLanePaths(VillageRecord village, BuildProject focusedProject, BuildCycleBudget budget) {
        if (!settings.building().paths().fastLaneEnabled() || !buildableProjectStatus(focusedProject.status())) {
            return;
        }
        // Re-reads the project because the focused instance may be stale.
        BuildProject project = data.projects().get(focusedProject.id());
        if (project == null || !buildableProjectStatus(project.status())) {
            return;
        }
        ProjectRuntimeIndex index = runtimeIndex(project);
        List<BuildStep> pathSteps = index.nextPathCandidates(settings.building().performance().pathCandidateScanPerCycle());
        int placed = 0;
        for (BuildStep step : pathSteps) {
            if (placed >= settings.building().paths().fastLaneBlocksPerCycle() || !budget.tryUsePlacementCheck()) {
                break;
            }
            if (placementState(step) != PlacementState.NEEDS_WORK) {
                continue;
            }
            // Re-reads on every step because advanceProject replaces the stored record.
            BuildProject currentProject = data.projects().get(project.id());
            if (currentProject == null || !buildableProjectStatus(currentProject.status())) {
                break;
            }
            if (!placementBudgetAvailable(budget)) {
                break;
            }
            // Stops at the first failed placement rather than skipping ahead.
            if (!placeStep(village.id(), currentProject.id(), step)) {
                break;
            }
            plugin.getServer().getPluginManager().callEvent(
                new VillageGrowthBlockPlacedEvent(currentProject.id(), village.id(), step.position(), step.materialKey()));
            advanceProject(currentProject, step);
            placed++;
        }
    }

    private void tickVillagerSafety() {
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        long now = System.currentTimeMillis();
        tickDoorCloseTasks(now);
        tickActiveShelters(now);
        pruneShelterRetryCooldowns(now);
        // With shelters disabled, all assignments and pending door closes are dropped. The scan
        // still continues if hostile spawn protection is on.
        if (!safety.villagerShelterEnabled()) {
            villagerShelters.clear();
            pendingDoorCloses.clear();
            if (!safety.hostileSpawnProtectionEnabled()) {
                return;
            }
        }
        // Converts the scan interval from server ticks to milliseconds at 50 ms per tick, with a
        // floor of one tick. Example: 40 ticks gives 2000 ms.
        long intervalMillis = Math.max(50L, safety.shelterScanIntervalTicks() * 50L);
        if (now - lastVillagerSafetyTick < intervalMillis) {
            return;
        }
        lastVillagerSafetyTick = now;
        List<VillageRecord> villages = villageMemory.villages().stream().toList();
        if (villages.isEmpty()) {
            return;
        }
        List<VillageRecord> orderedVillages = rotateVillages(villages, villagerSafetyVillageCursor);
        int processed = 0;
        int removedHostiles = 0;
        int maxShelterVillagers = Math.max(0, safety.maxShelterVillagersPerTick());
        // Hostile removals get their own cap of four per shelter slot and never fewer than 8.
        // Example: 3 shelter villagers allow 12 removals.
        int maxHostileRemovals = Math.max(8, maxShelterVillagers * 4);
        int visited = 0;
        for (VillageRecord village : orderedVillages) {
            visited++;
            // Stops the scan only when both budgets are spent. Either one left means villages
            // still need visiting.
            if (processed >= maxShelterVillagers && removedHostiles >= maxHostileRemovals) {
                break;
            }
            if (paused(village.id()) || blockedWorld(village.worldName())) {
                continue;
            }
            if (removedHostiles < maxHostileRemovals) {
                removedHostiles += removeHostilesNearProtectedWorksites(village, safety, maxHostileRemovals - removedHostiles);
            }
            for (Villager villager : workerCensus(village).villagers().values()) {
                if (processed >= maxShelterVillagers && removedHostiles >= maxHostileRemovals) {
                    break;
                }
                if (removedHostiles < maxHostileRemovals) {
                    removedHostiles += removeHostilesNearProtectedVillager(villager, safety, maxHostileRemovals - removedHostiles);
                }
                // Hostile removal above still runs for every villager. Only the shelter assignment
                // is gated by the setting and the per-tick budget.
                if (!safety.villagerShelterEnabled() || processed >= maxShelterVillagers) {
                    continue;
                }
                // Skips villagers already sheltering and those whose retry cooldown has not yet
                // expired.
                if (villagerShelters.containsKey(villager.getUniqueId())
                    || WorkerSafetyRules.cooldownActive(now, villagerShelterRetryCooldowns.get(villager.getUniqueId()))) {
                    continue;
                }
                boolean hostileNearby = shelterHostileNearby(villager.getLocation(), safety.hostileAlertRadiusBlocks());
                if (!VillagerSafetyRules.shouldShelter(
                    safety.villagerShelterEnabled(),
                    villager.isValid(),
                    villager.isDead(),
                    villager.isSleeping(),
                    villager.getTrader() != null,
                    villager.isInsideVehicle(),
                    villager.isLeashed(),
                    hostileNearby)) {
                    continue;
                }
                assignShelter(village, villager, now);
                processed++;
            }
        }
        // The next scan starts after the last village visited, so no village is starved. floorMod
        // keeps the cursor in range even if the number of villages shrank.
        villagerSafetyVillageCursor = Math.floorMod(villagerSafetyVillageCursor + Math.max(1, visited), villages.size());
    }

    private void pruneShelterRetryCooldowns(long nowMillis) {
        // A cooldown whose expiry is at or before now has run out.
        villagerShelterRetryCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
    }

    private void tickActiveShelters(long nowMillis) {
        int limit = settings.building().safety().maxShelterVillagersPerTick();
        int processed = 0;
        // Iterates over a copy because processShelter and clearShelter modify the map. At most the
        // per-tick limit of assignments is processed.
        for (Map.Entry<UUID, VillagerShelterAssignment> entry : new ArrayList<>(villagerShelters.entrySet())) {
            if (processed >= limit) {
                break;
            }
            Optional<Villager> villager = villager(entry.getKey());
            // Drops assignments whose villager or village no longer exists.
            if (villager.isEmpty() || villageMemory.village(entry.getValue().villageId()).isEmpty()) {
                villagerShelters.remove(entry.getKey());
                continue;
            }
            processShelter(villager.orElseThrow(), entry.getValue(), nowMillis);
            processed++;
        }
    }

    private void assignShelter(VillageRecord village, Villager villager, long nowMillis) {
        // The villager is released from other duties before it receives a shelter assignment.
        releaseVillagerForShelter(villager.getUniqueId(), nowMillis);
        Location target = shelterTarget(village, villager).orElseGet(() -> fleeTarget(village, villager));
        // No shelter or flee target was found. The villager is not registered and only gets a
        // cooldown, so later scans skip it until the cooldown expires.
        if (target == null) {
            villagerShelterRetryCooldowns.put(villager.getUniqueId(), nowMillis + settings.building().safety().shelterRetryCooldownMillis());
            return;
        }
        Set<BlockPos> closeableDoors = closedWoodenDoorsNear(target, 4);
        VillagerShelterAssignment assignment = new VillagerShelterAssignment(
            village.id(),
            target,
            VillagerShelterState.ALERT,
            nowMillis,
            0L,
            0L,
            closeableDoors,
            BlockPos.fromLocation(villager.getLocation()),
            distanceSquared(villager.getLocation(), target),
            0L);
        villagerShelters.put(villager.getUniqueId(), assignment);
        markVillagerPanicking(villager, true);
        processShelter(villager, assignment, nowMillis);
    }

    private void processShelter(Villager villager, VillagerShelterAssignment assignment, long nowMillis) {
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        // Any of these states ends sheltering immediately.
        if (!villager.isValid()
            || villager.isDead()
            || villager.isSleeping()
            || villager.getTrader() != null) {
            clearShelter(villager);
            return;
        }
        boolean hostileNearby = shelterHostileNearby(villager.getLocation(), safety.hostileAlertRadiusBlocks())
            || shelterHostileNearby(assignment.target(), safety.minimumHostileDistanceBlocks());
        // Within 3 blocks of the target (9.0 squared) with no hostile nearby counts as sheltered.
        // The first safe time is preserved, so the recovery timer does not restart on each tick.
        if (!hostileNearby
            && villager.getLocation().getWorld() != null
            && villager.getLocation().getWorld().equals(assignment.target().getWorld())
            && villager.getLocation().distanceSquared(assignment.target()) <= 9.0) {
            long safeSince = assignment.safeSinceMillis() == 0L ? nowMillis : assignment.safeSinceMillis();
            VillagerShelterAssignment sheltered = assignment.withState(VillagerShelterState.SHELTERED, nowMillis, safeSince);
            villagerShelters.put(villager.getUniqueId(), sheltered);
            scheduleDoorCloses(sheltered, nowMillis);
            if (VillagerSafetyRules.recovered(false, nowMillis, safeSince, safety.recoveryMillis())) {
                clearShelter(villager);
            }
            return;
        }
        // A nearby hostile resets the safe timestamp to 0. Without one, the villager is marked
        // recovering and stamped with the later of the stored timestamp and now.
        VillagerShelterAssignment moving = assignment.withState(
            hostileNearby ? VillagerShelterState.SHELTERING : VillagerShelterState.RECOVERING,
            nowMillis,
            hostileNearby ? 0L : Math.max(assignment.safeSinceMillis(), nowMillis));
        VillagerShelterAssignment currentAssignment = refreshShelterProgress(villager, moving, nowMillis);
        // Stalled: halt pathing and jumping, then count the recovery attempt before trying a
        // rescue or a new target.
        if (shelterStalled(currentAssignment, nowMillis)) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
            Optional<VillageRecord> village = villageMemory.village(currentAssignment.villageId());
            if (village.isPresent() && finalVillagerMovementRecovery(village.orElseThrow(), villager, recoveryAttempts)) {
                clearShelter(villager);
                return;
            }
            // With no flee target and no nearby shelter, the villager gives up and waits out the
            // cooldown.
            Optional<Location> retargeted = stalledShelterTarget(currentAssignment.villageId(), villager);
            if (retargeted.isEmpty()) {
                villagerShelterRetryCooldowns.put(villager.getUniqueId(), nowMillis + safety.shelterRetryCooldownMillis());
                clearShelter(villager);
                return;
            }
            currentAssignment = newShelterAssignment(currentAssignment.villageId(), villager, retargeted.orElseThrow(), nowMillis);
        }
        villagerShelters.put(villager.getUniqueId(), currentAssignment);
        // Throttles path requests to at most one per refresh interval, never more often than once
        // a second.
        if (nowMillis - currentAssignment.lastPathMillis() < Math.max(1000L, settings.building().workers().pathRefreshMillis())) {
            return;
        }
        // If a hostile is close to the shelter target itself, the villager heads for a flee target
        // instead. If the village record is gone, it falls back to the assigned target.
        Location target = hostileNearby && shelterHostileNearby(currentAssignment.target(), safety.minimumHostileDistanceBlocks())
            ? villageMemory.village(currentAssignment.villageId())
                .map(village -> fleeTarget(village, villager))
                .orElse(currentAssignment.target())
            : currentAssignment.target();
        // A failed move ends the assignment and puts the villager on retry cooldown so it is not
        // picked again at once.
        if (moveVillagerToLocation(villager, target, safety.panicSpeed())) {
            villagerShelters.put(villager.getUniqueId(), currentAssignment.withPathMillis(nowMillis));
        } else {
            villagerShelterRetryCooldowns.put(villager.getUniqueId(), nowMillis + safety.shelterRetryCooldownMillis());
            clearShelter(villager);
        }
    }

    private VillagerShelterAssignment refreshShelterProgress(
        Villager villager,
        VillagerShelterAssignment assignment,
        long nowMillis
    ) {
        BlockPos currentPosition = BlockPos.fromLocation(villager.getLocation());
        double currentDistanceSquared = distanceSquared(villager.getLocation(), assignment.target());
        long stalledSince = shelterStalledSince(
            assignment.lastProgressPosition(),
            assignment.lastProgressDistanceSquared(),
            assignment.stalledSinceMillis(),
            currentPosition,
            currentDistanceSquared,
            nowMillis);
        VillagerMovementProgressTracker.MovementProgress movementProgress =
            observeVillagerMovementProgress(villager, assignment.target(), nowMillis);
        // The movement tracker can detect a stall that started earlier than the position check
        // did. In that case its older start time wins, and the last progress position is kept
        // unchanged so the next comparison still measures from it.
        if (movementProgress.stalledSinceMillis() > 0L
            && (stalledSince == 0L || movementProgress.stalledSinceMillis() < stalledSince)) {
            return assignment.withProgress(
                assignment.lastProgressPosition(),
                assignment.lastProgressDistanceSquared(),
                movementProgress.stalledSinceMillis());
        }
        // Progress was made, so the current position and distance become the new baseline.
        if (stalledSince == 0L) {
            return assignment.withProgress(currentPosition, currentDistanceSquared, 0L);
        }
        return assignment.withProgress(
            assignment.lastProgressPosition(),
            assignment.lastProgressDistanceSquared(),
            stalledSince);
    }

    /**
     * Decides whether a sheltering villager has stopped making progress. Progress means it reached
     * a different block or its squared distance to the target shrank by more than 0.25. Progress
     * returns 0, which clears the stall. Otherwise the earlier stall start is kept, or the stall
     * starts now. Example: a squared distance going from 16.0 to 15.8 inside the same block counts
     * as stalled, while 16.0 to 15.7 resets it.
     */
    static long shelterStalledSince(
        BlockPos lastPosition,
        double lastDistanceSquared,
        long stalledSinceMillis,
        BlockPos currentPosition,
        double currentDistanceSquared,
        long nowMillis
    ) {
        if (lastPosition == null
            || currentPosition == null
            || !lastPosition.equals(currentPosition)
            || currentDistanceSquared <= lastDistanceSquared - 0.25) {
            return 0L;
        }
        return stalledSinceMillis > 0L ? stalledSinceMillis : nowMillis;
    }

    /**
     * A shelter counts as stalled after at least 4 s, or after three path refresh intervals if
     * that is longer. Example: a refresh of 2000 ms gives a 6000 ms threshold.
     */
    private boolean shelterStalled(VillagerShelterAssignment assignment, long nowMillis) {
        return assignment.stalledSinceMillis() > 0L
            && nowMillis - assignment.stalledSinceMillis()
                >= Math.max(4000L, settings.building().workers().pathRefreshMillis() * 3L);
    }

    private VillagerMovementProgressTracker.MovementProgress observeVillagerMovementProgress(
        Villager villager,
        Location target,
        long nowMillis
    ) {
        return villagerMovementProgress.observe(
            villager.getUniqueId(),
            villager.getLocation(),
            target,
            nowMillis,
            villagerMovementStallWindowMillis());
    }

    private long villagerMovementStallWindowMillis() {
        long pathRefresh = Math.max(1000L, settings.building().workers().pathRefreshMillis());
        long stuckTimeout = Math.max(pathRefresh, settings.building().workers().stuckTimeoutMillis());
        // Stall window: three path refreshes, or the stuck timeout capped at 10 s, whichever is
        // larger. Example: refresh 2000 and timeout 30000 give max(6000, 10000) = 10000. Refresh
        // 5000 gives max(15000, 10000) = 15000.
        return Math.max(pathRefresh * 3L, Math.min(stuckTimeout, 10000L));
    }

    private boolean finalVillagerMovementRecovery(VillageRecord village, Villager villager, int recoveryAttempts) {
        // A rescue is only attempted from the third recovery attempt onward. On success the
        // movement tracker is reset for this villager.
        if (recoveryAttempts < 3) {
            return false;
        }
        if (rescueUnsafeWorker(villager, village)) {
            villagerMovementProgress.clear(villager.getUniqueId());
            return true;
        }
        return false;
    }

    private boolean moveVillagerToNearbySafeGround(Villager villager, int radius) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), radius);
        // Returns false when no safe spot exists or the safe spot is the villager's own block.
        if (safe == null || BlockPos.fromLocation(safe).equals(BlockPos.fromLocation(location))) {
            return false;
        }
        return moveVillagerToLocation(villager, safe, settings.building().workers().movementSpeed());
    }

    /**
     * Prefers a flee target, then falls back to a safe shelter within 8 blocks of the villager.
     */
    private Optional<Location> stalledShelterTarget(String villageId, Villager villager) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isPresent()) {
            Location flee = fleeTarget(village.orElseThrow(), villager);
            if (flee != null) {
                return Optional.of(flee);
            }
        }
        World world = villager.getWorld();
        return safeShelterNear(world, villager.getLocation(), 8);
    }

    private VillagerShelterAssignment newShelterAssignment(
        String villageId,
        Villager villager,
        Location target,
        long nowMillis
    ) {
        return new VillagerShelterAssignment(
            villageId,
            target,
            VillagerShelterState.SHELTERING,
            nowMillis,
            0L,
            0L,
            closedWoodenDoorsNear(target, 4),
            BlockPos.fromLocation(villager.getLocation()),
            distanceSquared(villager.getLocation(), target),
            0L);
    }

}
