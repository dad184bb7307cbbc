package dev.thunder.minecraftplugins.villagememory;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

/**
 * Assigns damaged remembered blocks to nearby adult villagers and drives each one to repair them.
 * Per-target state below is keyed by BlockPos and per-worker state by villager UUID. Each villager
 * holds at most one RepairJob.
 */
public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker repairMovementProgress =
            new VillagerMovementProgressTracker();
    /**
     * Rotation offset per village id. It grows by one on every assignment, so successive jobs
     * start the scan at different damaged blocks.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();
    /**
     * These cooldown maps store an absolute end time in epoch milliseconds, not a duration.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private boolean dirty;

    /**
     * assignedMillis is kept across retargeting, so the stuck and handoff timers count from the
     * villager's first assignment, not from when it took its current target.
     */
    private record RepairJob(
        String villageId,
        BlockPos target,
        BlockPos lastKnownPosition,
        long assignedMillis,
        long lastPathAttemptMillis,
        int pathFailures,
        ScaffoldRoutePhase routePhase
    ) {
    }

    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }


    /**
     * Returns candidates nearest-first to the scan anchor, with ties broken by UUID so the order
     * stays stable between ticks. An unloaded world yields an empty list.
     */
    private List<Villager> availableWorkers(VillageRecord village, List<RememberedBlock> damaged) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return List.of();
        }
        BlockPos anchor = repairWorkerScanAnchor(village, damaged);
        // Parts can overlap; putIfAbsent keeps each villager only once, in first-seen order.
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : repairWorkerScanParts(village, anchor)) {
            Location center = new Location(world, part.centerX() + 0.5D, part.centerY(), part.centerZ() + 0.5D);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // This second scan around the anchor reaches workers that the eight-part cap would miss.
        // Its horizontal radius is the larger of the village radius and the largest part radius.
        Location targetCenter = blockCenter(anchor);
        if (targetCenter != null) {
            int targetRadius = Math.max(
                plugin.settings().detection().villageRadiusBlocks(),
                plugin.settings().detection().parts().maxPartRadiusBlocks()
            );
            scanRepairWorkers(world, targetCenter, targetRadius, village.verticalRadius())
                .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // rescueUnsafeWorker runs between the scan and the later filters, so the trader and
        // loaded-chunk checks are repeated here against the villager as it stands after the
        // rescue.
        return scannedById.values().stream()
            .filter(villager -> villager.isValid() && !villager.isDead())
            .peek(villager -> {
                if (unsafeEntityLocation(villager.getLocation())) {
                    rescueUnsafeWorker(villager, village);
                }
            })
            // Skip villagers that are currently trading with a player.
            .filter(villager -> villager.getTrader() == null)
            // Only villagers in loaded chunks.
            .filter(villager -> villager.getLocation().getChunk().isLoaded())
            .filter(Ageable::isAdult)
            .peek(villager -> reconcileLoadedRepairWorkerLock(village.id(), villager))
            .filter(villager -> repairWorkerEligible(village.id(), villager))
            .sorted(Comparator.comparingDouble((Villager villager) -> distanceSquared(villager.getLocation(), anchor))
                .thenComparing(Entity::getUniqueId))
            .toList();
    }

    private List<Villager> scanRepairWorkers(World world, Location center, int horizontalRadius, int verticalRadius) {
        return world.getNearbyEntitiesByType(
                Villager.class,
                center,
                horizontalRadius,
                verticalRadius,
                horizontalRadius
            ).stream()
            .filter(villager -> villager.isValid() && !villager.isDead())
            .filter(villager -> villager.getTrader() == null)
            .filter(villager -> villager.getLocation().getChunk().isLoaded())
            .toList();
    }

    /**
     * Anchor preference is the oldest active job target in this village, then the first damaged
     * block at the current cursor, then the village centre.
     */
    private BlockPos repairWorkerScanAnchor(VillageRecord village, List<RememberedBlock> damaged) {
        BlockPos activeTarget = repairJobs.values().stream()
            .filter(job -> job.villageId().equals(village.id()))
            .min(Comparator.comparingLong(RepairJob::assignedMillis))
            .map(RepairJob::target)
            .orElse(null);
        if (activeTarget != null) {
            return activeTarget;
        }
        List<RememberedBlock> rotated = RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0));
        if (!rotated.isEmpty()) {
            return rotated.get(0).position();
        }
        return new BlockPos(village.worldName(), village.centerX(), village.centerY(), village.centerZ());
    }

    private List<VillagePart> repairWorkerScanParts(VillageRecord village, BlockPos anchor) {
        List<VillagePart> parts = partsFor(village.id()).stream()
            .filter(part -> part.worldName().equals(village.worldName()))
            // Scan at most the eight parts nearest to the anchor.
            .sorted(Comparator.comparingLong(part -> anchor.distanceSquared(
                part.centerX(),
                part.centerY(),
                part.centerZ()
            )))
            .limit(8)
            .toList();
        // When no part lies in the village's world, the whole village is scanned as one part.
        return parts.isEmpty()
            ? List.of(VillagePart.fromVillage(village, "worker-scan-fallback"))
            : parts;
    }

    /**
     * Measures to the block centre. Example: a villager at (10.5, 64, 3.5) and block (10, 64, 3)
     * gives 0.25. A location with no world, or in another world, returns Double.MAX_VALUE so it
     * sorts last.
     */
    private double distanceSquared(Location location, BlockPos position) {
        if (location.getWorld() == null || !location.getWorld().getName().equals(position.worldName())) {
            return Double.MAX_VALUE;
        }
        double dx = location.getX() - (position.x() + 0.5D);
        double dy = location.getY() - (position.y() + 0.5D);
        double dz = location.getZ() - (position.z() + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    private Set<BlockPos> damagedPositions(List<RememberedBlock> damaged) {
        Set<BlockPos> positions = new HashSet<>();
        damaged.forEach(block -> positions.add(block.position()));
        return positions;
    }

    /**
     * Returns null when the villager sleeps or when every damaged block is claimed, cooling down
     * or unsafe for it. Otherwise it registers the job, locks and focuses the villager, and
     * advances the cursor.
     */
    private RepairJob assignRepairJob(VillageRecord village, List<RememberedBlock> damaged, Villager villager) {
        if (villager.isSleeping()) {
            return null;
        }
        // Targets already held by any worker in this village are skipped, so no two workers share
        // a block.
        Set<BlockPos> claimed = new HashSet<>(repairJobs.values().stream()
            .filter(job -> job.villageId().equals(village.id()))
            .map(RepairJob::target)
            .toList());
        List<RememberedBlock> rotated = RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0));
        long now = System.currentTimeMillis();
        for (RememberedBlock block : rotated) {
            if (!claimed.contains(block.position())
                    && !blockedPathRepairTarget(block, now)
                    && !routeBlockedTarget(block.position(), now)
                    && !workerHandoffBlocked(villager.getUniqueId(), block.position(), now)
                    && !WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(block.position()))
                    && !survivalBlocked(villager, block.position(), false)) {
                RepairJob job = new RepairJob(
                    village.id(),
                    block.position(),
                    BlockPos.fromLocation(villager.getLocation()),
                    now,
                    0L,
                    0,
                    ScaffoldRoutePhase.WORK
                );
                repairJobs.put(villager.getUniqueId(), job);
                lockRepairWorker(village.id(), villager);
                repairFocusLocks.focus(villager);
                repairCursors.merge(village.id(), 1, Integer::sum);
                return job;
            }
        }
        return null;
    }

    private boolean tickWorker(VillageRecord village, Villager villager, RepairJob job, List<RememberedBlock> damaged) {
        // Stores the current position before any early return. The job parameter still carries the
        // previous position, which the progress check below compares against.
        repairJobs.put(villager.getUniqueId(), new RepairJob(
            job.villageId(),
            job.target(),
            BlockPos.fromLocation(villager.getLocation()),
            job.assignedMillis(),
            job.lastPathAttemptMillis(),
            job.pathFailures(),
            job.routePhase()
        ));
        // A sleeping worker keeps its job but is halted for this tick.
        if (villager.isSleeping()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            return true;
        }
        repairFocusLocks.focus(villager);
        Optional<RememberedBlock> remembered = rememberedAt(job.target()).filter(this::restorableRememberedBlock);
        // The target is forgotten, not restorable or already intact, so the worker moves on to
        // another block.
        if (remembered.isEmpty() || !blockDamaged(remembered.orElseThrow())) {
            retargetFocusedRepairWorker(village, villager, job, damaged);
            return true;
        }
        RememberedBlock rememberedBlock = remembered.orElseThrow();
        Location targetLocation = blockCenter(rememberedBlock.position());
        if (targetLocation == null) {
            removeRepairJob(villager.getUniqueId());
            return false;
        }
        long now = System.currentTimeMillis();
        // The survival check comes before both reach checks, so a worker that is survival-blocked
        // never repairs from range this tick.
        if (survivalBlocked(villager, job.target(), true)) {
            return true;
        }
        if (repairWorkerInSiteActionRange(village, rememberedBlock, villager)) {
            return repairTargetFromWorker(village, villager, job, rememberedBlock, damaged);
        }
        // Close enough to the block itself: repair it directly.
        if (villager.getLocation().distanceSquared(targetLocation)
                <= plugin.settings().repair().workers().reachDistanceSquared()) {
            return repairTargetFromWorker(village, villager, job, rememberedBlock, damaged);
        }
        WorkTarget workTarget = workTarget(village, rememberedBlock, villager);
        Location workLocation = workTarget == null ? null : workTarget.location();
        if (workLocation == null) {
            return fallbackOrHandoff(
                village,
                villager,
                job,
                rememberedBlock,
                null,
                now,
                WorkerBlockerReason.TARGET_BLOCKED
            );
        }
        WorkerBlockerReason workLocationBlocker = workLocationBlocker(villager, job.target(), workLocation);
        if (workLocationBlocker != null) {
            villager.setJumping(false);
            // A path block whose work spot is blocked goes on the blocked-path cooldown and is
            // dropped at once, with no fallback or handoff.
            if (pathRepairTarget(rememberedBlock)) {
                markBlockedPathRepairTarget(rememberedBlock.position());
                retargetFocusedRepairWorker(village, villager, job, damaged);
                return true;
            }
            if (workLocationBlocker == WorkerBlockerReason.HOSTILE_DANGER) {
                // Hostile danger: keep the job and skip any fallback repair this tick.
                return true;
            }
            return fallbackOrHandoff(village, villager, job, rememberedBlock, workLocation, now, workLocationBlocker);
        }
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        // Floating is allowed only when water routes are not avoided.
        pathfinder.setCanFloat(!plugin.settings().repair().workers().avoidWaterRoutes());
        // Jump only while climbing a scaffold column.
        villager.setJumping(workTarget.phase() == ScaffoldRoutePhase.CLIMB_COLUMN);
        boolean moving = pathfinder.moveTo(workLocation, movementSpeed(workTarget.phase()));
        clearFallDistanceOnSupport(villager);
        BlockPos currentPosition = BlockPos.fromLocation(villager.getLocation());
        boolean noPositionProgress = WorkerHandoffRules.noPositionProgress(
            now,
            job.lastPathAttemptMillis(),
            job.lastKnownPosition(),
            currentPosition,
            repairPathRefreshMillis()
        );
        // The failure count resets only when the path was accepted and the position advanced. Any
        // other tick adds one.
        int pathFailures = moving && !noPositionProgress ? 0 : job.pathFailures() + 1;
        RepairJob updated = new RepairJob(
            job.villageId(),
            job.target(),
            currentPosition,
            job.assignedMillis(),
            now,
            pathFailures,
            workTarget.phase()
        );
        repairJobs.put(villager.getUniqueId(), updated);
        // A stall reported by the progress tracker takes precedence over the checks below, even
        // when the path was accepted.
        if (observeRepairMovementProgress(villager, workLocation, now).stalled()) {
            return recoverRepairWorkerMovementStall(
                village,
                villager,
                updated,
                rememberedBlock,
                damaged,
                now
            );
        }
        if (moving && !noPositionProgress) {
            return true;
        } else {
            // The path was accepted but the position is not advancing. The worker waits until the
            // stuck timeout, measured from assignedMillis, has passed, then falls back or hands
            // off.
            if (moving) {
                if (WorkerHandoffRules.stuck(now, job.assignedMillis(), plugin.settings().repair().workers().stuckTimeoutMillis())) {
                    return fallbackOrHandoff(
                        village,
                        villager,
                        updated,
                        rememberedBlock,
                        workLocation,
                        now,
                        WorkerBlockerReason.WORKER_STUCK
                    );
                }
                return true;
            }
            // The path was rejected. When recordScaffoldRouteFailure returns true, handoff is
            // skipped and the target is route-blocked for every worker.
            if (recordScaffoldRouteFailure(village.id(), job.target(), workLocation, updated.pathFailures())) {
                handoffOrReleaseRepairWorker(village, villager, job.target(), WorkerBlockerReason.TARGET_BLOCKED, now, true);
                return false;
            }
            return fallbackOrHandoff(
                village,
                villager,
                updated,
                rememberedBlock,
                workLocation,
                now,
                WorkerBlockerReason.WORKER_STUCK
            );
        }
    }

    private VillagerMovementProgressTracker.MovementProgress observeRepairMovementProgress(
            Villager villager,
            Location target,
            long nowMillis) {
        return repairMovementProgress.observe(
            villager.getUniqueId(),
            villager.getLocation(),
            target,
            nowMillis,
            repairMovementStallWindowMillis()
        );
    }

    /**
     * The window is at least three path refresh intervals, otherwise the stuck timeout capped at
     * ten seconds. Example: a refresh of 500 ms is raised to 1000 ms, and a stuck timeout of 30000
     * ms then gives max(3000, 10000) = 10000 ms. A refresh of 5000 ms gives 15000 ms.
     */
    private long repairMovementStallWindowMillis() {
        long pathRefresh = Math.max(1000L, repairPathRefreshMillis());
        long stuckTimeout = Math.max(
            pathRefresh,
            plugin.settings().repair().workers().stuckTimeoutMillis()
        );
        return Math.max(pathRefresh * 3L, Math.min(stuckTimeout, 10_000L));
    }

    /**
     * Escalation follows the recovery count. A count of one or less retargets. A count of two
     * forces a target block and releases the worker. From three on, it first tries rescuing an
     * unsafe worker and releases it if that works; otherwise it also forces the block.
     */
    private boolean recoverRepairWorkerMovementStall(
            VillageRecord village,
            Villager villager,
            RepairJob job,
            RememberedBlock rememberedBlock,
            List<RememberedBlock> damaged,
            long now) {
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        int recoveryAttempts = repairMovementProgress.recordRecovery(villager.getUniqueId());
        if (recoveryAttempts >= 3 && rescueUnsafeWorker(villager, village)) {
            releaseRepairWorker(village.id(), villager.getUniqueId());
            return true;
        }
        if (recoveryAttempts <= 1) {
            retargetFocusedRepairWorker(village, villager, job, damaged);
            return true;
        }
        if (pathRepairTarget(rememberedBlock)) {
            markBlockedPathRepairTarget(rememberedBlock.position());
        }
        return handoffOrReleaseRepairWorker(
            village,
            villager,
            job.target(),
            WorkerBlockerReason.WORKER_STUCK,
            now,
            true
        );
    }

    /**
     * The resource is consumed before placing. If none is available, false is returned and the job
     * is left unchanged. A failed placement refunds one unit unless resources are infinite.
     */
    private boolean repairTargetFromWorker(
            VillageRecord village,
            Villager villager,
            RepairJob job,
            RememberedBlock rememberedBlock,
            List<RememberedBlock> damaged) {
        Location targetLocation = blockCenter(rememberedBlock.position());
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        if (targetLocation != null) {
            villager.lookAt(targetLocation);
        }
        // The swing happens even when no resource turns out to be available.
        villager.swingMainHand();
        if (!consumeResource(village.id(), rememberedBlock.materialGroup())) {
            return false;
        }
        if (applyRememberedBlock(rememberedBlock)) {
            recordRepairProgress(village.id());
            audit(village.id(), null, "villager_repair", "Villager repaired " + rememberedBlock.materialKey() + ".");
            dirty = true;
        } else if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
            addStock(village.id(), rememberedBlock.materialGroup(), 1);
        }
        retargetFocusedRepairWorker(village, villager, job, damaged);
        return true;
    }

    private void retargetFocusedRepairWorker(
            VillageRecord village,
            Villager villager,
            RepairJob previousJob,
            List<RememberedBlock> damaged) {
        // The worker's own job is left out of the claimed set, so it may pick its current target
        // again.
        Set<BlockPos> claimed = new HashSet<>(repairJobs.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(villager.getUniqueId()))
            .map(Map.Entry::getValue)
            .filter(job -> job.villageId().equals(village.id()))
            .map(RepairJob::target)
            .toList());
        List<RememberedBlock> rotated = RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0));
        long now = System.currentTimeMillis();
        for (RememberedBlock block : rotated) {
            // Unlike assignRepairJob, this rechecks restorability and damage, because the damaged
            // list may predate repairs made this tick.
            if (claimed.contains(block.position())
                    || !restorableRememberedBlock(block)
                    || !blockDamaged(block)
                    || blockedPathRepairTarget(block, now)
                    || routeBlockedTarget(block.position(), now)
                    || workerHandoffBlocked(villager.getUniqueId(), block.position(), now)
                    || WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(block.position()))
                    || survivalBlocked(villager, block.position(), false)) {
                continue;
            }
            repairJobs.put(villager.getUniqueId(), new RepairJob(
                village.id(),
                block.position(),
                BlockPos.fromLocation(villager.getLocation()),
                previousJob.assignedMillis(),
                0L,
                0,
                ScaffoldRoutePhase.WORK
            ));
            lockRepairWorker(village.id(), villager);
            repairFocusLocks.focus(villager);
            repairCursors.merge(village.id(), 1, Integer::sum);
            return;
        }
        // With no candidate left, the job is dropped.
        removeRepairJob(villager.getUniqueId());
    }

    /**
     * Returns false while neither timer has run out, recording the blocker and the expected
     * handoff time for the target.
     */
    private boolean fallbackOrHandoff(
            VillageRecord village,
            Villager villager,
            RepairJob job,
            RememberedBlock rememberedBlock,
            Location workLocation,
            long now,
            WorkerBlockerReason blockerReason) {
        boolean fallbackStuck = WorkerHandoffRules.stuck(
            now,
            job.assignedMillis(),
            plugin.settings().repair().workers().stuckTimeoutMillis()
        );
        boolean handoffStuck = WorkerHandoffRules.stuck(
            now,
            job.assignedMillis(),
            plugin.settings().repair().workers().handoffStuckMillis()
        );
        // With direct fallback enabled, unsafe or blocked work spots are repaired directly at
        // once. This skips both the timers and the range check.
        if (immediateSafeDirectFallback(blockerReason)) {
            return directRepairFallback(village, villager, job, rememberedBlock);
        }
        if (!fallbackStuck && !handoffStuck) {
            targetBlockerStatuses.put(job.target(), new WorkerBlockerStatus(
                blockerReason,
                job.assignedMillis() + plugin.settings().repair().workers().handoffStuckMillis(),
                villager.getUniqueId(),
                handoffCount(job.target())
            ));
            return false;
        }
        // Direct fallback after the stuck timeout still requires the worker to be within reach of
        // the work spot and on safe footing. Otherwise it hands off.
        if (fallbackStuck && plugin.settings().repair().workers().directFallbackWhenStuck()) {
            if (!fallbackInWorkRange(villager, workLocation)) {
                return handoffOrReleaseRepairWorker(village, villager, job.target(), blockerReason, now, false);
            }
            return directRepairFallback(village, villager, job, rememberedBlock);
        }
        return handoffOrReleaseRepairWorker(village, villager, job.target(), blockerReason, now, false);
    }

    /**
     * Only UNSAFE_WORK_LOCATION and TARGET_BLOCKED qualify; every other reason waits for the
     * timers.
     */
    private boolean immediateSafeDirectFallback(WorkerBlockerReason blockerReason) {
        return plugin.settings().repair().workers().directFallbackWhenStuck()
            && (blockerReason == WorkerBlockerReason.UNSAFE_WORK_LOCATION
                || blockerReason == WorkerBlockerReason.TARGET_BLOCKED);
    }

    /**
     * Look and swing happen only after a successful placement. The next target is chosen from a
     * damaged list rebuilt from stored data, not the caller's list.
     */
    private boolean directRepairFallback(
            VillageRecord village,
            Villager villager,
            RepairJob job,
            RememberedBlock rememberedBlock) {
        if (!consumeResource(village.id(), rememberedBlock.materialGroup())) {
            return false;
        }
        if (applyRememberedBlock(rememberedBlock)) {
            recordRepairProgress(village.id());
            Location targetLocation = blockCenter(rememberedBlock.position());
            if (targetLocation != null) {
                villager.lookAt(targetLocation);
            }
            villager.swingMainHand();
            audit(village.id(), null, "villager_repair_fallback", "Stuck villager fallback repaired "
                + rememberedBlock.materialKey() + ".");
            dirty = true;
        } else if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
            addStock(village.id(), rememberedBlock.materialGroup(), 1);
        }
        retargetFocusedRepairWorker(
            village,
            villager,
            job,
            workerRepairCandidates(damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()))
        );
        return true;
    }

    /**
     * Always releases the worker and returns true. A handoff puts a per-villager cooldown on this
     * target so other villagers can take it. When handoff is forced, disabled or used up, the
     * target is route-blocked for all workers instead.
     */
    private boolean handoffOrReleaseRepairWorker(
            VillageRecord village,
            Villager villager,
            BlockPos target,
            WorkerBlockerReason reason,
            long now,
            boolean forceTargetBlock) {
        WorkerBlockerStatus previous = targetBlockerStatuses.get(target);
        int handoffs = previous == null ? 0 : previous.handoffs();
        VillageMemorySettings.WorkerRepair workers = plugin.settings().repair().workers();
        if (!forceTargetBlock && WorkerHandoffRules.handoffAllowed(
            workers.handoffEnabled(),
            handoffs,
            workers.maxHandoffsPerTarget()
        )) {
            int nextHandoffs = WorkerHandoffRules.nextHandoffCount(handoffs, workers.maxHandoffsPerTarget());
            long until = WorkerHandoffRules.cooldownUntil(now, workers.workerHandoffCooldownMillis());
            workerHandoffCooldowns.put(new HandoffKey(villager.getUniqueId(), target), until);
            targetBlockerStatuses.put(target, new WorkerBlockerStatus(
                reason,
                until,
                villager.getUniqueId(),
                nextHandoffs
            ));
        } else {
            // The stored handoff count is never below maxHandoffsPerTarget here.
            markTargetRouteBlocked(target, villager.getUniqueId(), now, Math.max(handoffs, workers.maxHandoffsPerTarget()));
        }
        releaseRepairWorker(village.id(), villager.getUniqueId());
        return true;
    }

    private void markTargetRouteBlocked(BlockPos target, UUID lastWorkerId, long now, int handoffs) {
        // Route blocks reuse the length of the worker handoff cooldown.
        long until = WorkerHandoffRules.cooldownUntil(now, plugin.settings().repair().workers().workerHandoffCooldownMillis());
        targetRouteBlockedCooldowns.put(target, until);
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(
            WorkerBlockerReason.TARGET_BLOCKED,
            until,
            lastWorkerId,
            Math.max(0, handoffs)
        ));
    }

    /**
     * Returns false when there is no work spot, the spots are in different worlds, the worker is
     * out of reach, or it stands on an unsafe spot.
     */
    private boolean fallbackInWorkRange(Villager villager, Location workLocation) {
        return workLocation != null
            && villager.getLocation().getWorld() != null
            && villager.getLocation().getWorld().equals(workLocation.getWorld())
            && villager.getLocation().distanceSquared(workLocation)
                <= plugin.settings().repair().workers().reachDistanceSquared()
            && !unsafeEntityLocation(villager.getLocation());
    }

}
