package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthBlockPlacedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.Vector;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private VillageGrowthSettings settings;
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<BlockPos, Integer> targetRetryCounts = new HashMap<>();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<HostileScanKey, HostileScanResult> hostileScanCache = new HashMap<>();

    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    private record HostileScanKey(String worldName, int blockX, int blockY, int blockZ,
            int radius, boolean requireLineOfSight) {
    }

    private record HostileScanResult(boolean hostile, long createdMillis) {
    }

    private enum SurvivalBlockReason {
        NONE,
        UNSAFE_ENTITY,
        WORKER_DANGER,
        TARGET_DANGER,
        HOSTILE_DANGER
    }

    private boolean fallbackOrHandoff(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildProject project,
            BuildStep step,
            Location workLocation,
            long now,
            BuildCycleBudget budget,
            WorkerBlockerReason blockerReason) {
        boolean fallbackStuck = WorkerHandoffRules.stuck(
                now,
                assignment.assignedMillis(),
                settings.building().workers().stuckTimeoutMillis());
        boolean handoffStuck = WorkerHandoffRules.stuck(
                now,
                assignment.assignedMillis(),
                settings.building().workers().handoffStuckMillis());
        // Unsafe work locations and blocked targets try the direct placement at once, without
        // waiting for the stuck timeout, but only when the step passes the safety checks.
        if (immediateSafeDirectFallback(blockerReason) && safeDirectFallbackBuildStep(project, step)) {
            return directBuildFallback(village, villager, assignment, project, step, budget);
        }
        // The worker is not stuck yet. The blocker is recorded with the time a handoff would
        // become due, and false tells the caller the worker keeps its assignment.
        if (!fallbackStuck && !handoffStuck) {
            targetBlockerStatuses.put(assignment.target(), new WorkerBlockerStatus(
                    blockerReason,
                    assignment.assignedMillis() + settings.building().workers().handoffStuckMillis(),
                    villager.getUniqueId(),
                    handoffCount(assignment.target())));
            return false;
        }
        // A direct fallback needs the worker within reach and standing safely, and it needs a safe
        // step. Otherwise the worker is handed off or released.
        if (fallbackStuck && settings.building().workers().directFallbackWhenStuck()) {
            if (!fallbackInWorkRange(villager, workLocation)) {
                return handoffOrReleaseWorker(village, villager, assignment, blockerReason, now, false);
            }
            if (!safeDirectFallbackBuildStep(project, step)) {
                return handoffOrReleaseWorker(village, villager, assignment, blockerReason, now, false);
            }
            return directBuildFallback(village, villager, assignment, project, step, budget);
        }
        return handoffOrReleaseWorker(village, villager, assignment, blockerReason, now, false);
    }

    private boolean immediateSafeDirectFallback(WorkerBlockerReason blockerReason) {
        return settings.building().workers().directFallbackWhenStuck()
                && (blockerReason == WorkerBlockerReason.UNSAFE_WORK_LOCATION
                || blockerReason == WorkerBlockerReason.TARGET_BLOCKED);
    }

    private boolean directBuildFallback(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildProject project,
            BuildStep step,
            BuildCycleBudget budget) {
        // A resource shortage moves the worker to another target. A budget shortage does not, so
        // the same step is tried in a later cycle. Both count as handled.
        if (!resourceAvailableForStep(project, step, villager.getUniqueId())) {
            setWorkerAssignmentDiagnostic(village.id(), project.id(), resourceShortageDiagnostic(project), null);
            retargetFocusedWorker(village, villager, assignment, project);
            return true;
        }
        if (!placementBudgetAvailable(budget)) {
            setWorkerAssignmentDiagnostic(village.id(), project.id(), "cycle-budget-yield", null);
            return true;
        }
        Location targetLocation = blockCenter(step.position());
        if (targetLocation != null) {
            villager.lookAt(targetLocation);
        }
        villager.swingMainHand();
        // A fresh timestamp is taken here. The caller's time is not passed in, so watch records
        // use the actual attempt time.
        long now = System.currentTimeMillis();
        updateWorkerWatchPlacement(villager.getUniqueId(), now, "fallback-attempt");
        if (placeStep(project.villageId(), project.id(), step)) {
            updateWorkerWatchPlacement(villager.getUniqueId(), now, "fallback-placed");
            setWorkerAssignmentDiagnostic(village.id(), project.id(), "direct-fallback-placed", null);
            // A successful placement resets the retry count and skip window for this position.
            // Blocker status and route-blocked cooldowns are left as they are.
            clearTargetRetry(step.position());
            plugin.getServer().getPluginManager().callEvent(
                    new VillageGrowthBlockPlacedEvent(project.id(), village.id(), step.position(), step.materialKey()));
            advanceProject(project, step);
        } else {
            updateWorkerWatchPlacement(villager.getUniqueId(), now, "fallback-failed");
            setWorkerAssignmentDiagnostic(village.id(), project.id(), "fallback-rejected", null);
            // Any rejected placement is recorded as TARGET_BLOCKED, whatever the original blocker
            // reason was.
            recordTargetFailure(step.position(), villager.getUniqueId(), WorkerBlockerReason.TARGET_BLOCKED, now);
        }
        // The worker is retargeted after both success and failure.
        retargetFocusedWorker(village, villager, assignment, project);
        return true;
    }

    private boolean recoverStalledWorkerTarget(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildProject project,
            BuildStep step,
            long now,
            BuildCycleBudget budget,
            WorkerBlockerReason reason) {
        if (safeDirectFallbackBuildStep(project, step)) {
            return directBuildFallback(village, villager, assignment, project, step, budget);
        }
        setWorkerAssignmentDiagnostic(village.id(), project.id(), "fallback-rejected", null);
        // Once the retry limit is reached, the handoff is skipped and the target is marked
        // route-blocked.
        boolean retryLimitReached = recordTargetFailure(step.position(), villager.getUniqueId(), reason, now);
        return handoffOrReleaseWorker(village, villager, assignment, reason, now, retryLimitReached);
    }

    private boolean recoverWorkerMovementStall(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            long now) {
        // Pathfinding and jumping are stopped before counting, so the recovery starts from rest.
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
        if (finalVillagerMovementRecovery(village, villager, recoveryAttempts)) {
            releaseProjectWorker(assignment.projectId(), villager.getUniqueId());
            return true;
        }
        // Only the first recovery attempt tries to move the villager onto safe ground within 8
        // blocks. From the second attempt on, the target is blocked instead of handed off.
        if (recoveryAttempts == 1 && moveVillagerToNearbySafeGround(villager, 8)) {
            return true;
        }
        return handoffOrReleaseWorker(
                village,
                villager,
                assignment,
                WorkerBlockerReason.WORKER_STUCK,
                now,
                recoveryAttempts >= 2);
    }

    private boolean safeDirectFallbackBuildStep(BuildProject project, BuildStep step) {
        Optional<Material> material = MaterialKeys.material(step.materialKey());
        // orElseThrow cannot throw here, because isEmpty is checked first. Air, water and lava are
        // never placed directly.
        if (material.isEmpty() || material.orElseThrow().isAir() || material.orElseThrow() == Material.WATER
                || material.orElseThrow() == Material.LAVA) {
            return false;
        }
        return buildableProjectStatus(project.status())
                && project.steps().contains(step)
                && physicalBuildStep(step)
                && canPlaceStep(step);
    }

    private boolean recordTargetFailure(BlockPos target, UUID villagerId, WorkerBlockerReason reason, long now) {
        // merge starts an absent count at 1 and adds 1 on each later failure.
        int retries = targetRetryCounts.merge(target, 1, Integer::sum);
        if (!WorkerHandoffRules.retryLimitReached(
                retries,
                settings.building().workers().maxTargetRetriesBeforeSkip())) {
            return false;
        }
        long until = WorkerHandoffRules.cooldownUntil(
                now,
                settings.building().workers().workerHandoffCooldownMillis());
        targetRetrySkipUntil.put(target, until);
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(reason, until, villagerId, retries));
        return true;
    }

    private void clearTargetRetry(BlockPos target) {
        targetRetryCounts.remove(target);
        targetRetrySkipUntil.remove(target);
    }

    private boolean handoffOrReleaseWorker(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            WorkerBlockerReason reason,
            long now,
            boolean forceTargetBlock) {
        WorkerBlockerStatus previous = targetBlockerStatuses.get(assignment.target());
        int handoffs = previous == null ? 0 : previous.handoffs();
        VillageGrowthSettings.Workers workerSettings = settings.building().workers();
        // The handoff path keys its cooldown by villager and target together. Both paths release
        // the worker and return true.
        if (!forceTargetBlock
                && WorkerHandoffRules.handoffAllowed(
                workerSettings.handoffEnabled(),
                handoffs,
                workerSettings.maxHandoffsPerTarget())) {
            int nextHandoffs = WorkerHandoffRules.nextHandoffCount(
                    handoffs,
                    workerSettings.maxHandoffsPerTarget());
            long until = WorkerHandoffRules.cooldownUntil(
                    now,
                    workerSettings.workerHandoffCooldownMillis());
            workerHandoffCooldowns.put(new HandoffKey(villager.getUniqueId(), assignment.target()), until);
            targetBlockerStatuses.put(assignment.target(), new WorkerBlockerStatus(
                    reason,
                    until,
                    villager.getUniqueId(),
                    nextHandoffs));
            releaseProjectWorker(assignment.projectId(), villager.getUniqueId());
            return true;
        }
        // The recorded handoff count is at least the configured maximum, so the status shows
        // handoffs as used up.
        markTargetRouteBlocked(assignment.target(), villager.getUniqueId(), now, Math.max(handoffs, workerSettings.maxHandoffsPerTarget()));
        releaseProjectWorker(assignment.projectId(), villager.getUniqueId());
        return true;
    }

    private void markTargetRouteBlocked(BlockPos target, UUID lastWorkerId, long now, int handoffs) {
        long until = WorkerHandoffRules.cooldownUntil(
                now,
                settings.building().workers().workerHandoffCooldownMillis());
        targetRouteBlockedCooldowns.put(target, until);
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(
                WorkerBlockerReason.TARGET_BLOCKED,
                until,
                lastWorkerId,
                Math.max(0, handoffs)));
    }

    private boolean fallbackInWorkRange(Villager villager, Location workLocation) {
        // The world is checked for null before the equals call. Squared distance is compared
        // against a squared reach, which avoids a square root.
        return workLocation != null
                && villager.getLocation().getWorld() != null
                && villager.getLocation().getWorld().equals(workLocation.getWorld())
                && villager.getLocation().distanceSquared(workLocation)
                <= settings.building().workers().reachDistanceSquared()
                && !unsafeEntityLocation(villager.getLocation());
    }

    private boolean survivalBlocked(Villager villager, BlockPos target, boolean stopPathfinding) {
        return survivalBlockReason(villager, target, stopPathfinding) != SurvivalBlockReason.NONE;
    }

    /**
     * The checks run in order: unsafe footing, the worker danger cooldown, the target danger
     * cooldown, then a fresh hostile scan. The first match wins. The stopPathfinding flag only
     * controls halting the pathfinder; danger cooldowns are recorded either way.
     */
    private SurvivalBlockReason survivalBlockReason(Villager villager, BlockPos target, boolean stopPathfinding) {
        if (!settings.building().workers().survivalFirst()) {
            return SurvivalBlockReason.NONE;
        }
        long now = System.currentTimeMillis();
        if (unsafeEntityLocation(villager.getLocation())) {
            // An unsafe position blocks work only when the rescue fails.
            if (!rescueUnsafeWorker(villager)) {
                markWorkerDanger(villager, now);
                if (stopPathfinding) {
                    villager.getPathfinder().stopPathfinding();
                }
                return SurvivalBlockReason.UNSAFE_ENTITY;
            }
        }
        Location targetLocation = blockCenter(target);
        if (WorkerSafetyRules.cooldownActive(now, workerDangerCooldowns.get(villager.getUniqueId()))) {
            if (hostileNearby(villager.getLocation(), settings.building().workers().hostileDetectionRadiusBlocks())) {
                if (stopPathfinding) {
                    villager.getPathfinder().stopPathfinding();
                }
                return SurvivalBlockReason.WORKER_DANGER;
            }
            // When no hostile is near anymore, the cooldown is dropped early instead of waiting
            // for it to expire.
            workerDangerCooldowns.remove(villager.getUniqueId());
        }
        if (WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(target))) {
            if (targetLocation != null
                    && hostileNearby(targetLocation,
                    settings.building().workers().targetHostileRadiusBlocks())) {
                if (stopPathfinding) {
                    villager.getPathfinder().stopPathfinding();
                }
                return SurvivalBlockReason.TARGET_DANGER;
            }
            targetDangerCooldowns.remove(target);
        }
        if (hostileNearby(villager.getLocation(), settings.building().workers().hostileDetectionRadiusBlocks())
                || (targetLocation != null
                && hostileNearby(targetLocation, settings.building().workers().targetHostileRadiusBlocks()))) {
            // A fresh hostile marks both the worker and the target as dangerous, with one shared
            // expiry time.
            markDanger(villager, target, now);
            if (stopPathfinding) {
                villager.getPathfinder().stopPathfinding();
            }
            return SurvivalBlockReason.HOSTILE_DANGER;
        }
        return SurvivalBlockReason.NONE;
    }

    private WorkerBlockerReason workLocationBlocker(Villager villager, BlockPos target, Location workLocation) {
        // With survival-first off, hostiles are ignored and only unsafe footing blocks the work
        // location. A null result means there is no blocker.
        if (!settings.building().workers().survivalFirst()) {
            if (unsafeWorkLocation(workLocation)) {
                villager.getPathfinder().stopPathfinding();
                villager.setJumping(false);
                return WorkerBlockerReason.UNSAFE_WORK_LOCATION;
            }
            return null;
        }
        if (hostileNearby(workLocation, settings.building().workers().targetHostileRadiusBlocks())) {
            markDanger(villager, target, System.currentTimeMillis());
            villager.getPathfinder().stopPathfinding();
            return WorkerBlockerReason.HOSTILE_DANGER;
        }
        if (unsafeWorkLocation(workLocation)) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            return WorkerBlockerReason.UNSAFE_WORK_LOCATION;
        }
        return null;
    }

    private double movementSpeed(ScaffoldRoutePhase phase) {
        return phase == ScaffoldRoutePhase.CLIMB_COLUMN
                ? settings.building().workers().scaffoldClimbSpeed()
                : settings.building().workers().worksiteSpeed();
    }

    private void markDanger(Villager villager, BlockPos target, long now) {
        long until = now + settings.building().workers().dangerCooldownMillis();
        workerDangerCooldowns.put(villager.getUniqueId(), until);
        targetDangerCooldowns.put(target, until);
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(
                WorkerBlockerReason.HOSTILE_DANGER,
                until,
                villager.getUniqueId(),
                handoffCount(target)));
    }

    private void markWorkerDanger(Villager villager, long now) {
        workerDangerCooldowns.put(villager.getUniqueId(), now + settings.building().workers().dangerCooldownMillis());
    }

    private boolean hostileNearby(Location location, int radius) {
        return hostileNearby(location, radius, settings.building().safety().requireHostileLineOfSight());
    }

    private boolean shelterHostileNearby(Location location, int radius) {
        return hostileNearby(location, radius, settings.building().safety().requireHostileLineOfSight());
    }

    private boolean hostileNearby(Location location, int radius, boolean requireLineOfSight) {
        // A radius of zero or less turns scanning off. It returns false without writing to the
        // cache.
        if (location.getWorld() == null || radius <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The key uses block coordinates, so two points in the same block share one result. For
        // example, x 10.2 and x 10.9 both map to block 10.
        HostileScanKey key = new HostileScanKey(
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                radius,
                requireLineOfSight);
        // Scan results are reused for up to one second per block position and radius.
        HostileScanResult cached = hostileScanCache.get(key);
        if (cached != null && now - cached.createdMillis() <= 1_000L) {
            return cached.hostile();
        }
        // getNearbyEntities searches a box, not a sphere. With radius 8 it spans 16 blocks per
        // axis, so a hostile in a corner can be about 13.9 blocks away and still count.
        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (configuredHostile(entity)
                    && VillagerSafetyRules.hostileDanger(
                    true,
                    requireLineOfSight,
                    hasHostileLineOfSight(location, entity))) {
                hostileScanCache.put(key, new HostileScanResult(true, now));
                return true;
            }
        }
        hostileScanCache.put(key, new HostileScanResult(false, now));
        return false;
    }

    private boolean hasHostileLineOfSight(Location source, Entity hostile) {
        if (!sameWorld(source, hostile.getLocation())) {
            return false;
        }
        // The ray starts one block above the scanned point and aims at the hostile's mid-height,
        // but never lower than 0.5. For example, a height of 1.95 gives 0.975.
        Location start = source.clone().add(0.0D, 1.0D, 0.0D);
        Location end = hostile.getLocation().clone().add(
                0.0D,
                Math.max(0.5D, hostile.getHeight() * 0.5D),
                0.0D);
        Vector direction = end.toVector().subtract(start.toVector());
        double distance = direction.length();
        // When the two points almost coincide, the hostile counts as visible. This also avoids
        // normalizing a near-zero vector below.
        if (distance <= 0.01D) {
            return true;
        }
        // A null ray trace means no block was hit, so the hostile is in sight. Fluids never block
        // the ray, and passable blocks are ignored.
        return source.getWorld() != null && source.getWorld().rayTraceBlocks(
                start,
                direction.normalize(),
                distance,
                FluidCollisionMode.NEVER,
                true) == null;
    }

    private void pruneHostileScanCache() {
        // Lookups already ignore entries older than one second, so this two-second cutoff only
        // bounds memory. Every distinct block position and radius adds an entry.
        long cutoff = System.currentTimeMillis() - 2_000L;
        hostileScanCache.entrySet().removeIf(entry -> entry.getValue().createdMillis() < cutoff);
    }

    private boolean configuredHostile(Entity entity) {
        if (!entity.isValid() || entity.isDead()) {
            return false;
        }
        // Endermen count only while they have a target, or when their type is listed as an extra
        // hostile. Invalid or dead entities never count.
        if (entity instanceof Enderman enderman) {
            return enderman.getTarget() != null
                    || settings.building().workers().extraHostileEntityTypes().contains(entity.getType());
        }
        return entity instanceof Enemy
                || entity instanceof Raider
                || settings.building().workers().extraHostileEntityTypes().contains(entity.getType());
    }

    @Override
    public boolean shouldCancelHostileSpawn(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        Location location = entity.getLocation();
        World world = location.getWorld();
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        // Spawns are never cancelled in a blocked world or when the world is missing.
        if (world == null || blockedWorld(world.getName())) {
            return false;
        }
        return VillageSpawnProtectionRules.blocksHostileSpawn(
                safety.hostileSpawnProtectionEnabled(),
                configuredHostile(entity),
                protectedSpawnProtectionAreaNear(
                        location,
                        safety.hostileSpawnProtectionRadiusBlocks(),
                        safety.hostileSpawnProtectionVerticalRadiusBlocks()),
                reason == null ? null : reason.name());
    }

    public boolean shouldBlockHostileVillagerAttack(Entity entity, Villager villager) {
        World world = villager.getWorld();
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        if (blockedWorld(world.getName())) {
            return false;
        }
        return VillageSpawnProtectionRules.blocksHostileVillagerAttack(
                safety.hostileSpawnProtectionEnabled(),
                configuredHostile(entity),
                villager.isValid() && !villager.isDead() && protectedVillageVillager(villager));
    }

    public void handleBlockedHostileVillagerAttack(Entity entity, Villager villager) {
        // The mob's target is cleared even when the removal rules decline to remove it.
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
        }
        removeProtectedVillageHostile(entity, villager);
    }

    public boolean removeProtectedVillageHostile(Entity entity, Villager villager) {
        if (!villager.isValid() || villager.isDead() || !protectedVillageVillager(villager)) {
            return false;
        }
        return removeProtectedVillageHostile(entity, villager.getLocation(), true);
    }

    private int removeHostilesNearProtectedVillager(
            Villager villager,
            VillageGrowthSettings.VillagerSafety safety,
            int limit) {
        if (!safety.hostileSpawnProtectionEnabled()
                || limit <= 0
                || !villager.isValid()
                || villager.isDead()
                || !protectedVillageVillager(villager)) {
            return 0;
        }
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null || blockedWorld(world.getName())) {
            return 0;
        }
        int removed = 0;
        // The search box uses the horizontal radius on x and z and the vertical radius on y. The
        // limit is checked before each removal, so the count never exceeds it.
        for (Entity entity : world.getNearbyEntities(
                location,
                safety.hostileSpawnProtectionRadiusBlocks(),
                safety.hostileSpawnProtectionVerticalRadiusBlocks(),
                safety.hostileSpawnProtectionRadiusBlocks())) {
            if (removed >= limit) {
                break;
            }
            if (removeProtectedVillageHostile(entity, location, true)) {
                removed++;
            }
        }
        return removed;
    }

    private int removeHostilesNearProtectedWorksites(
            VillageRecord village,
            VillageGrowthSettings.VillagerSafety safety,
            int limit) {
        if (!safety.hostileSpawnProtectionEnabled() || limit <= 0) {
            return 0;
        }
        int removed = 0;
        for (BuildProject project : projects(village.id())) {
            if (removed >= limit) {
                break;
            }
            if (!buildableProjectStatus(project.status())) {
                continue;
            }
            Optional<Location> center = projectCenter(project);
            if (center.isEmpty()) {
                continue;
            }
            // Only the remaining budget is passed on, so the total across all projects stays
            // within the limit.
            removed += removeHostilesNearProtectedLocation(center.orElseThrow(), safety, limit - removed);
        }
        return removed;
    }

    private int removeHostilesNearProtectedLocation(
            Location location,
            VillageGrowthSettings.VillagerSafety safety,
            int limit) {
        World world = location.getWorld();
        if (world == null || blockedWorld(world.getName()) || limit <= 0) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getNearbyEntities(
                location,
                safety.hostileSpawnProtectionRadiusBlocks(),
                safety.hostileSpawnProtectionVerticalRadiusBlocks(),
                safety.hostileSpawnProtectionRadiusBlocks())) {
            if (removed >= limit) {
                break;
            }
            if (removeProtectedVillageHostile(entity, location, true)) {
                removed++;
            }
        }
        return removed;
    }

    private boolean removeProtectedVillageHostile(Entity entity, Location protectedLocation, boolean nearProtectedArea) {
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        if (protectedLocation.getWorld() == null || blockedWorld(protectedLocation.getWorld().getName())) {
            return false;
        }
        if (!withinHostileSpawnProtection(entity.getLocation(), protectedLocation, safety)) {
            return false;
        }
        // The removal rules receive whether the entity has a custom name or scoreboard tags, and
        // its spawn reason name, or null when there is none.
        if (!VillageSpawnProtectionRules.removesExistingHostile(
                safety.hostileSpawnProtectionEnabled(),
                configuredHostile(entity),
                nearProtectedArea,
                entity.customName() != null,
                !entity.getScoreboardTags().isEmpty(),
                entity.getEntitySpawnReason() == null ? null : entity.getEntitySpawnReason().name())) {
            return false;
        }
        // entity.remove() drops the hostile from the world. The cache is cleared so that no cached
        // "hostile" result keeps pointing at a mob that is gone, which could last up to a second.
        entity.remove();
        hostileScanCache.clear();
        return true;
    }

    private boolean withinHostileSpawnProtection(
            Location entityLocation,
            Location protectedLocation,
            VillageGrowthSettings.VillagerSafety safety) {
        return withinProtectionRadius(
                entityLocation,
                protectedLocation,
                safety.hostileSpawnProtectionRadiusBlocks(),
                safety.hostileSpawnProtectionVerticalRadiusBlocks());
    }

}
