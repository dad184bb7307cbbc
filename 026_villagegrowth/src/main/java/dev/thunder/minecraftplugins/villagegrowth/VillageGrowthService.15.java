package dev.thunder.minecraftplugins.villagegrowth;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;

    private VillageGrowthSettings settings;

    private VillageGrowthData data = new VillageGrowthData();

    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();

    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();

    private final VillagerFocusLocks workerFocusLocks = new VillagerFocusLocks();

    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();

    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();

    private final Map<UUID, String> villagerWorksites = new HashMap<>();

    private final Map<String, BlockPos> worksiteAnchors = new HashMap<>();

    private boolean dirty;

    private enum SurvivalBlockReason {
        NONE,
        UNSAFE_ENTITY,
        WORKER_DANGER,
        TARGET_DANGER,
        HOSTILE_DANGER
    }

    /**
     * A blocked selection has a null villager and carries the rejection reason.
     */
    private record WorkerSelection(Villager villager, WorkerAssignmentDiagnostics diagnostics) {

        private static WorkerSelection selected(Villager villager) {
            return new WorkerSelection(villager, WorkerAssignmentDiagnostics.NONE);
        }

        private static WorkerSelection blocked(String reason) {
            return new WorkerSelection(null, WorkerAssignmentDiagnostics.blocked(reason));
        }
    }

    /**
     * A blocked result has a null assignment and carries the reason.
     */
    private record WorkerAssignmentResult(WorkerAssignment assignment, WorkerAssignmentDiagnostics diagnostics) {

        private static WorkerAssignmentResult assigned(WorkerAssignment assignment) {
            return new WorkerAssignmentResult(assignment, WorkerAssignmentDiagnostics.NONE);
        }

        private static WorkerAssignmentResult blocked(String reason) {
            return new WorkerAssignmentResult(null, WorkerAssignmentDiagnostics.blocked(reason));
        }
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

    /**
     * Remaining slots per role. A missing role counts as zero, and tryUse never lowers a count
     * below zero.
     */
    private static final class RoleBudget {

        private final EnumMap<WorkerRole, Integer> remaining;

        private RoleBudget(EnumMap<WorkerRole, Integer> remaining) {
            this.remaining = remaining;
        }

        private boolean canUse(WorkerRole role) {
            return remaining.getOrDefault(role, 0) > 0;
        }

        private boolean tryUse(WorkerRole role) {
            int count = remaining.getOrDefault(role, 0);
            if (count <= 0) {
                return false;
            }
            remaining.put(role, count - 1);
            return true;
        }
    }

    private List<VillagePart> workerScanParts(VillageRecord village, BuildProject focusedProject) {
        BlockPos anchor = focusedProject == null
                ? new BlockPos(village.worldName(), village.centerX(), village.centerY(), village.centerZ())
                : projectBuildAnchor(focusedProject);
        // The village's parts in its own world are sorted by squared distance to the anchor, and
        // at most the 8 nearest are kept. The anchor is the focused project's build anchor, or the
        // village center when no project is focused.
        List<VillagePart> parts = villageMemory.villageParts(village.id()).stream()
                .filter(part -> part.worldName().equals(village.worldName()))
                .sorted(Comparator.comparingLong(part -> anchor.distanceSquared(
                        part.centerX(),
                        part.centerY(),
                        part.centerZ())))
                .limit(8L)
                .toList();
        // Returns a single part built from the village itself when none lie in the village's
        // world.
        return parts.isEmpty() ? List.of(VillagePart.fromVillage(village, "worker-scan-fallback")) : parts;
    }

    private boolean nearVillagePart(String villageId, Location location, int extraRadius) {
        if (location.getWorld() == null) {
            return false;
        }
        String worldName = location.getWorld().getName();
        int extra = Math.max(0, extraRadius);
        for (VillagePart part : villageMemory.villageParts(villageId)) {
            if (!part.worldName().equals(worldName)) {
                continue;
            }
            // The long casts keep the squared distances from overflowing int at large block
            // coordinates. The test is a cylinder: a circle in X/Z with radius plus extra, and a
            // vertical band of verticalRadius plus extra. A negative extraRadius is clamped to 0.
            long dx = (long) location.getBlockX() - part.centerX();
            long dz = (long) location.getBlockZ() - part.centerZ();
            long radius = (long) part.radius() + extra;
            if (Math.abs(location.getBlockY() - part.centerY()) <= part.verticalRadius() + extra
                    && dx * dx + dz * dz <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    private double distanceSquaredToVillagePart(VillageRecord village, Location location) {
        if (location.getWorld() == null) {
            return Double.MAX_VALUE;
        }
        String worldName = location.getWorld().getName();
        double nearest = Double.MAX_VALUE;
        for (VillagePart part : villageMemory.villageParts(village.id())) {
            if (!part.worldName().equals(worldName)) {
                continue;
            }
            // Part centers are block coordinates; adding 0.5 measures to the middle of the block.
            double dx = location.getX() - (part.centerX() + 0.5);
            double dy = location.getY() - (part.centerY() + 0.5);
            double dz = location.getZ() - (part.centerZ() + 0.5);
            nearest = Math.min(nearest, dx * dx + dy * dy + dz * dz);
        }
        // nearest stays at Double.MAX_VALUE only when no part shares the location's world.
        if (nearest < Double.MAX_VALUE) {
            return nearest;
        }
        // No part in this world: fall back to the village center.
        Location center = new Location(
                location.getWorld(),
                village.centerX() + 0.5,
                village.centerY() + 0.5,
                village.centerZ() + 0.5);
        return distanceSquared(location, center);
    }

    private WorkerAssignmentResult assignWorker(
            VillageRecord village,
            BuildProject project,
            WorkerRole role,
            Villager villager,
            BuildCycleBudget budget
    ) {
        // A sleeping villager is refused before its depositor and collector state is touched.
        if (villager.isSleeping()) {
            return WorkerAssignmentResult.blocked("worker-sleeping");
        }
        // Depositor and collector state is cleared before any survival check. A villager refused
        // below as survival-blocked has therefore still lost those roles.
        prepareVillagerForConstruction(villager.getUniqueId());
        // A scout targets the project anchor directly. It uses no build step and no cycle budget,
        // and its worksite is always the project id.
        if (role == WorkerRole.SCOUT) {
            BlockPos scoutTarget = projectAnchor(project);
            if (survivalBlocked(villager, scoutTarget, false)) {
                return WorkerAssignmentResult.blocked("survival-blocked");
            }
            WorkerAssignment assignment = new WorkerAssignment(
                    village.id(),
                    project.id(),
                    role,
                    scoutTarget,
                    BlockPos.fromLocation(villager.getLocation()),
                    System.currentTimeMillis(),
                    0L,
                    0,
                    ScaffoldRoutePhase.WORK);
            workers.put(villager.getUniqueId(), assignment);
            workerProgressWatches.put(
                    villager.getUniqueId(),
                    WorkerProgressWatch.create(
                            project,
                            scoutTarget,
                            assignment.assignedMillis(),
                            projectProgressSnapshot(project)));
            lockProjectWorker(village.id(), project.id(), villager);
            workerFocusLocks.focus(villager);
            villagerWorksites.put(villager.getUniqueId(), project.id());
            worksiteAnchors.put(project.id(), scoutTarget);
            return WorkerAssignmentResult.assigned(assignment);
        }
        // Targets held by any worker in this village are excluded, so two workers in one village
        // never get the same block.
        Set<BlockPos> claimed = workers.values().stream()
                .filter(existing -> existing.villageId().equals(village.id()))
                .map(WorkerAssignment::target)
                .collect(Collectors.toSet());
        Optional<BuildStep> step = nextStep(project, claimed, villager.getUniqueId(), budget);
        if (step.isEmpty()) {
            // Completion is attempted only while the cycle budget allows. When the budget is
            // spent, the reason is "cycle-budget-yield" even if the project might be finished.
            if (budget.canContinue() && completeProjectIfReady(project)) {
                return WorkerAssignmentResult.blocked("project-complete");
            }
            return WorkerAssignmentResult.blocked(budget.canContinue()
                    ? resourceShortageDiagnostic(project)
                    : "cycle-budget-yield");
        }
        if (survivalBlocked(villager, step.orElseThrow().position(), false)) {
            return WorkerAssignmentResult.blocked("survival-blocked");
        }
        // The first real assignment promotes a QUEUED project to ACTIVE. The identity check is
        // true only then, because the ternary otherwise returns the same instance.
        BuildProject active = project.status() == ProjectStatus.QUEUED
                ? project.withStatus(ProjectStatus.ACTIVE, System.currentTimeMillis())
                : project;
        if (active != project) {
            data.projects().put(active.id(), active);
            registerProjectVillagePart(active, false);
            invalidateProjectRuntime(active.id());
            queueProjectMaintenance(active.id());
        }
        WorkerAssignment assignment = new WorkerAssignment(
                village.id(),
                active.id(),
                role,
                step.orElseThrow().position(),
                BlockPos.fromLocation(villager.getLocation()),
                System.currentTimeMillis(),
                0L,
                0,
                ScaffoldRoutePhase.WORK);
        workers.put(villager.getUniqueId(), assignment);
        workerProgressWatches.put(
                villager.getUniqueId(),
                WorkerProgressWatch.create(
                        active,
                        step.orElseThrow().position(),
                        assignment.assignedMillis(),
                        projectProgressSnapshot(active)));
        lockProjectWorker(village.id(), active.id(), villager);
        workerFocusLocks.focus(villager);
        // The worksite key is the project id for remote projects and the village id for local
        // ones. Only remote projects record a worksite anchor.
        villagerWorksites.put(villager.getUniqueId(), remoteProject(village, active) ? active.id() : village.id());
        if (remoteProject(village, active)) {
            worksiteAnchors.put(active.id(), projectAnchor(active));
        }
        return WorkerAssignmentResult.assigned(assignment);
    }

    private void prepareVillagerForConstruction(UUID villagerId) {
        clearInventoryDepositor(villagerId);
        clearResourceCollector(villagerId);
    }

    private boolean tickAssignment(
            VillageRecord village,
            Villager villager,
            WorkerAssignment assignment,
            BuildCycleBudget budget
    ) {
        // The last known position is refreshed on every tick, including while asleep.
        workers.put(villager.getUniqueId(), assignment.withLastKnownPosition(BlockPos.fromLocation(villager.getLocation())));
        // A sleeping worker keeps its assignment; movement is only halted.
        if (villager.isSleeping()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            return true;
        }
        workerFocusLocks.focus(villager);
        if (assignment.role() == WorkerRole.SCOUT) {
            return tickScout(village, villager, assignment);
        }
        return tickWorker(village, villager, assignment, budget);
    }

    private WorkerSelection selectWorker(
            VillageRecord village,
            BuildProject project,
            WorkerRole role,
            VillageWorkerCensus census,
            Set<UUID> handled
    ) {
        // Scouts are measured against the project anchor and builders against the build anchor,
        // both for sorting and for the survival check.
        BlockPos target = role == WorkerRole.SCOUT ? projectAnchor(project) : projectBuildAnchor(project);
        // Candidates are ordered by worksite preference, then worker preference, then distance to
        // the target. The UUID breaks ties so the order is deterministic.
        List<Villager> candidates = census.growthCandidates().stream()
                .filter(candidate -> !handled.contains(candidate.getUniqueId()))
                .sorted(Comparator
                        .comparingInt((Villager candidate) -> worksitePreference(
                                candidate.getUniqueId(),
                                project.id(),
                                village.id()))
                        .thenComparingInt(this::workerPreference)
                        .thenComparingDouble(candidate -> distanceSquared(candidate.getLocation(), target))
                        .thenComparing((Function<Villager, UUID>) Entity::getUniqueId))
                .toList();
        if (candidates.isEmpty()) {
            return WorkerSelection.blocked("no-loaded-worker-candidate");
        }
        // Reports the reason for the last rejected candidate in sort order, not the most frequent
        // one.
        String lastReason = "candidate-rejected";
        for (Villager villager : candidates) {
            UUID villagerId = villager.getUniqueId();
            if (workers.containsKey(villagerId)) {
                lastReason = "candidate-already-assigned";
                continue;
            }
            if (!workerAvailableForProject(villagerId, village.id(), project.id())) {
                lastReason = "worksite-unavailable";
                continue;
            }
            Optional<String> ineligible = projectWorkerIneligibility(village.id(), project.id(), role, villager);
            if (ineligible.isPresent()) {
                lastReason = ineligible.orElseThrow();
                continue;
            }
            SurvivalBlockReason survivalReason = survivalBlockReason(villager, target, false);
            if (survivalReason != SurvivalBlockReason.NONE) {
                // For example, HOSTILE_DANGER becomes "survival-hostile-danger".
                lastReason = "survival-" + survivalReason.name().toLowerCase(Locale.ROOT).replace('_', '-');
                continue;
            }
            return WorkerSelection.selected(villager);
        }
        return WorkerSelection.blocked(lastReason);
    }

    /**
     * The focused role gets the smaller of the shared work pool and its own cap. For example, a
     * pool of 5 with a scout cap of 2 gives 2 scouts.
     */
    private RoleBudget roleBudget(VillageWorkerCensus census, WorkerRole focusedRole) {
        int total = WorkerBudgetRules.activeWorkPool(
                census.adults(),
                census.growthCandidates().size(),
                true,
                settings.building().population(),
                settings.building().workers());
        int focusedLimit = focusedRoleLimit(census, focusedRole);
        // Only the focused role gets a budget; all other roles stay at zero.
        EnumMap<WorkerRole, Integer> remaining = new EnumMap<>(WorkerRole.class);
        remaining.put(WorkerRole.SCOUT, 0);
        remaining.put(WorkerRole.BUILDER, 0);
        remaining.put(WorkerRole.LOCAL_BUILDER, 0);
        remaining.put(focusedRole, Math.min(total, focusedLimit));
        return new RoleBudget(remaining);
    }

    private int focusedRoleLimit(VillageWorkerCensus census, WorkerRole focusedRole) {
        return switch (focusedRole) {
            case SCOUT -> settings.building().workers().maxScoutsPerVillage();
            case BUILDER -> settings.building().workers().maxRemoteBuildersPerVillage();
            // With no population and no growth candidates, no local builders are budgeted.
            case LOCAL_BUILDER -> census.population() <= 0 && census.growthCandidates().isEmpty()
                    ? 0
                    : settings.building().workers().maxLocalBuildersPerVillage();
            // RESERVED_HOME never receives a budget.
            case RESERVED_HOME -> 0;
        };
    }

    /**
     * Returns null for statuses that are neither scouting nor buildable, and callers must handle
     * null.
     */
    private WorkerRole roleForProject(VillageRecord village, BuildProject project) {
        if (project.status() == ProjectStatus.SCOUTING) {
            return WorkerRole.SCOUT;
        }
        if (!buildableProjectStatus(project.status())) {
            return null;
        }
        return remoteProject(village, project) ? WorkerRole.BUILDER : WorkerRole.LOCAL_BUILDER;
    }

    /**
     * Returns false only after the worker has been removed; every path that keeps the assignment
     * returns true.
     */
    private boolean tickScout(VillageRecord village, Villager villager, WorkerAssignment assignment) {
        BuildProject project = data.projects().get(assignment.projectId());
        if (project == null || project.status() != ProjectStatus.SCOUTING) {
            removeWorker(villager.getUniqueId());
            return false;
        }
        Location targetLocation = blockCenter(projectAnchor(project));
        if (targetLocation == null) {
            cancelScoutingProject(project, "Missing scout target world.");
            removeWorker(villager.getUniqueId());
            return false;
        }
        long now = System.currentTimeMillis();
        SurvivalBlockReason survivalBlock = survivalBlockReason(villager, assignment.target(), true);
        if (survivalBlock != SurvivalBlockReason.NONE) {
            // Only an unsafe entity or a timed-out approach releases the scout. Any other danger
            // keeps the assignment and waits.
            if (survivalBlock == SurvivalBlockReason.UNSAFE_ENTITY
                    || unattemptedApproachTimedOut(villager.getUniqueId(), now)) {
                setWorkerAssignmentDiagnostic(village.id(), assignment.projectId(), "survival-stale-release", null);
                releaseProjectWorker(assignment.projectId(), villager.getUniqueId());
            }
            return true;
        }
        WorkerBlockerReason scoutBlocker = workLocationBlocker(villager, assignment.target(), targetLocation);
        if (scoutBlocker != null) {
            // Hostile danger waits in place instead of handing off the work.
            if (scoutBlocker == WorkerBlockerReason.HOSTILE_DANGER) {
                return true;
            }
            return handoffOrReleaseWorker(village, villager, assignment, scoutBlocker, now, false);
        }
        if (targetRouteBlocked(assignment.target(), now)) {
            return true;
        }
        // Scout reached the site: hand the project back to the build queue.
        if (villager.getLocation().distanceSquared(targetLocation) <= settings.building().workers().reachDistanceSquared()) {
            data.projects().put(project.id(), project.withStatus(ProjectStatus.QUEUED, now));
            removeWorker(villager.getUniqueId());
            dirty = true;
            return true;
        }
        // A zero lastPathAttemptMillis means no attempt yet, so the first path request is never
        // throttled.
        if (assignment.lastPathAttemptMillis() > 0L
                && now - assignment.lastPathAttemptMillis() < settings.building().workers().pathRefreshMillis()) {
            return true;
        }
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        pathfinder.setCanFloat(!settings.building().workers().avoidWaterRoutes());
        // When boat transport handles movement, no pathfinder move is issued this tick.
        if (handleBoatTransport(village.id(), villager, targetLocation)) {
            return true;
        }
        boolean moving = pathfinder.moveTo(targetLocation, settings.building().workers().movementSpeed());
        // A successful moveTo resets the failure count to 0; a failed one adds 1.
        WorkerAssignment updated = assignment.withPathAttempt(
                now,
                moving ? 0 : assignment.pathFailures() + 1,
                BlockPos.fromLocation(villager.getLocation()));
        workers.put(villager.getUniqueId(), updated);
        // Stall recovery is checked before the stuck timeout.
        if (observeVillagerMovementProgress(villager, targetLocation, now).stalled()) {
            return recoverWorkerMovementStall(village, villager, updated, now);
        }
        // The stuck time is measured from assignment, not from the last path attempt. Handoff also
        // requires that this moveTo failed.
        boolean stuck = now - assignment.assignedMillis() >= settings.building().workers().stuckTimeoutMillis();
        if (!moving && stuck) {
            return handoffOrReleaseWorker(village, villager, updated, WorkerBlockerReason.WORKER_STUCK, now, false);
        }
        return true;
    }

    private Set<BlockPos> claimedTargets(String villageId) {
        return workers.values().stream()
                .filter(assignment -> assignment.villageId().equals(villageId))
                .map(WorkerAssignment::target)
                .collect(Collectors.toSet());
    }

    /**
     * Candidates are filtered in order: claimed targets, danger cooldowns, route blocks, retry
     * skips, and worker handoff blocks (the last only when workerId is non-null). The budget is
     * charged only for candidates that pass these filters. Once it runs out, the method returns
     * empty even if later candidates could work.
     */
    private Optional<BuildStep> nextStep(
            BuildProject project,
            Set<BlockPos> claimed,
            UUID workerId,
            BuildCycleBudget budget
    ) {
        ProjectRuntimeIndex index = runtimeIndex(project);
        long now = System.currentTimeMillis();
        for (BuildStep step : index.nextWorkCandidates(workerAssignmentScanLimit(project))) {
            if (claimed.contains(step.position())
                    || WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(step.position()))
                    || routeBlockedTarget(step.position(), now)
                    || targetRetrySkipped(step.position(), now)
                    || (workerId != null && workerHandoffBlocked(workerId, step.position(), now))) {
                continue;
            }
            if (budget != null && !budget.tryUsePlacementCheck()) {
                return Optional.empty();
            }
            if (placementState(step) == PlacementState.NEEDS_WORK && resourceAvailableForStep(project, step, workerId)) {
                index.cacheBuildAnchor(step.position());
                return Optional.of(step);
            }
        }
        return Optional.empty();
    }

    private boolean resourceAvailableForStep(BuildProject project, BuildStep step, UUID workerId) {
        return ResourceAvailabilityRules.available(
                settings.resources().mode(),
                step.materialGroup(),
                resources(project.villageId()),
                activeResourceReservations(project, step, workerId));
    }

    /**
     * Counts other workers on this project whose target step uses the same normalized material
     * group and still needs work. The asking worker is skipped so its own claim is not counted
     * against it. An empty group, "clear", or INFINITE mode reserve nothing.
     */
    private int activeResourceReservations(BuildProject project, BuildStep step, UUID workerId) {
        String group = VillageGrowthSettings.normalizeGroup(step.materialGroup());
        if (group.isEmpty() || "clear".equals(group) || settings.resources().mode() == ResourceMode.INFINITE) {
            return 0;
        }
        ProjectRuntimeIndex index = runtimeIndex(project);
        int reserved = 0;
        for (Map.Entry<UUID, WorkerAssignment> entry : workers.entrySet()) {
            if (entry.getKey().equals(workerId)) {
                continue;
            }
            WorkerAssignment assignment = entry.getValue();
            if (!assignment.projectId().equals(project.id())) {
                continue;
            }
            Optional<BuildStep> assignedStep = index.stepAt(assignment.target());
            if (assignedStep.isPresent()
                    && group.equals(VillageGrowthSettings.normalizeGroup(assignedStep.orElseThrow().materialGroup()))
                    && placementState(assignedStep.orElseThrow()) == PlacementState.NEEDS_WORK) {
                reserved++;
            }
        }
        return reserved;
    }

    private String resourceShortageDiagnostic(BuildProject project) {
        return ResourceAvailabilityRules.shortageDiagnostic(shortages(project.villageId()));
    }

    /**
     * The result is never below 1. While the project is short of workers, the scan widens to every
     * step, capped at 2048. For example, configured 32 with 500 steps gives 500, and with 5000
     * steps gives 2048. A configured value above 2048 is also cut to 2048 while topping up.
     */
    private int workerAssignmentScanLimit(BuildProject project) {
        int configured = Math.max(1, settings.building().performance().retargetCandidateScanPerCycle());
        if (!projectNeedsWorkerTopUp(project)) {
            return configured;
        }
        return Math.min(Math.max(configured, project.steps().size()), 2_048);
    }

    /**
     * While topping up, the cycle gets at least 50 ms. For example, a configured 5,000,000 ns
     * becomes 50,000,000 ns, and a larger configured value is kept.
     */
    private long workerAssignmentMaxNanos(BuildProject project) {
        long configured = Math.max(1L, settings.building().performance().maxNanosPerBuildCycle());
        if (!projectNeedsWorkerTopUp(project)) {
            return configured;
        }
        return Math.max(configured, 50_000_000L);
    }

    /**
     * Returns false when the village is not known.
     */
    private boolean projectNeedsWorkerTopUp(BuildProject project) {
        VillageRecord village = villageMemory.village(project.villageId()).orElse(null);
        if (village == null) {
            return false;
        }
        WorkerRole role = roleForProject(village, project);
        return role != null && activeProjectWorkerCount(project.id()) < projectRosterLimit(role);
    }

    private boolean targetRetrySkipped(BlockPos target, long nowMillis) {
        return WorkerSafetyRules.cooldownActive(nowMillis, targetRetrySkipUntil.get(target));
    }

    private WorkerProgressWatch ensureWorkerProgressWatch(
            UUID villagerId,
            WorkerAssignment assignment,
            BuildProject project,
            long nowMillis
    ) {
        // The existing watch is reused only while both project and target match. When
        // assignedMillis is not positive, the watch starts at now.
        WorkerProgressWatch current = workerProgressWatches.get(villagerId);
        if (current != null && current.projectId().equals(project.id()) && current.target().equals(assignment.target())) {
            return current;
        }
        long assigned = assignment.assignedMillis() <= 0L ? nowMillis : assignment.assignedMillis();
        WorkerProgressWatch created = WorkerProgressWatch.create(
                project,
                assignment.target(),
                assigned,
                projectProgressSnapshot(project));
        workerProgressWatches.put(villagerId, created);
        return created;
    }

    private WorkerProgressWatch refreshWorkerProgressWatch(
            UUID villagerId,
            WorkerProgressWatch watch,
            BuildProject project,
            long nowMillis
    ) {
        WorkerProgressWatch refreshed = watch.withProgress(projectProgressSnapshot(project), nowMillis);
        // The map is written only when withProgress returned a new watch.
        if (refreshed != watch) {
            workerProgressWatches.put(villagerId, refreshed);
        }
        return refreshed;
    }

    private WorkerProgressWatch updateWorkerApproachWatch(
            UUID villagerId,
            WorkerProgressWatch watch,
            Location villagerLocation,
            Location workLocation,
            long nowMillis
    ) {
        double distanceSquared = distanceSquared(villagerLocation, workLocation);
        // The approach time moves forward only when the distance improves by the 0.25 threshold.
        // The latest distance is stored on every call.
        boolean improved = WorkerHandoffRules.distanceImproved(watch.lastDistanceSquared(), distanceSquared, 0.25);
        long approachMillis = improved ? nowMillis : watch.lastApproachProgressMillis();
        WorkerProgressWatch updated = watch.withApproach(formatLocation(workLocation), approachMillis, distanceSquared);
        workerProgressWatches.put(villagerId, updated);
        return updated;
    }

}
