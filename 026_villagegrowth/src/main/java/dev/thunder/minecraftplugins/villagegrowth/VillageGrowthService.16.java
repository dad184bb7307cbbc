package dev.thunder.minecraftplugins.villagegrowth;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthBlockPlacedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageGrowthService implements VillageGrowthApi {

    private enum SurvivalBlockReason {
        NONE,
        UNSAFE_ENTITY,
        WORKER_DANGER,
        TARGET_DANGER,
        HOSTILE_DANGER
    }

    private record ProjectProgressSnapshot(int placedBlocks, int matchingSteps) {
    }

    private record BoatRoute(Location launch, Location landing) {
    }

    private record BoatTransport(
            String villageId,
            UUID villagerUuid,
            UUID boatUuid,
            Location landing,
            long createdMillis
    ) {
    }

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }

    private final VillageGrowthPlugin plugin;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final NamespacedKey transportBoatKey;
    /**
     * One assignment per villager UUID. Removing the entry is what takes a worker off its project.
     */
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();
    private final VillagerFocusLocks workerFocusLocks = new VillagerFocusLocks();
    /**
     * Keyed by block position. The value feeds WorkerSafetyRules.cooldownActive when picking the
     * next target.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    /**
     * At most one transport per villager, keyed by its UUID.
     */
    private final Map<UUID, BoatTransport> boatTransports = new HashMap<>();

    /**
     * Does nothing when the villager has no progress watch.
     */
    private void updateWorkerWatchPlacement(UUID villagerId, long nowMillis, String result) {
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        if (watch != null) {
            workerProgressWatches.put(villagerId, watch.withPlacementAttempt(nowMillis, result));
        }
    }

    /**
     * "-" means nothing has been recorded yet. True only when the worker never got a work target,
     * path result or placement result and approach progress stalled past the timeout.
     */
    private boolean unattemptedApproachTimedOut(UUID villagerId, long nowMillis) {
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        return watch != null
                && "-".equals(watch.workTarget())
                && "-".equals(watch.lastPathResult())
                && "-".equals(watch.lastPlacementResult())
                && nowMillis - watch.lastApproachProgressMillis()
                >= settings.building().workers().noApproachProgressMillis();
    }

    /**
     * Does nothing when the villager has no progress watch.
     */
    private void updateWorkerWatchPath(UUID villagerId, String result) {
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        if (watch != null) {
            workerProgressWatches.put(villagerId, watch.withPathResult(result));
        }
    }

    /**
     * Counts steps whose block already matches, alongside the placed-block count, as the baseline
     * for a progress watch.
     */
    private ProjectProgressSnapshot projectProgressSnapshot(BuildProject project) {
        int matching = 0;
        for (BuildStep step : project.steps()) {
            if (placementState(step) == PlacementState.MATCHING) {
                matching++;
            }
        }
        return new ProjectProgressSnapshot(placedBlockCount(project), matching);
    }

    /**
     * Returns false only when the worker's assignment was dropped (removeWorker or a route-failure
     * handoff), otherwise true. Check order matters: a finished target retargets before any
     * watchdog, and the no-placement watchdog fires only while the target still needs work.
     */
    private boolean tickWorker(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildCycleBudget budget
    ) {
        Optional<BuildProject> project = Optional.ofNullable(data.projects().get(assignment.projectId()));
        Optional<BuildStep> step = project
                .flatMap(value -> runtimeIndex(value).stepAt(assignment.target()));
        if (project.isEmpty() || step.isEmpty()) {
            removeWorker(villager.getUniqueId());
            return false;
        }
        long now = System.currentTimeMillis();
        PlacementState targetState = placementState(step.orElseThrow());
        if (targetState == PlacementState.MATCHING) {
            retargetFocusedWorker(village, villager, assignment, project.orElseThrow());
            return true;
        }
        WorkerProgressWatch progressWatch = ensureWorkerProgressWatch(villager.getUniqueId(), assignment,
                project.orElseThrow(), now);
        progressWatch = refreshWorkerProgressWatch(villager.getUniqueId(), progressWatch, project.orElseThrow(), now);
        if (targetState == PlacementState.NEEDS_WORK && WorkerHandoffRules.noPlacementProgress(
                now,
                progressWatch.lastProgressMillis(),
                settings.building().workers().noPlacementTimeoutMillis()
        )) {
            setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(), "watchdog-no-placement-progress", null);
            return recoverStalledWorkerTarget(village, villager, assignment, project.orElseThrow(), step.orElseThrow(),
                    now, budget, WorkerBlockerReason.WORKER_STUCK);
        }
        if (targetState != PlacementState.NEEDS_WORK) {
            retargetFocusedWorker(village, villager, assignment, project.orElseThrow());
            return true;
        }
        if (!resourceAvailableForStep(project.orElseThrow(), step.orElseThrow(), villager.getUniqueId())) {
            setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(),
                    resourceShortageDiagnostic(project.orElseThrow()), null);
            retargetFocusedWorker(village, villager, assignment, project.orElseThrow());
            return true;
        }
        Location targetLocation = blockCenter(step.orElseThrow().position());
        if (targetLocation == null) {
            removeWorker(villager.getUniqueId());
            return false;
        }
        SurvivalBlockReason survivalBlock = survivalBlockReason(villager, assignment.target(), true);
        // Danger normally just pauses the worker. It is released only for an unsafe entity, or
        // when the approach timed out before any target, path or placement result was recorded.
        if (survivalBlock != SurvivalBlockReason.NONE) {
            if (survivalBlock == SurvivalBlockReason.UNSAFE_ENTITY
                    || unattemptedApproachTimedOut(villager.getUniqueId(), now)) {
                setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(), "survival-stale-release", null);
                releaseProjectWorker(assignment.projectId(), villager.getUniqueId());
            }
            return true;
        }

        boolean scaffoldRequired = settings.building().scaffolding().enabled()
                && needsScaffoldRoute(step.orElseThrow().position(), villager);
        // placementBudgetAvailable comes last because it spends an attempt. Short-circuiting means
        // budget is only used when a placement will actually be tried.
        if (!scaffoldRequired
                && buildWorkerInSiteActionRange(project.orElseThrow(), step.orElseThrow(), villager)
                && placementBudgetAvailable(budget)) {
            return placeStepFromWorker(village, villager, assignment, project.orElseThrow(), step.orElseThrow());
        }
        // When a scaffold route is needed, placing is allowed only from the scaffold near the
        // target. Without scaffolding, plain reach distance is enough.
        if (!scaffoldRequired || workerOnScaffoldNearTarget(villager, step.orElseThrow().position())) {
            if (villager.getLocation().distanceSquared(targetLocation)
                    <= settings.building().workers().reachDistanceSquared()
                    && placementBudgetAvailable(budget)) {
                return placeStepFromWorker(village, villager, assignment, project.orElseThrow(), step.orElseThrow());
            }
        }

        WorkTarget workTarget = workTarget(village, project.orElseThrow(), step.orElseThrow(), villager);
        Location workLocation = workTarget == null ? null : workTarget.location();
        if (workLocation == null) {
            return fallbackOrHandoff(village, villager, assignment, project.orElseThrow(), step.orElseThrow(), null, now,
                    budget, WorkerBlockerReason.TARGET_BLOCKED);
        }
        progressWatch = updateWorkerApproachWatch(villager.getUniqueId(), progressWatch, villager.getLocation(),
                workLocation, now);
        boolean inWorkRange = distanceSquared(villager.getLocation(), workLocation)
                <= settings.building().workers().reachDistanceSquared();
        if (WorkerHandoffRules.noApproachProgress(
                now,
                progressWatch.lastApproachProgressMillis(),
                settings.building().workers().noApproachProgressMillis(),
                inWorkRange
        )) {
            setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(), "watchdog-no-approach-progress", null);
            return recoverStalledWorkerTarget(village, villager, assignment, project.orElseThrow(), step.orElseThrow(),
                    now, budget, WorkerBlockerReason.WORKER_STUCK);
        }
        WorkerBlockerReason workLocationBlocker = workLocationBlocker(villager, assignment.target(), workLocation);
        if (workLocationBlocker != null) {
            villager.setJumping(false);
            // Hostile danger keeps the assignment and waits. Other blockers go to fallback or
            // handoff.
            if (workLocationBlocker == WorkerBlockerReason.HOSTILE_DANGER) {
                return true;
            }
            return fallbackOrHandoff(
                    village,
                    villager,
                    assignment,
                    project.orElseThrow(),
                    step.orElseThrow(),
                    workLocation,
                    now,
                    budget,
                    workLocationBlocker
            );
        }
        // A zero lastPathAttemptMillis means no path was ever requested, so the first attempt is
        // never throttled. Between refreshes the worker keeps climbing if it is in the climb
        // phase, and pathfinding is skipped.
        if (assignment.lastPathAttemptMillis() > 0L
                && now - assignment.lastPathAttemptMillis() < settings.building().workers().pathRefreshMillis()) {
            villager.setJumping(assignment.routePhase() == ScaffoldRoutePhase.CLIMB_COLUMN);
            clearFallDistanceOnSupport(villager);
            return true;
        }
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        // Floating is allowed only when water routes are not avoided.
        pathfinder.setCanFloat(!settings.building().workers().avoidWaterRoutes());
        villager.setJumping(workTarget.phase() == ScaffoldRoutePhase.CLIMB_COLUMN);
        // Boat handling runs after the pathfinder flags are set but before moveTo, so a villager
        // in a boat is not given a walking path.
        if (handleBoatTransport(village.id(), villager, workLocation)) {
            return true;
        }
        boolean moving = pathfinder.moveTo(workLocation, movementSpeed(workTarget.phase()));
        updateWorkerWatchPath(villager.getUniqueId(), moving ? "moving" : "path-failed");
        clearFallDistanceOnSupport(villager);
        BlockPos currentPosition = BlockPos.fromLocation(villager.getLocation());
        boolean noPositionProgress = WorkerHandoffRules.noPositionProgress(
                now,
                assignment.lastPathAttemptMillis(),
                assignment.lastKnownPosition(),
                currentPosition,
                settings.building().workers().pathRefreshMillis()
        );
        // The failure count resets only when the path started and the block position changed since
        // the last attempt. Otherwise it grows by one, which feeds recordScaffoldRouteFailure
        // below.
        int pathFailures = moving && !noPositionProgress ? 0 : assignment.pathFailures() + 1;
        WorkerAssignment updated = assignment
                .withRoutePhase(workTarget.phase())
                .withPathAttempt(now, pathFailures, currentPosition);
        workers.put(villager.getUniqueId(), updated);
        // Checked with the updated assignment so the recovery sees this tick's path attempt.
        if (observeVillagerMovementProgress(villager, workLocation, now).stalled()) {
            setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(), "worker-oscillation-stuck", null);
            return recoverWorkerMovementStall(village, villager, updated, now);
        }
        // The stuck timeout counts from assignment time, not from the last path attempt.
        if (noPositionProgress && WorkerHandoffRules.stuck(
                now,
                assignment.assignedMillis(),
                settings.building().workers().stuckTimeoutMillis()
        )) {
            setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(), "worker-stuck", null);
            return fallbackOrHandoff(
                    village,
                    villager,
                    updated,
                    project.orElseThrow(),
                    step.orElseThrow(),
                    workLocation,
                    now,
                    budget,
                    WorkerBlockerReason.WORKER_STUCK
            );
        }
        // Once the scaffold route failure is recorded as blocking, the worker is handed off or
        // released and false reports it is gone. Otherwise a fallback is tried.
        if (!moving) {
            if (recordScaffoldRouteFailure(
                    village.id(),
                    assignment.projectId(),
                    assignment.target(),
                    workLocation,
                    updated.pathFailures()
            )) {
                handoffOrReleaseWorker(
                        village,
                        villager,
                        updated,
                        WorkerBlockerReason.TARGET_BLOCKED,
                        now,
                        true
                );
                return false;
            }
            return fallbackOrHandoff(
                    village,
                    villager,
                    updated,
                    project.orElseThrow(),
                    step.orElseThrow(),
                    workLocation,
                    now,
                    budget,
                    WorkerBlockerReason.WORKER_STUCK
            );
        }
        return true;
    }

    /**
     * A null budget means no placement this cycle. Otherwise one attempt is consumed when
     * available.
     */
    private boolean placementBudgetAvailable(BuildCycleBudget budget) {
        return budget != null && budget.tryUsePlacementAttempt();
    }

    /**
     * Resources are checked again because they may have been used since the tick started. Both
     * watch updates share one timestamp. The event fires after the block is placed and before the
     * project advances, and the worker is always retargeted afterward.
     */
    private boolean placeStepFromWorker(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildProject project,
            BuildStep step
    ) {
        if (!resourceAvailableForStep(project, step, villager.getUniqueId())) {
            setWorkerAssignmentDiagnostic(village.id(), project.id(), resourceShortageDiagnostic(project), null);
            retargetFocusedWorker(village, villager, assignment, project);
            return true;
        }
        Location targetLocation = blockCenter(step.position());
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        if (targetLocation != null) {
            villager.lookAt(targetLocation);
        }
        villager.swingMainHand();
        long now = System.currentTimeMillis();
        updateWorkerWatchPlacement(villager.getUniqueId(), now, "attempt");
        if (placeStep(project.villageId(), project.id(), step)) {
            updateWorkerWatchPlacement(villager.getUniqueId(), now, "placed");
            clearTargetRetry(step.position());
            plugin.getServer().getPluginManager().callEvent(new VillageGrowthBlockPlacedEvent(
                    project.id(),
                    village.id(),
                    step.position(),
                    step.materialKey()
            ));
            advanceProject(project, step);
        } else {
            updateWorkerWatchPlacement(villager.getUniqueId(), now, "placement-failed");
            recordTargetFailure(step.position(), villager.getUniqueId(), WorkerBlockerReason.TARGET_BLOCKED, now);
        }
        retargetFocusedWorker(village, villager, assignment, project);
        return true;
    }

    /**
     * The project is re-read because it may have finished or changed status during placement.
     * Targets claimed by other workers in the same village are excluded, but this villager's own
     * target is not. The new assignment starts with no path attempt, zero failures, the WORK phase
     * and a fresh progress watch.
     */
    private void retargetFocusedWorker(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildProject previousProject
    ) {
        BuildProject currentProject = data.projects().get(previousProject.id());
        if (currentProject == null || !buildableProjectStatus(currentProject.status())) {
            removeWorker(villager.getUniqueId());
            return;
        }
        Set<BlockPos> claimed = workers.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(villager.getUniqueId()))
                .map(Map.Entry::getValue)
                .filter(value -> value.villageId().equals(village.id()))
                .map(WorkerAssignment::target)
                .collect(Collectors.toSet());
        Optional<BuildStep> next = nextStepNear(currentProject, claimed, assignment.target(), villager.getUniqueId());
        if (next.isEmpty()) {
            removeWorker(villager.getUniqueId());
            return;
        }
        long now = System.currentTimeMillis();
        workers.put(villager.getUniqueId(), new WorkerAssignment(
                village.id(),
                currentProject.id(),
                assignment.role(),
                next.orElseThrow().position(),
                BlockPos.fromLocation(villager.getLocation()),
                now,
                0L,
                0,
                ScaffoldRoutePhase.WORK
        ));
        workerProgressWatches.put(
                villager.getUniqueId(),
                WorkerProgressWatch.create(
                        currentProject,
                        next.orElseThrow().position(),
                        now,
                        projectProgressSnapshot(currentProject)
                )
        );
        workerFocusLocks.focus(villager);
    }

    private Optional<BuildStep> nextStepNear(
            BuildProject project,
            Set<BlockPos> claimed,
            BlockPos anchor,
            UUID villagerId
    ) {
        long now = System.currentTimeMillis();
        // Only a limited number of candidates per cycle are scanned. The order is lowest priority
        // value, then nearest to the previous target, then lower y, x and z, so ties resolve the
        // same way every time.
        return runtimeIndex(project)
                .nextRetargetCandidates(settings.building().performance().retargetCandidateScanPerCycle())
                .stream()
                .filter(step -> !claimed.contains(step.position()))
                .filter(step -> !WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(step.position())))
                .filter(step -> !routeBlockedTarget(step.position(), now))
                .filter(step -> !targetRetrySkipped(step.position(), now))
                .filter(step -> !workerHandoffBlocked(villagerId, step.position(), now))
                .filter(step -> placementState(step) == PlacementState.NEEDS_WORK)
                .filter(step -> resourceAvailableForStep(project, step, villagerId))
                .min(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingLong(step -> GrowthStepRules.blockDistanceSquared(step.position(), anchor))
                        .thenComparingInt(step -> step.position().y())
                        .thenComparingInt(step -> step.position().x())
                        .thenComparingInt(step -> step.position().z()));
    }

    /**
     * Returns true when the caller must skip pathfinding this tick. That covers an existing
     * transport, riding one of this plugin's boats, or a boat just spawned. A villager in any
     * other vehicle falls through to normal pathing.
     */
    private boolean handleBoatTransport(String villageId, Villager villager, Location destination) {
        if (!settings.building().boats().enabled() || destination.getWorld() == null) {
            return false;
        }
        if (boatTransports.containsKey(villager.getUniqueId())) {
            return true;
        }
        if (villager.isInsideVehicle()) {
            Entity vehicle = villager.getVehicle();
            return vehicle != null && isOwnedTransportBoat(vehicle);
        }
        if (activeBoatCount(villageId) >= settings.building().boats().maxActiveBoatsPerVillage()) {
            return false;
        }
        Optional<BoatRoute> route = boatRoute(villager.getLocation(), destination);
        if (route.isEmpty()) {
            return false;
        }
        World world = route.orElseThrow().launch().getWorld();
        if (world == null) {
            return false;
        }
        Entity entity = world.spawnEntity(route.orElseThrow().launch(), EntityType.OAK_BOAT);
        // A spawned entity that is not a Boat is removed so nothing stray is left in the world.
        if (!(entity instanceof Boat boat)) {
            entity.remove();
            return false;
        }
        // The tag marks the boat as a transport so isOwnedTransportBoat can recognise it.
        // Non-persistent means it is not saved with the chunk, and invulnerable keeps it from
        // being broken mid-trip.
        boat.getPersistentDataContainer().set(transportBoatKey, PersistentDataType.BOOLEAN, true);
        boat.setPersistent(false);
        boat.setInvulnerable(true);
        boat.addPassenger(villager);
        villager.getPathfinder().stopPathfinding();
        boatTransports.put(villager.getUniqueId(), new BoatTransport(
                villageId,
                villager.getUniqueId(),
                boat.getUniqueId(),
                route.orElseThrow().landing().clone(),
                System.currentTimeMillis()
        ));
        return true;
    }

    /**
     * Counts recorded transports, not live boat entities, so the per-village cap depends on
     * entries being removed from boatTransports.
     */
    private int activeBoatCount(String villageId) {
        return (int) boatTransports.values().stream()
                .filter(transport -> transport.villageId().equals(villageId))
                .count();
    }

    private Optional<BoatRoute> boatRoute(Location start, Location destination) {
        if (start.getWorld() == null
                || destination.getWorld() == null
                || !start.getWorld().equals(destination.getWorld())) {
            return Optional.empty();
        }
        World world = start.getWorld();
        Optional<Location> currentWater = unsafeWaterBlock(start.getBlock())
                ? waterSurfaceAt(world, start.getBlockX(), start.getBlockZ(), start.getBlockY(), start.getBlockY())
                : Optional.empty();
        List<Location> water = waterRouteSamples(start, destination);
        // Without enough water samples a boat is only used when the villager is already standing
        // in water. In that case the current water surface becomes the launch point.
        if (water.size() < settings.building().boats().minWaterBlocksToUseBoat() && currentWater.isEmpty()) {
            return Optional.empty();
        }
        Location launch = currentWater.orElseGet(() -> water.get(0));
        // With no samples the landing search centres on the launch point.
        Location lastWater = water.isEmpty() ? launch : water.get(water.size() - 1);
        Optional<Location> landing = boatLandingNear(lastWater, destination);
        return landing.map(location -> new BoatRoute(launch, location));
    }

    private List<Location> waterRouteSamples(Location start, Location destination) {
        World world = start.getWorld();
        if (world == null || destination.getWorld() == null || !world.equals(destination.getWorld())) {
            return List.of();
        }
        double dx = destination.getX() - start.getX();
        double dz = destination.getZ() - start.getZ();
        // Number of samples along the straight line to the destination: one per block of the
        // longer horizontal axis, at least 1 and at most 192. For example, dx = 10.3 and dz = -4
        // gives ceil(10.3) = 11 samples. Index starts at 1, so the start column is skipped and the
        // last sample lands on the destination.
        int steps = Math.max(1, Math.min(192, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dz)))));
        List<Location> samples = new ArrayList<>();
        String lastKey = "";
        for (int index = 1; index <= steps; index++) {
            double fraction = index / (double) steps;
            int x = (int) Math.floor(start.getX() + dx * fraction);
            int z = (int) Math.floor(start.getZ() + dz * fraction);
            String key = x + ":" + z;
            // Several fractions can floor to the same column. Only back-to-back repeats are
            // skipped, so a column is probed once per run.
            if (key.equals(lastKey)) {
                continue;
            }
            lastKey = key;
            waterSurfaceAt(world, x, z, start.getBlockY(), destination.getBlockY())
                    .ifPresent(samples::add);
        }
        return samples;
    }

    private Optional<Location> waterSurfaceAt(World world, int x, int z, int startY, int endY) {
        // x >> 4 is floor division by 16, so negative coordinates map to the right chunk (x = -1
        // gives chunk -1). Unloaded chunks are skipped so the scan never loads one.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return Optional.empty();
        }
        // Scan range is from 6 above the higher of the two Y values, or 2 above the terrain top if
        // that is higher, down to 10 below the lower Y. Scanning top-down returns the highest
        // water block with passable space above it. The result is centred in that space, one block
        // up.
        int top = Math.max(Math.max(startY, endY) + 6, world.getHighestBlockYAt(x, z) + 2);
        int bottom = Math.min(startY, endY) - 10;
        for (int y = top; y >= bottom; y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType() == Material.WATER && block.getRelative(BlockFace.UP).isPassable()) {
                return Optional.of(block.getLocation().add(0.5D, 1.0D, 0.5D));
            }
        }
        return Optional.empty();
    }

    private Optional<Location> boatLandingNear(Location water, Location destination) {
        World world = water.getWorld();
        if (world == null || destination.getWorld() == null || !world.equals(destination.getWorld())) {
            return Optional.empty();
        }
        int baseX = water.getBlockX();
        int baseZ = water.getBlockZ();
        int radius = settings.building().boats().shoreSearchRadiusBlocks();
        Location best = null;
        double bestDistance = Double.MAX_VALUE;
        // Searches square rings of growing Chebyshev distance around the last water sample and
        // stops at the first ring with any landing. Within that ring, the cell closest to the
        // destination wins. The water column itself (distance 0) is never a candidate, and a
        // radius below 1 yields empty. Ring d holds 8·d cells, e.g. 8, 16, 24.
        for (int distance = 1; distance <= radius; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    // Keeps only the ring's border cells. Inner cells were already tried at a
                    // smaller distance.
                    if (Math.abs(dx) != distance && Math.abs(dz) != distance) {
                        continue;
                    }
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    // Stands on top of the highest block in the column, which excludes overhangs
                    // and interior floors.
                    Block foot = world.getBlockAt(x, world.getHighestBlockYAt(x, z) + 1, z);
                    if (!boatLandingStandable(foot) || !adjacentWater(foot)) {
                        continue;
                    }
                    Location candidate = foot.getLocation().add(0.5D, 0.0D, 0.5D);
                    double distanceSquared = horizontalDistanceSquared(candidate, destination);
                    if (distanceSquared < bestDistance) {
                        best = candidate;
                        bestDistance = distanceSquared;
                    }
                }
            }
            if (best != null) {
                return Optional.of(best);
            }
        }
        return Optional.empty();
    }

    private boolean boatLandingStandable(Block foot) {
        Block below = foot.getRelative(BlockFace.DOWN);
        return foot.isPassable()
                && foot.getRelative(BlockFace.UP).isPassable()
                && below.getType().isSolid()
                && !unsafeWaterBlock(foot)
                && !unsafeWaterBlock(foot.getRelative(BlockFace.UP))
                && !unsafeWaterBlock(below);
    }

    private boolean adjacentWater(Block foot) {
        Block below = foot.getRelative(BlockFace.DOWN);
        for (BlockFace face : List.of(
                BlockFace.NORTH,
                BlockFace.SOUTH,
                BlockFace.EAST,
                BlockFace.WEST
        )) {
            // Water next to the foot block or one level lower, in the four cardinal directions,
            // counts as shore.
            if (unsafeWaterBlock(foot.getRelative(face)) || unsafeWaterBlock(below.getRelative(face))) {
                return true;
            }
        }
        return false;
    }

    private double horizontalDistanceSquared(Location first, Location second) {
        // Different or missing worlds give MAX_VALUE, which never beats the initial best in
        // boatLandingNear.
        if (first.getWorld() == null || second.getWorld() == null || !first.getWorld().equals(second.getWorld())) {
            return Double.MAX_VALUE;
        }
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

}
