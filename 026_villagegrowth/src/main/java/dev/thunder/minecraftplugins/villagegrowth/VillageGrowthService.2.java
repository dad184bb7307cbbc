package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternalsFactory;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

/**
 * Holds the persisted VillageGrowthData together with many runtime-only maps keyed by villager
 * UUID, block position or string id. Those maps are rebuilt or cleared on load and on storage
 * updates.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private VillageGrowthStorage storage;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private TemplateExtractor templateExtractor;
    private CustomTemplateStore customTemplateStore;
    private VillageGrowthInternals internals;
    private final Map<UUID, WorkerAssignment> workers = new HashMap();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap();
    private final VillagerFocusLocks workerFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap();
    private final Map<BlockPos, Integer> targetRetryCounts = new HashMap();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap();
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap();
    private final Map<UUID, Long> villagerFirstSeen = new HashMap();
    private final Map<String, VillageWorkerCensus> censusCache = new HashMap();
    private final Map<String, Long> rejectedBuildSites = new HashMap();
    private final Map<UUID, BoatTransport> boatTransports = new HashMap();
    private final Map<UUID, String> villagerWorksites = new HashMap();
    private final Map<UUID, Long> idleLeashPathAttempts = new HashMap();
    private final Map<UUID, Long> idleHomeWaterCrossings = new HashMap();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap();
    private final Map<UUID, Long> inventoryDepositPathAttempts = new HashMap();
    private final Map<UUID, Long> inventoryDepositCooldowns = new HashMap();
    private final Map<UUID, String> inventoryDepositFailureReasons = new HashMap();
    private final Map<UUID, Long> inventoryDepositUnsafeRouteMillis = new HashMap();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap();
    private final Map<UUID, ResourceCargo> resourceCollectionCargo = new HashMap();
    private final Map<UUID, Long> recentResourceDrops = new HashMap();
    private final Map<UUID, Long> recentResourceDropGraceUntil = new HashMap();
    private final Map<UUID, Long> resourceCollectionPathCooldowns = new HashMap();
    private final Map<UUID, String> resourceCollectionFailureReasons = new HashMap();
    private final Map<String, String> resourceCollectionDiagnostics = new HashMap();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap();
    private final Map<UUID, Long> villagerShelterRetryCooldowns = new HashMap();
    private final Map<BlockPos, DoorCloseTask> pendingDoorCloses = new HashMap();
    private final Map<String, BlockPos> worksiteAnchors = new HashMap();
    private final Map<String, LinkedHashSet<UUID>> projectWorkerRosters = new HashMap();
    private final Map<UUID, TemplateSelection> templateSelections = new HashMap();
    private final Map<String, Long> projectStallWarnings = new HashMap();
    private PhysicalCapacityScan activePhysicalCapacityScan;
    private final Map<String, WorkerAssignmentAttempt> workerAssignmentDiagnostics = new HashMap();
    private final Map<String, String> planningBlockers = new HashMap();
    private final Map<UUID, VillagerPopulationObservation> populationObservations = new HashMap();
    private final Map<String, Deque<PopulationEvent>> populationEvents = new HashMap();
    private final Map<String, Integer> populationDeathCounts = new HashMap();
    private final Map<String, Integer> populationTransformCounts = new HashMap();
    private final Map<String, Integer> populationRescueCounts = new HashMap();
    private final Map<UUID, Long> breedingFeedCooldowns = new HashMap();
    private long lastVillagerInventoryDepositMillis;
    private long lastResourceCollectionMillis;
    private long lastBreedingSupportMillis;
    private long lastVillagerSafetyTick;
    /**
     * Starts true so the first refresh of generated vanilla projects is not skipped.
     */
    private boolean generatedVanillaRefreshPending = true;

    private final Map<String, WarehouseResourceSnapshot> warehouseResourceCache = new HashMap();

    /**
     * Swaps storage and rebuilds everything derived from settings. Unlike load, the loaded data,
     * workers, focus locks, rosters and worksite villagers are kept; only caches and runtime
     * logistics state are reset.
     */
    public void updateStorage(VillageGrowthStorage newStorage) {
        // Must run before internals is rebuilt at line 104 and before the cargo and collector maps
        // are cleared. It needs the current internals to hand control back and the current cargo
        // map to drop what villagers carry.
        releaseRuntimeCargo();
        storage = newStorage;
        settings = plugin.settings();
        groupResolver = new MaterialGroupResolver(settings.resources());
        templateExtractor = new TemplateExtractor(settings, groupResolver);
        customTemplateStore = new CustomTemplateStore(
                        plugin.getDataFolder(),
                        settings.templates().custom().folder(),
                        plugin.getLogger(),
                        groupResolver
                );
        internals = VillageGrowthInternalsFactory.create(plugin, settings);
        cancelTemplatePreviews();
        reloadCustomTemplates();
        refreshActiveCustomTemplateProjects();
        // Raised before the refresh call so the refresh runs under the new settings.
        generatedVanillaRefreshPending = true;
        refreshPendingGeneratedVanillaProjects();
        reconcileActiveProjectPlacedBlocks();
        queueActiveProjectMaintenance();
        workerProgressWatches.clear();
        villagerMovementProgress.clear();
        workerAssignmentDiagnostics.clear();
        planningBlockers.clear();
        targetRetryCounts.clear();
        targetRetrySkipUntil.clear();
        idleLeashPathAttempts.clear();
        idleHomeWaterCrossings.clear();
        inventoryDepositVillagers.clear();
        inventoryDepositPathAttempts.clear();
        inventoryDepositCooldowns.clear();
        inventoryDepositFailureReasons.clear();
        inventoryDepositUnsafeRouteMillis.clear();
        resourceCollectors.clear();
        resourceCollectionCargo.clear();
        recentResourceDrops.clear();
        recentResourceDropGraceUntil.clear();
        resourceCollectionPathCooldowns.clear();
        resourceCollectionFailureReasons.clear();
        resourceCollectionDiagnostics.clear();
        villagerShelters.clear();
        villagerShelterRetryCooldowns.clear();
        pendingDoorCloses.clear();
        warehouseResourceCache.clear();
        populationObservations.clear();
        populationEvents.clear();
        populationDeathCounts.clear();
        populationTransformCounts.clear();
        populationRescueCounts.clear();
        breedingFeedCooldowns.clear();
        lastVillagerInventoryDepositMillis = 0L;
        lastResourceCollectionMillis = 0L;
        lastBreedingSupportMillis = 0L;
        lastVillagerSafetyTick = 0L;
        // These run after the clears so that anchors and registrations are rebuilt from the
        // current data.
        rebuildWorksiteAnchors();
        registerKnownProjectVillageParts();
        rememberKnownCompletedProjects();
        reconcileWarehouseRecords();
    }

    /**
     * releaseRuntimeCargo runs before data is replaced, so carried items are dropped against the
     * old state. Every runtime map is then reset, because it may refer to projects or villagers of
     * the previous data.
     */
    public void load() {
        releaseRuntimeCargo();
        data = storage.load();
        workerFocusLocks.clear();
        workers.clear();
        workerProgressWatches.clear();
        villagerMovementProgress.clear();
        recentSupportRemovals.clear();
        workerDangerCooldowns.clear();
        targetDangerCooldowns.clear();
        targetRouteBlockedCooldowns.clear();
        targetRetryCounts.clear();
        targetRetrySkipUntil.clear();
        workerHandoffCooldowns.clear();
        targetBlockerStatuses.clear();
        scaffoldRouteFailures.clear();
        rejectedScaffoldColumns.clear();
        villagerFirstSeen.clear();
        censusCache.clear();
        rejectedBuildSites.clear();
        boatTransports.clear();
        villagerWorksites.clear();
        idleLeashPathAttempts.clear();
        idleHomeWaterCrossings.clear();
        inventoryDepositVillagers.clear();
        inventoryDepositPathAttempts.clear();
        inventoryDepositCooldowns.clear();
        inventoryDepositFailureReasons.clear();
        inventoryDepositUnsafeRouteMillis.clear();
        resourceCollectors.clear();
        resourceCollectionCargo.clear();
        recentResourceDrops.clear();
        recentResourceDropGraceUntil.clear();
        resourceCollectionPathCooldowns.clear();
        resourceCollectionFailureReasons.clear();
        resourceCollectionDiagnostics.clear();
        villagerShelters.clear();
        villagerShelterRetryCooldowns.clear();
        pendingDoorCloses.clear();
        populationObservations.clear();
        populationEvents.clear();
        populationDeathCounts.clear();
        populationTransformCounts.clear();
        populationRescueCounts.clear();
        breedingFeedCooldowns.clear();
        worksiteAnchors.clear();
        projectWorkerRosters.clear();
        templateSelections.clear();
        cancelTemplatePreviews();
        projectStallWarnings.clear();
        projectAutoRecoveryMillis.clear();
        projectAutoRecoveryBlockedUntil.clear();
        projectBlockedTargetDiagnostics.clear();
        hostileScanCache.clear();
        projectRuntimeIndexes.clear();
        workerAssignmentDiagnostics.clear();
        planningBlockers.clear();
        projectMaintenanceQueue.clear();
        queuedProjectMaintenance.clear();
        chunkTicketManager.releaseAll();
        lastActiveProjectNormalizeMillis = 0L;
        lastChunkTicketReconcileMillis = 0L;
        lastVillagerInventoryDepositMillis = 0L;
        lastResourceCollectionMillis = 0L;
        lastBreedingSupportMillis = 0L;
        lastInlineSaveMillis = 0L;
        lastVillagerSafetyTick = 0L;
        villagerSafetyVillageCursor = 0;
        warehouseResourceCache.clear();
        growthBlockingDamageCache.clear();
        metricsCache.clear();
        capacityCache.clear();
        physicalCapacityCache.clear();
        queuedPhysicalCapacityScans.clear();
        activePhysicalCapacityScan = null;
        // Freshly loaded data matches storage, so nothing is pending.
        dirty = false;
        reloadCustomTemplates();
        rebuildWorksiteAnchors();
        registerKnownProjectVillageParts();
        expiredSupportCleanupCount = 0L;
        generatedVanillaRefreshPending = true;
        reconcileMergedVillageIds();
        refreshActiveCustomTemplateProjects();
        refreshPendingGeneratedVanillaProjects();
        rememberKnownCompletedProjects();
        reconcileWarehouseRecords();
        reconcileActiveProjectPlacedBlocks();
        reconcileFreshStarterProjects();
        queueActiveProjectMaintenance();
    }

    public boolean save() {
        // A synchronous save first drops any queued flush and waits out a running async write.
        // Without this, an older async snapshot could land after this one.
        cancelPendingSave();
        waitForSaveToFinish();
        final var snapshot = data.copy();
        final var targetStorage = storage;
        synchronized (saveLock) {
            saveRunning = true;
            dirty = false;
        }
        boolean saved = targetStorage.save(snapshot);
        synchronized (saveLock) {
            saveRunning = false;
            // A failed write only marks the data dirty again. No retry is scheduled here; a later
            // requestSave or saveIfDirty call picks it up.
            if (!saved) {
                dirty = true;
            }
            saveLock.notifyAll();
        }
        return saved;
    }

    public void saveIfDirty() {
        flushDirtyAsync();
    }

    public void requestSave() {
        synchronized (saveLock) {
            dirty = true;
            // Marks the data dirty and schedules a flush after 40 ticks, about two seconds at the
            // usual 20 ticks per second.
            scheduleSaveLocked(40L);
        }
    }

    /**
     * Runs from the scheduled task, or directly through saveIfDirty. The snapshot is copied under
     * the lock on the calling thread, so the async write only ever sees that copy. dirty is
     * cleared before the write, so edits made during the write set it again and get their own
     * flush.
     */
    private void flushDirtyAsync() {
        VillageGrowthData snapshot;
        VillageGrowthStorage targetStorage;
        synchronized (saveLock) {
            pendingSaveTask = null;
            if (!dirty || saveRunning) {
                if (dirty) scheduleSaveLocked(40L);
                return;
            }
            snapshot = data.copy();
            targetStorage = storage;
            dirty = false;
            saveRunning = true;
        }
        PluginSchedulers.runAsync(plugin, () -> {
            boolean saved;
            try {
                saved = targetStorage.save(snapshot);
            } catch (RuntimeException exception) {
                saved = false;
                plugin.getLogger().log(Level.SEVERE, "VillageGrowth async save failed.", exception);
            }
            // Always reached, because exceptions from the write are caught above. This resets
            // saveRunning and wakes threads blocked in waitForSaveToFinish. A failed write
            // restores dirty, and another flush is scheduled only while the plugin is still
            // enabled.
            synchronized (saveLock) {
                saveRunning = false;
                if (!saved) dirty = true;
                if (dirty && plugin.isEnabled()) scheduleSaveLocked(40L);
                saveLock.notifyAll();
            }
        });
    }

    /**
     * The caller must hold saveLock. Repeated requests coalesce into one pending task. Nothing is
     * scheduled while a write runs, because the write's completion handler reschedules if needed.
     * The delay is at least one tick.
     */
    private void scheduleSaveLocked(long delayTicks) {
        if (!saveRunning && pendingSaveTask == null && plugin.isEnabled()) {
            pendingSaveTask = PluginSchedulers.runLater(
                    plugin, this::flushDirtyAsync, Math.max(1L, delayTicks));
        }
    }

    private void cancelPendingSave() {
        synchronized (saveLock) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }
    }

    private void waitForSaveToFinish() {
        synchronized (saveLock) {
            // Loops to tolerate spurious wakeups. An interrupt is restored on the thread and then
            // surfaced as an unchecked exception.
            while (saveRunning) {
                try {
                    saveLock.wait();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "Interrupted while waiting for VillageGrowth save to finish.", exception);
                }
            }
        }
    }

    /**
     * Clears logistics control for collectors and depositors and drops carried cargo. The
     * resourceCollectors and inventoryDepositVillagers maps themselves are left for the caller to
     * clear.
     */
    public void releaseRuntimeCargo() {
        resourceCollectors.keySet().forEach(id -> villager(id).ifPresent(internals::clearLogisticsControl));
        inventoryDepositVillagers.keySet().forEach(id -> villager(id).ifPresent(internals::clearLogisticsControl));
        // Iterates over a copy so dropResourceCargo can touch the map without a
        // ConcurrentModificationException. Cargo of villagers that cannot be resolved is not
        // dropped; it is discarded by the clear below.
        for (var entry : new ArrayList<>(resourceCollectionCargo.entrySet())) {
            villager(entry.getKey()).ifPresent(villager -> dropResourceCargo(villager, entry.getValue()));
        }
        resourceCollectionCargo.clear();
    }

    public File backup() {
        // Waits for a running write so the backup does not overlap it. A pending scheduled flush
        // is left in place.
        waitForSaveToFinish();
        return storage.backup(data.copy());
    }

    /**
     * Each village gets at most one planning action per scan, in priority order: initial shelter,
     * warehouse, projects, then path lighting.
     */
    public void scanAndPlan() {
        if (!canGrow() || !settings.planning().enabled()) {
            return;
        }
        reconcileMergedVillageIds();
        reconcileFreshStarterProjects();
        reconcileWarehouseRecords();
        for (VillageRecord village : villageMemory.villages()) {
            if (paused(village.id()) || blockedWorld(village.worldName())) {
                // A paused village is reported as paused even when its world is also blocked.
                setPlanningBlocker(village.id(), paused(village.id()) ? "paused" : "world-blocked");
                continue;
            }
            initializeStockpile(village.id());
            if (settings.templates().copied().enabled() && settings.planning().learnTemplatesAutomatically()) {
                learnTemplates(village.id(), false);
            }
            if (growthBlockingDamageShouldPause(village)) {
                setPlanningBlocker(village.id(), "blocked-by-villagememory-repair");
                continue;
            }
            if (shouldPlanInitialShelterBeforeWarehouse(village)) {
                planInitialShelter(village);
                continue;
            }
            if (planWarehouseIfNeeded(village).isPresent()) {
                continue;
            }
            if (!planVillage(village, BuildReason.MANUAL, Optional.empty(), false).isEmpty()) {
                continue;
            }
            planPathLightingIfNeeded(village);
        }
    }

    public void tickBuilds() {
        workerAssignmentAttemptedThisTick.clear();
        expireTemporarySupports();
        pruneDangerCooldowns();
        pruneHostileScanCache();
        pruneRejectedScaffoldColumns();
        pruneRejectedBuildSites();
        cleanupOwnedOrphanPaths();
        final int refreshedGenerated = refreshPendingGeneratedVanillaProjects();
        if (refreshedGenerated > 0 || shouldNormalizeActiveProjects()) {
            queueActiveProjectMaintenance();
        }
        // The housekeeping above runs even when growth or building is off. In that case chunk
        // tickets are released so no chunks stay loaded for idle builds.
        if (!canGrow() || !settings.building().enabled()) {
            chunkTicketManager.releaseAll();
            return;
        }
        reconcileMergedVillageIds();
        pruneProjectWorkerRosters();
        reconcileChunkTicketsIfDue();
        tickPhysicalCapacityScans();
        tickVillagerSafety();
        tickLogistics();
        List<VillageRecord> villages = villageMemory.villages().stream().toList();
        assignWaitingWorkersPrepass(villages);
        List<VillageRecord> orderedVillages =
                rotateActiveProjectVillagesFirst(villages, buildVillageCursor);
        int visited = 0;
        for (VillageRecord village : orderedVillages) {
            visited++;
            if (paused(village.id()) || blockedWorld(village.worldName())) {
                clearVillageWorkers(village.id());
                continue;
            }
            if (growthBlockingDamageShouldPause(village)) {
                focusedProject(projects(village.id()).stream().toList()).ifPresent(project ->
                        logProjectStall(village, project.id(), workerCensus(village))
                );
                clearVillageWorkers(village.id());
                continue;
            }
            // Villages without projects skip the stale-worker recovery and get a fresh budget of
            // their own.
            if (projects(village.id()).isEmpty()) {
                // A village without projects gets a fresh budget of its own.
                tickVillageProjects(village, buildCycleBudget());
                continue;
            }
            BuildCycleBudget budget = buildCycleBudget();
            recoverStaleWorkersBeforeBudget(village, budget);
            // The stale-worker recovery may have used up the budget, in which case the village's
            // projects wait a cycle.
            if (!budget.canContinue()) {
                markBuildBudgetSkipped(village);
                continue;
            }
            tickVillageProjects(village, budget);
        }
        if (!villages.isEmpty()) {
            // The isEmpty guard avoids a zero modulus. Math.max keeps a step of at least one, and
            // floorMod keeps the cursor in the range 0 to size minus 1.
            buildVillageCursor = Math.floorMod(buildVillageCursor + Math.max(1, visited), villages.size());
        }
        saveIfDirtyAfterBuildTick();
    }

    private void saveIfDirtyAfterBuildTick() {
        if (!dirty) return;
        long now = System.currentTimeMillis();
        // Inline saves from the build tick are throttled to one request per 30 seconds.
        // requestSave then adds its own 40-tick delay.
        if (now - lastInlineSaveMillis < 30_000L) return;
        lastInlineSaveMillis = now;
        requestSave();
    }

    private BuildCycleBudget buildCycleBudget() {
        return new BuildCycleBudget(
                settings.building().performance().placementChecksPerCycle(),
                settings.building().blocksPerCycle(),
                settings.building().performance().maxNanosPerBuildCycle()
        );
    }

    /**
     * Handles at most one overdue worker of this village per call, returning right after the first
     * one. Checks run in this order: a missing or dead entity, or a missing project or step, drops
     * the worker; a survival block releases it; otherwise it is recovered as stuck, spending from
     * the budget.
     */
    private boolean recoverStaleWorkersBeforeBudget(VillageRecord village, BuildCycleBudget budget) {
        long now = System.currentTimeMillis();
        // Iterates over a copy because removeWorker and releaseProjectWorker change the workers
        // map.
        for (var entry : new ArrayList<>(workers.entrySet())) {
            UUID workerId = entry.getKey();
            WorkerAssignment assignment = entry.getValue();
            if (!assignment.villageId().equals(village.id())
                    || !workerPastProgressWatchdog(workerId, assignment, now)) {
                continue;
            }
            Entity entity = Bukkit.getEntity(workerId);
            if (!(entity instanceof Villager villager) || !villager.isValid() || villager.isDead()) {
                removeWorker(workerId);
                return true;
            }
            BuildProject project = data.projects().get(assignment.projectId());
            Optional<BuildStep> step = project == null
                    ? Optional.empty()
                    : runtimeIndex(project).stepAt(assignment.target());
            if (project == null || step.isEmpty()) {
                removeWorker(workerId);
                return true;
            }
            if (survivalBlocked(villager, assignment.target(), true)) {
                setWorkerAssignmentDiagnostic(
                        village.id(),
                        assignment.projectId(),
                        "survival-stale-release",
                        null
                );
                releaseProjectWorker(assignment.projectId(), workerId);
                return true;
            }
            setWorkerAssignmentDiagnostic(
                    village.id(),
                    assignment.projectId(),
                    "pre-budget-watchdog",
                    null
            );
            recoverStalledWorkerTarget(
                    village,
                    villager,
                    assignment,
                    project,
                    step.get(),
                    now,
                    budget,
                    WorkerBlockerReason.WORKER_STUCK
            );
            return true;
        }
        return false;
    }

    public void tickTransportBoats() {
        // Both loops iterate over a copy, so finishing or ticking a transport may change
        // boatTransports.
        if (boatTransports.isEmpty()) return;
        for (var transport : new ArrayList<>(boatTransports.values())) {
            tickTransportBoat(transport);
        }
    }

    public void cleanupTransportBoats() {
        for (var transport : new ArrayList<>(boatTransports.values())) {
            // Every transport is finished with the flag set, and the map is cleared even if a
            // finish left its entry behind.
            finishBoatTransport(transport, true);
        }
        boatTransports.clear();
    }

    public void releaseChunkTickets() {
        chunkTicketManager.releaseAll();
    }

    public void tickMaintenance() {
        if (projectMaintenanceQueue.isEmpty()) return;
        long started = System.nanoTime();
        var performance = settings.building().performance();
        int processed = 0;
        // Work per tick is bounded both by a task count and by elapsed nanoseconds. Any leftover
        // tasks wait for the next tick.
        while (!projectMaintenanceQueue.isEmpty()
                && ProjectMaintenanceRules.canProcess(
                processed,
                performance.maintenanceStepsPerTick(),
                System.nanoTime() - started,
                performance.maintenanceMaxNanosPerTick()
        )) {
            // The task leaves the dedup set before it is processed. This lets
            // processProjectMaintenance queue the same task again for a later pass instead of
            // having the request silently dropped.
            var task = projectMaintenanceQueue.removeFirst();
            queuedProjectMaintenance.remove(task);
            processProjectMaintenance(task);
            processed++;
        }
    }

    private void queueActiveProjectMaintenance() {
        for (var project : data.projects().values()) {
            if (activeProjectStatus(project.status())) {
                queueProjectMaintenance(project.id());
            }
        }
    }

    /**
     * Each project gets all four maintenance types, and they run in this order because the queue
     * is first in, first out.
     */
    private void queueProjectMaintenance(String projectId) {
        enqueueProjectMaintenance(projectId, ProjectMaintenanceType.REPAIR_ACCESS);
        enqueueProjectMaintenance(projectId, ProjectMaintenanceType.NORMALIZE_TERRAIN);
        enqueueProjectMaintenance(projectId, ProjectMaintenanceType.NORMALIZE_CURSOR);
        enqueueProjectMaintenance(projectId, ProjectMaintenanceType.PRUNE_UNSAFE_PATHS);
    }

    private void enqueueProjectMaintenance(String projectId, ProjectMaintenanceType type) {
        var task = new ProjectMaintenanceTask(projectId, type);
        // The set keeps a given project and type from being queued twice while a task is still
        // pending.
        if (queuedProjectMaintenance.add(task)) {
            projectMaintenanceQueue.addLast(task);
        }
    }
}
