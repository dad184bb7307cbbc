/*
 * Restores a village's damaged remembered blocks in one of two ways. One way places them straight
 * away in a capped batch. The other assigns nearby adult villagers as workers who walk to each
 * target and rebuild it. Worker mode keeps one RepairJob per villager UUID in repairJobs and a
 * per-village rotation cursor, plus cooldown and blocker-status maps that steer later assignments.
 * Each worker cycle drops stale jobs, ticks the workers that already hold jobs, then gives new
 * jobs to idle workers up to the active-worker cap. A worker that cannot get close repairs
 * directly as a fallback, hands the target to another villager, or releases it with the route
 * marked blocked.
 */
package dev.thunder.minecraftplugins.villagememory;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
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
import org.bukkit.entity.Villager;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    /**
     * Source of the remembered-block map per village; directRepairFallback reads it to rebuild a
     * fresh candidate list after a fallback repair.
     */
    private VillageMemoryData data = new VillageMemoryData();
    /**
     * At most one job per villager, since the key is the villager UUID. Jobs of every village
     * share this map, which is why each lookup filters on villageId.
     */
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();
    /**
     * Per-village offset handed to RepairPlanner.rotate. It grows by one for each job assignment
     * and by the repaired count in direct mode, so later cycles start their scan at a different
     * damaged block.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();
    /**
     * Per-target time checked through WorkerSafetyRules.cooldownActive; while it is active, the
     * target is skipped in both assignment and retargeting.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    /**
     * Until-time written when a villager hands a target off; workerHandoffBlocked is then
     * consulted with the same villager and target during assignment.
     */
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    /**
     * Latest blocker reason, until-time, villager and handoff count per target;
     * handoffOrReleaseRepairWorker reads the count to decide whether another handoff is allowed.
     */
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    /**
     * Set whenever a block is actually restored.
     */
    private boolean dirty;

    /**
     * Walks the damaged list in order and stops once blocksPerCycle placements have succeeded, so
     * failures do not use up the budget. For example, with a budget of 4 and 10 damaged blocks of
     * which the first two fail, the loop goes on until four succeed or the list ends, and the
     * cursor then advances by 4.
     */
    private void repairVillageDirectly(VillageRecord village, List<RememberedBlock> damaged) {
        int repaired = 0;
        long now = System.currentTimeMillis();
        for (RememberedBlock rememberedBlock : damaged) {
            if (repaired >= plugin.settings().repair().blocksPerCycle()) {
                break;
            }
            // The resource is consumed before the placement is tried, so a failed placement must
            // hand the unit back below.
            if (blockedPathRepairTarget(rememberedBlock, now)
                || !consumeResource(village.id(), rememberedBlock.materialGroup())) {
                continue;
            }
            if (applyRememberedBlock(rememberedBlock)) {
                repaired++;
            } else {
                // The refund happens only when stock is tracked; in INFINITE mode nothing was
                // really spent.
                if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
                    addStock(village.id(), rememberedBlock.materialGroup(), 1);
                }
                // A path target that could not be placed is marked blocked, so
                // blockedPathRepairTarget skips it on later cycles.
                if (pathRepairTarget(rememberedBlock)) {
                    markBlockedPathRepairTarget(rememberedBlock.position());
                }
            }
        }
        if (repaired > 0) {
            repairCursors.merge(village.id(), repaired, Integer::sum);
            recordRepairProgress(village.id());
            audit(village.id(), null, "auto_repair", "Villagers repaired " + repaired + " block(s).");
            dirty = true;
        }
    }

    /**
     * Jobs are ticked before new ones are given out, so workers already under way keep their
     * targets and count toward the active cap first.
     */
    private void repairVillageWithWorkers(VillageRecord village, List<RememberedBlock> damaged) {
        List<Villager> workers = availableWorkers(village, damaged);
        if (workers.isEmpty()) {
            // No usable worker means every job of this village is dropped at once.
            clearVillageRepairJobs(village.id());
            return;
        }
        Set<BlockPos> damagedPositions = damagedPositions(damaged);
        Set<UUID> workerIds = new HashSet<>(workers.stream().map(Villager::getUniqueId).toList());
        int maxWorkers = Math.min(plugin.settings().repair().workers().maxActiveWorkersPerVillage(), workers.size());
        // Removes this village's jobs whose target is no longer damaged or whose villager is no
        // longer an available worker. The keys are collected with toList first, so removeRepairJob
        // does not change repairJobs while it is being streamed.
        repairJobs.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(village.id()))
            .filter(entry -> !damagedPositions.contains(entry.getValue().target())
                || !workerIds.contains(entry.getKey()))
            .map(Map.Entry::getKey)
            .toList()
            .forEach(this::removeRepairJob);
        pruneExcessRepairJobs(village.id(), maxWorkers);
        int handled = 0;
        for (Villager villager : workers) {
            RepairJob job = repairJobs.get(villager.getUniqueId());
            // A worker counts as handled when the tick reports progress, or when it still holds a
            // job afterwards. An example is one waiting out the stuck timer in fallbackOrHandoff,
            // which returns false but keeps the job.
            if (job != null
                && job.villageId().equals(village.id())
                && damagedPositions.contains(job.target())
                && (tickWorker(village, villager, job, damaged) || repairJobs.containsKey(villager.getUniqueId()))) {
                handled++;
            }
        }
        // Second pass: idle workers get jobs until handled reaches the cap. For example, with a
        // cap of 3 and two jobs ticked above, only one new worker is assigned.
        for (Villager villager : workers) {
            if (handled >= maxWorkers) {
                break;
            }
            // Skips any villager that holds a job, including one belonging to another village,
            // because repairJobs is keyed only by UUID.
            if (repairJobs.containsKey(villager.getUniqueId())) {
                continue;
            }
            RepairJob job = assignRepairJob(village, damaged, villager);
            if (job == null) {
                continue;
            }
            if (tickWorker(village, villager, job, damaged) || repairJobs.containsKey(villager.getUniqueId())) {
                handled++;
            }
        }
    }

    /**
     * Scans around up to eight parts nearest the anchor, plus one wider box centred on the anchor
     * itself. The LinkedHashMap keeps the first sighting of each UUID, so a villager found twice
     * is listed once. A missing world yields an empty list, which makes the caller clear the
     * village's jobs.
     */
    private List<Villager> availableWorkers(VillageRecord village, List<RememberedBlock> damaged) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return List.of();
        }
        BlockPos anchor = repairWorkerScanAnchor(village, damaged);
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : repairWorkerScanParts(village, anchor)) {
            // The +0.5 puts the scan centre in the middle of the block column.
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        Location targetCenter = blockCenter(anchor);
        if (targetCenter != null) {
            // The anchor scan uses the larger of the village radius and the maximum part radius,
            // so workers near a far-off target are still found.
            int targetRadius = Math.max(
                plugin.settings().detection().villageRadiusBlocks(),
                plugin.settings().detection().parts().maxPartRadiusBlocks()
            );
            scanRepairWorkers(world, targetCenter, targetRadius, village.verticalRadius())
                .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        return scannedById.values().stream()
            .filter(villager -> villager.isValid() && !villager.isDead())
            .peek(villager -> {
                if (unsafeEntityLocation(villager.getLocation())) {
                    rescueUnsafeWorker(villager, village);
                }
            })
            .filter(villager -> villager.getTrader() == null)
            .filter(villager -> villager.getLocation().getChunk().isLoaded())
            .filter(Villager::isAdult)
            .peek(villager -> reconcileLoadedRepairWorkerLock(village.id(), villager))
            .filter(villager -> repairWorkerEligible(village.id(), villager))
            .sorted(Comparator.comparingDouble((Villager villager) -> distanceSquared(villager.getLocation(), anchor))
                .thenComparing(Villager::getUniqueId))
            .toList();
    }

    private List<Villager> scanRepairWorkers(
        World world,
        Location center,
        int horizontalRadius,
        int verticalRadius
    ) {
        // The query box uses the horizontal radius on X and Z and the vertical radius on Y.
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
     * The anchor is the target of this village's oldest job (smallest assignedMillis), else the
     * first block after rotation, else the village centre. This way scans follow the
     * longest-running job.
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
        // Keeps at most eight parts of this village in the same world, ordered by squared distance
        // to the anchor.
        List<VillagePart> parts = partsFor(village.id()).stream()
            .filter(part -> part.worldName().equals(village.worldName()))
            .sorted(Comparator.comparingLong(part -> anchor.distanceSquared(part.centerX(), part.centerY(), part.centerZ())))
            .limit(8)
            .toList();
        // When no part qualifies, one synthetic part built from the village record stands in so
        // the scan still covers the village.
        return parts.isEmpty() ? List.of(VillagePart.fromVillage(village, "worker-scan-fallback")) : parts;
    }

    private double distanceSquared(Location location, BlockPos position) {
        // A location with no world, or in another world, gets MAX_VALUE, so such villagers sort
        // last.
        if (location.getWorld() == null || !location.getWorld().getName().equals(position.worldName())) {
            return Double.MAX_VALUE;
        }
        // Measured to the block centre; a villager at (10.5, 64, 10.5) and block (10, 64, 10)
        // gives 0 + 0.25 + 0 = 0.25.
        double dx = location.getX() - (position.x() + 0.5);
        double dy = location.getY() - (position.y() + 0.5);
        double dz = location.getZ() - (position.z() + 0.5);
        return dx * dx + dy * dy + dz * dz;
    }

    private Set<BlockPos> damagedPositions(List<RememberedBlock> damaged) {
        Set<BlockPos> positions = new HashSet<>();
        for (RememberedBlock block : damaged) {
            positions.add(block.position());
        }
        return positions;
    }

    private RepairJob assignRepairJob(VillageRecord village, List<RememberedBlock> damaged, Villager villager) {
        // Sleeping villagers get no job, and the caller then moves on to the next worker.
        if (villager.isSleeping()) {
            return null;
        }
        // Targets already held by this village's jobs are excluded, so two workers of one village
        // never share a target.
        Set<BlockPos> claimed = new HashSet<>(repairJobs.values().stream()
            .filter(job -> job.villageId().equals(village.id()))
            .map(RepairJob::target)
            .toList());
        List<RememberedBlock> rotated = RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0));
        long now = System.currentTimeMillis();
        // Takes the first rotated block that passes every skip rule; null means nothing is
        // assignable right now.
        for (RememberedBlock block : rotated) {
            if (claimed.contains(block.position())
                || blockedPathRepairTarget(block, now)
                || routeBlockedTarget(block.position(), now)
                || workerHandoffBlocked(villager.getUniqueId(), block.position(), now)
                || WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(block.position()))
                || survivalBlocked(villager, block.position(), false)) {
                continue;
            }
            // A fresh job starts in the WORK phase with zero path failures; assignedMillis = now
            // starts the stuck timers.
            RepairJob job = new RepairJob(
                village.id(),
                block.position(),
                BlockPos.fromLocation(villager.getLocation()),
                now,
                0,
                0,
                ScaffoldRoutePhase.WORK
            );
            repairJobs.put(villager.getUniqueId(), job);
            lockRepairWorker(village.id(), villager);
            repairFocusLocks.focus(villager);
            // Advancing the cursor by one makes the next assignment start one block further along
            // the damaged list.
            repairCursors.merge(village.id(), 1, Integer::sum);
            return job;
        }
        return null;
    }

    /**
     * Returns true while the worker is busy or has moved on to a new target; false when this tick
     * ended the job or left it waiting without progress.
     */
    private boolean tickWorker(VillageRecord village, Villager villager, RepairJob job, List<RememberedBlock> damaged) {
        // Refreshes the last known position first, so every early return below keeps it current.
        repairJobs.put(
            villager.getUniqueId(),
            new RepairJob(
                job.villageId(),
                job.target(),
                BlockPos.fromLocation(villager.getLocation()),
                job.assignedMillis(),
                job.lastPathAttemptMillis(),
                job.pathFailures(),
                job.routePhase()
            )
        );
        // A sleeping worker keeps its job but stops moving and jumping.
        if (villager.isSleeping()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            return true;
        }
        repairFocusLocks.focus(villager);
        Optional<RememberedBlock> remembered = rememberedAt(job.target()).filter(this::restorableRememberedBlock);
        // Once the target is no longer remembered, restorable or damaged, the worker switches
        // straight to another target.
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
        // A survival block means waiting: the job is kept and no path is requested.
        if (survivalBlocked(villager, job.target(), true)) {
            return true;
        }
        // Either the site action range or the plain reach distance lets the worker repair without
        // moving.
        if (repairWorkerInSiteActionRange(village, rememberedBlock, villager)) {
            return repairTargetFromWorker(village, villager, job, rememberedBlock, damaged);
        }
        if (villager.getLocation().distanceSquared(targetLocation)
            <= plugin.settings().repair().workers().reachDistanceSquared()) {
            return repairTargetFromWorker(village, villager, job, rememberedBlock, damaged);
        }
        WorkTarget workTarget = workTarget(village, rememberedBlock, villager);
        Location workLocation = workTarget == null ? null : workTarget.location();
        // With no work location to walk to, the target is treated as TARGET_BLOCKED, which can
        // trigger an immediate direct fallback.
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
            // A blocked path target is marked and the worker switches to another target at once.
            if (pathRepairTarget(rememberedBlock)) {
                markBlockedPathRepairTarget(rememberedBlock.position());
                retargetFocusedRepairWorker(village, villager, job, damaged);
                return true;
            }
            // Hostile danger only makes the worker wait; it does not feed the handoff logic.
            if (workLocationBlocker == WorkerBlockerReason.HOSTILE_DANGER) {
                return true;
            }
            return fallbackOrHandoff(village, villager, job, rememberedBlock, workLocation, now, workLocationBlocker);
        }
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        // Floating is turned off when water routes are to be avoided.
        pathfinder.setCanFloat(!plugin.settings().repair().workers().avoidWaterRoutes());
        // Jumping is on only during the CLIMB_COLUMN phase, and is reset in the other phases.
        villager.setJumping(workTarget.phase() == ScaffoldRoutePhase.CLIMB_COLUMN);
        boolean moving = pathfinder.moveTo(workLocation, movementSpeed(workTarget.phase()));
        clearFallDistanceOnSupport(villager);
        // A successful path request stamps lastPathAttemptMillis and resets pathFailures to 0.
        if (moving) {
            repairJobs.put(
                villager.getUniqueId(),
                new RepairJob(
                    job.villageId(),
                    job.target(),
                    BlockPos.fromLocation(villager.getLocation()),
                    job.assignedMillis(),
                    now,
                    0,
                    workTarget.phase()
                )
            );
            return true;
        }
        // A failed request counts the failure but keeps the previous lastPathAttemptMillis.
        int pathFailures = job.pathFailures() + 1;
        repairJobs.put(
            villager.getUniqueId(),
            new RepairJob(
                job.villageId(),
                job.target(),
                BlockPos.fromLocation(villager.getLocation()),
                job.assignedMillis(),
                job.lastPathAttemptMillis(),
                pathFailures,
                workTarget.phase()
            )
        );
        // When recordScaffoldRouteFailure reports true, forceTargetBlock skips any handoff and
        // marks the route blocked.
        if (recordScaffoldRouteFailure(village.id(), job.target(), workLocation, pathFailures)) {
            handoffOrReleaseRepairWorker(village, villager, job.target(), WorkerBlockerReason.TARGET_BLOCKED, now, true);
            return false;
        }
        return fallbackOrHandoff(village, villager, job, rememberedBlock, workLocation, now, WorkerBlockerReason.WORKER_STUCK);
    }

    /**
     * The worker stops, faces the block and swings before the resource check. Without stock it
     * returns false and keeps the same job for a later tick.
     */
    private boolean repairTargetFromWorker(
        VillageRecord village,
        Villager villager,
        RepairJob job,
        RememberedBlock rememberedBlock,
        List<RememberedBlock> damaged
    ) {
        Location targetLocation = blockCenter(rememberedBlock.position());
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        if (targetLocation != null) {
            villager.lookAt(targetLocation);
        }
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
        // Retargets whether or not the placement worked, so a worker never stays on a block it
        // just tried.
        retargetFocusedRepairWorker(village, villager, job, damaged);
        return true;
    }

    /**
     * Other workers' targets are claimed, but this villager's own target is not, so it can pick
     * the same block again if it still qualifies.
     */
    private void retargetFocusedRepairWorker(
        VillageRecord village,
        Villager villager,
        RepairJob previousJob,
        List<RememberedBlock> damaged
    ) {
        Set<BlockPos> claimed = new HashSet<>(repairJobs.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(villager.getUniqueId()))
            .map(Map.Entry::getValue)
            .filter(job -> job.villageId().equals(village.id()))
            .map(RepairJob::target)
            .toList());
        List<RememberedBlock> rotated = RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0));
        long now = System.currentTimeMillis();
        for (RememberedBlock block : rotated) {
            // Damage and restorability are checked again here because the damaged list was built
            // before this cycle's repairs, so it can still list a block just restored.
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
            repairJobs.put(
                villager.getUniqueId(),
                new RepairJob(
                    village.id(),
                    block.position(),
                    BlockPos.fromLocation(villager.getLocation()),
                    now,
                    0,
                    0,
                    ScaffoldRoutePhase.WORK
                )
            );
            lockRepairWorker(village.id(), villager);
            repairFocusLocks.focus(villager);
            repairCursors.merge(village.id(), 1, Integer::sum);
            return;
        }
        // With no candidate left, the worker's job is removed.
        removeRepairJob(villager.getUniqueId());
    }

    /**
     * Two timeouts are both measured from assignedMillis: stuckTimeoutMillis gates the direct
     * fallback and handoffStuckMillis gates handoff.
     */
    private boolean fallbackOrHandoff(
        VillageRecord village,
        Villager villager,
        RepairJob job,
        RememberedBlock rememberedBlock,
        Location workLocation,
        long now,
        WorkerBlockerReason blockerReason
    ) {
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
        if (immediateSafeDirectFallback(blockerReason)) {
            return directRepairFallback(village, villager, job, rememberedBlock);
        }
        if (!fallbackStuck && !handoffStuck) {
            // Before either timeout, the blocker is only recorded, with the expected handoff time;
            // assigned at 1000 with handoffStuckMillis 30000 gives 31000. The job is kept and
            // false is returned.
            targetBlockerStatuses.put(
                job.target(),
                new WorkerBlockerStatus(
                    blockerReason,
                    job.assignedMillis() + plugin.settings().repair().workers().handoffStuckMillis(),
                    villager.getUniqueId(),
                    handoffCount(job.target())
                )
            );
            return false;
        }
        // The fallback needs both its own timeout and the setting; a worker outside work range is
        // handed off instead.
        if (fallbackStuck && plugin.settings().repair().workers().directFallbackWhenStuck()) {
            if (!fallbackInWorkRange(villager, workLocation)) {
                return handoffOrReleaseRepairWorker(village, villager, job.target(), blockerReason, now, false);
            }
            return directRepairFallback(village, villager, job, rememberedBlock);
        }
        return handoffOrReleaseRepairWorker(village, villager, job.target(), blockerReason, now, false);
    }

    /**
     * These two reasons skip the stuck timers entirely, but only when direct fallback is enabled.
     */
    private boolean immediateSafeDirectFallback(WorkerBlockerReason blockerReason) {
        return plugin.settings().repair().workers().directFallbackWhenStuck()
            && (blockerReason == WorkerBlockerReason.UNSAFE_WORK_LOCATION
                || blockerReason == WorkerBlockerReason.TARGET_BLOCKED);
    }

    /**
     * Repairs the block without the villager reaching it. It returns false only when no resource
     * is available, and the job is kept in that case.
     */
    private boolean directRepairFallback(
        VillageRecord village,
        Villager villager,
        RepairJob job,
        RememberedBlock rememberedBlock
    ) {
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
            audit(village.id(), null, "villager_repair_fallback",
                "Stuck villager fallback repaired " + rememberedBlock.materialKey() + ".");
            dirty = true;
        } else if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
            addStock(village.id(), rememberedBlock.materialGroup(), 1);
        }
        // Retargets from a list rebuilt from data, not the caller's damaged list, so blocks
        // restored earlier in this cycle drop out.
        retargetFocusedRepairWorker(
            village,
            villager,
            job,
            workerRepairCandidates(damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()))
        );
        return true;
    }

    /**
     * Always releases the worker and returns true. A handoff is chosen unless it is forced off or
     * not allowed by the enabled flag and the per-target count.
     */
    private boolean handoffOrReleaseRepairWorker(
        VillageRecord village,
        Villager villager,
        BlockPos target,
        WorkerBlockerReason reason,
        long now,
        boolean forceTargetBlock
    ) {
        WorkerBlockerStatus previous = targetBlockerStatuses.get(target);
        int handoffs = previous == null ? 0 : previous.handoffs();
        VillageMemorySettings.WorkerRepair workers = plugin.settings().repair().workers();
        if (!forceTargetBlock
            && WorkerHandoffRules.handoffAllowed(workers.handoffEnabled(), handoffs, workers.maxHandoffsPerTarget())) {
            int nextHandoffs = WorkerHandoffRules.nextHandoffCount(handoffs, workers.maxHandoffsPerTarget());
            long until = WorkerHandoffRules.cooldownUntil(now, workers.workerHandoffCooldownMillis());
            // The cooldown is keyed by this villager and target, so only this pair is blocked from
            // reassignment until it expires.
            workerHandoffCooldowns.put(new HandoffKey(villager.getUniqueId(), target), until);
            targetBlockerStatuses.put(
                target,
                new WorkerBlockerStatus(reason, until, villager.getUniqueId(), nextHandoffs)
            );
            releaseRepairWorker(village.id(), villager.getUniqueId());
            return true;
        }
        // The recorded count is raised to at least the maximum, so the target reads as exhausted
        // for handoffs.
        markTargetRouteBlocked(target, villager.getUniqueId(), now, Math.max(handoffs, workers.maxHandoffsPerTarget()));
        releaseRepairWorker(village.id(), villager.getUniqueId());
        return true;
    }

    /**
     * Immutable; each update replaces the map entry. assignedMillis is carried over through every
     * tick, so the stuck timers run from the original assignment.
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

    /**
     * Record equality on the villager and target makes it usable as a map key for per-pair
     * cooldowns.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    /**
     * The phase controls jumping and the speed passed to moveTo.
     */
    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }
}
