package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternalsFactory;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.scheduler.BukkitTask;

public final class VillageGrowthService implements VillageGrowthApi {

    private record BoatTransport(String villageId, UUID villagerUuid, UUID boatUuid, Location landing,
                                 long createdMillis) {
    }

    /**
     * Snapshot of one village's villagers taken at createdMillis. Population, babies and adults
     * are counts taken at that moment, and growthCandidates, homeReserved and workerExclusions are
     * derived from the same moment.
     */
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

    private static final int MAX_WORKER_SCAN_PARTS = 8;
    private static final int ORPHAN_PROJECT_MEMORY_MIN_BLOCKS = 64;
    private static final long ACTIVE_PROJECT_NORMALIZE_INTERVAL_MILLIS = 30_000L;
    private static final long CHUNK_TICKET_RECONCILE_INTERVAL_MILLIS = 5_000L;
    /**
     * Cache lifetimes in milliseconds. A cached entry older than its lifetime is computed again.
     */
    private static final long HOSTILE_SCAN_CACHE_MILLIS = 1_000L;
    private static final long WAREHOUSE_RESOURCE_CACHE_MILLIS = 1_000L;
    private static final long GROWTH_BLOCKING_DAMAGE_CACHE_MILLIS = 5_000L;
    private static final long METRICS_CACHE_MILLIS = 5_000L;
    /**
     * Saves made inline during ticking are at least 30 seconds apart. Other saves go through the
     * 40-tick debounce below.
     */
    private static final long INLINE_SAVE_MIN_INTERVAL_MILLIS = 30_000L;
    /**
     * 40 ticks is 2 seconds at the normal rate of 20 ticks per second.
     */
    private static final long SAVE_DEBOUNCE_TICKS = 40L;
    private static final long BREEDING_SUPPORT_INTERVAL_MILLIS = 20_000L;
    private static final long BREEDING_FEED_COOLDOWN_MILLIS = 60_000L;
    private static final int POPULATION_EVENT_LIMIT = 20;
    /**
     * With 2,048 blocks per tick, a scan that reaches the 250,000-block cap needs 123 ticks
     * (250,000 / 2,048 ≈ 122.1, rounded up).
     */
    private static final int MAX_PHYSICAL_CENSUS_BLOCKS = 250_000;
    private static final int PHYSICAL_CAPACITY_BLOCKS_PER_TICK = 2_048;
    private static final long PHYSICAL_CAPACITY_REFRESH_MILLIS = 30_000L;
    private static final long CAPACITY_CACHE_MILLIS = 5_000L;
    private static final long STALE_MEMORY_REPAIR_CONTINUE_MILLIS = 120_000L;
    private static final long MEMORY_REPAIR_PRIORITY_GRACE_MILLIS = 60_000L;
    private static final String PATH_LIGHTING_TEMPLATE_ID = "path-lighting";
    private static final int PATH_LIGHT_BLOCK_LIGHT_THRESHOLD = 8;
    /**
     * Fixed, immutable order: north, south, east, west.
     */
    private static final List<BlockFace> HORIZONTAL_FACES =
        List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST);

    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthStorage storage;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private TemplateExtractor templateExtractor;
    private CustomTemplateStore customTemplateStore;
    private final GrowthPlanner planner = new GrowthPlanner();
    private final NamespacedKey growthTradeKey;
    private final NamespacedKey growthVillageKey;
    private final NamespacedKey growthGroupKey;
    private final NamespacedKey growthAmountKey;
    private final NamespacedKey transportBoatKey;
    private final NamespacedKey workerVillageKey;
    private final NamespacedKey workerProjectKey;
    private final NamespacedKey warehouseVillageKey;
    private final NamespacedKey warehouseTemplateKey;
    private final NamespacedKey templateWandKey;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();
    private final VillagerFocusLocks workerFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<BlockPos, Integer> targetRetryCounts = new HashMap<>();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private final Map<UUID, Long> villagerFirstSeen = new HashMap<>();
    private final Map<String, VillageWorkerCensus> censusCache = new HashMap<>();
    private final Map<String, Long> rejectedBuildSites = new HashMap<>();
    private final Map<UUID, BoatTransport> boatTransports = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<UUID, Long> idleLeashPathAttempts = new HashMap<>();
    private final Map<UUID, Long> idleHomeWaterCrossings = new HashMap<>();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositPathAttempts = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositCooldowns = new HashMap<>();
    private final Map<UUID, String> inventoryDepositFailureReasons = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositUnsafeRouteMillis = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, ResourceCargo> resourceCollectionCargo = new HashMap<>();
    private final Map<UUID, Long> recentResourceDrops = new HashMap<>();
    private final Map<UUID, Long> recentResourceDropGraceUntil = new HashMap<>();
    private final Map<UUID, Long> resourceCollectionPathCooldowns = new HashMap<>();
    private final Map<UUID, String> resourceCollectionFailureReasons = new HashMap<>();
    private final Map<String, String> resourceCollectionDiagnostics = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private final Map<UUID, Long> villagerShelterRetryCooldowns = new HashMap<>();
    private final Map<BlockPos, DoorCloseTask> pendingDoorCloses = new HashMap<>();
    private final Map<String, BlockPos> worksiteAnchors = new HashMap<>();
    /**
     * Linked sets keep each project's workers in the order they joined.
     */
    private final Map<String, LinkedHashSet<UUID>> projectWorkerRosters = new HashMap<>();
    private final Map<UUID, TemplateSelection> templateSelections = new HashMap<>();
    private final Map<UUID, BukkitTask> templatePreviewTasks = new HashMap<>();
    private final Map<String, Long> projectStallWarnings = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryMillis = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryBlockedUntil = new HashMap<>();
    private final Map<String, Long> projectBlockedTargetDiagnostics = new HashMap<>();
    private final Map<HostileScanKey, HostileScanResult> hostileScanCache = new HashMap<>();
    private final Map<String, GrowthBlockingDamageSnapshot> growthBlockingDamageCache = new HashMap<>();
    private final Map<String, VillageMetricsSnapshot> metricsCache = new HashMap<>();
    private final Map<String, VillageCapacitySnapshot> capacityCache = new HashMap<>();
    private final Map<String, PhysicalCapacitySnapshot> physicalCapacityCache = new HashMap<>();
    /**
     * Insertion-ordered and duplicate-free, so villages are scanned in the order first queued, and
     * queuing one again does not move it.
     */
    private final LinkedHashSet<String> queuedPhysicalCapacityScans = new LinkedHashSet<>();
    private PhysicalCapacityScan activePhysicalCapacityScan;
    private final Map<String, ProjectRuntimeIndex> projectRuntimeIndexes = new HashMap<>();
    private final Map<String, WorkerAssignmentAttempt> workerAssignmentDiagnostics = new HashMap<>();
    private final Map<String, String> planningBlockers = new HashMap<>();
    private final Map<UUID, VillagerPopulationObservation> populationObservations = new HashMap<>();
    private final Map<String, Deque<PopulationEvent>> populationEvents = new HashMap<>();
    private final Map<String, Integer> populationDeathCounts = new HashMap<>();
    private final Map<String, Integer> populationTransformCounts = new HashMap<>();
    private final Map<String, Integer> populationRescueCounts = new HashMap<>();
    private final Map<UUID, Long> breedingFeedCooldowns = new HashMap<>();
    /**
     * The deque keeps run order, and the set beside it answers whether a task is already waiting.
     * Adding or removing a task in one without the other lets them disagree.
     */
    private final Deque<ProjectMaintenanceTask> projectMaintenanceQueue = new ArrayDeque<>();
    private final Set<ProjectMaintenanceTask> queuedProjectMaintenance = new HashSet<>();
    private final PluginChunkTicketManager chunkTicketManager;
    private VillageGrowthInternals internals;
    private int buildVillageCursor;
    private int workerAssignmentVillageCursor;
    /**
     * Holds village ids already tried in the current tick. Clearing it between ticks allows each
     * village one more attempt per tick.
     */
    private final Set<String> workerAssignmentAttemptedThisTick = new HashSet<>();
    private CleanupJob cleanupJob;
    private CleanupJobStatus lastCleanupStatus;
    private BukkitTask cleanupTask;
    private long lastActiveProjectNormalizeMillis;
    private long lastChunkTicketReconcileMillis;
    private long lastVillagerInventoryDepositMillis;
    private long lastResourceCollectionMillis;
    private long lastBreedingSupportMillis;
    private long lastInlineSaveMillis;
    private long lastVillagerSafetyTick;
    private int villagerSafetyVillageCursor;
    private long expiredSupportCleanupCount;
    private boolean dirty;
    /**
     * Starts true, so the first opportunity after construction performs the refresh.
     */
    private boolean generatedVanillaRefreshPending = true;
    /**
     * Guards the save bookkeeping that follows: the pending task and the running flag.
     */
    private final Object saveLock = new Object();
    private BukkitTask pendingSaveTask;
    private boolean saveRunning;


    public VillageGrowthService(VillageGrowthPlugin plugin, VillageMemoryApi villageMemory, VillageGrowthStorage storage) {
        this.plugin = plugin;
        this.villageMemory = villageMemory;
        this.storage = storage;
        // Settings must be read first. The resolver, extractor, template store and internals are
        // all built from them.
        this.settings = plugin.settings();
        this.groupResolver = new MaterialGroupResolver(settings.resources());
        this.templateExtractor = new TemplateExtractor(settings, groupResolver);
        this.customTemplateStore = new CustomTemplateStore(
            plugin.getDataFolder(),
            settings.templates().custom().folder(),
            plugin.getLogger(),
            groupResolver
        );
        this.internals = VillageGrowthInternalsFactory.create(plugin, settings);
        // Each key is built from the plugin's namespace and a fixed string. Renaming a string
        // makes anything stored under the old key unreachable through the new one.
        this.growthTradeKey = new NamespacedKey(plugin, "growth_trade");
        this.growthVillageKey = new NamespacedKey(plugin, "growth_village");
        this.growthGroupKey = new NamespacedKey(plugin, "growth_group");
        this.growthAmountKey = new NamespacedKey(plugin, "growth_amount");
        this.transportBoatKey = new NamespacedKey(plugin, "transport_boat");
        this.workerVillageKey = new NamespacedKey(plugin, "worker_village");
        this.workerProjectKey = new NamespacedKey(plugin, "worker_project");
        this.warehouseVillageKey = new NamespacedKey(plugin, "warehouse_village");
        this.warehouseTemplateKey = new NamespacedKey(plugin, "warehouse_template");
        this.templateWandKey = new NamespacedKey(plugin, "template_selection_wand");
        this.chunkTicketManager = new PluginChunkTicketManager(plugin);
    }

    /**
     * Incremental scan state. It resumes from partIndex and the x, y, z cursor inside the current
     * part's min/max bounds, so a large village can be counted across several passes. The linked
     * sets keep beds and professions in the order they were found.
     */
    private static final class PhysicalCapacityScan {
        private final String villageId;
        private final String worldName;
        private final List<VillagePart> parts;
        private final Set<BlockPos> realBedPositions = new LinkedHashSet<>();
        private final Set<String> realProfessions = new LinkedHashSet<>();
        private int partIndex;
        private int x;
        private int y;
        private int z;
        private int minX;
        private int maxX;
        private int minY;
        private int maxY;
        private int minZ;
        private int maxZ;
        private boolean partInitialized;
        private int scannedBlocks;

        private PhysicalCapacityScan(String villageId, String worldName, List<VillagePart> parts) {
            this.villageId = villageId;
            this.worldName = worldName;
            this.parts = parts;
        }
    }

    private record WarehouseResourceSnapshot(Map<String, Integer> counts, long createdMillis) {
    }

    private record GrowthBlockingDamageSnapshot(boolean pause, long createdMillis) {
    }

    private record VillageMetricsSnapshot(VillageMetrics metrics, long createdMillis) {
    }

    private record VillageCapacitySnapshot(
        int realBeds,
        int plannedBeds,
        Set<String> realProfessions,
        Set<String> plannedProfessions,
        int activeProjects,
        int queuedProjects,
        long createdMillis
    ) {
        /**
         * Counts planned beds as if already built, e.g. 4 real and 2 planned give 6.
         */
        int effectiveBeds() {
            return realBeds + plannedBeds;
        }
    }

    private record PhysicalCapacitySnapshot(
        Set<BlockPos> realBedPositions,
        Set<String> realProfessions,
        long completedMillis
    ) {
        /**
         * completedMillis of 0 makes this snapshot older than any refresh interval measured from
         * the current clock. The sets come from Set.of() and cannot be modified.
         */
        static PhysicalCapacitySnapshot empty() {
            return new PhysicalCapacitySnapshot(Set.of(), Set.of(), 0L);
        }
    }

    private final Map<String, WarehouseResourceSnapshot> warehouseResourceCache = new HashMap<>();

    /**
     * withLastPathMillis changes only the last path time, and the assignment time stays as first
     * set.
     */
    private record ResourceCollectionAssignment(String villageId, UUID itemId, String group, long assignedMillis, long lastPathMillis) {
        ResourceCollectionAssignment withLastPathMillis(long millis) {
            return new ResourceCollectionAssignment(villageId, itemId, group, assignedMillis, millis);
        }
    }

    private record ResourceCargo(String villageId, String group, Material material, int amount, long acquiredMillis) {
        /**
         * Only cargo of the same village, group and material accumulates, and it keeps its first
         * acquiredMillis. Anything else replaces the cargo outright: the old amount is dropped and
         * the timestamp becomes nowMillis. A negative addedAmount counts as 0, so 5 merged with 3
         * gives 8 and 5 merged with -2 stays 5.
         */
        ResourceCargo merge(String newVillageId, String newGroup, Material newMaterial, int addedAmount, long nowMillis) {
            if (villageId.equals(newVillageId) && group.equals(newGroup) && material == newMaterial) {
                return new ResourceCargo(villageId, group, material, amount + Math.max(0, addedAmount), acquiredMillis);
            }
            return new ResourceCargo(newVillageId, newGroup, newMaterial, Math.max(0, addedAmount), nowMillis);
        }
    }

    private record ResourceItemCandidate(Item item, String group, int shortage, double distanceSquared) {
    }

    /**
     * Cooldowns are tracked per villager and target pair, so one villager can be held back from
     * one target while still free to take others.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    /**
     * Radius and the line-of-sight flag are part of the key. Scans of the same block with
     * different settings never share a cached result.
     */
    private record HostileScanKey(String worldName, int blockX, int blockY, int blockZ, int radius, boolean requireLineOfSight) {
    }

    private record HostileScanResult(boolean hostile, long createdMillis) {
    }

    private enum VillagerShelterState {
        ALERT,
        SHELTERING,
        SHELTERED,
        RECOVERING
    }

    private enum SurvivalBlockReason {
        NONE,
        UNSAFE_ENTITY,
        WORKER_DANGER,
        TARGET_DANGER,
        HOSTILE_DANGER
    }

    private record VillagerShelterAssignment(
        String villageId,
        Location target,
        VillagerShelterState state,
        long assignedMillis,
        long lastPathMillis,
        long safeSinceMillis,
        Set<BlockPos> closeableDoors,
        BlockPos lastProgressPosition,
        double lastProgressDistanceSquared,
        long stalledSinceMillis
    ) {
        VillagerShelterAssignment withPathMillis(long millis) {
            return new VillagerShelterAssignment(villageId, target, state, assignedMillis, millis, safeSinceMillis, closeableDoors, lastProgressPosition, lastProgressDistanceSquared, stalledSinceMillis);
        }

        /**
         * Changes only the state and safeSinceMillis. The assignment time, path time, doors and
         * progress fields carry over unchanged.
         */
        VillagerShelterAssignment withState(VillagerShelterState newState, long nowMillis, long newSafeSinceMillis) {
            return new VillagerShelterAssignment(villageId, target, newState, assignedMillis, lastPathMillis, newSafeSinceMillis, closeableDoors, lastProgressPosition, lastProgressDistanceSquared, stalledSinceMillis);
        }

        /**
         * Replaces the last progress position, its squared distance and the stall start together,
         * so these three always describe the same observation.
         */
        VillagerShelterAssignment withProgress(BlockPos position, double distanceSquared, long newStalledSinceMillis) {
            return new VillagerShelterAssignment(villageId, target, state, assignedMillis, lastPathMillis, safeSinceMillis, closeableDoors, position, distanceSquared, newStalledSinceMillis);
        }
    }

    private record DoorCloseTask(BlockPos position, long closeAfterMillis) {
    }

    private record RoadNode(int x, int y, int z) {
    }

    /**
     * Sorted by estimate first and by cost only on ties. A priority queue of these yields the
     * lowest estimate, then the cheaper path among equal estimates.
     */
    private record RoadSearchNode(RoadNode node, long cost, long estimate, RoadNode previous) implements Comparable<RoadSearchNode> {
        @Override
        public int compareTo(RoadSearchNode other) {
            int estimateCompare = Long.compare(estimate, other.estimate);
            if (estimateCompare != 0) {
                return estimateCompare;
            }
            return Long.compare(cost, other.cost);
        }
    }

    private record WorkerAssignmentAttempt(String reason, int candidates, int activeWorkers, long millis) {
    }

    private record VillagerPopulationObservation(
        String villageId,
        UUID villagerId,
        long firstSeenMillis,
        long lastSeenMillis,
        BlockPos lastLocation,
        boolean alive
    ) {
        /**
         * Both transitions keep firstSeenMillis and villageId and overwrite the last-seen time and
         * location. They differ only in the alive flag.
         */
        VillagerPopulationObservation seen(BlockPos position, long nowMillis) {
            return new VillagerPopulationObservation(villageId, villagerId, firstSeenMillis, nowMillis, position, true);
        }

        VillagerPopulationObservation inactive(BlockPos position, long nowMillis) {
            return new VillagerPopulationObservation(villageId, villagerId, firstSeenMillis, nowMillis, position, false);
        }
    }

    /**
     * The summary is the type and detail separated by a single space.
     */
    private record PopulationEvent(long millis, String type, String detail) {
        String summary() {
            return type + " " + detail;
        }
    }

    private record ProjectProgressSnapshot(int placedBlocks, int matchingSteps) {
    }

    /**
     * Per-worker record of what it was sent to build and when it last approached, attempted
     * placement, pathed and made progress. Each with* method replaces only its own fields and
     * copies the rest.
     */
    private record WorkerProgressWatch(
        String projectId,
        BlockPos target,
        long targetAssignedMillis,
        String workTarget,
        long lastApproachProgressMillis,
        double lastDistanceSquared,
        long lastPlacementAttemptMillis,
        String lastPlacementResult,
        String lastPathResult,
        long lastProgressMillis,
        int lastPlacedProgress,
        int lastMatchingProgress
    ) {
        /**
         * A negative assignedMillis is clamped to 0. Approach and progress times start at the
         * assignment time. The infinite starting distance means any finite distance measured later
         * compares as smaller. "-" marks results that have not been recorded yet.
         */
        static WorkerProgressWatch create(BuildProject project, BlockPos target, long assignedMillis, ProjectProgressSnapshot snapshot) {
            long start = Math.max(0L, assignedMillis);
            return new WorkerProgressWatch(
                project.id(),
                target,
                start,
                "-",
                start,
                Double.POSITIVE_INFINITY,
                0L,
                "-",
                "-",
                start,
                snapshot.placedBlocks(),
                snapshot.matchingSteps()
            );
        }

        /**
         * Returns this same instance when neither count changed, so lastProgressMillis moves
         * forward only on real progress. Re-creating the watch on every check would reset that
         * time.
         */
        WorkerProgressWatch withProgress(ProjectProgressSnapshot snapshot, long nowMillis) {
            if (snapshot.placedBlocks() == lastPlacedProgress && snapshot.matchingSteps() == lastMatchingProgress) {
                return this;
            }
            return new WorkerProgressWatch(
                projectId,
                target,
                targetAssignedMillis,
                workTarget,
                lastApproachProgressMillis,
                lastDistanceSquared,
                lastPlacementAttemptMillis,
                lastPlacementResult,
                lastPathResult,
                nowMillis,
                snapshot.placedBlocks(),
                snapshot.matchingSteps()
            );
        }

        WorkerProgressWatch withApproach(String newWorkTarget, long newApproachMillis, double newDistanceSquared) {
            return new WorkerProgressWatch(
                projectId,
                target,
                targetAssignedMillis,
                newWorkTarget,
                newApproachMillis,
                newDistanceSquared,
                lastPlacementAttemptMillis,
                lastPlacementResult,
                lastPathResult,
                lastProgressMillis,
                lastPlacedProgress,
                lastMatchingProgress
            );
        }

        WorkerProgressWatch withPlacementAttempt(long nowMillis, String result) {
            return new WorkerProgressWatch(
                projectId,
                target,
                targetAssignedMillis,
                workTarget,
                lastApproachProgressMillis,
                lastDistanceSquared,
                nowMillis,
                result,
                lastPathResult,
                lastProgressMillis,
                lastPlacedProgress,
                lastMatchingProgress
            );
        }

        WorkerProgressWatch withPathResult(String result) {
            return new WorkerProgressWatch(
                projectId,
                target,
                targetAssignedMillis,
                workTarget,
                lastApproachProgressMillis,
                lastDistanceSquared,
                lastPlacementAttemptMillis,
                lastPlacementResult,
                result,
                lastProgressMillis,
                lastPlacedProgress,
                lastMatchingProgress
            );
        }
    }

    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    private enum ProjectMaintenanceType {
        REPAIR_ACCESS,
        NORMALIZE_TERRAIN,
        NORMALIZE_CURSOR,
        PRUNE_UNSAFE_PATHS
    }

    /**
     * Equality is by project id and type. A set of these therefore treats a second request of the
     * same maintenance kind for the same project as already present.
     */
    private record ProjectMaintenanceTask(String projectId, ProjectMaintenanceType type) {
    }

    private record OrphanPlacedProjectKey(String projectId, String villageId) {
    }

}
