package dev.thunder.minecraftplugins.villagegrowth;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectCancelledEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Villager;

/**
 * Runtime state is kept in plain HashMaps keyed by villager UUID, block position or string keys.
 * Timestamp values are epoch milliseconds from System.currentTimeMillis.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private final Map<UUID, Long> villagerFirstSeen = new HashMap<>();
    private final Map<String, Long> rejectedBuildSites = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<UUID, Long> idleLeashPathAttempts = new HashMap<>();
    private final Map<UUID, Long> idleHomeWaterCrossings = new HashMap<>();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositCooldowns = new HashMap<>();
    private final Map<UUID, String> inventoryDepositFailureReasons = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositUnsafeRouteMillis = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, ResourceCargo> resourceCollectionCargo = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private final Map<UUID, Long> villagerShelterRetryCooldowns = new HashMap<>();
    private final Map<String, BlockPos> worksiteAnchors = new HashMap<>();
    private boolean dirty;

    /**
     * A hard clear drops every shelter of the village. A soft clear keeps those whose target still
     * has hostiles within the alert radius. The return value is the number cleared.
     */
    private int clearGrowthShelters(VillageRecord village, boolean hard) {
        // Keys are collected into a list first, so the removals below do not change the map while
        // it is being streamed.
        List<UUID> villagers = villagerShelters.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(village.id()))
            .filter(entry -> hard || !shelterHostileNearby(entry.getValue().target(), settings.building().safety().hostileAlertRadiusBlocks()))
            .map(Map.Entry::getKey)
            .toList();
        villagers.forEach(villagerId -> {
            villagerShelters.remove(villagerId);
            villagerShelterRetryCooldowns.remove(villagerId);
            villager(villagerId).ifPresent(villager -> markVillagerPanicking(villager, false));
        });
        return villagers.size();
    }

    private int clearGrowthLogistics(VillageRecord village, boolean hard) {
        List<UUID> depositors = inventoryDepositVillagers.entrySet().stream()
            .filter(entry -> entry.getValue().equals(village.id()))
            .map(Map.Entry::getKey)
            .toList();
        depositors.forEach(this::clearInventoryDepositor);

        List<UUID> collectors = resourceCollectors.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(village.id()))
            .map(Map.Entry::getKey)
            .toList();
        collectors.forEach(this::clearResourceCollector);

        List<UUID> cargo = resourceCollectionCargo.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(village.id()))
            .map(Map.Entry::getKey)
            .toList();
        // Carried cargo is dropped only on a hard clear. A soft clear leaves the cargo entries in
        // place and leaves them out of the returned count.
        if (hard) {
            cargo.forEach(villagerId -> villager(villagerId).ifPresent(this::dropResourceCargo));
        }
        // The three depositor side maps are cleared by the key list gathered before clearing, so
        // they stay in step with the depositor map.
        inventoryDepositCooldowns.keySet().removeAll(depositors);
        inventoryDepositFailureReasons.keySet().removeAll(depositors);
        inventoryDepositUnsafeRouteMillis.keySet().removeAll(depositors);
        return depositors.size() + collectors.size() + (hard ? cargo.size() : 0);
    }

    /**
     * For each active project the runtime index is invalidated before maintenance is queued and
     * completion is checked, so both work from fresh state. Returns the number of projects
     * touched.
     */
    private int refreshActiveProjectRuntime(String villageId) {
        List<BuildProject> active = projects(villageId).stream()
            .filter(project -> activeProjectStatus(project.status()))
            .toList();
        active.forEach(project -> {
            invalidateProjectRuntime(project.id());
            queueProjectMaintenance(project.id());
            completeProjectIfReady(project);
        });
        return active.size();
    }

    private int temporarySupportCount(String villageId) {
        return (int) data.temporarySupports().values().stream()
            .filter(support -> support.villageId().equals(villageId))
            .count();
    }

    private int temporarySupportColumnCount(String villageId) {
        return (int) data.temporarySupports().values().stream()
            .filter(support -> support.villageId().equals(villageId))
            .map(support -> support.position().worldName() + ':' + support.position().x() + ':' + support.position().z())
            .distinct()
            .count();
    }

    private void pruneDangerCooldowns() {
        long now = System.currentTimeMillis();
        // Expired entries are removed so the cooldown maps hold only live timestamps.
        workerDangerCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetDangerCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetRouteBlockedCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetRetrySkipUntil.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        workerHandoffCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetBlockerStatuses.entrySet().removeIf(entry -> !entry.getValue().active(now));
        idleHomeWaterCrossings.entrySet().removeIf(entry -> !IdleHomeLeashRules.crossingActive(now, entry.getValue()));
    }

    private void pruneRejectedScaffoldColumns() {
        long now = System.currentTimeMillis();
        rejectedScaffoldColumns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    private void pruneRejectedBuildSites() {
        long now = System.currentTimeMillis();
        rejectedBuildSites.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    private boolean activeProjectStatus(ProjectStatus status) {
        return WorkerLockRules.activeProjectStatus(status);
    }

    private boolean buildableProjectStatus(ProjectStatus status) {
        return status == ProjectStatus.QUEUED || status == ProjectStatus.ACTIVE;
    }

    private BlockPos projectAnchor(BuildProject project) {
        return new BlockPos(project.worldName(), project.originX(), project.originY(), project.originZ());
    }

    private Optional<Location> projectCenter(BuildProject project) {
        World world = Bukkit.getWorld(project.worldName());
        if (world == null) {
            return Optional.empty();
        }
        // The bounds start at the origin, so the origin always counts even when every step lies on
        // one side of it.
        int minX = project.originX();
        int maxX = project.originX();
        int minY = project.originY();
        int maxY = project.originY();
        int minZ = project.originZ();
        int maxZ = project.originZ();
        for (BuildStep step : project.steps()) {
            minX = Math.min(minX, step.position().x());
            maxX = Math.max(maxX, step.position().x());
            minY = Math.min(minY, step.position().y());
            maxY = Math.max(maxY, step.position().y());
            minZ = Math.min(minZ, step.position().z());
            maxZ = Math.max(maxZ, step.position().z());
        }
        // Block coordinates name a block's low corner, so adding 1 puts the centre in the middle
        // of the covered span. For blocks x 10..13 (10.0 to 14.0) the centre is (10 + 13 + 1) / 2
        // = 12.0.
        return Optional.of(new Location(
            world,
            ((double) minX + maxX + 1.0D) / 2.0D,
            ((double) minY + maxY + 1.0D) / 2.0D,
            ((double) minZ + maxZ + 1.0D) / 2.0D));
    }

    private BlockPos projectBuildAnchor(BuildProject project) {
        // A cached anchor is reused only while its step still needs placement and is neither
        // route-blocked nor retry-skipped. Otherwise the cache is dropped and a bounded rescan
        // runs.
        ProjectRuntimeIndex index = runtimeIndex(project);
        long now = System.currentTimeMillis();
        Optional<BlockPos> cached = index.cachedBuildAnchor();
        if (cached.isPresent()) {
            Optional<BuildStep> cachedStep = index.stepAt(cached.orElseThrow());
            if (cachedStep.isPresent()
                && needsPlacement(cachedStep.orElseThrow())
                && !targetRouteBlocked(cached.orElseThrow(), now)
                && !targetRetrySkipped(cached.orElseThrow(), now)) {
                return cached.orElseThrow();
            }
            index.clearBuildAnchor();
        }
        // At most the configured number of candidates is checked per call. If none fit, the
        // project origin is returned and nothing is cached.
        for (BuildStep step : index.nextWorkCandidates(settings.building().performance().retargetCandidateScanPerCycle())) {
            if (needsPlacement(step)
                && !targetRouteBlocked(step.position(), now)
                && !targetRetrySkipped(step.position(), now)) {
                index.cacheBuildAnchor(step.position());
                return step.position();
            }
        }
        return projectAnchor(project);
    }

    private boolean remoteProject(VillageRecord village, BuildProject project) {
        return remotePosition(village, project.originX(), project.originZ());
    }

    private boolean remoteSite(VillageRecord village, BuildSite site) {
        return remotePosition(village, site.originX(), site.originZ());
    }

    /**
     * A position is local if it lies within village radius plus buffer of any village part, or of
     * the village centre. It is remote only when every one of those checks fails. With radius 32
     * and buffer 16 the limit is 48 blocks, 2304 squared.
     */
    private boolean remotePosition(VillageRecord village, int x, int z) {
        int localRadius = village.radius() + settings.building().population().remoteCoreBufferBlocks();
        // Squared in long so large configured radii cannot overflow int.
        long localRadiusSquared = (long) localRadius * localRadius;
        for (VillagePart part : villageMemory.villageParts(village.id())) {
            if (part.horizontalDistanceSquared(x, z) <= localRadiusSquared) {
                return false;
            }
        }
        // Differences are widened to long before squaring for the same overflow reason.
        long dx = (long) x - village.centerX();
        long dz = (long) z - village.centerZ();
        return dx * dx + dz * dz > localRadiusSquared;
    }

    private boolean rejectedBuildSite(String villageId, String worldName, BuildSite site) {
        return WorkerSafetyRules.cooldownActive(
            System.currentTimeMillis(),
            rejectedBuildSites.get(buildSiteKey(villageId, worldName, site.originX(), site.originZ())));
    }

    private void rejectBuildSite(BuildProject project) {
        rejectedBuildSites.put(
            buildSiteKey(project.villageId(), project.worldName(), project.originX(), project.originZ()),
            System.currentTimeMillis() + Math.max(60_000L, settings.building().workers().dangerCooldownMillis() * 2L));
    }

    private String buildSiteKey(String villageId, String worldName, int x, int z) {
        // Y is left out, so every site in the same column of the same village shares one rejection
        // entry.
        return villageId + '|' + worldName + ':' + x + ':' + z;
    }

    private void cancelScoutingProject(BuildProject project, String reason) {
        cancelProject(project, true, reason);
    }

    private void cancelProject(BuildProject project, boolean rejectSite, String reason) {
        if (rejectSite) {
            rejectBuildSite(project);
        }
        data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, System.currentTimeMillis()));
        removeProjectVillagePart(project);
        // Worker ids are listed before removeWorker runs, so the workers map can change without
        // disturbing the iteration.
        workers.entrySet().stream()
            .filter(entry -> entry.getValue().projectId().equals(project.id()))
            .map(Map.Entry::getKey)
            .toList()
            .forEach(this::removeWorker);
        villagerWorksites.entrySet().removeIf(entry -> entry.getValue().equals(project.id()));
        worksiteAnchors.remove(project.id());
        releaseProjectRoster(project.id());
        clearWorkerAssignmentDiagnostic(project.villageId(), project.id());
        // The event carries the project's stored reason. The reason argument goes only to the log.
        plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectCancelledEvent(project.id(), project.villageId(), project.reason()));
        plugin.getLogger().fine("Cancelled VillageGrowth project " + project.id() + ": " + reason);
        dirty = true;
    }

    private void rebuildWorksiteAnchors() {
        for (BuildProject project : data.projects().values()) {
            if (activeProjectStatus(project.status())) {
                worksiteAnchors.put(project.id(), projectAnchor(project));
            }
        }
    }

    /**
     * Villagers that are trading or standing in unloaded chunks are excluded. First-seen time is
     * recorded only for villagers that pass the filters, and putIfAbsent keeps the earliest time.
     */
    private List<Villager> scanVillagers(World world, Location center, int horizontalRadius, int verticalRadius, long now) {
        return world.getNearbyEntitiesByType(Villager.class, center, horizontalRadius, verticalRadius, horizontalRadius).stream()
            .filter(villager -> villager.isValid() && !villager.isDead())
            .filter(villager -> villager.getTrader() == null)
            .filter(villager -> villager.getLocation().getChunk().isLoaded())
            .peek(villager -> villagerFirstSeen.putIfAbsent(villager.getUniqueId(), now))
            .toList();
    }

    /**
     * A villager with no origin, or whose origin village is no longer known, may serve any
     * village.
     */
    private boolean originAllowsVillage(String villageId, Villager villager) {
        return villageMemory.villagerOrigin(villager)
            .map(origin -> villageId.equals(origin) || villageMemory.village(origin).isEmpty())
            .orElse(true);
    }

    private void nudgeIdleOriginVillagerHome(VillageRecord village, Villager villager, long nowMillis) {
        // Read before the guard so that a villager already mid water crossing is not held back by
        // its unsafe (wet) location.
        boolean activeWaterCrossing = idleHomeWaterCrossingActive(villager, nowMillis);
        if (!settings.building().workers().idleHomeLeashEnabled()
            || workers.containsKey(villager.getUniqueId())
            || villageMemory.villagerOrigin(villager).filter(village.id()::equals).isEmpty()
            || villager.isSleeping()
            || villager.isInsideVehicle()
            || villager.isLeashed()
            || villager.getTrader() != null
            || (unsafeEntityLocation(villager.getLocation()) && !activeWaterCrossing)
            || hostileNearby(villager.getLocation(), settings.building().workers().hostileDetectionRadiusBlocks())) {
            return;
        }
        long lastAttempt = idleLeashPathAttempts.getOrDefault(villager.getUniqueId(), 0L);
        // Path attempts are throttled to the refresh interval, with a floor of 5 s.
        if (nowMillis - lastAttempt < Math.max(5_000L, settings.building().workers().pathRefreshMillis())) {
            return;
        }
        Optional<Location> target = originReturnLocation(village, villager);
        if (target.isEmpty()) {
            return;
        }
        Location targetLocation = target.orElseThrow();
        // Villagers already inside the leash radius of their return point are left alone.
        if (villager.getLocation().distanceSquared(targetLocation) <= (double) settings.building().workers().idleHomeLeashRadiusBlocks()
            * settings.building().workers().idleHomeLeashRadiusBlocks()) {
            return;
        }
        VillagerMovementProgressTracker.MovementProgress progress = observeVillagerMovementProgress(villager, targetLocation, nowMillis);
        // When movement stalls, the final recovery is tried first and relocation within 8 blocks
        // second. Either success counts as a fresh attempt time.
        if (progress.stalled()) {
            // Once progress stalls, clear the pathfinder and fall back to a recovery relocation.
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
            if (finalVillagerMovementRecovery(village, villager, recoveryAttempts)) {
                idleLeashPathAttempts.put(villager.getUniqueId(), nowMillis);
                return;
            }
            if (moveVillagerToNearbySafeGround(villager, 8)) {
                idleLeashPathAttempts.put(villager.getUniqueId(), nowMillis);
                return;
            }
            // Both recoveries failed, so the next attempt is pushed one refresh interval past now.
            // The check at 302 then waits two intervals: with a 5000 ms refresh, the next try
            // comes 10 s later instead of 5 s.
            idleLeashPathAttempts.put(villager.getUniqueId(),
                nowMillis + Math.max(5_000L, settings.building().workers().pathRefreshMillis()));
            return;
        }
        idleLeashPathAttempts.put(villager.getUniqueId(), nowMillis);
        // The crossing window is recorded before boat transport is tried. If no boat takes the
        // villager, it falls through to walking with floating allowed.
        boolean waterCrossing = idleHomeWaterReturnAllowed(villager.getLocation(), targetLocation);
        if (waterCrossing) {
            idleHomeWaterCrossings.put(
                villager.getUniqueId(),
                IdleHomeLeashRules.crossingExpiryMillis(
                    nowMillis,
                    settings.building().workers().pathRefreshMillis(),
                    settings.building().boats().maxRideMillis()));
            if (handleBoatTransport(village.id(), villager, targetLocation)) {
                return;
            }
        } else {
            idleHomeWaterCrossings.remove(villager.getUniqueId());
        }
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        // Floating is allowed on a water crossing or when water routes are not avoided.
        pathfinder.setCanFloat(waterCrossing || !settings.building().workers().avoidWaterRoutes());
        pathfinder.moveTo(targetLocation, settings.building().workers().movementSpeed());
    }

    /**
     * This covers only villagers of this origin with no worker, shelter, deposit or collector
     * role, and only near an unsafe edge. It returns true only when a recovery actually moved the
     * villager. Unlike the idle leash, it records no attempt time.
     */
    private boolean recoverPassiveOriginVillagerIfStuck(VillageRecord village, Villager villager, long nowMillis) {
        if (workers.containsKey(villager.getUniqueId())
            || villagerShelters.containsKey(villager.getUniqueId())
            || inventoryDepositVillagers.containsKey(villager.getUniqueId())
            || resourceCollectors.containsKey(villager.getUniqueId())
            || villageMemory.villagerOrigin(villager).filter(village.id()::equals).isEmpty()
            || villager.isSleeping()
            || villager.isInsideVehicle()
            || villager.isLeashed()
            || villager.getTrader() != null
            || !nearUnsafePedestrianEdge(villager.getLocation())) {
            return false;
        }
        Optional<Location> target = originReturnLocation(village, villager);
        if (target.isEmpty()) {
            return false;
        }
        VillagerMovementProgressTracker.MovementProgress progress =
            observeVillagerMovementProgress(villager, target.orElseThrow(), nowMillis);
        if (!progress.stalled()) {
            return false;
        }
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
        if (finalVillagerMovementRecovery(village, villager, recoveryAttempts)) {
            return true;
        }
        return moveVillagerToNearbySafeGround(villager, 8);
    }

    private boolean nearUnsafePedestrianEdge(Location location) {
        World world = location.getWorld();
        // With no world the position is treated as unsafe, so recovery is attempted.
        if (world == null) {
            return true;
        }
        Block foot = world.getBlockAt(location);
        return !standable(foot)
            || unsafeWaterStand(foot)
            || unsafeDropNearby(foot);
    }

    private boolean idleHomeWaterCrossingActive(Villager villager, long nowMillis) {
        return IdleHomeLeashRules.crossingActive(nowMillis, idleHomeWaterCrossings.get(villager.getUniqueId()));
    }

    /**
     * A rescue is needed only when the location is unsafe, no crossing window is open, and the
     * water rescue cannot be delayed.
     */
    private boolean shouldRescueUnsafeVillager(VillageRecord village, Villager villager, long nowMillis) {
        if (!unsafeEntityLocation(villager.getLocation())) {
            return false;
        }
        if (idleHomeWaterCrossingActive(villager, nowMillis)) {
            return false;
        }
        if (canDelayUnsafeWaterRescue(village, villager, nowMillis)) {
            return false;
        }
        return true;
    }

    private boolean canDelayUnsafeWaterRescue(VillageRecord village, Villager villager, long nowMillis) {
        boolean ownedTransportPassenger = villager.isInsideVehicle() && isOwnedTransportBoat(villager.getVehicle());
        boolean waterAtVillager = waterAtVillager(villager.getLocation());
        boolean nearKnownVillageArea = nearKnownVillageArea(village.id(), villager.getLocation());
        boolean hostileNearby = hostileNearby(villager.getLocation(), settings.building().workers().hostileDetectionRadiusBlocks());
        boolean delay = IdleHomeLeashRules.canDelayUnsafeWaterRescue(
            settings.building().workers().idleHomeLeashAllowWaterCrossings(),
            waterAtVillager,
            ownedTransportPassenger,
            workers.containsKey(villager.getUniqueId()),
            nearKnownVillageArea,
            hostileNearby,
            villager.getRemainingAir(),
            villager.getMaximumAir());
        if (!delay) {
            return false;
        }
        // Boat passengers are left as they are. A swimmer who may wait gets a crossing window and
        // floating, so later checks see an active crossing and do not rescue it.
        if (!ownedTransportPassenger) {
            idleHomeWaterCrossings.put(
                villager.getUniqueId(),
                IdleHomeLeashRules.crossingExpiryMillis(
                    nowMillis,
                    settings.building().workers().pathRefreshMillis(),
                    settings.building().boats().maxRideMillis()));
            villager.getPathfinder().setCanFloat(true);
        }
        return true;
    }

    private boolean waterAtVillager(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        Block foot = world.getBlockAt(location);
        // Water at the feet or directly below both count.
        return unsafeWaterBlock(foot) || unsafeWaterBlock(foot.getRelative(BlockFace.DOWN));
    }

    private boolean nearKnownVillageArea(String villageId, Location location) {
        int radius = settings.building().workers().idleHomeLeashRadiusBlocks();
        return nearVillagePart(villageId, location, radius)
            || nearActiveProject(villageId, location, radius)
            || nearKnownWorksite(villageId, location, radius);
    }

    private boolean idleHomeWaterReturnAllowed(Location start, Location destination) {
        if (!settings.building().workers().idleHomeLeashAllowWaterCrossings()) {
            return false;
        }
        // A crossing is only considered when both ends are in the same world.
        if (start.getWorld() == null
            || destination.getWorld() == null
            || !start.getWorld().equals(destination.getWorld())) {
            return false;
        }
        boolean waterBetweenVillagerAndHome = unsafeWaterBlock(start.getBlock())
            || unsafeWaterBlock(destination.getBlock())
            || !waterRouteSamples(start, destination).isEmpty();
        // The setting was already checked above, so true is passed for it.
        return IdleHomeLeashRules.canUseWaterCrossing(true, waterBetweenVillagerAndHome);
    }

    private Optional<Location> originReturnLocation(VillageRecord village, Villager villager) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null || villager.getLocation().getWorld() == null || !villager.getLocation().getWorld().equals(world)) {
            return Optional.empty();
        }
        BlockPos current = BlockPos.fromLocation(villager.getLocation());
        // With no recorded part near the villager, the village itself serves as the target area.
        VillagePart targetPart = nearestPart(village.id(), current)
            .orElseGet(() -> VillagePart.fromVillage(village, "origin-return-fallback"));
        // The safe-ground search radius is capped at 24 blocks. If no safe spot is found, the
        // result is empty.
        Location safe = nearestSafeLocation(world, targetPart.centerX(), targetPart.centerY(), targetPart.centerZ(), Math.min(24, targetPart.radius()));
        return Optional.ofNullable(safe);
    }

    private boolean nearActiveProject(String villageId, Location location, int radius) {
        // Compared as squared distance in double to avoid a square root.
        double radiusSquared = (double) radius * radius;
        return projects(villageId).stream()
            .filter(project -> activeProjectStatus(project.status()))
            .map(this::projectCenter)
            .flatMap(Optional::stream)
            .anyMatch(center -> distanceSquared(location, center) <= radiusSquared);
    }

    /**
     * Unlike nearActiveProject, any project that is not cancelled counts here, whatever its other
     * status.
     */
    private boolean nearKnownWorksite(String villageId, Location location, int radius) {
        double radiusSquared = (double) radius * radius;
        return data.projects().values().stream()
            .filter(project -> project.villageId().equals(villageId))
            .filter(project -> project.status() != ProjectStatus.CANCELLED)
            .map(this::projectCenter)
            .flatMap(Optional::stream)
            .anyMatch(center -> distanceSquared(location, center) <= radiusSquared);
    }

    private record BuildSite(
        int originX,
        int originY,
        int originZ,
        Rotation rotation
    ) {
    }
}
