package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.bukkit.entity.Villager;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> projectWorkerRosters = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryMillis = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryBlockedUntil = new HashMap<>();
    private final Map<String, Long> projectBlockedTargetDiagnostics = new HashMap<>();
    private int workerAssignmentVillageCursor;
    private final Set<String> workerAssignmentAttemptedThisTick = new HashSet<>();
    private CleanupJob cleanupJob;
    private CleanupJobStatus lastCleanupStatus;

    private record WorkerSelection(Villager villager, WorkerAssignmentDiagnostics diagnostics) {
        private static WorkerSelection selected(Villager villager) {
            return new WorkerSelection(villager, WorkerAssignmentDiagnostics.NONE);
        }

        private static WorkerSelection blocked(String reason) {
            return new WorkerSelection(null, WorkerAssignmentDiagnostics.blocked(reason));
        }
    }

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

    /**
     * Assigns waiting workers to each village's focused project before the build cycle runs. It
     * stops once the per-cycle nanosecond limit is spent, and villages that are paused, in a
     * blocked world or paused for damage are skipped.
     */
    private void assignWaitingWorkersPrepass(List<VillageRecord> villages) {
        if (villages.isEmpty()) {
            return;
        }
        long started = System.nanoTime();
        List<VillageRecord> orderedVillages = rotateActiveProjectVillagesFirst(villages, workerAssignmentVillageCursor);
        int visited = 0;
        for (VillageRecord village : orderedVillages) {
            visited++;
            // The time check is skipped for the first village, so every call processes at least
            // one village even when the limit is tiny.
            if (visited > 1 && System.nanoTime() - started >= settings.building().performance().maxNanosPerBuildCycle()) {
                break;
            }
            if (paused(village.id()) || blockedWorld(village.worldName()) || growthBlockingDamageShouldPause(village)) {
                continue;
            }
            BuildProject focusedProject = focusedProject(projects(village.id()).stream().toList()).orElse(null);
            if (focusedProject == null) {
                continue;
            }
            WorkerRole focusedRole = roleForProject(village, focusedProject);
            if (focusedRole == null) {
                continue;
            }
            // A project whose roster is already full for its role needs no prepass work.
            if (activeProjectWorkerCount(focusedProject.id()) >= projectRosterLimit(focusedRole)) {
                continue;
            }
            VillageWorkerCensus census = workerCensus(village);
            if (census.growthCandidates().isEmpty()) {
                setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), "no-loaded-worker-candidate", census);
                // The project is still marked as attempted, so the fast-lane path step in
                // tickVillageProjects can run for it this tick.
                workerAssignmentAttemptedThisTick.add(focusedProject.id());
                continue;
            }
            BuildCycleBudget assignmentBudget = new BuildCycleBudget(
                    workerAssignmentScanLimit(focusedProject),
                    settings.building().blocksPerCycle(),
                    workerAssignmentMaxNanos(focusedProject)
            );
            attemptWaitingWorkerAssignment(village, focusedProject, focusedRole, census, assignmentBudget, false);
        }
        // The cursor advances by the number of villages visited (at least 1) and wraps around.
        // Example: 5 villages, cursor 3, 4 visited gives (3 + 4) mod 5 = 2.
        workerAssignmentVillageCursor = Math.floorMod(workerAssignmentVillageCursor + Math.max(1, visited), villages.size());
    }

    /**
     * Records the skip only for a focused project that has no active worker, so a staffed project
     * keeps its current diagnostic.
     */
    private void markBuildBudgetSkipped(VillageRecord village) {
        focusedProject(projects(village.id()).stream().toList()).ifPresent(project -> {
            if (activeProjectWorkerCount(project.id()) == 0) {
                setWorkerAssignmentDiagnostic(village.id(), project.id(), "build-cycle-budget-skipped", null);
            }
        });
    }

    /**
     * Fills the focused role's remaining budget with new workers. Returns true if at least one
     * worker was assigned, including when it stops early on a yield.
     */
    private boolean attemptWaitingWorkerAssignment(
            VillageRecord village,
            BuildProject focusedProject,
            WorkerRole focusedRole,
            VillageWorkerCensus census,
            BuildCycleBudget budget,
            boolean tickAssignedWorker
    ) {
        workerAssignmentAttemptedThisTick.add(focusedProject.id());
        RoleBudget roleBudget = roleBudget(census, focusedRole);
        Set<UUID> handled = new HashSet<>();
        // Existing assignments in this village use up the role budget first, and their villagers
        // are marked handled so they are not selected again. Roles with no budget left just make
        // tryUse return false.
        for (Map.Entry<UUID, WorkerAssignment> entry : workers.entrySet()) {
            WorkerAssignment assignment = entry.getValue();
            if (!assignment.villageId().equals(village.id())) {
                continue;
            }
            handled.add(entry.getKey());
            roleBudget.tryUse(assignment.role());
        }
        // The diagnostic carries counts, so autoRecoveryBackoffMillis matches it by prefix and not
        // by exact text.
        if (!roleBudget.canUse(focusedRole)) {
            setWorkerAssignmentDiagnostic(
                    village.id(),
                    focusedProject.id(),
                    "role-budget-unavailable candidates=" + census.growthCandidates().size()
                            + " reserved=" + census.homeReserved().size()
                            + " active=" + activeWorkerCount(village.id()),
                    census
            );
            return false;
        }
        boolean assignedAny = false;
        while (roleBudget.canUse(focusedRole)) {
            // A null budget means only selectWorker running out of candidates can end this loop.
            if (budget != null && !budget.canContinue()) {
                setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), "cycle-budget-yield", census);
                return assignedAny;
            }
            WorkerSelection selection = selectWorker(village, focusedProject, focusedRole, census, handled);
            if (selection.villager() == null) {
                setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), selection.diagnostics(), census);
                return assignedAny;
            }
            Villager villager = selection.villager();
            WorkerAssignmentResult assignmentResult = assignWorker(village, focusedProject, focusedRole, villager, budget);
            // The villager is marked handled even when assignment fails, so the next pass cannot
            // pick it again and the loop keeps moving forward.
            handled.add(villager.getUniqueId());
            if (assignmentResult.assignment() == null) {
                setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), assignmentResult.diagnostics(), census);
                continue;
            }
            roleBudget.tryUse(focusedRole);
            setWorkerAssignmentDiagnostic(village.id(), assignmentResult.assignment().projectId(), "worker-assigned", census);
            if (tickAssignedWorker) {
                tickAssignment(village, villager, assignmentResult.assignment(), budget);
            }
            assignedAny = true;
        }
        return assignedAny;
    }

    /**
     * Runs one build tick for a village in this order: complete or clean up, prune invalid
     * workers, tick existing workers, fill free role slots, fast-lane paths, then completion and
     * recovery checks.
     */
    private void tickVillageProjects(VillageRecord village, BuildCycleBudget budget) {
        List<BuildProject> activeProjects = projects(village.id()).stream().toList();
        if (activeProjects.isEmpty()) {
            cleanupTemporarySupports(village.id(), Set.of());
            return;
        }
        BuildProject focusedProject = focusedProject(activeProjects).orElse(null);
        if (focusedProject == null) {
            cleanupCompletedProjects(village.id());
            return;
        }
        if (completeProjectIfReady(focusedProject)) {
            return;
        }
        WorkerRole focusedRole = roleForProject(village, focusedProject);
        if (focusedRole == null) {
            cleanupCompletedProjects(village.id());
            return;
        }
        VillageWorkerCensus census = workerCensus(village);
        // With no loaded villagers, every worker record for the village is dropped before recovery
        // is considered.
        if (census.villagers().isEmpty()) {
            clearVillageWorkers(village.id());
            setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), "no-loaded-worker-candidate", census);
            maybeAutoRecoverProject(village, focusedProject, census);
            logProjectStall(village, focusedProject.id(), census);
            return;
        }
        recoverIdleProjectRoster(village, focusedProject, census);
        // The keys are collected into a list first, so removal does not happen while the workers
        // map is still being streamed.
        workers.entrySet().stream()
                .filter(workerEntry -> workerEntry.getValue().villageId().equals(village.id()))
                .filter(workerEntry -> !focusedProject.id().equals(workerEntry.getValue().projectId())
                        || !census.villagers().containsKey(workerEntry.getKey())
                        || !assignmentValid(workerEntry.getValue()))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeWorker);

        RoleBudget roleBudget = roleBudget(census, focusedRole);
        Set<UUID> handled = new HashSet<>();
        // Iterates over a copy because removeWorker is called inside the loop.
        for (Map.Entry<UUID, WorkerAssignment> entry : new ArrayList<>(workers.entrySet())) {
            WorkerAssignment assignment = entry.getValue();
            if (!assignment.villageId().equals(village.id())) {
                continue;
            }
            Villager villager = census.villagers().get(entry.getKey());
            // Workers beyond the role budget are stopped and dropped. HashMap iteration order
            // decides which workers survive.
            if (!roleBudget.tryUse(assignment.role())) {
                if (villager != null) {
                    villager.getPathfinder().stopPathfinding();
                }
                removeWorker(entry.getKey());
                continue;
            }
            if (villager == null || handled.contains(entry.getKey())) {
                if (villager == null) {
                    removeWorker(entry.getKey());
                }
                continue;
            }
            handled.add(entry.getKey());
            clearWorkerAssignmentDiagnostic(village.id(), assignment.projectId());
            tickAssignment(village, villager, assignment, budget);
            // The budget is rechecked after every worker tick so one village cannot use up the
            // whole cycle.
            if (!budget.canContinue()) {
                return;
            }
        }

        while (roleBudget.canUse(focusedRole)) {
            if (!budget.canContinue()) {
                return;
            }
            WorkerSelection selection = selectWorker(village, focusedProject, focusedRole, census, handled);
            if (selection.villager() == null) {
                setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), selection.diagnostics(), census);
                break;
            }
            Villager villager = selection.villager();
            WorkerAssignmentResult assignmentResult = assignWorker(village, focusedProject, focusedRole, villager, budget);
            handled.add(villager.getUniqueId());
            if (assignmentResult.assignment() == null) {
                setWorkerAssignmentDiagnostic(village.id(), focusedProject.id(), assignmentResult.diagnostics(), census);
                if (!budget.canContinue()) {
                    return;
                }
                continue;
            }
            clearWorkerAssignmentDiagnostic(village.id(), assignmentResult.assignment().projectId());
            roleBudget.tryUse(focusedRole);
            setWorkerAssignmentDiagnostic(village.id(), assignmentResult.assignment().projectId(), "worker-assigned", census);
            tickAssignment(village, villager, assignmentResult.assignment(), budget);
        }

        // Paths are fast-laned only if the project has workers or an assignment was attempted for
        // it this tick.
        if (budget.canContinue() && (activeProjectWorkerCount(focusedProject.id()) > 0
                || workerAssignmentAttemptedThisTick.contains(focusedProject.id()))) {
            fastLanePaths(village, focusedProject, budget);
        }
        cleanupCompletedProjects(village.id());
        // The project is looked up again because cleanupCompletedProjects may have removed it or
        // changed its status.
        BuildProject latestFocused = data.projects().get(focusedProject.id());
        if (latestFocused != null && activeProjectStatus(latestFocused.status())) {
            completeProjectIfReady(latestFocused);
        }
        // Looked up again after completeProjectIfReady, so recovery never runs on a project that
        // has just completed.
        BuildProject recoveredFocused = data.projects().get(focusedProject.id());
        if (recoveredFocused != null && activeProjectStatus(recoveredFocused.status())) {
            maybeAutoRecoverProject(village, recoveredFocused, census);
        }
        logProjectStall(village, focusedProject.id(), census);
    }

    /**
     * Checks run in this order: replan a permanently blocked project, diagnose a blocked target,
     * then the backoff window, then stale-worker recovery, then general recovery. The first two
     * are not limited by the backoff.
     */
    private void maybeAutoRecoverProject(VillageRecord village, BuildProject focusedProject, VillageWorkerCensus census) {
        long now = System.currentTimeMillis();
        if (replanPermanentlyBlockedProject(village, focusedProject, census, now)) {
            return;
        }
        if (diagnoseBlockedBuildTarget(village, focusedProject, census, now)) {
            return;
        }
        if (autoRecoveryBackedOff(focusedProject.id(), now)) {
            return;
        }
        // Stale-worker recovery needs a stalled worker, at least 60 s since the project last
        // updated and at least 60 s since the last auto-recovery. A project with updatedMillis of
        // 0 never qualifies.
        if (activeProjectWorkerCount(focusedProject.id()) > 0
                && projectHasStalledWorker(focusedProject.id(), now)
                && focusedProject.updatedMillis() > 0L
                && now - focusedProject.updatedMillis() >= 60_000L
                && now - projectAutoRecoveryMillis.getOrDefault(focusedProject.id(), 0L) >= 60_000L) {
            recoverVillage(village.id(), false).ifPresent(result -> {
                plugin.getLogger().info("VillageGrowth auto-recovered stale active worker for "
                        + focusedProject.id()
                        + " in " + village.id()
                        + "; cleared=" + result.totalCleared()
                        + " reason=" + result.afterReason() + ".");
                rememberAutoRecovery(focusedProject.id(), result, now);
            });
            return;
        }
        if (!VillageGrowthRecoveryRules.shouldAutoRecoverProject(
                activeProjectWorkerCount(focusedProject.id()),
                focusedProject.updatedMillis() <= 0L ? 0L : now - focusedProject.updatedMillis(),
                dangerPausedTargetCount(village),
                activeProjectBlockerCount(village, focusedProject.id(), now),
                census.population(),
                census.villagers().size(),
                now - projectAutoRecoveryMillis.getOrDefault(focusedProject.id(), 0L)
        )) {
            return;
        }
        recoverVillage(village.id(), false).ifPresent(result -> {
            plugin.getLogger().info("VillageGrowth auto-recovered build runtime for "
                    + focusedProject.id()
                    + " in " + village.id()
                    + "; cleared=" + result.totalCleared()
                    + " reason=" + result.afterReason() + ".");
            rememberAutoRecovery(focusedProject.id(), result, now);
        });
    }

    /**
     * Returns true while the project is inside its backoff window. An expired entry is removed on
     * first sight.
     */
    private boolean autoRecoveryBackedOff(String projectId, long nowMillis) {
        long blockedUntil = projectAutoRecoveryBlockedUntil.getOrDefault(projectId, 0L);
        if (blockedUntil <= 0L) {
            return false;
        }
        if (nowMillis < blockedUntil) {
            return true;
        }
        projectAutoRecoveryBlockedUntil.remove(projectId);
        return false;
    }

    /**
     * Always stamps the recovery time. The backoff window is set from the reason left after
     * recovery, or cleared when that backoff is zero.
     */
    private void rememberAutoRecovery(String projectId, RecoveryResult result, long nowMillis) {
        projectAutoRecoveryMillis.put(projectId, nowMillis);
        long backoffMillis = autoRecoveryBackoffMillis(result.afterReason());
        if (backoffMillis > 0L) {
            projectAutoRecoveryBlockedUntil.put(projectId, nowMillis + backoffMillis);
        } else {
            projectAutoRecoveryBlockedUntil.remove(projectId);
        }
    }

    /**
     * Backoff after auto-recovery, keyed by the reason left afterwards. Null or unknown reasons
     * wait 60 s, role-budget reasons 5 min, worker-shortage reasons 10 min and budget yields 2
     * min.
     */
    private long autoRecoveryBackoffMillis(String reason) {
        if (reason == null) {
            return 60_000L;
        }
        if (reason.startsWith("role-budget-unavailable")) {
            return 300_000L;
        }
        return switch (reason) {
            case "awaiting-worker-assignment", "no-loaded-worker-candidate" -> 600_000L;
            case "cycle-budget-yield", "placement-budget-yield" -> 120_000L;
            default -> 60_000L;
        };
    }

    private boolean replanPermanentlyBlockedProject(
            VillageRecord village,
            BuildProject project,
            VillageWorkerCensus census,
            long nowMillis
    ) {
        long idleMillis = project.updatedMillis() <= 0L ? 0L : nowMillis - project.updatedMillis();
        // Example: a 20 000 ms no-placement timeout gives max(60 000, 40 000) = 60 000 ms, and a
        // 45 000 ms timeout gives 90 000 ms.
        long minimumIdleMillis = Math.max(60_000L, settings.building().workers().noPlacementTimeoutMillis() * 2L);
        if (!BlockedTargetRecoveryRules.shouldReplan(
                activeProjectWorkerCount(project.id()),
                census.growthCandidates().size(),
                blockedBuildStepCount(project),
                idleMillis,
                nowMillis - projectAutoRecoveryMillis.getOrDefault(project.id(), 0L),
                minimumIdleMillis
        )) {
            return false;
        }
        cancelProject(project, true, "target-blocked-replan");
        scheduleProjectRollbackCleanup(project, nowMillis);
        projectAutoRecoveryMillis.put(project.id(), nowMillis);
        setPlanningBlocker(village.id(), "target-blocked-replan");
        plugin.getLogger().info("VillageGrowth cancelled permanently blocked project "
                + project.id()
                + " in " + village.id()
                + " and will choose a new safe site.");
        return true;
    }

    /**
     * Only the first retargetCandidateScanPerCycle candidates are inspected, so this count has an
     * upper bound and is not the project total.
     */
    private int blockedBuildStepCount(BuildProject project) {
        int blocked = 0;
        for (BuildStep step : runtimeIndex(project).nextWorkCandidates(settings.building().performance().retargetCandidateScanPerCycle())) {
            if (placementState(step) == PlacementState.BLOCKED) {
                blocked++;
            }
        }
        return blocked;
    }

    private void scheduleProjectRollbackCleanup(BuildProject project, long nowMillis) {
        // Only one cleanup job exists at a time. If one is already running, the cancelled
        // project's blocks are not queued here.
        if (cleanupJob != null) {
            return;
        }
        List<GrowthPlacedBlock> placedBlocks = data.placedBlocks().values().stream()
                .filter(placedBlock -> placedBlock.projectId().equals(project.id()))
                .toList();
        List<BlockPos> supports = data.temporarySupports().values().stream()
                .filter(support -> project.id().equals(support.projectId()))
                .filter(support -> GrowthWorksiteParts.contains(
                        project,
                        support.position(),
                        settings.building().worksites().partRadiusBlocks(),
                        settings.building().worksites().verticalRadiusBlocks()
                ))
                .map(TemporaryGrowthSupport::position)
                .toList();
        CleanupJob job = new CleanupJob(
                "target-blocked-replan",
                0,
                placedBlocks,
                project.steps(),
                supports,
                new ArrayDeque<>(),
                settings.cleanup().loadUnloadedChunks(),
                true,
                nowMillis
        );
        // A job with nothing to do is not installed, and the previous status stays in place.
        if (!job.hasWork()) {
            return;
        }
        cleanupJob = job;
        lastCleanupStatus = cleanupJob.status(true);
        ensureCleanupTask();
    }

    private boolean diagnoseBlockedBuildTarget(VillageRecord village, BuildProject project, VillageWorkerCensus census, long nowMillis) {
        // Throttled to once every 5 s per project. The timestamp is written before the checks, so
        // a call that finds nothing still starts a new window.
        if (nowMillis - projectBlockedTargetDiagnostics.getOrDefault(project.id(), 0L) < 5_000L) {
            return false;
        }
        projectBlockedTargetDiagnostics.put(project.id(), nowMillis);
        ProjectRuntimeIndex index = runtimeIndex(project);
        BlockPos target = projectBuildAnchor(project);
        Optional<BuildStep> step = index.stepAt(target);
        // No step at the anchor counts as MATCHING, which sends the search to the candidate scan.
        PlacementState placementState = step.map(this::placementState).orElse(PlacementState.MATCHING);
        Optional<BlockPos> blockedTarget = diagnosticBlockedTarget(project, target, placementState, nowMillis);
        boolean routeBlocked = blockedTarget.filter(position -> targetRouteBlocked(position, nowMillis)).isPresent();
        boolean hasBlocker = blockedTarget.filter(position -> activeTargetBlocker(position, nowMillis)).isPresent();
        if (!BlockedTargetRecoveryRules.shouldDiagnose(
                activeProjectWorkerCount(project.id()),
                census.growthCandidates().size(),
                routeBlocked,
                hasBlocker,
                blockedTarget.isPresent()
        )) {
            return false;
        }
        BlockPos blocked = blockedTarget.orElseThrow();
        markTargetRouteBlocked(blocked, null, nowMillis, handoffCount(blocked));
        // The build anchor is cleared only when the blocked position is the anchor itself.
        if (blocked.equals(target)) {
            index.clearBuildAnchor();
        }
        setWorkerAssignmentDiagnostic(village.id(), project.id(), "target-blocked", census);
        queueProjectMaintenance(project.id());
        return true;
    }

    private Optional<BlockPos> diagnosticBlockedTarget(
            BuildProject project,
            BlockPos preferredTarget,
            PlacementState preferredState,
            long nowMillis
    ) {
        // The preferred target is used only if it is BLOCKED and not already marked route-blocked
        // or held by an active blocker. Otherwise the first unmarked BLOCKED candidate is used, so
        // the same position is not reported twice.
        if (preferredState == PlacementState.BLOCKED
                && !targetRouteBlocked(preferredTarget, nowMillis)
                && !activeTargetBlocker(preferredTarget, nowMillis)) {
            return Optional.of(preferredTarget);
        }
        return runtimeIndex(project).nextWorkCandidates(settings.building().performance().retargetCandidateScanPerCycle()).stream()
                .filter(step -> !targetRouteBlocked(step.position(), nowMillis))
                .filter(step -> !activeTargetBlocker(step.position(), nowMillis))
                .filter(step -> placementState(step) == PlacementState.BLOCKED)
                .map(BuildStep::position)
                .findFirst();
    }

    private boolean activeTargetBlocker(BlockPos target, long nowMillis) {
        WorkerBlockerStatus status = targetBlockerStatuses.get(target);
        return status != null && status.active(nowMillis);
    }

    private boolean projectHasStalledWorker(String projectId, long nowMillis) {
        return workers.entrySet().stream()
                .filter(entry -> entry.getValue().projectId().equals(projectId))
                .anyMatch(entry -> workerPastProgressWatchdog(entry.getKey(), entry.getValue(), nowMillis));
    }

    /**
     * Releases a project's roster only when it has no active worker, has not updated for
     * handoffStuckMillis, and loaded candidates exist to take over.
     */
    private void recoverIdleProjectRoster(VillageRecord village, BuildProject focusedProject, VillageWorkerCensus census) {
        long now = System.currentTimeMillis();
        if (activeProjectWorkerCount(focusedProject.id()) > 0
                || now - focusedProject.updatedMillis() < settings.building().workers().handoffStuckMillis()
                || census.growthCandidates().isEmpty()) {
            return;
        }
        LinkedHashSet<UUID> roster = projectWorkerRosters.get(focusedProject.id());
        if (roster == null || roster.isEmpty()) {
            return;
        }
        releaseProjectRoster(focusedProject.id());
        villagerWorksites.entrySet().removeIf(entry -> focusedProject.id().equals(entry.getValue()));
        // Puts a WORKER_STUCK blocker on the anchor until the handoff cooldown ends. Until then,
        // diagnosticBlockedTarget skips the anchor.
        targetBlockerStatuses.put(projectBuildAnchor(focusedProject), new WorkerBlockerStatus(
                WorkerBlockerReason.WORKER_STUCK,
                now + settings.building().workers().workerHandoffCooldownMillis(),
                null,
                0
        ));
        plugin.getLogger().info("VillageGrowth released idle worker roster for "
                + focusedProject.id()
                + " in " + village.id()
                + "; loaded candidates=" + census.growthCandidates().size() + ".");
    }

    /**
     * Counts assignments for the project in every village, not just one.
     */
    private int activeProjectWorkerCount(String projectId) {
        return (int) workers.values().stream()
                .filter(assignment -> assignment.projectId().equals(projectId))
                .count();
    }

}
