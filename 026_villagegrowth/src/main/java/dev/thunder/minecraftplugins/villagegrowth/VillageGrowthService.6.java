package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthStorage storage;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private CustomTemplateStore customTemplateStore;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<BlockPos, Integer> targetRetryCounts = new HashMap<>();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private final Map<String, VillageWorkerCensus> censusCache = new HashMap<>();
    private final Map<String, Long> rejectedBuildSites = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositPathAttempts = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositUnsafeRouteMillis = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, Long> recentResourceDrops = new HashMap<>();
    private final Map<UUID, Long> recentResourceDropGraceUntil = new HashMap<>();
    private final Map<UUID, Long> resourceCollectionPathCooldowns = new HashMap<>();
    private final Map<UUID, String> resourceCollectionFailureReasons = new HashMap<>();
    private final Map<String, String> resourceCollectionDiagnostics = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private final Map<BlockPos, DoorCloseTask> pendingDoorCloses = new HashMap<>();
    private final Map<String, BlockPos> worksiteAnchors = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> projectWorkerRosters = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryMillis = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryBlockedUntil = new HashMap<>();
    private final Map<String, Long> projectBlockedTargetDiagnostics = new HashMap<>();
    private final Map<HostileScanKey, HostileScanResult> hostileScanCache = new HashMap<>();
    private final Map<String, ProjectRuntimeIndex> projectRuntimeIndexes = new HashMap<>();
    private final Map<String, WorkerAssignmentAttempt> workerAssignmentDiagnostics = new HashMap<>();
    private final Map<String, String> planningBlockers = new HashMap<>();
    private final Deque<ProjectMaintenanceTask> projectMaintenanceQueue = new ArrayDeque<>();
    private final Set<ProjectMaintenanceTask> queuedProjectMaintenance = new HashSet<>();
    private CleanupJobStatus lastCleanupStatus;
    private boolean dirty;
    private boolean generatedVanillaRefreshPending = true;

    /**
     * CLEANED changed the world. NO_CHANGE left the block as it was. SKIPPED_UNLOADED means the
     * chunk was not available, and the target's record stays for a retry.
     */
    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    private void clearRollbackRuntimeCaches() {
        // Iterates a copy of the worker ids, so removeWorker can change the map without a
        // ConcurrentModificationException.
        workers.keySet().stream().toList().forEach(this::removeWorker);
        workerProgressWatches.clear();
        villagerMovementProgress.clear();
        villagerWorksites.clear();
        inventoryDepositVillagers.clear();
        inventoryDepositPathAttempts.clear();
        inventoryDepositUnsafeRouteMillis.clear();
        resourceCollectors.clear();
        recentResourceDrops.clear();
        recentResourceDropGraceUntil.clear();
        resourceCollectionPathCooldowns.clear();
        resourceCollectionFailureReasons.clear();
        resourceCollectionDiagnostics.clear();
        villagerShelters.clear();
        pendingDoorCloses.clear();
        worksiteAnchors.clear();
        projectWorkerRosters.clear();
        workerHandoffCooldowns.clear();
        targetBlockerStatuses.clear();
        targetDangerCooldowns.clear();
        targetRouteBlockedCooldowns.clear();
        targetRetryCounts.clear();
        targetRetrySkipUntil.clear();
        rejectedBuildSites.clear();
        rejectedScaffoldColumns.clear();
        scaffoldRouteFailures.clear();
        censusCache.clear();
        hostileScanCache.clear();
        projectRuntimeIndexes.clear();
        projectAutoRecoveryMillis.clear();
        projectAutoRecoveryBlockedUntil.clear();
        projectBlockedTargetDiagnostics.clear();
        projectMaintenanceQueue.clear();
        queuedProjectMaintenance.clear();
        workerAssignmentDiagnostics.clear();
        planningBlockers.clear();
    }

    /**
     * A rollback job that can be resumed. Each tick drains its queues within an operation and time
     * budget, and the counters record the outcome of each target.
     */
    private final class CleanupJob {
        private final String type;
        private final Deque<GrowthPlacedBlock> placedBlocks;
        private final Deque<BuildStep> projectSteps;
        private final Deque<BlockPos> supports;
        private final Deque<ChunkKey> itemChunks;
        private final boolean loadUnloadedChunks;
        private final boolean protectRememberedBlocks;
        private final long startedMillis;
        private final int cancelledProjects;
        private final int totalBlockTargets;
        private final int totalSupports;
        private final int totalItemChunks;
        private int rolledBackBlocks;
        private int skippedUnloadedBlocks;
        private int removedSupports;
        private int skippedUnloadedSupports;
        private int scannedItemChunks;
        private int removedItems;
        private boolean cancelled;
        private long updatedMillis;

        CleanupJob(String type, int cancelledProjects,
                   Collection<GrowthPlacedBlock> placedBlocks,
                   Collection<BuildStep> projectSteps,
                   Collection<BlockPos> supports,
                   Deque<ChunkKey> itemChunks,
                   boolean loadUnloadedChunks,
                   boolean protectRememberedBlocks,
                   long startedMillis) {
            this.type = type;
            this.cancelledProjects = cancelledProjects;
            // Inputs are copied into the job's own deques, so the caller's collections are not
            // consumed. ArrayDeque rejects null elements, so any null target throws here.
            this.placedBlocks = new ArrayDeque<>(placedBlocks);
            this.projectSteps = new ArrayDeque<>(projectSteps);
            this.supports = new ArrayDeque<>(supports);
            this.itemChunks = new ArrayDeque<>(itemChunks);
            this.loadUnloadedChunks = loadUnloadedChunks;
            this.protectRememberedBlocks = protectRememberedBlocks;
            this.startedMillis = startedMillis;
            this.updatedMillis = startedMillis;
            // Totals are fixed at construction. status() reports remaining work from the live
            // queue sizes against these totals.
            this.totalBlockTargets = this.placedBlocks.size() + this.projectSteps.size();
            this.totalSupports = this.supports.size();
            this.totalItemChunks = this.itemChunks.size();
        }

        /**
         * cancelledProjects is not counted, so a job that only cancelled projects reports no work.
         */
        boolean hasWork() {
            return totalBlockTargets > 0 || totalSupports > 0 || totalItemChunks > 0;
        }

        void cancel() {
            cancelled = true;
            updatedMillis = System.currentTimeMillis();
        }

        boolean tick(int maxOperations, long maxNanos) {
            // A cancelled job reports itself finished at once. Its queues are kept, so status()
            // still shows what was left undone.
            if (cancelled) {
                return true;
            }
            int operationLimit = CleanupJobRules.operationLimit(maxOperations);
            long started = System.nanoTime();
            int operations = 0;
            // Each pass handles exactly one target, in a fixed order: placed blocks, then project
            // steps, then supports, then item chunks. Placed blocks must go first. A step whose
            // position still has a placed-block record is skipped, so it stays untouched while
            // that record exists. Item chunks are scanned only after every block and support
            // target in this job has been handled.
            while (CleanupJobRules.withinBudget(operations, operationLimit, System.nanoTime() - started, maxNanos)) {
                if (!placedBlocks.isEmpty()) {
                    processPlacedBlock(placedBlocks.removeFirst());
                    operations++;
                    continue;
                }
                if (!projectSteps.isEmpty()) {
                    processProjectStep(projectSteps.removeFirst());
                    operations++;
                    continue;
                }
                if (!supports.isEmpty()) {
                    processSupport(supports.removeFirst());
                    operations++;
                    continue;
                }
                if (itemChunks.isEmpty()) {
                    updatedMillis = System.currentTimeMillis();
                    return true;
                }
                removedItems += cleanupOrphanItemsInLoadedChunk(itemChunks.removeFirst());
                scannedItemChunks++;
                operations++;
            }
            updatedMillis = System.currentTimeMillis();
            // Returns false when the budget ran out with work remaining, and true once every queue
            // is empty. Callers keep ticking until true.
            return placedBlocks.isEmpty()
                && projectSteps.isEmpty()
                && supports.isEmpty()
                && itemChunks.isEmpty();
        }

        private void processPlacedBlock(GrowthPlacedBlock placedBlock) {
            CleanupWorkResult result = rollbackPlacedBlock(placedBlock, loadUnloadedChunks, protectRememberedBlocks);
            // An unloaded skip leaves the record in data.placedBlocks, so a later rollback can
            // retry it. NO_CHANGE still drops the record and invalidates the project runtime, even
            // though the world was not touched.
            if (result == CleanupWorkResult.SKIPPED_UNLOADED) {
                skippedUnloadedBlocks++;
                return;
            }
            data.placedBlocks().remove(placedBlock.position());
            invalidateProjectRuntime(placedBlock.projectId());
            if (result == CleanupWorkResult.CLEANED) {
                rolledBackBlocks++;
                dirty = true;
            }
        }

        private void processProjectStep(BuildStep step) {
            CleanupWorkResult result = rollbackKnownProjectStepWithoutPreviousState(
                    step, loadUnloadedChunks, protectRememberedBlocks);
            if (result == CleanupWorkResult.SKIPPED_UNLOADED) {
                skippedUnloadedBlocks++;
                return;
            }
            if (result == CleanupWorkResult.CLEANED) {
                rolledBackBlocks++;
                dirty = true;
            }
        }

        private void processSupport(BlockPos support) {
            CleanupWorkResult result = removeTemporarySupport(support, loadUnloadedChunks);
            if (result == CleanupWorkResult.SKIPPED_UNLOADED) {
                skippedUnloadedSupports++;
                return;
            }
            if (result == CleanupWorkResult.CLEANED) {
                removedSupports++;
            }
        }

        CleanupJobStatus status(boolean active) {
            return new CleanupJobStatus(type, active, cancelled, cancelledProjects,
                    totalBlockTargets, placedBlocks.size() + projectSteps.size(), rolledBackBlocks,
                    skippedUnloadedBlocks, totalSupports, supports.size(), removedSupports,
                    skippedUnloadedSupports, totalItemChunks, itemChunks.size(), scannedItemChunks,
                    removedItems, loadUnloadedChunks, startedMillis, updatedMillis);
        }
    }

    public int purgeCopiedTemplates() {
        int before = data.templates().size();
        // The dirty flag is set only when at least one template was removed.
        data.templates().entrySet().removeIf(entry -> TemplateValidator.copiedTemplate(entry.getValue()));
        int removed = before - data.templates().size();
        if (removed > 0) {
            dirty = true;
        }
        return removed;
    }

    public List<TemplateQualityReport> validateTemplates() {
        // Sorting by id gives a stable report order.
        return data.templates().values().stream()
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .map(template -> TemplateValidator.validate(template, settings.templates().validation()))
                .toList();
    }

    public CleanupResult rollbackGrowth() {
        CleanupJob job = createRollbackCleanupJob();
        // An unlimited budget means one tick normally finishes everything. The loop still repeats
        // until tick reports completion.
        while (!job.tick(Integer.MAX_VALUE, Long.MAX_VALUE)) {
            // Runs the whole job synchronously before returning.
        }
        lastCleanupStatus = job.status(false);
        return new CleanupResult(
                lastCleanupStatus.cancelledProjects(),
                lastCleanupStatus.rolledBackBlocks(),
                lastCleanupStatus.removedSupports(),
                lastCleanupStatus.removedItems());
    }

    public void applyStartupCleanupPolicy() {
        if (!settings.cleanup().rollbackOldProjectsOnUpgrade()) {
            return;
        }
        CleanupJobStatus status = startRollbackCleanup();
        // The startup message is logged only when the job actually queued or cancelled something.
        if (status.cancelledProjects() > 0
                || status.totalBlockTargets() > 0
                || status.totalSupports() > 0
                || status.totalItemChunks() > 0) {
            plugin.getLogger().info("VillageGrowth startup rollback cleanup started: cancelledProjects="
                    + status.cancelledProjects()
                    + " queuedBlocks=" + status.totalBlockTargets()
                    + " queuedSupports=" + status.totalSupports()
                    + " queuedItemChunks=" + status.totalItemChunks()
                    + ".");
        }
    }

    /**
     * Sweeps every loaded chunk of every world in a single call, with no operation or time budget.
     */
    public int cleanupOrphanItems() {
        pruneRecentSupportRemovals();
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                removed += cleanupOrphanItemsInLoadedChunk(new ChunkKey(world.getName(), chunk.getX(), chunk.getZ()));
            }
        }
        return removed;
    }

    private Deque<ChunkKey> loadedItemChunks() {
        // The set drops duplicate chunk keys and keeps the order in which they were found.
        LinkedHashSet<ChunkKey> chunks = new LinkedHashSet<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                chunks.add(new ChunkKey(world.getName(), chunk.getX(), chunk.getZ()));
            }
        }
        return new ArrayDeque<>(chunks);
    }

    private int cleanupOrphanItemsInLoadedChunk(ChunkKey key) {
        World world = Bukkit.getWorld(key.worldName());
        // Chunks that are not currently loaded are skipped with 0 and never loaded from here.
        if (world == null || !world.isChunkLoaded(key.x(), key.z())) {
            return 0;
        }
        // Entries older than ten seconds are dropped before any item is checked against recent
        // support removals.
        pruneRecentSupportRemovals();
        int removed = 0;
        Chunk chunk = world.getChunkAt(key.x(), key.z());
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item item) {
                Material material = item.getItemStack().getType();
                if (isProtectedSupportItem(item.getLocation(), material)
                    || orphanSupportItemNearProject(item)) {
                    item.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    private int rollbackPlacedBlocks() {
        int rolledBack = 0;
        // Iterates a copy, because entries are removed from the map inside the loop.
        for (GrowthPlacedBlock placedBlock : new ArrayList<>(data.placedBlocks().values())) {
            CleanupWorkResult result = rollbackPlacedBlock(placedBlock, settings.cleanup().loadUnloadedChunks());
            if (result == CleanupWorkResult.CLEANED) {
                rolledBack++;
            }
            if (result == CleanupWorkResult.SKIPPED_UNLOADED) {
                continue;
            }
            data.placedBlocks().remove(placedBlock.position());
            invalidateProjectRuntime(placedBlock.projectId());
        }
        return rolledBack;
    }

    /**
     * Remembered village blocks are protected by default.
     */
    private CleanupWorkResult rollbackPlacedBlock(GrowthPlacedBlock placedBlock, boolean loadUnloadedChunks) {
        return rollbackPlacedBlock(placedBlock, loadUnloadedChunks, true);
    }

    private CleanupWorkResult rollbackPlacedBlock(GrowthPlacedBlock placedBlock,
                                                  boolean loadUnloadedChunks,
                                                  boolean protectRememberedBlocks) {
        World world = Bukkit.getWorld(placedBlock.position().worldName());
        if (world == null) {
            return CleanupWorkResult.NO_CHANGE;
        }
        if (!rollbackChunkAvailable(world, placedBlock.position(), loadUnloadedChunks)) {
            return CleanupWorkResult.SKIPPED_UNLOADED;
        }
        Block block = world.getBlockAt(placedBlock.position().x(), placedBlock.position().y(), placedBlock.position().z());
        if (!safeRollbackBlock(block, placedBlock.position(), protectRememberedBlocks)) {
            return CleanupWorkResult.NO_CHANGE;
        }
        // The block is restored only while it still matches what growth placed. If anything else
        // has since changed it, the block is left alone.
        if (!RememberedBlockDataMatcher.matches(placedBlock.placedBlockData(), block.getBlockData().getAsString())) {
            return CleanupWorkResult.NO_CHANGE;
        }
        // If the stored previous data cannot be parsed, Bukkit.createBlockData throws
        // IllegalArgumentException and the block is cleared to air. The false flag sets the block
        // without applying physics.
        try {
            block.setBlockData(Bukkit.createBlockData(
                    RememberedBlockDataMatcher.normalizedForStorage(placedBlock.previousBlockData())), false);
        } catch (IllegalArgumentException exception) {
            block.setType(Material.AIR, false);
        }
        return CleanupWorkResult.CLEANED;
    }

    private int rollbackKnownProjectStepsWithoutPreviousState() {
        int rolledBack = 0;
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            for (BuildStep step : project.steps()) {
                if (rollbackKnownProjectStepWithoutPreviousState(
                        step, settings.cleanup().loadUnloadedChunks()) == CleanupWorkResult.CLEANED) {
                    rolledBack++;
                }
            }
        }
        return rolledBack;
    }

    private CleanupWorkResult rollbackKnownProjectStepWithoutPreviousState(BuildStep step, boolean loadUnloadedChunks) {
        return rollbackKnownProjectStepWithoutPreviousState(step, loadUnloadedChunks, true);
    }

    private CleanupWorkResult rollbackKnownProjectStepWithoutPreviousState(BuildStep step,
                                                                          boolean loadUnloadedChunks,
                                                                          boolean protectRememberedBlocks) {
        Material material = MaterialKeys.material(step.materialKey()).orElse(Material.AIR);
        // Unknown material keys fall back to AIR and are skipped, as are DIRT_PATH steps.
        // Positions that still have a placed-block record are skipped too, because that record is
        // rolled back with its saved previous state.
        if (material == Material.AIR || material == Material.DIRT_PATH || data.placedBlocks().containsKey(step.position())) {
            return CleanupWorkResult.NO_CHANGE;
        }
        World world = Bukkit.getWorld(step.position().worldName());
        if (world == null) {
            return CleanupWorkResult.NO_CHANGE;
        }
        if (!rollbackChunkAvailable(world, step.position(), loadUnloadedChunks)) {
            return CleanupWorkResult.SKIPPED_UNLOADED;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        if (!safeRollbackBlock(block, step.position(), protectRememberedBlocks)) {
            return CleanupWorkResult.NO_CHANGE;
        }
        if (!RememberedBlockDataMatcher.matches(step.blockData(), block.getBlockData().getAsString())) {
            return CleanupWorkResult.NO_CHANGE;
        }
        // No previous state is known for a bare step, so the only rollback possible is clearing to
        // air.
        block.setType(Material.AIR, false);
        return CleanupWorkResult.CLEANED;
    }

    private boolean safeRollbackBlock(Block block, BlockPos position) {
        return safeRollbackBlock(block, position, true);
    }

    /**
     * Any one of these guards vetoes the rollback. Short-circuiting means the block state is only
     * snapshotted when the non-empty-container guard is enabled.
     */
    private boolean safeRollbackBlock(Block block, BlockPos position, boolean protectRememberedBlocks) {
        if (protectRememberedBlocks && rememberedAtAnyVillage(position)) {
            return false;
        }
        if (settings.safety().protectedMaterials().contains(block.getType())) {
            return false;
        }
        if (settings.safety().protectNonEmptyContainers()
                && block.getState() instanceof Container container
                && !container.getInventory().isEmpty()) {
            return false;
        }
        return true;
    }

    private boolean rollbackChunkAvailable(World world, BlockPos position, boolean loadUnloadedChunks) {
        // The arithmetic shift floors toward negative infinity. For example, x=17 gives chunk 1
        // and x=-1 gives chunk -1, whereas -1 / 16 would give 0.
        int chunkX = position.x() >> 4;
        int chunkZ = position.z() >> 4;
        boolean loaded = world.isChunkLoaded(chunkX, chunkZ);
        if (loaded) {
            return true;
        }
        if (CleanupJobRules.skipUnloadedChunk(loaded, loadUnloadedChunks)) {
            return false;
        }
        // The false argument means a chunk that was never generated is not created. loadChunk then
        // returns false, and the caller reports SKIPPED_UNLOADED.
        return world.loadChunk(chunkX, chunkZ, false);
    }

    private boolean orphanSupportItemNearProject(Item item) {
        // Only scaffolding and ladder items count as orphan supports.
        if (item.getItemStack().getType() != settings.building().scaffolding().material()
                && item.getItemStack().getType() != settings.building().scaffolding().ladderMaterial()) {
            return false;
        }
        Location location = item.getLocation();
        if (location.getWorld() == null) {
            return false;
        }
        return data.projects().values().stream().anyMatch(project -> {
            if (!project.worldName().equals(location.getWorld().getName())) {
                return false;
            }
            double dx = project.originX() + 0.5 - location.getX();
            double dz = project.originZ() + 0.5 - location.getZ();
            // Multiplying the squared radius by 4 doubles the radius, so 64 (radius 8) becomes 256
            // (radius 16). Distance is horizontal only, measured from the centre of the origin
            // block.
            return dx * dx + dz * dz <= settings.cleanup().orphanItemRadiusSquared() * 4.0;
        });
    }

    private boolean nearbySameWorld(BlockPos a, BlockPos b, double radiusSquared) {
        if (!a.worldName().equals(b.worldName())) {
            return false;
        }
        // Widening to long keeps the subtraction and the squaring from overflowing int for
        // far-apart coordinates.
        long dx = (long) a.x() - b.x();
        long dy = (long) a.y() - b.y();
        long dz = (long) a.z() - b.z();
        return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }

    private void pruneRecentSupportRemovals() {
        // Support removals count as recent for 10 000 ms.
        long cutoff = System.currentTimeMillis() - 10_000L;
        recentSupportRemovals.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    private boolean canGrow() {
        // Growth requires the feature to be enabled and both storages to report healthy.
        return settings.enabled() && villageMemory.storageHealthy() && storage.healthy();
    }

    private void reloadCustomTemplates() {
        // All custom templates are removed first, so templates whose source is gone do not linger.
        // When custom templates are disabled, none remain.
        data.templates().entrySet().removeIf(entry -> entry.getValue().custom());
        if (!settings.templates().custom().enabled()) {
            return;
        }
        // The bundled template is loaded before the others. A loaded template with the same id
        // replaces it, because put overwrites.
        customTemplateStore.loadBundled("templates/custom/warehouse.yml",
                        plugin.getResource("templates/custom/warehouse.yml"))
                .ifPresent(template -> data.templates().put(template.id(), template));
        for (GrowthTemplate template : customTemplateStore.loadAll()) {
            data.templates().put(template.id(), template);
        }
    }

    private int refreshActiveCustomTemplateProjects() {
        int refreshed = 0;
        for (GrowthTemplate template : new ArrayList<>(data.templates().values())) {
            if (!template.custom()) {
                continue;
            }
            refreshed += refreshProjectsForTemplate(template);
        }
        return refreshed;
    }

    private int refreshPendingGeneratedVanillaProjects() {
        // This refresh runs at most once per pending flag. The flag is cleared only after the
        // refresh returns, so an exception leaves it pending for the next call.
        if (!generatedVanillaRefreshPending) {
            return 0;
        }
        int refreshed = refreshActiveGeneratedVanillaProjects();
        generatedVanillaRefreshPending = false;
        return refreshed;
    }

}
