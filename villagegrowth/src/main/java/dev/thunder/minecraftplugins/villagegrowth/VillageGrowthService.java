package dev.thunder.minecraftplugins.villagegrowth;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.common.worksite.SiteActionBounds;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthBlockPlacedEvent;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectCancelledEvent;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectCompletedEvent;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectStartedEvent;
import dev.thunder.minecraftplugins.villagegrowth.internals.PaperVillageGrowthInternals;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternalsFactory;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.ResourceMode;
import dev.thunder.minecraftplugins.villagememory.SnapshotBlockClassifier;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import io.papermc.paper.event.player.PlayerPurchaseEvent;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Lidded;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.MerchantView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Growth service for remembered villages. It implements VillageGrowthApi over the persisted
 * VillageGrowthData: village stockpiles, growth trades, temporary supports and tick-by-tick
 * cleanup jobs. It plans village growth projects: it picks a build site, then turns a template
 * into ordered build steps made of template blocks, foundation supports and paths. It caches
 * census and capacity results and spreads physical block scans over ticks. It also drives
 * warehouse logistics and breeding support. Alongside the persisted data it holds many
 * runtime-only maps keyed by villager UUID, village id, block position or other string ids,
 * among them the population, capacity and recovery state. Those maps are rebuilt or cleared on
 * load and on storage updates. They are plain, unsynchronized HashMaps with no locking, so every
 * call must come from a single thread. Timestamp values are epoch milliseconds from
 * System.currentTimeMillis. Any method that changes saved data sets the dirty flag; saveIfDirty
 * only writes when that flag is set.
 */
public final class VillageGrowthService implements VillageGrowthApi {

    private record BoatTransport(String villageId, UUID villagerUuid, UUID boatUuid, Location landing,
                                 long createdMillis) {
    }

    /**
     * One village's villager census: a snapshot of its villagers taken at createdMillis.
     * Population, babies and adults are counts taken at that moment, and growthCandidates,
     * homeReserved and workerExclusions are derived from the same moment. homeReserved and
     * workerExclusions are carried through for callers; breeding support only reads population,
     * babies, adults, villagers and homeReserved.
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
    /**
     * Minimum gap between two chunk-ticket reconciles in reconcileChunkTicketsIfDue.
     */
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
     * Fixed, immutable order: north, south, east, west. The order here decides which side of a
     * container is tried first for access.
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
    /**
     * One assignment per villager UUID. Removing the entry is what takes a worker off its project.
     * Most maps are keyed by villager UUID. recentResourceDrops, recentResourceDropGraceUntil and
     * resourceCollectionPathCooldowns are keyed by item UUID.
     */
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();
    private final VillagerFocusLocks workerFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    /**
     * Keyed by block position. The value feeds WorkerSafetyRules.cooldownActive when picking the
     * next target.
     */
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
    /**
     * Keyed by villager UUID, so a villager has at most one active boat ride.
     */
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
    /**
     * Keyed by project id; only projects that start on a remote site get an entry.
     */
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
    /**
     * Keyed by project id. Entries are rebuilt lazily by runtimeIndex and dropped by the
     * invalidate methods.
     */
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
    /**
     * Set whenever stored growth data changes, including any change to stored templates or
     * projects; saveIfDirty uses it to skip needless saves.
     */
    private boolean dirty;
    /**
     * Starts true, so the first opportunity after construction performs the refresh of generated
     * vanilla projects instead of skipping it.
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
     * Mutable cursor and results of one resumable scan. It resumes from partIndex and the x, y, z
     * cursor inside the current part's min/max bounds, so a large village can be counted across
     * several passes. Bounds are reset for each part by initializePhysicalCapacityScanPart. The
     * linked sets keep beds and professions in the order they were found.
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

    /**
     * Group counts for one warehouse, with the time they were read, for the one-second cache.
     */
    private record WarehouseResourceSnapshot(Map<String, Integer> counts, long createdMillis) {
    }

    private record GrowthBlockingDamageSnapshot(boolean pause, long createdMillis) {
    }

    private record VillageMetricsSnapshot(VillageMetrics metrics, long createdMillis) {
    }

    /**
     * Effective beds count planned beds as if already built.
     */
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
         * completedMillis of 0 always reads as stale: it makes this snapshot older than any refresh
         * interval measured from the current clock. The sets come from Set.of() and cannot be
         * modified.
         */
        static PhysicalCapacitySnapshot empty() {
            return new PhysicalCapacitySnapshot(Set.of(), Set.of(), 0L);
        }
    }

    /**
     * Keyed by village id and invalidated whenever that village's stockpile or warehouse contents
     * change.
     */
    private final Map<String, WarehouseResourceSnapshot> warehouseResourceCache = new HashMap<>();

    /**
     * withLastPathMillis changes only the last path time, and the assignment time stays as first
     * set.
     */
    private record ResourceCollectionAssignment(String villageId, UUID itemId, String group, long assignedMillis, long lastPathMillis) {
        /**
         * Returns a copy in which only the path time changes.
         */
        ResourceCollectionAssignment withLastPathMillis(long millis) {
            return new ResourceCollectionAssignment(villageId, itemId, group, assignedMillis, millis);
        }
    }

    private record ResourceCargo(String villageId, String group, Material material, int amount, long acquiredMillis) {
        /**
         * Cargo holds one village, group and material at a time. Only cargo of the same village,
         * group and material accumulates, and it keeps its first acquiredMillis, so the cargo
         * timeout counts from the first pickup. Anything else replaces the cargo outright: the old
         * amount is dropped and the timestamp becomes nowMillis. A negative addedAmount counts as
         * 0. Examples: 10 wheat merged with 5 wheat gives 15 with the old time, 5 merged with 3
         * gives 8, and 5 merged with -2 stays 5.
         */
        ResourceCargo merge(String newVillageId, String newGroup, Material newMaterial, int addedAmount, long nowMillis) {
            // Negative additions count as zero. A merge keeps the first acquiredMillis, so cargo
            // age runs from the first pickup.
            if (villageId.equals(newVillageId) && group.equals(newGroup) && material == newMaterial) {
                return new ResourceCargo(villageId, group, material, amount + Math.max(0, addedAmount), acquiredMillis);
            }
            // A mismatch drops the old amount; it is not carried over.
            return new ResourceCargo(newVillageId, newGroup, newMaterial, Math.max(0, addedAmount), nowMillis);
        }
    }

    private record ResourceItemCandidate(Item item, String group, int shortage, double distanceSquared) {
    }

    /**
     * Cooldowns are tracked per villager and target pair, so one villager can be held back from
     * one target while still free to take others. Record equality makes each villager and target
     * pair its own cooldown key.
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

    /**
     * The deadline is wall-clock milliseconds, compared against the now passed to
     * tickDoorCloseTasks.
     */
    private record DoorCloseTask(BlockPos position, long closeAfterMillis) {
    }

    private record RoadNode(int x, int y, int z) {
    }

    /**
     * Sorted by estimate first, which is the estimated total cost (cost so far plus heuristic),
     * and by cost so far only on ties. A priority queue of these yields the lowest estimate, then
     * the cheaper path among equal estimates.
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

    /**
     * Immutable record: seen and inactive return copies that keep the first-seen time and villager
     * id.
     */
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

    /**
     * CLEANED changed the world. NO_CHANGE left the block as it was. SKIPPED_UNLOADED means the
     * chunk was not available, and the target's record, such as a support record, stays for a
     * retry.
     */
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
            scheduleSaveLocked(SAVE_DEBOUNCE_TICKS);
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
                if (dirty) scheduleSaveLocked(SAVE_DEBOUNCE_TICKS);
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
                if (dirty && plugin.isEnabled()) scheduleSaveLocked(SAVE_DEBOUNCE_TICKS);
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
        if (now - lastInlineSaveMillis < INLINE_SAVE_MIN_INTERVAL_MILLIS) return;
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

    /**
     * Edges are sampled so each one gets roughly this many particles. A 100-block edge uses step
     * 3, about 34 points.
     */
    private static final int TEMPLATE_PREVIEW_MAX_GRID = 32;

    /**
     * Tasks may outlive their project. A removed project or one whose status is no longer active
     * is skipped silently.
     */
    private void processProjectMaintenance(ProjectMaintenanceTask task) {
        BuildProject project = data.projects().get(task.projectId());
        if (project == null
                || !activeProjectStatus(project.status())) {
            return;
        }
        switch (task.type()) {
            case REPAIR_ACCESS -> repairProjectAccessSteps(project);
            case NORMALIZE_TERRAIN -> normalizeActiveProjectTerrainSupportSteps(project);
            case NORMALIZE_CURSOR -> normalizeActiveProjectCursor(project);
            case PRUNE_UNSAFE_PATHS -> pruneUnsafePathSteps(project);
            default -> {
            }
        }
    }

    /**
     * Reuses the cached index only while it still matches the project. Otherwise it rebuilds the
     * index with the current support material and replaces the cache entry.
     */
    private ProjectRuntimeIndex runtimeIndex(BuildProject project) {
        ProjectRuntimeIndex current = projectRuntimeIndexes.get(project.id());
        if (current != null && current.matches(project)) {
            return current;
        }
        ProjectRuntimeIndex rebuilt = ProjectRuntimeIndex.from(project, projectSupportMaterial(project));
        projectRuntimeIndexes.put(project.id(), rebuilt);
        return rebuilt;
    }

    private void invalidateProjectRuntime(String projectId) {
        projectRuntimeIndexes.remove(projectId);
    }

    private void invalidateAllProjectRuntime() {
        projectRuntimeIndexes.clear();
    }

    /**
     * Runs once per scheduled tick for one ride. A missing or dead boat or villager ends the ride
     * without moving the villager; every other exit asks finishBoatTransport to walk the villager
     * to the landing.
     */
    private void tickTransportBoat(BoatTransport transport) {
        Entity boatEntity = Bukkit.getEntity(transport.boatUuid());
        Entity villagerEntity = Bukkit.getEntity(transport.villagerUuid());
        if (!(boatEntity instanceof Boat boat)
                || !(villagerEntity instanceof Villager villager)
                || !boat.isValid()
                || boat.isDead()
                || !villager.isValid()
                || villager.isDead()) {
            finishBoatTransport(transport, false);
            return;
        }

        long now = System.currentTimeMillis();
        // Rides that exceed maxRideMillis still end with the villager sent to the landing, so a
        // stuck boat cannot hold a worker forever.
        if (now - transport.createdMillis() >= settings.building().boats().maxRideMillis()) {
            finishBoatTransport(transport, true);
            return;
        }

        // The villager is put back in the boat each tick if it has dismounted.
        if (!boat.getPassengers().contains(villager)) {
            boat.addPassenger(villager);
        }

        Location boatLocation = boat.getLocation();
        if (boatLocation.getWorld() == null || !boatLocation.getWorld().equals(transport.landing().getWorld())) {
            finishBoatTransport(transport, true);
            return;
        }
        if (horizontalDistanceSquared(boatLocation, transport.landing())
                <= settings.building().boats().arrivalDistanceSquared()) {
            finishBoatTransport(transport, true);
            return;
        }

        // Y is zeroed so the boat is only pushed horizontally toward the landing.
        Vector direction = transport.landing().toVector().subtract(boatLocation.toVector());
        direction.setY(0.0D);
        // A squared length of 0.01 means within 0.1 blocks. The ride also ends here so that
        // normalize is never called on a near-zero vector.
        if (direction.lengthSquared() <= 0.01D) {
            finishBoatTransport(transport, true);
            return;
        }
        boat.setVelocity(direction.normalize().multiply(settings.building().boats().speedBlocksPerTick()));
        // Clears fall distance built up while riding, so no fall damage lands when the villager
        // leaves the boat.
        villager.setFallDistance(0.0F);
    }

    /**
     * The map entry is removed first, so this transport is not ticked again even if later steps
     * fail. The boat is removed whenever it still exists, with or without its passenger.
     */
    private void finishBoatTransport(BoatTransport transport, boolean moveVillagerToLanding) {
        boatTransports.remove(transport.villagerUuid());
        Entity boatEntity = Bukkit.getEntity(transport.boatUuid());
        Entity villagerEntity = Bukkit.getEntity(transport.villagerUuid());
        if (boatEntity != null) {
            if (villagerEntity != null) {
                boatEntity.removePassenger(villagerEntity);
            }
            boatEntity.remove();
        }
        if (moveVillagerToLanding
                && villagerEntity instanceof Villager villager
                && villager.isValid()
                && !villager.isDead()) {
            World world = transport.landing().getWorld();
            // The villager only paths to the landing when that block passes boatLandingStandable.
            // It cannot float on the way, so it will not walk back into water.
            if (world != null && boatLandingStandable(world.getBlockAt(transport.landing()))) {
                Pathfinder pathfinder = villager.getPathfinder();
                pathfinder.setCanOpenDoors(true);
                pathfinder.setCanPassDoors(true);
                pathfinder.setCanFloat(false);
                pathfinder.moveTo(transport.landing(), settings.building().workers().movementSpeed());
            }
            villager.setFallDistance(0.0F);
        }
    }

    /**
     * Returns how many templates were added. Templates whose id already exists, from any village,
     * are skipped. When copied templates require quality, invalid ones are logged at fine level
     * and dropped.
     */
    public int learnTemplates(String villageId, boolean replaceExisting) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return 0;
        }
        if (replaceExisting) {
            // This village's own templates are dropped before existingIds is taken, so their ids
            // can be learned again.
            data.templates().entrySet().removeIf(entry -> entry.getValue().villageId().equals(village.orElseThrow().id()));
        }
        Set<String> existingIds = new HashSet<>(data.templates().keySet());
        int added = 0;
        for (GrowthTemplate template : templateExtractor.extract(
                village.orElseThrow(),
                villageMemory.rememberedBlocks(village.orElseThrow().id()))) {
            if (existingIds.contains(template.id())) {
                continue;
            }
            if (settings.templates().copied().requireQuality()) {
                TemplateQualityReport report = TemplateValidator.validate(template, settings.templates().validation());
                if (!report.valid()) {
                    plugin.getLogger().fine("Rejected copied VillageGrowth template " + template.id() + ": " + report.reason());
                    continue;
                }
            }
            data.templates().put(template.id(), template);
            added++;
        }
        // Saving is also needed after a replace that added nothing, because templates were
        // removed.
        if (added > 0 || replaceExisting) {
            dirty = true;
        }
        return added;
    }

    public BlockPos setTemplateSelection(Player player, int point, boolean useCurrentBlock) {
        // Looks at most 128 blocks ahead. With nothing in range, or when useCurrentBlock is set,
        // the block the player stands in is used.
        Block target = useCurrentBlock ? null : player.getTargetBlockExact(128);
        Block selected = target == null ? player.getLocation().getBlock() : target;
        return setTemplateSelection(player, point, selected);
    }

    public BlockPos setTemplateSelection(Player player, int point, Block selected) {
        BlockPos position = BlockPos.fromBlock(selected);
        TemplateSelection current = templateSelections.getOrDefault(
                player.getUniqueId(),
                new TemplateSelection(null, null));
        templateSelections.put(
                player.getUniqueId(),
                point == 1 ? current.withFirst(position) : current.withSecond(position));
        return position;
    }

    public Optional<TemplateSelection> templateSelection(Player player) {
        return Optional.ofNullable(templateSelections.get(player.getUniqueId()));
    }

    /**
     * Empty when there is no selection, the points are incomplete or in different worlds, or the
     * world is not loaded. An oversized result carries zero counts and its last flag set.
     */
    public Optional<TemplateSelectionSummary> templateSelectionSummary(Player player) {
        TemplateSelection selection = templateSelections.get(player.getUniqueId());
        if (selection == null || !selection.completeSameWorld()) {
            return Optional.empty();
        }
        World world = Bukkit.getWorld(selection.first().worldName());
        if (world == null) {
            return Optional.empty();
        }
        CustomTemplateCapture.Bounds bounds = CustomTemplateCapture.Bounds.between(
                selection.first().x(), selection.first().y(), selection.first().z(),
                selection.second().x(), selection.second().y(), selection.second().z());
        // Oversized selections are reported without scanning their blocks.
        if (bounds.volume() > settings.templates().custom().maxSelectionVolume()) {
            return Optional.of(new TemplateSelectionSummary(
                    world.getName(),
                    bounds,
                    Optional.empty(),
                    bounds.volume(),
                    0L,
                    0,
                    0,
                    Map.of(),
                    true));
        }
        CustomTemplateCapture.Analysis analysis = CustomTemplateCapture.analyze(
                bounds,
                sourceBlocks(world, bounds),
                settings.templates().custom());
        return Optional.of(new TemplateSelectionSummary(
                world.getName(),
                bounds,
                analysis.savedBounds(),
                bounds.volume(),
                analysis.savedBounds().map(CustomTemplateCapture.Bounds::volume).orElse(0L),
                analysis.capturableBlocks(),
                analysis.interiorAirClears(),
                Map.copyOf(analysis.keyMaterialCounts()),
                false));
    }

    /**
     * Finds a building around the player, replaces the player's pos1/pos2 with its bounds, and
     * starts a preview. The scan box is radius blocks each way horizontally and verticalRadius
     * vertically, clamped to the world height. For example, radius 16 at x=100 scans x 84..116.
     */
    public Optional<TemplateSelectionSummary> detectTemplateSelection(Player player) throws CustomTemplateException {
        if (!settings.templates().custom().enabled()) {
            throw new CustomTemplateException("Custom templates are disabled in the config.");
        }
        World world = player.getWorld();
        Location location = player.getLocation();
        int radius = settings.templates().custom().detectionRadiusBlocks();
        int verticalRadius = settings.templates().custom().detectionVerticalRadiusBlocks();
        CustomTemplateCapture.Bounds scanBounds = CustomTemplateCapture.Bounds.between(
                location.getBlockX() - radius,
                Math.max(world.getMinHeight(), location.getBlockY() - verticalRadius),
                location.getBlockZ() - radius,
                location.getBlockX() + radius,
                Math.min(world.getMaxHeight() - 1, location.getBlockY() + verticalRadius),
                location.getBlockZ() + radius);
        Optional<CustomTemplateDetector.Detection> detection = CustomTemplateDetector.detect(
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                scanBounds,
                sourceBlocks(world, scanBounds),
                settings.templates().custom());
        if (detection.isEmpty()) {
            throw new CustomTemplateException("Could not detect connected building blocks nearby. Stand inside the building and try again.");
        }
        CustomTemplateCapture.Bounds detected = detection.orElseThrow().bounds();
        templateSelections.put(player.getUniqueId(), new TemplateSelection(
                new BlockPos(world.getName(), detected.minX(), detected.minY(), detected.minZ()),
                new BlockPos(world.getName(), detected.maxX(), detected.maxY(), detected.maxZ())));
        previewTemplateSelection(player);
        return templateSelectionSummary(player);
    }

    /**
     * The wand is recognised by its byte tag under templateWandKey, not by material or name, so
     * renaming it keeps it working.
     */
    public ItemStack templateSelectionWand() {
        ItemStack item = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("VillageGrowth Template Selector", NamedTextColor.GREEN));
            meta.lore(List.of(
                    Component.text("Left-click a block to set pos1.", NamedTextColor.GRAY),
                    Component.text("Right-click a block to set pos2.", NamedTextColor.GRAY)));
            meta.getPersistentDataContainer().set(templateWandKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    public boolean isTemplateSelectionWand(ItemStack item) {
        // Items without meta, or null, are never wands.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(templateWandKey, PersistentDataType.BYTE);
    }

    public void previewTemplateSelection(Player player) {
        Optional<TemplateSelectionSummary> summary = templateSelectionSummary(player);
        if (summary.isEmpty()) {
            return;
        }
        TemplateSelectionSummary value = summary.orElseThrow();
        startTemplatePreview(player, value.savedBounds().orElse(value.selectedBounds()));
    }

    public void cancelTemplatePreviews() {
        templatePreviewTasks.values().forEach(BukkitTask::cancel);
        templatePreviewTasks.clear();
    }

    /**
     * Reads every block in bounds, x then y then z, so the list size equals the volume. With
     * radius 16 and vertical radius 8 that is 33*33*17 = 18513 blocks. Callers must keep bounds
     * limited.
     */
    private List<CustomTemplateCapture.SourceBlock> sourceBlocks(World world, CustomTemplateCapture.Bounds bounds) {
        List<CustomTemplateCapture.SourceBlock> blocks = new ArrayList<>();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Temporary NPC blocks are captured as air.
                    if (npcTemporaryBlock(block)) {
                        blocks.add(new CustomTemplateCapture.SourceBlock(
                                x,
                                y,
                                z,
                                Material.AIR,
                                RememberedBlockDataMatcher.normalizedForStorage(Bukkit.createBlockData(Material.AIR).getAsString())));
                    } else {
                        blocks.add(new CustomTemplateCapture.SourceBlock(
                                x,
                                y,
                                z,
                                block.getType(),
                                RememberedBlockDataMatcher.normalizedForStorage(block.getBlockData().getAsString())));
                    }
                }
            }
        }
        return blocks;
    }

    private boolean npcTemporaryBlock(Block block) {
        return NpcTemporaryBlockBridge.isTemporaryNpcBlock(block.getLocation(), plugin.getLogger());
    }

    /**
     * Only one preview per player. The previous task is cancelled before a new one starts.
     */
    private void startTemplatePreview(Player player, CustomTemplateCapture.Bounds bounds) {
        BukkitTask existing = templatePreviewTasks.remove(player.getUniqueId());
        if (existing != null) {
            existing.cancel();
        }
        // A one-element array lets the timer lambda count down. At least one draw always happens.
        int[] remaining = {Math.max(1, settings.templates().custom().previewSeconds())};
        BukkitTask[] task = new BukkitTask[1];
        task[0] = PluginSchedulers.runTimer(plugin, () -> {
            if (!player.isOnline()) {
                BukkitTask current = templatePreviewTasks.remove(player.getUniqueId());
                if (current != null) {
                    current.cancel();
                }
                return;
            }
            drawTemplatePreview(player, bounds);
            remaining[0]--;
            if (remaining[0] <= 0) {
                BukkitTask current = templatePreviewTasks.remove(player.getUniqueId());
                if (current != null) {
                    current.cancel();
                }
            }
        }, 1L, 20L);
        templatePreviewTasks.put(player.getUniqueId(), task[0]);
    }

    private void drawTemplatePreview(Player player, CustomTemplateCapture.Bounds bounds) {
        int maxDimension = Math.max(bounds.sizeX(), Math.max(bounds.sizeY(), bounds.sizeZ()));
        // Larger selections draw sparser edges.
        int step = Math.max(1, maxDimension / TEMPLATE_PREVIEW_MAX_GRID);
        for (int x = bounds.minX(); x <= bounds.maxX(); x += step) {
            spawnPreviewParticle(player, x, bounds.minY(), bounds.minZ());
            spawnPreviewParticle(player, x, bounds.minY(), bounds.maxZ());
            spawnPreviewParticle(player, x, bounds.maxY(), bounds.minZ());
            spawnPreviewParticle(player, x, bounds.maxY(), bounds.maxZ());
        }
        for (int y = bounds.minY(); y <= bounds.maxY(); y += step) {
            spawnPreviewParticle(player, bounds.minX(), y, bounds.minZ());
            spawnPreviewParticle(player, bounds.minX(), y, bounds.maxZ());
            spawnPreviewParticle(player, bounds.maxX(), y, bounds.minZ());
            spawnPreviewParticle(player, bounds.maxX(), y, bounds.maxZ());
        }
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z += step) {
            spawnPreviewParticle(player, bounds.minX(), bounds.minY(), z);
            spawnPreviewParticle(player, bounds.minX(), bounds.maxY(), z);
            spawnPreviewParticle(player, bounds.maxX(), bounds.minY(), z);
            spawnPreviewParticle(player, bounds.maxX(), bounds.maxY(), z);
        }
    }

    private void spawnPreviewParticle(Player player, int x, int y, int z) {
        // The 0.5 offsets put the particle at the block centre. The single particle has no spread
        // or speed.
        player.spawnParticle(Particle.END_ROD, x + 0.5D, y + 0.5D, z + 0.5D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public Collection<GrowthTemplate> customTemplates() {
        return data.templates().values().stream()
                .filter(GrowthTemplate::custom)
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .toList();
    }

    /**
     * Matches the normalized name against either the id or the normalized display name. Names that
     * normalize to blank never match. If several templates match, the first in map iteration order
     * wins.
     */
    public Optional<GrowthTemplate> customTemplate(String rawName) {
        String normalized = customTemplateId(rawName);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        return data.templates().values().stream()
                .filter(GrowthTemplate::custom)
                .filter(template -> template.id().equals(normalized)
                        || customTemplateId(template.displayName()).equals(normalized))
                .findFirst();
    }

    /**
     * Checks run in order: feature enabled, usable name, complete same-world selection, loaded
     * world. A template with the same id replaces the stored one. The file is written before the
     * in-memory map is touched, so a failed save leaves the data unchanged.
     */
    public GrowthTemplate saveCustomTemplate(Player player, String rawName, Optional<String> rawCategory)
            throws CustomTemplateException {
        if (!settings.templates().custom().enabled()) {
            throw new CustomTemplateException("Custom templates are disabled in the config.");
        }
        String id = customTemplateId(rawName);
        if (id.isBlank()) {
            throw new CustomTemplateException("Template name must contain letters or numbers.");
        }
        TemplateSelection selection = templateSelections.get(player.getUniqueId());
        if (selection == null || !selection.completeSameWorld()) {
            throw new CustomTemplateException("Set pos1 and pos2 in the same world first.");
        }
        World world = Bukkit.getWorld(selection.first().worldName());
        if (world == null) {
            throw new CustomTemplateException("Selection world is not loaded.");
        }
        CustomTemplateCapture.Bounds bounds = CustomTemplateCapture.Bounds.between(
                selection.first().x(), selection.first().y(), selection.first().z(),
                selection.second().x(), selection.second().y(), selection.second().z());
        // An explicit category is normalized. Without one, the category is derived from the
        // normalized id.
        String category = rawCategory
                .map(CustomTemplateCategories::normalizeCategory)
                .orElseGet(() -> CustomTemplateCategories.categoryForName(id));
        GrowthTemplate template = CustomTemplateCapture.captureWorld(
                id,
                customTemplateDisplayName(rawName),
                category,
                "",
                world,
                bounds,
                groupResolver,
                settings.templates().custom(),
                System.currentTimeMillis());
        if (!customTemplateStore.save(template)) {
            throw new CustomTemplateException("Template file could not be saved. Check console.");
        }
        data.templates().put(template.id(), template);
        refreshProjectsForTemplate(template);
        dirty = true;
        return template;
    }

    public boolean forgetCustomTemplate(String rawName) {
        Optional<GrowthTemplate> template = customTemplate(rawName);
        if (template.isEmpty()) {
            return false;
        }
        // The store's delete result is not checked. The in-memory template is removed regardless.
        customTemplateStore.delete(template.orElseThrow().id());
        data.templates().remove(template.orElseThrow().id());
        dirty = true;
        return true;
    }

    @Override
    public Optional<BuildProject> forceCustomBuild(String villageId, String rawTemplateName) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        Optional<GrowthTemplate> template = customTemplate(rawTemplateName);
        if (village.isEmpty()
                || template.isEmpty()
                || blockedWorld(village.orElseThrow().worldName())) {
            return Optional.empty();
        }
        // Reconciled first so the warehouseKnown check below sees the current record.
        reconcileWarehouseRecord(village.orElseThrow());
        if (template.orElseThrow().id().equals(settings.building().warehouse().templateId())
                && warehouseKnown(village.orElseThrow().id())) {
            return Optional.empty();
        }
        if (projects(village.orElseThrow().id()).stream()
                .anyMatch(candidate -> candidate.reason() == BuildReason.CUSTOM_TEMPLATE
                        && candidate.templateId().equals(template.orElseThrow().id()))) {
            return Optional.empty();
        }
        initializeStockpile(village.orElseThrow().id());
        GrowthDemand demand = new GrowthDemand(BuildReason.CUSTOM_TEMPLATE, Optional.empty());
        Optional<BuildProject> project = createProject(
                village.orElseThrow(),
                template.orElseThrow().withVillageId(village.orElseThrow().id()),
                demand,
                metrics(village.orElseThrow()));
        // The project is stored and registered before the started event fires, so listeners can
        // look it up.
        project.ifPresent(value -> {
            data.projects().put(value.id(), value);
            registerProjectVillagePart(value, false);
            plugin.getServer().getPluginManager().callEvent(
                    new VillageGrowthProjectStartedEvent(value.id(), value.villageId(), value.reason()));
            dirty = true;
        });
        return project;
    }

    @Override
    public Optional<BuildProject> forcePlan(String villageId, Optional<String> profession) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()
                || blockedWorld(village.orElseThrow().worldName())) {
            return Optional.empty();
        }
        initializeStockpile(village.orElseThrow().id());
        learnTemplates(village.orElseThrow().id(), false);
        BuildReason reason = profession.isPresent() ? BuildReason.MISSING_PROFESSION : BuildReason.NEED_BEDS;
        return planVillage(village.orElseThrow(), reason, profession, true);
    }

    @Override
    public Collection<VillageGrowthStatus> villageStatuses() {
        return visibleVillages()
                .map(this::status)
                .toList();
    }

    @Override
    public Collection<VillageGrowthSummary> villageSummaries() {
        return visibleVillages()
                .map(this::summary)
                .toList();
    }

    @Override
    public Optional<VillageGrowthStatus> nearestStatus(Player player) {
        return villageMemory.nearestVillage(player)
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::status);
    }

    /**
     * Tries the player's current village, then a village or worksite at the location, then a
     * village owning a project there. Blocked worlds are filtered out after the first hit.
     */
    public Optional<VillageGrowthStatus> currentStatus(Player player) {
        return villageMemory.currentVillage(player)
                .or(() -> villageMemory.currentOrWorksiteVillage(player.getLocation()))
                .or(() -> projectVillageAt(player.getLocation()))
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::status);
    }

    public Optional<VillageGrowthStatus> status(String villageId) {
        return villageMemory.village(villageId)
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::status);
    }

    /**
     * Villages in blocked worlds are left out of the listing.
     */
    public Collection<VillagePopulationStatus> populationStatuses() {
        return visibleVillages()
                .map(this::populationStatus)
                .toList();
    }

    public Optional<VillagePopulationStatus> populationStatus(String villageId) {
        return villageMemory.village(villageId)
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::populationStatus);
    }

    /**
     * Returns true only when the damage should be cancelled. Villagers outside a protected village
     * are never handled here.
     */
    public boolean handleProtectedVillagerDamage(Villager villager, Entity damager, EntityDamageEvent.DamageCause cause, double finalDamage) {
        Optional<VillageRecord> village = protectedVillageFor(villager);
        if (village.isEmpty()) {
            return false;
        }
        Entity attacker = attackingEntity(damager);
        boolean playerDamage = attacker instanceof Player;
        // Player damage is let through only for players holding the admin villager-damage
        // permission, subject to the protection rules.
        boolean adminBypass = attacker instanceof Player player
                && player.hasPermission("villagegrowth.admin.villager-damage");
        // A null attacker means environmental damage, which never counts as hostile.
        boolean hostileDamage = attacker != null && hostileVillagerThreat(attacker);
        boolean cancel = VillagerDamageProtectionRules.shouldCancel(
                true,
                adminBypass,
                playerDamage,
                hostileDamage,
                cause,
                finalDamage,
                villager.getHealth()
        );
        if (!cancel) {
            return false;
        }
        // Damage state is cleared only once cancellation is decided; damage that is let through is
        // left untouched.
        clearVillagerDamageState(villager);
        // A rescue runs only for damage that is being cancelled, and only for rescue causes or
        // when the villager stands somewhere unsafe.
        if (VillagerDamageProtectionRules.rescueCause(cause)
                || unsafeEntityLocation(villager.getLocation())) {
            rescueProtectedVillager(village.orElseThrow(), villager, cause.name().toLowerCase(Locale.ROOT));
        }
        if (hostileDamage && attacker != null) {
            handleBlockedHostileVillagerAttack(attacker, villager);
        }
        // Only blocked damage is logged; damage that is allowed to land leaves no population
        // event.
        recordPopulationEvent(village.orElseThrow().id(), "damage-blocked", shortUuid(villager.getUniqueId())
                + " cause=" + cause.name().toLowerCase(Locale.ROOT)
                + " source=" + (attacker == null ? "environment" : attacker.getType().name().toLowerCase(Locale.ROOT))
                + " at " + formatLocation(villager.getLocation()));
        return true;
    }

    public void recordVillagerDeath(Villager villager) {
        // Falls back to the last observed village, so a death outside the protected area is still
        // attributed to the village the villager was last seen in.
        Optional<VillageRecord> village = protectedVillageFor(villager)
                .or(() -> observedVillage(villager.getUniqueId()));
        if (village.isEmpty()) {
            return;
        }
        String villageId = village.orElseThrow().id();
        populationDeathCounts.merge(villageId, 1, Integer::sum);
        Location location = villager.getLocation();
        EntityDamageEvent damage = villager.getLastDamageCause();
        String cause = damage == null ? "unknown" : damage.getCause().name().toLowerCase(Locale.ROOT);
        // Only villagers that already have an observation are marked inactive. The death is still
        // counted and logged when no observation exists.
        populationObservations.computeIfPresent(
                villager.getUniqueId(),
                (id, observation) -> observation.inactive(BlockPos.fromLocation(location), System.currentTimeMillis())
        );
        recordPopulationEvent(villageId, "death", shortUuid(villager.getUniqueId())
                + " cause=" + cause
                + " at " + formatLocation(location));
    }

    public void recordVillagerTransform(Villager villager, EntityTransformEvent.TransformReason reason) {
        Optional<VillageRecord> village = protectedVillageFor(villager)
                .or(() -> observedVillage(villager.getUniqueId()));
        if (village.isEmpty()) {
            return;
        }
        String villageId = village.orElseThrow().id();
        populationTransformCounts.merge(villageId, 1, Integer::sum);
        Location location = villager.getLocation();
        populationObservations.computeIfPresent(
                villager.getUniqueId(),
                (id, observation) -> observation.inactive(BlockPos.fromLocation(location), System.currentTimeMillis())
        );
        recordPopulationEvent(villageId, "transform", shortUuid(villager.getUniqueId())
                + " reason=" + reason.name().toLowerCase(Locale.ROOT)
                + " at " + formatLocation(location));
    }

    private Stream<VillageRecord> visibleVillages() {
        return villageMemory.villages().stream()
                .filter(village -> !blockedWorld(village.worldName()));
    }

    private VillagePopulationStatus populationStatus(VillageRecord village) {
        VillageWorkerCensus census = workerCensus(village);
        VillageMetrics metrics = metrics(village);
        Set<UUID> loaded = census.villagers().keySet();
        // Counts observations still marked alive, including villagers whose chunks are not loaded.
        int lastSeen = (int) populationObservations.values().stream()
                .filter(observation -> observation.villageId().equals(village.id()))
                .filter(VillagerPopulationObservation::alive)
                .count();
        // Villagers still marked alive but not present among the loaded entities.
        int missing = (int) populationObservations.values().stream()
                .filter(observation -> observation.villageId().equals(village.id()))
                .filter(VillagerPopulationObservation::alive)
                .filter(observation -> !loaded.contains(observation.villagerId()))
                .count();
        // The newest five events come first. The default empty deque is not stored, so reading a
        // status never creates an entry.
        List<String> recentEvents = populationEvents.getOrDefault(village.id(), new ArrayDeque<>()).stream()
                .sorted(Comparator.comparingLong(PopulationEvent::millis).reversed())
                .limit(5)
                .map(PopulationEvent::summary)
                .toList();
        // The observed population is never reported below the loaded count, because unloaded
        // villagers still marked alive add to it.
        return new VillagePopulationStatus(
                village.id(),
                village.worldName(),
                census.population(),
                Math.max(census.population(), lastSeen),
                missing,
                populationDeathCounts.getOrDefault(village.id(), 0),
                populationTransformCounts.getOrDefault(village.id(), 0),
                populationRescueCounts.getOrDefault(village.id(), 0),
                census.babies(),
                metrics.beds(),
                metrics.effectiveBeds(),
                breedingReadyAdults(census),
                breedingFoodItems(village.id(), census),
                populationBlockers(village, census, metrics),
                recentEvents
        );
    }

    private List<String> populationBlockers(VillageRecord village, VillageWorkerCensus census, VillageMetrics metrics) {
        List<String> blockers = new ArrayList<>();
        // Growth can be paused in this service or on the village record itself; either one blocks.
        if (paused(village.id()) || village.paused()) {
            blockers.add("paused");
        }
        if (blockedWorld(village.worldName())) {
            blockers.add("world-blocked");
        }
        // Only adults in the loaded census count here; unloaded villagers still marked alive do
        // not.
        if (census.adults() < 2) {
            blockers.add("fewer-than-two-loaded-adults");
        }
        // With 4 effective beds and 4 villagers there is no free bed; at least one bed more than
        // the population is needed.
        if (metrics.effectiveBeds() <= census.population()) {
            blockers.add("no-free-beds");
        }
        if (census.babies() > 0) {
            blockers.add("baby-already-present");
        }
        // Food counts as insufficient only when both conditions hold: fewer than two adults
        // already carry enough food, and the total food (warehouse, stockpile and carried) is
        // below twice the bread threshold.
        if (breedingReadyAdults(census) < 2
                && breedingFoodItems(village.id(), census) < VillagerBreedingFoodRules.threshold(Material.BREAD) * 2) {
            blockers.add("insufficient-breeding-food");
        }
        if (!data.warehouses().containsKey(village.id())) {
            blockers.add("warehouse-missing");
        }
        // A single "-" stands for "no blockers", so the list is never empty.
        if (blockers.isEmpty()) {
            blockers.add("-");
        }
        return List.copyOf(blockers);
    }

    private int breedingReadyAdults(VillageWorkerCensus census) {
        int ready = 0;
        for (Villager villager : census.villagers().values()) {
            if (villager.isAdult()
                    && VillagerBreedingFoodRules.ready(breedingFoodCarried(villager))) {
                ready++;
            }
        }
        return ready;
    }

    private int breedingFoodItems(String villageId, VillageWorkerCensus census) {
        int total = warehouseBreedingFoodItems(villageId);
        for (Villager villager : census.villagers().values()) {
            total += breedingFoodCarried(villager).values().stream()
                    .mapToInt(Integer::intValue)
                    .sum();
        }
        return total;
    }

    private int warehouseBreedingFoodItems(String villageId) {
        int total = virtualBreedingFoodItems(villageId);
        for (Inventory inventory : warehouseInventories(villageId)) {
            for (ItemStack item : inventory.getContents()) {
                if (item != null && VillagerBreedingFoodRules.breedingFood(item.getType())) {
                    // Negative stack amounts count as zero.
                    total += Math.max(0, item.getAmount());
                }
            }
        }
        return total;
    }

    // Breeding food held in the stockpile of the resource group that bread belongs to.
    private int virtualBreedingFoodItems(String villageId) {
        Optional<String> group = configuredResourceGroup(Material.BREAD);
        if (group.isEmpty()) {
            return 0;
        }
        Material representative = settings.resources().groupRepresentatives().get(group.orElseThrow());
        if (!VillagerBreedingFoodRules.breedingFood(representative)) {
            return 0;
        }
        if (settings.resources().mode() == ResourceMode.INFINITE) {
            // Infinite mode reports exactly twice the bread threshold. That is just enough to keep
            // the insufficient-breeding-food blocker off, because that check uses a strict
            // less-than.
            return VillagerBreedingFoodRules.threshold(Material.BREAD) * 2;
        }
        // A negative stockpile entry counts as zero.
        return Math.max(0, data.stockpile(villageId).getOrDefault(group.orElseThrow(), 0));
    }

    private Map<Material, Integer> breedingFoodCarried(Villager villager) {
        Map<Material, Integer> food = new EnumMap<>(Material.class);
        for (VillageGrowthInternals.VillagerInventorySlot slot : internals.villagerInventory(villager)) {
            ItemStack item = slot.item();
            if (item != null && VillagerBreedingFoodRules.breedingFood(item.getType())) {
                food.merge(item.getType(), Math.max(0, item.getAmount()), Integer::sum);
            }
        }
        return food;
    }

    private void recordPopulationSeen(String villageId, Villager villager, long nowMillis) {
        BlockPos position = BlockPos.fromLocation(villager.getLocation());
        populationObservations.compute(
                villager.getUniqueId(),
                (id, previous) -> {
                    // The first-seen time is kept only while the villager stays in the same
                    // village. If it turns up under another village id, a fresh observation
                    // replaces the old one.
                    if (previous != null && previous.villageId().equals(villageId)) {
                        return previous.seen(position, nowMillis);
                    }
                    return new VillagerPopulationObservation(villageId, villager.getUniqueId(), nowMillis, nowMillis, position, true);
                }
        );
    }

    // Keeps only the 20 most recent events per village.
    private void recordPopulationEvent(String villageId, String type, String detail) {
        Deque<PopulationEvent> events = populationEvents.computeIfAbsent(villageId, ignored -> new ArrayDeque<>());
        events.addLast(new PopulationEvent(System.currentTimeMillis(), type, detail));
        // Oldest events are dropped first, so each village keeps at most 20.
        while (events.size() > POPULATION_EVENT_LIMIT) {
            events.removeFirst();
        }
    }

    private Optional<VillageRecord> observedVillage(UUID villagerId) {
        VillagerPopulationObservation observation = populationObservations.get(villagerId);
        if (observation == null) {
            return Optional.empty();
        }
        return villageMemory.village(observation.villageId());
    }

    private boolean belowBedCapacity(VillageRecord village, VillageWorkerCensus census) {
        return belowBedCapacity(village, census.population());
    }

    private boolean belowBedCapacity(VillageRecord village, int loadedPopulation) {
        VillageCapacitySnapshot capacity = capacity(village);
        return capacityExceedsPopulation(
                capacity.realBeds(),
                capacity.plannedBeds(),
                loadedPopulation,
                lastSeenPopulation(village.id())
        );
    }

    private VillageGrowthSummary summary(VillageRecord village) {
        VillageCapacitySnapshot capacity = capacity(village);
        return new VillageGrowthSummary(
                village.id(),
                village.worldName(),
                village.centerX(),
                village.centerY(),
                village.centerZ(),
                lightweightPopulation(village.id()),
                capacity.realBeds(),
                capacity.realProfessions().size(),
                completedHouseBuildings(village.id()),
                completedBuildings(village.id()),
                capacity.activeProjects(),
                capacity.queuedProjects(),
                paused(village.id())
        );
    }

    // Population estimate from the cached census and observations, without a fresh census.
    private int lightweightPopulation(String villageId) {
        // Without a cached census, the loaded population counts as zero and the estimate rests on
        // observations alone.
        VillageWorkerCensus cached = censusCache.get(villageId);
        int loadedPopulation = cached == null ? 0 : cached.population();
        return Math.max(loadedPopulation, lastSeenPopulation(villageId));
    }

    private int lastSeenPopulation(String villageId) {
        return (int) populationObservations.values().stream()
                .filter(observation -> observation.villageId().equals(villageId))
                .filter(VillagerPopulationObservation::alive)
                .count();
    }

    /**
     * Negative inputs count as zero, and beds must strictly exceed the larger of the two
     * population figures. Example: 3 real beds and 2 planned beds against 4 loaded and 6 last-seen
     * villagers gives 5 > 6, so there is no spare capacity.
     */
    static boolean capacityExceedsPopulation(int realBeds, int plannedBeds, int loadedPopulation, int lastSeenPopulation) {
        return Math.max(0, realBeds) + Math.max(0, plannedBeds)
                > Math.max(Math.max(0, loadedPopulation), Math.max(0, lastSeenPopulation));
    }

    public Optional<RecoveryResult> recoverVillage(String villageId, boolean hard) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return Optional.empty();
        }
        VillageRecord record = village.orElseThrow();
        // In a hard recovery, all active workers are counted before clearVillageWorkers removes
        // them, so the count reflects what was dropped. In a soft recovery, only the invalid
        // workers it clears are counted.
        int clearedWorkers = hard ? activeWorkerCount(record.id()) : clearInvalidVillageWorkers(record.id());
        if (hard) {
            clearVillageWorkers(record.id());
        }
        int clearedLocks = clearLoadedProjectWorkerLocks(record, hard);
        int clearedDanger = clearGrowthDangerCooldowns(record, hard);
        int clearedRoutes = clearGrowthRouteCooldowns(record);
        int clearedHandoffs = clearGrowthHandoffCooldowns(record);
        int clearedBlockers = clearGrowthBlockers(record, hard) + clearGrowthTargetRetries(record, hard);
        int clearedShelters = clearGrowthShelters(record, hard);
        int clearedLogistics = clearGrowthLogistics(record, hard);
        int refreshed = refreshActiveProjectRuntime(record.id());
        // Dropping the cached census forces the next census of this village to be rebuilt from
        // loaded entities.
        censusCache.remove(record.id());
        // Diagnostic keys start with the village id followed by "|". Matching on that prefix
        // avoids removing entries for another village whose id merely starts with this one.
        workerAssignmentDiagnostics.keySet().removeIf(key -> key.startsWith(record.id() + "|"));
        // Active projects get a fresh auto-recovery timestamp, measured from this manual recovery.
        projects(record.id()).stream()
                .filter(project -> activeProjectStatus(project.status()))
                .forEach(project -> projectAutoRecoveryMillis.put(project.id(), System.currentTimeMillis()));
        // The reason is read after every cooldown, lock and cache has been cleared, so it
        // describes the state after recovery.
        String reason = status(record.id())
                .map(VillageGrowthStatus::noWorkReason)
                .orElse("unknown-village");
        return Optional.of(new RecoveryResult(
                record.id(),
                hard,
                clearedWorkers,
                clearedLocks,
                clearedDanger,
                clearedRoutes,
                clearedHandoffs,
                clearedBlockers,
                clearedShelters,
                clearedLogistics,
                refreshed,
                reason
        ));
    }

    @Override
    public Optional<Location> warehouseAccessLocation(String villageId) {
        // Empty when warehouseLocation yields null for this village's warehouse entry.
        return Optional.ofNullable(warehouseLocation(data.warehouses().get(villageId)));
    }

    @Override
    public Collection<Location> warehouseContainerLocations(String villageId) {
        VillageWarehouse warehouse = data.warehouses().get(villageId);
        if (warehouse == null) {
            return List.of();
        }
        // Containers whose world is not loaded or does not exist are left out, not returned with a
        // null world.
        return warehouse.containers().stream()
                .map(position -> {
                    World world = Bukkit.getWorld(position.worldName());
                    if (world == null) {
                        return null;
                    }
                    return new Location(world, position.x(), position.y(), position.z());
                })
                .filter(Objects::nonNull)
                .toList();
    }

    public Optional<VillageRecord> villageRecord(String villageId) {
        return villageMemory.village(villageId);
    }

    public boolean containsVillagePosition(String villageId, BlockPos position) {
        return villageMemory.containsVillagePosition(villageId, position);
    }

    // Finds the village of the nearest non-cancelled project whose worksite contains the location.
    private Optional<VillageRecord> projectVillageAt(Location location) {
        // A location without a world cannot match any project.
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        if (blockedWorld(location.getWorld().getName())) {
            return Optional.empty();
        }
        BlockPos position = BlockPos.fromLocation(location);
        // Cancelled projects are excluded, but completed ones still match. When several worksites
        // contain the position, the project whose active-part center is nearest by squared
        // distance wins.
        return data.projects().values().stream()
                .filter(project -> project.status() != ProjectStatus.CANCELLED)
                .filter(project -> project.worldName().equals(position.worldName()))
                .filter(project -> !blockedWorld(project.worldName()))
                .filter(project -> GrowthWorksiteParts.contains(
                        project,
                        position,
                        settings.building().worksites().partRadiusBlocks(),
                        settings.building().worksites().verticalRadiusBlocks()
                ))
                .min(Comparator.comparingLong(project -> GrowthWorksiteParts.active(
                        project,
                        settings.building().worksites().partRadiusBlocks(),
                        settings.building().worksites().verticalRadiusBlocks()
                ).center().distanceSquared(position.x(), position.y(), position.z())))
                .flatMap(project -> villageMemory.village(project.villageId()));
    }

    private void registerKnownProjectVillageParts() {
        if (!settings.building().worksites().registerVillageParts()) {
            return;
        }
        for (BuildProject project : data.projects().values()) {
            if (project.status() == ProjectStatus.CANCELLED) {
                continue;
            }
            // Completed projects register their completed part and all other non-cancelled
            // projects their active part. Nothing is registered when the setting is off.
            registerProjectVillagePart(project, project.status() == ProjectStatus.COMPLETED);
        }
    }

    private void registerProjectVillagePart(BuildProject project, boolean completed) {
        if (!settings.building().worksites().registerVillageParts()) {
            return;
        }
        GrowthWorksiteParts.Registration registration = completed
                ? GrowthWorksiteParts.completed(project, settings.building().worksites().partRadiusBlocks(), settings.building().worksites().verticalRadiusBlocks())
                : GrowthWorksiteParts.active(project, settings.building().worksites().partRadiusBlocks(), settings.building().worksites().verticalRadiusBlocks());
        villageMemory.upsertExternalVillagePart(
                project.villageId(),
                registration.externalId(),
                registration.center(),
                registration.radius(),
                registration.verticalRadius(),
                registration.source()
        );
    }

    // Removes both the active and the completed registration of the project.
    private void removeProjectVillagePart(BuildProject project) {
        if (!settings.building().worksites().registerVillageParts()) {
            return;
        }
        GrowthWorksiteParts.Registration activeRegistration = GrowthWorksiteParts.active(
                project,
                settings.building().worksites().partRadiusBlocks(),
                settings.building().worksites().verticalRadiusBlocks()
        );
        villageMemory.removeExternalVillagePart(project.villageId(), activeRegistration.externalId(), activeRegistration.source());
        GrowthWorksiteParts.Registration completedRegistration = GrowthWorksiteParts.completed(
                project,
                settings.building().worksites().partRadiusBlocks(),
                settings.building().worksites().verticalRadiusBlocks()
        );
        villageMemory.removeExternalVillagePart(project.villageId(), completedRegistration.externalId(), completedRegistration.source());
    }

    @Override
    public Collection<GrowthTemplate> templates(String villageId) {
        // Custom templates are offered to every village; the rest only to the village they belong
        // to.
        return data.templates().values().stream()
                .filter(template -> template.custom() || template.villageId().equals(villageId))
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .toList();
    }

    public Collection<GrowthTemplate> allTemplates() {
        return data.templates().values().stream()
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .toList();
    }

    @Override
    public Collection<BuildProject> projects(String villageId) {
        // Only active statuses in visible worlds are returned, oldest first.
        return data.projects().values().stream()
                .filter(project -> project.villageId().equals(villageId))
                .filter(project -> !blockedWorld(project.worldName()))
                .filter(project -> activeProjectStatus(project.status()))
                .sorted(Comparator.comparing(BuildProject::createdMillis))
                .toList();
    }

    public Collection<BuildProject> allProjects() {
        return data.projects().values().stream()
                .filter(project -> !blockedWorld(project.worldName()))
                .filter(project -> activeProjectStatus(project.status()))
                .sorted(Comparator.comparing(BuildProject::createdMillis))
                .toList();
    }

    @Override
    public Map<String, Integer> resources(String villageId) {
        // Stockpile and warehouse counts are summed per resource group. The returned map is
        // unmodifiable and has no defined iteration order.
        Map<String, Integer> resources = new LinkedHashMap<>(data.stockpile(villageId));
        warehouseResourceCounts(villageId).forEach((group, amount) -> resources.merge(group, amount, Integer::sum));
        return Map.copyOf(resources);
    }

    @Override
    public Map<String, Integer> shortages(String villageId) {
        // Infinite mode never reports shortages, whatever the projects need.
        if (settings.resources().mode() == ResourceMode.INFINITE) {
            return Map.of();
        }
        Map<String, Integer> needed = neededResources(villageId);
        Map<String, Integer> stock = resources(villageId);
        Map<String, Integer> shortages = new LinkedHashMap<>();
        needed.forEach((group, amount) -> {
            // Groups missing from stock count as zero, and only positive gaps are kept. Example:
            // 10 needed with 4 in stock gives a shortage of 6.
            int missing = amount - stock.getOrDefault(group, 0);
            if (missing > 0) {
                shortages.put(group, missing);
            }
        });
        return shortages;
    }

    @Override
    public boolean grantVillageResources(String villageId, String source, Map<String, Integer> groups) {
        Optional<VillageRecord> village = villageMemory.village(villageId).filter(record -> !blockedWorld(record.worldName()));
        if (village.isEmpty() || groups == null || groups.isEmpty() || settings.resources().mode() == ResourceMode.INFINITE) {
            return false;
        }
        String safeSource = VillageGrowthSettings.safeId(source, "external");
        // Only groups that ResourceGrantRules accepts against the known groups are credited.
        Map<String, Integer> acceptedGroups = ResourceGrantRules.acceptedGroups(groups, knownResourceGroups());
        // Counts units, not groups. Example: {wood=3, stone=2} gives 5.
        int accepted = 0;
        for (Map.Entry<String, Integer> entry : acceptedGroups.entrySet()) {
            data.stockpile(village.orElseThrow().id()).merge(entry.getKey(), entry.getValue(), Integer::sum);
            accepted += entry.getValue();
        }
        if (accepted <= 0) {
            return false;
        }
        invalidateWarehouseResourceCache(village.orElseThrow().id());
        dirty = true;
        plugin.getLogger().info("VillageGrowth accepted " + accepted + " grouped resource(s) for village " + village.orElseThrow().id() + " from " + safeSource + ".");
        return true;
    }

    @Override
    public boolean transferVillageResources(String sourceVillageId, String destinationVillageId, String materialGroup, int amount, String source) {
        // An empty default makes missing or unusable ids blank, so they are rejected below. So is
        // a transfer from a village to itself.
        String safeSourceId = VillageGrowthSettings.safeId(sourceVillageId, "");
        String safeDestinationId = VillageGrowthSettings.safeId(destinationVillageId, "");
        String safeGroup = VillageGrowthSettings.safeId(materialGroup, "");
        if (safeSourceId.isBlank() || safeDestinationId.isBlank() || safeSourceId.equals(safeDestinationId) || safeGroup.isBlank() || amount <= 0
                || settings.resources().mode() == ResourceMode.INFINITE) {
            return false;
        }
        if (!knownResourceGroups().contains(safeGroup)) {
            return false;
        }
        Optional<VillageRecord> sourceVillage = villageMemory.village(safeSourceId).filter(record -> !blockedWorld(record.worldName()));
        Optional<VillageRecord> destinationVillage = villageMemory.village(safeDestinationId).filter(record -> !blockedWorld(record.worldName()));
        // The balance check uses resources(), which counts warehouse stock too. Because of that,
        // the stockpile alone may hold less than the amount, and the rest comes from the warehouse
        // below.
        if (sourceVillage.isEmpty() || destinationVillage.isEmpty()
                || resources(safeSourceId).getOrDefault(safeGroup, 0) < amount) {
            return false;
        }
        // The stockpile is drained before the warehouse. Example: amount 10 with 4 stockpiled
        // takes 4 and removes that key, then withdraws 6 from the warehouse.
        int remaining = amount;
        int moved = 0;
        Map<String, Integer> sourceStockpile = data.stockpile(safeSourceId);
        int stocked = sourceStockpile.getOrDefault(safeGroup, 0);
        if (stocked > 0) {
            int taken = Math.min(stocked, remaining);
            int left = stocked - taken;
            if (left > 0) {
                sourceStockpile.put(safeGroup, left);
            } else {
                sourceStockpile.remove(safeGroup);
            }
            remaining -= taken;
            moved += taken;
        }
        if (remaining > 0) {
            int withdrawn = withdrawFromWarehouse(safeSourceId, safeGroup, remaining);
            remaining -= withdrawn;
            moved += withdrawn;
        }
        // Partial transfer. Units already taken go back into the source stockpile, not the
        // warehouse. Units withdrawn from the warehouse stay in the stockpile, and the call
        // returns false.
        if (moved != amount) {
            if (moved > 0) {
                data.stockpile(safeSourceId).merge(safeGroup, moved, Integer::sum);
                invalidateWarehouseResourceCache(safeSourceId);
            }
            return false;
        }
        data.stockpile(safeDestinationId).merge(safeGroup, moved, Integer::sum);
        invalidateWarehouseResourceCache(safeSourceId);
        invalidateWarehouseResourceCache(safeDestinationId);
        dirty = true;
        plugin.getLogger().info("VillageGrowth transferred " + moved + " " + safeGroup + " resource(s) from "
                + safeSourceId + " to " + safeDestinationId + " from " + VillageGrowthSettings.safeId(source, "external") + ".");
        return true;
    }

    /**
     * The union of configured groups, representative groups and every group still held in any
     * stockpile. A group dropped from the config therefore stays known while stock remains.
     * LinkedHashSet keeps that order and drops duplicates.
     */
    private Set<String> knownResourceGroups() {
        Set<String> groups = new LinkedHashSet<>(settings.resources().groups().keySet());
        groups.addAll(settings.resources().groupRepresentatives().keySet());
        data.stockpiles().values().forEach(stockpile -> groups.addAll(stockpile.keySet()));
        return groups;
    }

    @Override
    public boolean pause(String villageId, boolean paused) {
        if (villageMemory.village(villageId).isEmpty()) {
            return false;
        }
        data.pausedVillages().put(villageId, paused);
        if (paused) {
            clearVillageWorkers(villageId);
        }
        dirty = true;
        return true;
    }

    public boolean forgetTemplate(String templateId) {
        GrowthTemplate template = data.templates().remove(templateId);
        if (template == null) {
            return false;
        }
        // Custom templates are also deleted from the custom template store, not only from the
        // data.
        if (template.custom()) {
            customTemplateStore.delete(template.id());
        }
        dirty = true;
        return true;
    }

    /**
     * Negative or zero amounts are ignored. The warehouse takes what it can first, and the rest
     * goes to the stockpile. Example: 64 with 40 stored leaves 24 stockpiled.
     */
    public void addStock(String villageId, String group, int amount) {
        String normalized = VillageGrowthSettings.normalizeGroup(group);
        int safeAmount = Math.max(0, amount);
        if (safeAmount <= 0) {
            return;
        }
        int stored = depositRepresentativeStockToWarehouse(villageId, normalized, safeAmount);
        int remaining = safeAmount - stored;
        if (remaining > 0) {
            data.stockpile(villageId).merge(normalized, remaining, Integer::sum);
        }
        dirty = true;
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy() && villageMemory.storageHealthy();
    }

    public boolean dirty() {
        return dirty;
    }

    /**
     * Keeps every non-growth recipe and rebuilds the growth recipes. At most maxTradesPerVillager
     * shortages are added, in the map's iteration order. A villager with no nearby village loses
     * its growth trades.
     */
    public void refreshGrowthTrades(AbstractVillager villager) {
        if (settings.resources().mode() == ResourceMode.INFINITE || settings.resources().maxTradesPerVillager() <= 0) {
            return;
        }
        Optional<VillageRecord> village = villageMemory.nearestVillage(villager.getLocation());
        if (village.isEmpty()) {
            stripGrowthTrades(villager);
            return;
        }
        Map<String, Integer> shortages = shortages(village.orElseThrow().id());
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes().stream().filter(recipe -> !isGrowthRecipe(recipe)).toList());
        int added = 0;
        for (Map.Entry<String, Integer> shortage : shortages.entrySet()) {
            if (added >= settings.resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(growthRecipe(village.orElseThrow(), shortage.getKey(), shortage.getValue()));
            added++;
        }
        villager.setRecipes(recipes);
    }

    /**
     * Only for villagers with no recipes at all. The requests open in a separate merchant view, so
     * the villager's own recipes are never changed.
     */
    public boolean openGrowthTradeIfNeeded(Player player, AbstractVillager villager) {
        if (settings.resources().mode() == ResourceMode.INFINITE || settings.resources().maxTradesPerVillager() <= 0
                || !villager.getRecipes().isEmpty()) {
            return false;
        }
        Optional<VillageRecord> village = villageMemory.nearestVillage(villager.getLocation());
        if (village.isEmpty()) {
            return false;
        }
        List<MerchantRecipe> recipes = growthRecipes(village.orElseThrow());
        if (recipes.isEmpty()) {
            return false;
        }
        MerchantView view = MenuType.MERCHANT.create(player, Component.text("Village Resource Requests", NamedTextColor.GREEN));
        view.getMerchant().setRecipes(recipes);
        player.openInventory(view);
        return true;
    }

    public void stripGrowthTrades(AbstractVillager villager) {
        List<MerchantRecipe> recipes = villager.getRecipes().stream().filter(recipe -> !isGrowthRecipe(recipe)).toList();
        if (recipes.size() != villager.getRecipes().size()) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Village, group and amount come from the result item's persistent data. If any is missing, or
     * the village is unknown, the trade is not handled here.
     */
    public boolean handleGrowthTrade(PlayerPurchaseEvent event) {
        MerchantRecipe recipe = event.getTrade();
        if (!isGrowthRecipe(recipe)) {
            return false;
        }
        ItemStack result = recipe.getResult();
        String villageId = result.getPersistentDataContainer().get(growthVillageKey, PersistentDataType.STRING);
        String group = result.getPersistentDataContainer().get(growthGroupKey, PersistentDataType.STRING);
        Integer amount = result.getPersistentDataContainer().get(growthAmountKey, PersistentDataType.INTEGER);
        if (villageId == null || group == null || amount == null || villageMemory.village(villageId).isEmpty()) {
            return false;
        }
        addStock(villageId, group, amount);
        // Receipt removal is handed to the scheduler instead of running inside the trade event.
        PluginSchedulers.run(plugin, () -> removeGrowthReceipts(event.getPlayer().getInventory()));
        return true;
    }

    public boolean collectSupplyPickup(Villager villager, Item item) {
        if (!ResourceCollectionRules.logisticsCollectionEnabledForMode(settings.resources().mode(),
                settings.building().logistics().collectWhenResourceModeInfinite()) || !villager.isValid() || villager.isDead()) {
            return false;
        }
        Optional<VillageRecord> village = villageMemory.nearestVillage(villager.getLocation());
        if (village.isEmpty()) {
            return false;
        }
        ItemStack stack = item.getItemStack();
        Optional<String> group = configuredResourceGroup(stack.getType());
        if (group.isEmpty()) {
            return false;
        }
        if (!collectResourceItem(village.orElseThrow().id(), group.orElseThrow(), item, villager, System.currentTimeMillis())) {
            return false;
        }
        dispatchInventoryDepositIfReady(village.orElseThrow().id(), villager, System.currentTimeMillis());
        return true;
    }

    @Override
    public void recordResourceDrop(Item item) {
        if (item == null || !item.isValid() || item.isDead() || item.getItemStack() == null) {
            return;
        }
        if (configuredResourceGroup(item.getItemStack().getType()).isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        recentResourceDrops.put(item.getUniqueId(), now + settings.building().logistics().resourceCollectionRecentDropTrackingMillis());
        recentResourceDropGraceUntil.put(item.getUniqueId(), now + settings.building().logistics().resourceCollectionPlayerGraceMillis());
    }

    /**
     * Group material sets are checked before representatives. The first match in map iteration
     * order wins.
     */
    private Optional<String> configuredResourceGroup(org.bukkit.Material material) {
        for (Map.Entry<String, Set<org.bukkit.Material>> entry : settings.resources().groups().entrySet()) {
            if (entry.getValue().contains(material)) {
                return Optional.of(entry.getKey());
            }
        }
        for (Map.Entry<String, org.bukkit.Material> entry : settings.resources().groupRepresentatives().entrySet()) {
            if (entry.getValue() == material) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    public boolean protectOwnedSupports() {
        return settings.building().scaffolding().protectOwned();
    }

    public boolean removeSupportDrops() {
        return settings.building().scaffolding().dropPolicy() == SupportDropPolicy.REMOVE;
    }

    public boolean isOwnedTransportBoat(Entity entity) {
        return entity instanceof Vehicle
                && Boolean.TRUE.equals(entity.getPersistentDataContainer().get(transportBoatKey, PersistentDataType.BOOLEAN));
    }

    public boolean isOwnedSupport(Block block) {
        return data.temporarySupports().containsKey(BlockPos.fromBlock(block));
    }

    public boolean removeOwnedSupport(Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (!data.temporarySupports().containsKey(position)) {
            return false;
        }
        removeTemporarySupport(position);
        return true;
    }

    /**
     * Applies only under the REMOVE drop policy, and only to the scaffolding or ladder material.
     * Expired removals are pruned first, so only current supports and recent removals within the
     * orphan item radius protect an item.
     */
    public boolean isProtectedSupportItem(Location location, Material material) {
        if (!removeSupportDrops()) {
            return false;
        }
        pruneRecentSupportRemovals();
        if (material != settings.building().scaffolding().material() && material != settings.building().scaffolding().ladderMaterial()) return false;
        BlockPos itemPosition = BlockPos.fromLocation(location);
        return data.temporarySupports().keySet().stream().anyMatch(position -> nearbySameWorld(position, itemPosition, settings.cleanup().orphanItemRadiusSquared()))
                || recentSupportRemovals.keySet().stream().anyMatch(position -> nearbySameWorld(position, itemPosition, settings.cleanup().orphanItemRadiusSquared()));
    }

    public CleanupResult cleanupSupports() {
        // Copied because removing a support changes the support map during the loop. Only CLEANED
        // results are counted.
        List<BlockPos> supports = new ArrayList<>(data.temporarySupports().keySet());
        int removed = 0;
        for (BlockPos support : supports) {
            if (removeTemporarySupport(support, settings.cleanup().loadUnloadedChunks()) == CleanupWorkResult.CLEANED) {
                removed++;
            }
        }
        int removedItems = cleanupOrphanItems();
        return new CleanupResult(0, 0, removed, removedItems);
    }

    /**
     * Returns the running job's status instead of starting a second job. Projects are cancelled
     * while the job is created. If nothing is left to roll back, the completion steps run at once,
     * and only when projects were cancelled.
     */
    public CleanupJobStatus cleanupBlockedWorldGrowth() {
        if (cleanupJob != null) {
            return cleanupJob.status(true);
        }
        CleanupJob job = createBlockedWorldCleanupJob();
        boolean hasWork = job.hasWork();
        CleanupJobStatus status = job.status(hasWork);
        lastCleanupStatus = status;
        if (!hasWork) {
            if (status.cancelledProjects() > 0) {
                plugin.getLogger().info("VillageGrowth blocked-world cleanup cancelled " + status.cancelledProjects() + " project(s).");
                afterBlockedWorldCleanupComplete();
            }
            saveIfDirty();
            return status;
        }
        cleanupJob = job;
        plugin.getLogger().info("VillageGrowth blocked-world cleanup started: cancelledProjects=" + status.cancelledProjects()
                + " queuedBlocks=" + status.totalBlockTargets() + " queuedSupports=" + status.totalSupports() + ".");
        ensureCleanupTask();
        return status;
    }

    public boolean hasBlockedWorldGrowthRecords() {
        Set<String> loadedWorldNames = loadedWorldNames();
        // Projects count in any blocked world. Placed blocks and supports count only in worlds
        // that are loaded.
        return blockedWorldProjects(data.projects().values(), settings.safety()).findAny().isPresent()
                || blockedWorldLoadedPlacedBlocks(data.placedBlocks().values(), settings.safety(), loadedWorldNames).findAny().isPresent()
                || blockedWorldLoadedSupports(data.temporarySupports().keySet(), settings.safety(), loadedWorldNames).findAny().isPresent();
    }

    public CleanupJobStatus startRollbackCleanup() {
        if (cleanupJob != null) {
            return cleanupJob.status(true);
        }
        cleanupJob = createRollbackCleanupJob();
        lastCleanupStatus = cleanupJob.status(true);
        ensureCleanupTask();
        return lastCleanupStatus;
    }

    public Optional<CleanupJobStatus> cleanupJobStatus() {
        if (cleanupJob != null) {
            return Optional.of(cleanupJob.status(true));
        }
        return Optional.ofNullable(lastCleanupStatus);
    }

    /**
     * Unlike stopCleanupJob, this logs, saves and leaves the final status in place. Completion
     * hooks are skipped because the job is cancelled.
     */
    public boolean cancelCleanupJob() {
        if (cleanupJob == null) {
            return false;
        }
        cleanupJob.cancel();
        finishCleanupJob();
        return true;
    }

    /**
     * Halts without logging, saving or running completion hooks, and keeps the job's last status.
     */
    public void stopCleanupJob() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (cleanupJob != null) {
            cleanupJob.cancel();
            lastCleanupStatus = cleanupJob.status(false);
            cleanupJob = null;
        }
    }

    /**
     * Cancels every active project and clears all warehouses and the warehouse cache right away.
     * Blocks, steps, supports and loaded item chunks are then queued for tick-by-tick rollback.
     */
    private CleanupJob createRollbackCleanupJob() {
        int cancelled = 0;
        long now = System.currentTimeMillis();
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (activeProjectStatus(project.status())) {
                clearProjectRuntimeState(project);
                data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, now));
                removeProjectVillagePart(project);
                cancelled++;
            }
        }
        int warehousesBefore = data.warehouses().size();
        data.warehouses().clear();
        warehouseResourceCache.clear();
        List<GrowthPlacedBlock> placedBlocks = new ArrayList<>(data.placedBlocks().values());
        // Collected after cancellation, so steps of the projects just cancelled are included.
        List<BuildStep> knownSteps = data.projects().values().stream().flatMap(project -> project.steps().stream()).toList();
        List<BlockPos> supports = new ArrayList<>(data.temporarySupports().keySet());
        CleanupJob job = new CleanupJob("rollback", cancelled, placedBlocks, knownSteps, supports, loadedItemChunks(),
                settings.cleanup().loadUnloadedChunks(), true, now);
        // Data is marked dirty only when something actually changed or is queued.
        if (cancelled > 0 || warehousesBefore > 0 || job.hasWork()) {
            dirty = true;
        }
        clearRollbackRuntimeCaches();
        return job;
    }

    private CleanupJob createBlockedWorldCleanupJob() {
        int cancelled = 0;
        long now = System.currentTimeMillis();
        List<BuildProject> blockedProjects = blockedWorldProjects(data.projects().values(), settings.safety()).toList();
        for (BuildProject project : blockedProjects) {
            clearProjectRuntimeState(project);
            data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, now));
            removeProjectVillagePart(project);
            cancelled++;
        }
        Set<String> loadedWorldNames = loadedWorldNames();
        List<GrowthPlacedBlock> placedBlocks = blockedWorldLoadedPlacedBlocks(data.placedBlocks().values(), settings.safety(), loadedWorldNames).toList();
        List<BlockPos> supports = blockedWorldLoadedSupports(data.temporarySupports().keySet(), settings.safety(), loadedWorldNames).toList();
        CleanupJob job = new CleanupJob("blocked-world", cancelled, placedBlocks, List.of(), supports,
                new ArrayDeque<>(), true, false, now);
        if (cancelled > 0 || job.hasWork()) {
            dirty = true;
        }
        return job;
    }

    /**
     * Keeps a single repeating task that starts on the next tick and runs every tick.
     */
    private void ensureCleanupTask() {
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            return;
        }
        cleanupTask = PluginSchedulers.runTimer(plugin, this::tickCleanupJob, 1L, 1L);
    }

    /**
     * The timer cancels itself once no job remains.
     */
    private void tickCleanupJob() {
        if (cleanupJob == null) {
            if (cleanupTask != null) {
                cleanupTask.cancel();
                cleanupTask = null;
            }
            return;
        }
        // Each tick is bounded by both a block count and a nanosecond budget from the cleanup
        // settings.
        boolean complete = cleanupJob.tick(settings.cleanup().rollbackBlocksPerTick(),
                settings.cleanup().maxNanosPerTick());
        lastCleanupStatus = cleanupJob.status(!complete);
        if (complete) {
            finishCleanupJob();
        }
    }

    /**
     * Clears cleanupJob and cancels the timer before the completion hooks run. Anything the hooks
     * start is then not turned away by the "job already running" checks, and ensureCleanupTask
     * creates a fresh timer.
     */
    private void finishCleanupJob() {
        if (cleanupJob == null) {
            return;
        }
        lastCleanupStatus = cleanupJob.status(false);
        CleanupJobStatus status = lastCleanupStatus;
        cleanupJob = null;
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        plugin.getLogger().info("VillageGrowth " + status.type() + " cleanup " + (status.cancelled() ? "cancelled" : "complete")
                + ": cancelledProjects=" + status.cancelledProjects()
                + " rolledBackBlocks=" + status.rolledBackBlocks()
                + " skippedUnloadedBlocks=" + status.skippedUnloadedBlocks()
                + " removedSupports=" + status.removedSupports()
                + " skippedUnloadedSupports=" + status.skippedUnloadedSupports()
                + " removedItems=" + status.removedItems() + ".");
        // Completion hooks run only for jobs that finished and were not cancelled. Each hook is
        // chosen by the job's type string, so these names must match the ones passed to the
        // CleanupJob constructors.
        if (!status.cancelled() && "rollback".equals(status.type())) {
            afterRollbackCleanupComplete();
        }
        if (!status.cancelled() && "blocked-world".equals(status.type())) {
            afterBlockedWorldCleanupComplete();
        }
        if (!status.cancelled() && "target-blocked-replan".equals(status.type())) {
            afterTargetBlockedReplanCleanupComplete();
        }
        if (!status.cancelled() && "orphan-project".equals(status.type())) {
            afterOrphanProjectCleanupComplete();
        }
        saveIfDirty();
    }

    private void afterRollbackCleanupComplete() {
        clearRollbackRuntimeCaches();
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

    private void afterBlockedWorldCleanupComplete() {
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

    private void afterTargetBlockedReplanCleanupComplete() {
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

    private void afterOrphanProjectCleanupComplete() {
        rebuildWorksiteAnchors();
        scanAndPlan();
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

    private record BuildSite(int originX, int originY, int originZ, Rotation rotation) {
    }

    private record GeneratedProjectRefresh(BuildProject project, int recoveredBlocks) {
    }

    private record GeneratedProjectRefreshResult(int projects, int recoveredBlocks) {
    }

    private int refreshActiveGeneratedVanillaProjects() {
        int refreshedTemplates = 0;
        int refreshedProjects = 0;
        int recoveredBlocks = 0;
        long now = System.currentTimeMillis();
        // The loop runs over a copy because templates are replaced inside it.
        for (GrowthTemplate template : new ArrayList<>(data.templates().values())) {
            if (!generatedVanillaBuildingTemplate(template)) {
                continue;
            }
            GrowthTemplate refreshedTemplate = refreshedGeneratedVanillaTemplate(template, now).orElse(template);
            boolean templateChanged = !refreshedTemplate.equals(template);
            if (templateChanged) {
                data.templates().put(refreshedTemplate.id(), refreshedTemplate);
                refreshedTemplates++;
            }
            GeneratedProjectRefreshResult result = refreshActiveProjectsForGeneratedTemplate(refreshedTemplate, now, templateChanged);
            refreshedProjects += result.projects();
            recoveredBlocks += result.recoveredBlocks();
        }
        if (refreshedTemplates > 0 || refreshedProjects > 0 || recoveredBlocks > 0) {
            dirty = true;
            plugin.getLogger().info("Refreshed VillageGrowth generated vanilla templates="
                    + refreshedTemplates + " activeProjects=" + refreshedProjects
                    + " recoveredBlocks=" + recoveredBlocks + ".");
        }
        // Only projects and recovered blocks are counted. A refresh that changes templates alone
        // returns 0, although it still marks the data dirty.
        return refreshedProjects + recoveredBlocks;
    }

    private Optional<GrowthTemplate> refreshedGeneratedVanillaTemplate(GrowthTemplate template, long nowMillis) {
        if (!generatedVanillaBuildingTemplate(template)) {
            return Optional.empty();
        }
        // A template with no positive learned time takes the current time, and the same value is
        // stored in the refreshed template.
        long learnedMillis = template.learnedMillis() > 0L ? template.learnedMillis() : nowMillis;
        Optional<GrowthTemplate> generated = template.type() == TemplateType.HOUSE
                ? CanonicalVanillaTemplateCatalog.house(
                        template.villageId(),
                        generatedHouseBedCount(template),
                        template.id(),
                        groupResolver,
                        learnedMillis)
                : CanonicalVanillaTemplateCatalog.profession(
                        template.villageId(),
                        template.professionKey(),
                        template.id(),
                        groupResolver,
                        learnedMillis);
        if (generated.isEmpty()) {
            return Optional.empty();
        }
        GrowthTemplate refreshed = new GrowthTemplate(
                template.id(),
                template.villageId(),
                generated.orElseThrow().type(),
                generated.orElseThrow().professionKey(),
                generated.orElseThrow().sizeX(),
                generated.orElseThrow().sizeY(),
                generated.orElseThrow().sizeZ(),
                generated.orElseThrow().blocks(),
                learnedMillis,
                template.displayName(),
                template.category(),
                template.custom());
        // Returning empty for an unchanged template makes the caller fall back to the same
        // instance, so templateChanged stays false.
        return refreshed.equals(template) ? Optional.empty() : Optional.of(refreshed);
    }

    private boolean generatedVanillaBuildingTemplate(GrowthTemplate template) {
        if (template.custom()) {
            return false;
        }
        if (template.type() == TemplateType.HOUSE) {
            return generatedTemplateId(template, "vanilla-plains-house");
        }
        if (template.type() == TemplateType.PROFESSION
                && template.professionKey() != null
                && !template.professionKey().isBlank()
                && !"farmer".equals(template.professionKey())) {
            // Profession templates match either the bare generated id or a prefixed
            // "-vanilla-plains-<key>" id. Farmer templates are never treated as generated.
            return template.id().equals("vanilla-plains-" + template.professionKey())
                    || template.id().endsWith("-vanilla-plains-" + template.professionKey());
        }
        return false;
    }

    private boolean generatedTemplateId(GrowthTemplate template, String generatedId) {
        return template.id().equals(generatedId)
                || template.id().endsWith("-" + generatedId);
    }

    private int generatedHouseBedCount(GrowthTemplate template) {
        long bedFeet = template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_BED"))
                .filter(block -> block.blockData().contains("part=foot"))
                .count();
        // Only bed foot halves are counted, so each two-block bed counts once. The result is
        // clamped to 1..4: no beds gives 1 and six beds give 4.
        return Math.max(1, Math.min(4, (int) bedFeet));
    }

    private Material dominantTemplateMaterial(
            GrowthTemplate template,
            Predicate<TemplateBlock> predicate,
            Material fallback) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (TemplateBlock block : template.blocks()) {
            if (predicate.test(block)) {
                counts.merge(block.material(), 1, Integer::sum);
            }
        }
        // The counts keep insertion order and Stream.max keeps the earlier entry on ties, so the
        // first-seen material wins a tie. With no matching block, the fallback is returned.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(fallback);
    }

    private boolean generatedFloorBlock(TemplateBlock block) {
        Material material = block.material();
        // Floor blocks are solid blocks at y 0, excluding stairs and doors.
        return block.y() == 0
                && material.isBlock()
                && material.isSolid()
                && !material.name().endsWith("_STAIRS")
                && !material.name().endsWith("_DOOR");
    }

    private boolean generatedWallBlock(TemplateBlock block) {
        Material material = block.material();
        // Wall blocks are solid blocks at y 1 to 3, excluding doors and beds.
        return block.y() >= 1
                && block.y() <= 3
                && material.isBlock()
                && material.isSolid()
                && !material.name().endsWith("_DOOR")
                && !material.name().endsWith("_BED");
    }

    private boolean generatedRoofBlock(TemplateBlock block) {
        String name = block.material().name();
        // Roof blocks are stairs or slabs at y 4 and above.
        return block.y() >= 4 && (name.endsWith("_STAIRS") || name.endsWith("_SLAB"));
    }

    private GeneratedProjectRefreshResult refreshActiveProjectsForGeneratedTemplate(
            GrowthTemplate template,
            long nowMillis,
            boolean templateChanged) {
        int refreshed = 0;
        int recoveredBlocks = 0;
        // The loop runs over a copy because the refresh removes and re-puts projects in the map.
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status()) || !project.templateId().equals(template.id())) {
                continue;
            }
            if (!projectNeedsGeneratedRefresh(project, template, templateChanged)) {
                continue;
            }
            Optional<GeneratedProjectRefresh> updated = refreshedGeneratedProject(project, template, nowMillis);
            if (updated.isEmpty()) {
                continue;
            }
            GeneratedProjectRefresh refresh = updated.orElseThrow();
            BuildProject updatedProject = refresh.project();
            // Runtime state is cleared with the old project because its step positions key the
            // cooldown and blocker maps. Clearing after the swap would miss positions that the
            // refresh dropped.
            clearProjectRuntimeState(project);
            data.projects().put(project.id(), updatedProject);
            reconcileProjectPlacedBlocks(updatedProject);
            worksiteAnchors.put(project.id(), projectAnchor(updatedProject));
            registerProjectVillagePart(updatedProject, false);
            refreshed++;
            recoveredBlocks += refresh.recoveredBlocks();
        }
        return new GeneratedProjectRefreshResult(refreshed, recoveredBlocks);
    }

    private boolean projectNeedsGeneratedRefresh(BuildProject project, GrowthTemplate template, boolean templateChanged) {
        // A project is refreshed when its template changed, when its steps contain conflicting
        // support steps, or when any template block has no matching step.
        return templateChanged
                || !GrowthStepRules.withoutConflictingSupportSteps(project.steps()).equals(project.steps())
                || missingGeneratedTemplateTarget(project, template);
    }

    private boolean missingGeneratedTemplateTarget(BuildProject project, GrowthTemplate template) {
        for (TemplateBlock block : template.blocks()) {
            int x = project.originX()
                    + project.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = project.originY() + block.y();
            int z = project.originZ()
                    + project.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            BlockPos position = new BlockPos(project.worldName(), x, y, z);
            String blockData = RotatedBlockData.rotate(block.blockData(), project.rotation());
            // A template block counts as present only if some step has the same position and the
            // same material key, and its block data matches the rotated template data.
            boolean present = project.steps().stream()
                    .filter(step -> step.position().equals(position))
                    .filter(step -> step.materialKey().equals(block.materialKey()))
                    .anyMatch(step -> RememberedBlockDataMatcher.matches(blockData, step.blockData()));
            if (!present) {
                return true;
            }
        }
        return false;
    }

    private Optional<GeneratedProjectRefresh> refreshedGeneratedProject(
            BuildProject project,
            GrowthTemplate template,
            long nowMillis) {
        Optional<VillageRecord> village = villageMemory.village(project.villageId());
        World world = Bukkit.getWorld(project.worldName());
        if (village.isEmpty() || world == null) {
            return Optional.empty();
        }
        // The project is taken out of the project map while its steps are rebuilt, so buildSteps
        // runs without it. The finally block always puts the original back, even if buildSteps
        // throws. The caller swaps in the refreshed project later.
        data.projects().remove(project.id());
        List<BuildStep> updatedSteps;
        try {
            updatedSteps = buildSteps(
                    project.id(),
                    village.orElseThrow(),
                    template,
                    new BuildSite(project.originX(), project.originY(), project.originZ(), project.rotation()),
                    world);
        } finally {
            data.projects().put(project.id(), project);
        }
        if (updatedSteps.isEmpty()) {
            return Optional.empty();
        }
        int recoveredBlocks = rollbackObsoleteGeneratedProjectBlocks(project, updatedSteps);
        // No refresh happens when the rebuilt steps equal the current ones and no obsolete block
        // was rolled back.
        if (project.steps().equals(updatedSteps) && recoveredBlocks == 0) {
            return Optional.empty();
        }
        return GeneratedVanillaProjectRefresh.refreshedProject(project, updatedSteps, recoveredBlocks, nowMillis)
                .map(updated -> new GeneratedProjectRefresh(updated, recoveredBlocks));
    }

    private int rollbackObsoleteGeneratedProjectBlocks(BuildProject project, List<BuildStep> updatedSteps) {
        Map<BlockPos, BuildStep> updatedStructureTargets = new LinkedHashMap<>();
        for (BuildStep step : updatedSteps) {
            if (GeneratedVanillaProjectRefresh.structurePlacementStep(step)) {
                // putIfAbsent keeps the first structure step at each position. Later steps at the
                // same position do not replace it.
                updatedStructureTargets.putIfAbsent(step.position(), step);
            }
        }

        int rolledBack = 0;
        for (BuildStep step : project.steps()) {
            GrowthPlacedBlock placedBlock = data.placedBlocks().get(step.position());
            if (!GeneratedVanillaProjectRefresh.shouldRollbackObsoletePlacedStep(
                    project,
                    step,
                    updatedStructureTargets,
                    placedBlock)) {
                continue;
            }
            // The placed-block record is dropped only when the rollback reports CLEANED. NO_CHANGE
            // or SKIPPED_UNLOADED keep the record in place.
            if (rollbackPlacedBlock(placedBlock, false) == CleanupWorkResult.CLEANED) {
                data.placedBlocks().remove(step.position());
                invalidateProjectRuntime(project.id());
                clearTargetBlocker(step.position());
                rolledBack++;
            }
        }
        return rolledBack;
    }

    // Only custom templates resync their active projects; each project keeps
    // its original origin and rotation.
    private int refreshProjectsForTemplate(GrowthTemplate template) {
        // Only custom templates resync their projects here, so non-custom templates always return
        // 0.
        if (!template.custom()) {
            return 0;
        }
        int refreshed = 0;
        long now = System.currentTimeMillis();
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status()) || !project.templateId().equals(template.id())) {
                continue;
            }
            Optional<BuildProject> updated = refreshedProjectForTemplate(project, template, now);
            if (updated.isEmpty()) {
                continue;
            }
            BuildProject updatedProject = updated.orElseThrow();
            clearProjectRuntimeState(project);
            data.projects().put(project.id(), updatedProject);
            reconcileProjectPlacedBlocks(updatedProject);
            worksiteAnchors.put(project.id(), projectAnchor(updatedProject));
            registerProjectVillagePart(updatedProject, false);
            refreshed++;
        }
        if (refreshed > 0) {
            dirty = true;
            plugin.getLogger().info("Refreshed " + refreshed + " active VillageGrowth project(s) using custom template "
                    + template.id() + ".");
        }
        return refreshed;
    }

    private Optional<BuildProject> refreshedProjectForTemplate(BuildProject project, GrowthTemplate template, long nowMillis) {
        Optional<VillageRecord> village = villageMemory.village(project.villageId());
        World world = Bukkit.getWorld(project.worldName());
        if (village.isEmpty() || world == null) {
            return Optional.empty();
        }
        // As in the generated refresh, the project is absent from the map only while buildSteps
        // runs, and the finally block always restores the original entry.
        data.projects().remove(project.id());
        List<BuildStep> updatedSteps;
        try {
            updatedSteps = buildSteps(
                    project.id(),
                    village.orElseThrow(),
                    template,
                    new BuildSite(project.originX(), project.originY(), project.originZ(), project.rotation()),
                    world);
        } finally {
            data.projects().put(project.id(), project);
        }
        return CustomTemplateProjectRefresh.refreshedProject(project, template, updatedSteps, nowMillis);
    }

    private void clearProjectRuntimeState(BuildProject project) {
        invalidateProjectRuntime(project.id());
        // The worker ids are collected into a list first, so removeWorker can change the workers
        // map without the stream still iterating it.
        workers.entrySet().stream()
                .filter(entry -> entry.getValue().projectId().equals(project.id()))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeWorker);
        releaseProjectRoster(project.id());
        villagerWorksites.entrySet().removeIf(entry -> project.id().equals(entry.getValue()));
        worksiteAnchors.remove(project.id());
        projectStallWarnings.remove(project.id());
        clearWorkerAssignmentDiagnostic(project.villageId(), project.id());
        for (BuildStep step : project.steps()) {
            targetDangerCooldowns.remove(step.position());
            targetRouteBlockedCooldowns.remove(step.position());
            targetBlockerStatuses.remove(step.position());
            workerHandoffCooldowns.keySet().removeIf(key -> key.target().equals(step.position()));
        }
        // The project id is wrapped in pipes so that only whole key segments match. For a project
        // "ab", "|ab|" matches "x|ab|3" but not "x|abc|3".
        String projectKey = "|" + project.id() + "|";
        scaffoldRouteFailures.keySet().removeIf(key -> key.contains(projectKey));
        rejectedScaffoldColumns.keySet().removeIf(key -> key.contains(projectKey));
    }

    private void reconcileMergedVillageIds() {
        Map<String, String> remaps = new LinkedHashMap<>();
        for (BuildProject project : data.projects().values()) {
            if (villageMemory.village(project.villageId()).isPresent()) {
                continue;
            }
            // Remaps are keyed by the missing village id. A later project or template with the
            // same old id overwrites the earlier target.
            survivingVillageFor(project).ifPresent(village -> remaps.put(project.villageId(), village.id()));
        }
        for (GrowthTemplate template : data.templates().values()) {
            if (template.custom() || villageMemory.village(template.villageId()).isPresent()) {
                continue;
            }
            nearestVillageForTemplate(template).ifPresent(village -> remaps.put(template.villageId(), village.id()));
        }
        // Split and orphan checks run even when no village id needs remapping. Anchors and village
        // parts are rebuilt here only after a remap; the split check rebuilds them itself when it
        // changes anything.
        if (remaps.isEmpty()) {
            reconcileSplitVillageReferences();
            cancelOrphanActiveProjectsAfterRemap();
            return;
        }
        long now = System.currentTimeMillis();
        remaps.forEach((oldVillageId, newVillageId) -> {
            // A project whose stale id resolves to a village with the same id is left as it is.
            if (!oldVillageId.equals(newVillageId)) {
                remapVillageReferences(oldVillageId, newVillageId, now);
            }
        });
        // Split references are resolved before orphan cancellation, so a project moved to a known
        // village is not cancelled.
        reconcileSplitVillageReferences();
        cancelOrphanActiveProjectsAfterRemap();
        rebuildWorksiteAnchors();
        registerKnownProjectVillageParts();
        dirty = true;
    }

    // Active projects whose village is no longer known are cancelled and their
    // owned blocks, steps and supports are queued for cleanup.
    private void cancelOrphanActiveProjectsAfterRemap() {
        long now = System.currentTimeMillis();
        List<BuildProject> orphanProjects = new ArrayList<>();
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) {
                continue;
            }
            if (villageMemory.village(project.villageId()).isPresent()) {
                continue;
            }
            orphanProjects.add(project);
        }
        if (orphanProjects.isEmpty()) {
            return;
        }
        Set<String> orphanProjectIds = orphanProjects.stream()
                .map(BuildProject::id)
                .collect(Collectors.toUnmodifiableSet());
        // Owned placed blocks, steps and supports are gathered before the projects are cancelled
        // and their runtime state is cleared.
        List<GrowthPlacedBlock> placedBlocks = data.placedBlocks().values().stream()
                .filter(placedBlock -> orphanProjectIds.contains(placedBlock.projectId()))
                .toList();
        List<BuildStep> projectSteps = orphanProjects.stream()
                .flatMap(orphanProject -> orphanProject.steps().stream())
                .toList();
        List<BlockPos> supports = data.temporarySupports().values().stream()
                .filter(support -> orphanProjectIds.contains(support.projectId()))
                .map(TemporaryGrowthSupport::position)
                .toList();
        for (BuildProject project : orphanProjects) {
            removeProjectVillagePart(project);
            // Orphan projects stay in the data as CANCELLED rather than being removed.
            data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, now));
            clearProjectRuntimeState(project);
        }
        dirty = true;
        int cleanupTargets = placedBlocks.size() + projectSteps.size() + supports.size();
        // Only one cleanup job exists at a time. If one is already queued, these targets are not
        // added to it.
        if (cleanupTargets > 0 && cleanupJob == null) {
            cleanupJob = new CleanupJob(
                    "orphan-project",
                    0,
                    placedBlocks,
                    projectSteps,
                    supports,
                    new ArrayDeque<>(),
                    settings.cleanup().loadUnloadedChunks(),
                    true,
                    now);
            lastCleanupStatus = cleanupJob.status(true);
            ensureCleanupTask();
            plugin.getLogger().info("Cancelled " + orphanProjects.size()
                    + " orphan active VillageGrowth project(s) after village remap checks and queued "
                    + cleanupTargets + " owned cleanup target(s).");
        } else {
            plugin.getLogger().info("Cancelled " + orphanProjects.size()
                    + " orphan active VillageGrowth project(s) after village remap checks; no owned cleanup target was available.");
        }
    }

    // Projects and warehouses whose anchor lies outside their known village are
    // moved to the village nearest that anchor.
    private void reconcileSplitVillageReferences() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            BlockPos anchor = projectBuildAnchor(project);
            if (villageMemory.village(project.villageId()).isEmpty()
                    || villageMemory.containsVillagePosition(project.villageId(), anchor)) {
                continue;
            }
            World world = Bukkit.getWorld(project.worldName());
            if (world == null) {
                continue;
            }
            Optional<VillageRecord> nearest = villageMemory.nearestVillage(
                    new Location(world, anchor.x() + 0.5, anchor.y(), anchor.z() + 0.5));
            if (nearest.isEmpty() || nearest.orElseThrow().id().equals(project.villageId())) {
                continue;
            }
            data.projects().put(project.id(), project.withVillageId(nearest.orElseThrow().id(), now));
            // Temporary supports and placed blocks owned by the moved project follow it to the new
            // village id.
            data.temporarySupports().replaceAll((position, support) -> support.projectId().equals(project.id())
                    ? support.withVillageId(nearest.orElseThrow().id())
                    : support);
            data.placedBlocks().replaceAll((position, placedBlock) -> placedBlock.projectId().equals(project.id())
                    ? placedBlock.withVillageId(nearest.orElseThrow().id())
                    : placedBlock);
            // Workers are cleared for the village the project is leaving, since project still
            // holds the old id.
            clearVillageWorkers(project.villageId());
            changed = true;
        }
        for (VillageWarehouse warehouse : new ArrayList<>(data.warehouses().values())) {
            BlockPos origin = new BlockPos(warehouse.worldName(), warehouse.originX(), warehouse.originY(), warehouse.originZ());
            if (villageMemory.village(warehouse.villageId()).isEmpty()
                    || villageMemory.containsVillagePosition(warehouse.villageId(), origin)) {
                continue;
            }
            World world = Bukkit.getWorld(warehouse.worldName());
            if (world == null) {
                continue;
            }
            Optional<VillageRecord> nearest = villageMemory.nearestVillage(
                    new Location(world, warehouse.originX() + 0.5, warehouse.originY(), warehouse.originZ() + 0.5));
            // Warehouses are keyed by village id, so a warehouse moves only when the nearest
            // village has none yet.
            if (nearest.isEmpty()
                    || nearest.orElseThrow().id().equals(warehouse.villageId())
                    || data.warehouses().containsKey(nearest.orElseThrow().id())) {
                continue;
            }
            // The old key is removed and the resource caches of both the old and the new village
            // are invalidated.
            data.warehouses().remove(warehouse.villageId());
            invalidateWarehouseResourceCache(warehouse.villageId());
            data.warehouses().put(nearest.orElseThrow().id(), warehouse.withVillageId(nearest.orElseThrow().id()));
            invalidateWarehouseResourceCache(nearest.orElseThrow().id());
            changed = true;
        }
        if (changed) {
            rebuildWorksiteAnchors();
            registerKnownProjectVillageParts();
            dirty = true;
        }
    }

    private Optional<VillageRecord> survivingVillageFor(BuildProject project) {
        World world = Bukkit.getWorld(project.worldName());
        if (world == null) {
            return Optional.empty();
        }
        // The 0.5 offsets place the lookup at the centre of the origin block column.
        Location location = new Location(world, project.originX() + 0.5D, project.originY(), project.originZ() + 0.5D);
        Optional<VillageRecord> nearest = villageMemory.nearestVillage(location);
        if (nearest.isEmpty()) {
            return Optional.empty();
        }
        VillageRecord village = nearest.orElseThrow();
        BlockPos position = new BlockPos(project.worldName(), project.originX(), project.originY(), project.originZ());
        if (villageMemory.containsVillagePosition(village.id(), position)) {
            return nearest;
        }
        // The limit is the village radius plus the planning radius plus 32 blocks. Both sides are
        // compared squared in long. For radius 48 and a planning radius of 64, the limit is 144,
        // so distances up to 20736 squared blocks are kept.
        long maxDistance = (long) village.radius() + settings.planning().maxVillageRadiusBlocks() + 32L;
        long distance = position.distanceSquared(village.centerX(), village.centerY(), village.centerZ());
        return distance <= maxDistance * maxDistance ? nearest : Optional.empty();
    }

    private Optional<VillageRecord> nearestVillageForTemplate(GrowthTemplate template) {
        return villageMemory.villages().stream()
                .filter(village -> village.id().startsWith(template.villageId()) || template.id().startsWith(village.id()))
                .findFirst();
    }

    /**
     * Moves every reference held under oldVillageId over to newVillageId. Each stored entry is
     * rewritten or merged, so nothing stays keyed to the old id; workers of the old village are
     * removed, not moved.
     */
    private void remapVillageReferences(String oldVillageId, String newVillageId, long nowMillis) {
        data.projects().replaceAll((projectId, project) -> project.villageId().equals(oldVillageId) ? project.withVillageId(newVillageId, nowMillis) : project);
        data.templates().replaceAll((templateId, template) -> template.villageId().equals(oldVillageId) ? template.withVillageId(newVillageId) : template);
        // Merges with Integer::sum, so if the new village already has a stockpile the amounts add
        // up. For example, 5 planks from the old village plus 3 already held gives 8. The merge
        // must run before the old stockpile is removed below.
        data.stockpile(oldVillageId).forEach((group, amount) -> data.stockpile(newVillageId).merge(group, amount, Integer::sum));
        data.stockpiles().remove(oldVillageId);
        // Only a true pause flag is carried over. A false or missing entry for the old id is
        // dropped, and the new village keeps its own flag.
        Boolean paused = data.pausedVillages().remove(oldVillageId);
        if (Boolean.TRUE.equals(paused)) data.pausedVillages().put(newVillageId, true);
        data.temporarySupports().replaceAll((position, support) -> support.villageId().equals(oldVillageId) ? support.withVillageId(newVillageId) : support);
        data.placedBlocks().replaceAll((position, placedBlock) -> placedBlock.villageId().equals(oldVillageId) ? placedBlock.withVillageId(newVillageId) : placedBlock);
        VillageWarehouse warehouse = data.warehouses().remove(oldVillageId);
        // The cache for the old id is cleared even when no warehouse was stored. The new id is
        // only cleared when a warehouse was actually moved onto it.
        invalidateWarehouseResourceCache(oldVillageId);
        if (warehouse != null) {
            data.warehouses().put(newVillageId, warehouse.withVillageId(newVillageId));
            invalidateWarehouseResourceCache(newVillageId);
        }
        // The matching keys are copied into a list first, so removeWorker can change the workers
        // map without breaking the stream over its entries.
        workers.entrySet().stream().filter(entry -> entry.getValue().villageId().equals(oldVillageId)).map(Map.Entry::getKey).toList().forEach(this::removeWorker);
    }

    /**
     * Returns whether an active project already covers this demand. A warehouse demand also
     * matches any project built from the configured warehouse template, whatever its reason. A bed
     * demand matches any NEED_BEDS project. Any other demand matches only by profession.
     */
    private boolean equivalentProjectExists(String villageId, GrowthDemand demand) {
        return projects(villageId).stream().filter(project -> activeProjectStatus(project.status())).anyMatch(project -> {
            if (demand.reason() == BuildReason.WAREHOUSE) {
                return project.reason() == BuildReason.WAREHOUSE || project.templateId().equals(settings.building().warehouse().templateId());
            }
            if (demand.reason() == BuildReason.NEED_BEDS) return project.reason() == BuildReason.NEED_BEDS;
            // If the demand has no profession, the filter leaves it empty and this returns false.
            return demand.profession().filter(project::targetsProfession).isPresent();
        });
    }

    private Optional<BuildProject> planWarehouseIfNeeded(VillageRecord village) {
        if (!settings.building().warehouse().enabled() || settings.building().warehouse().maxPerVillage() <= 0 || warehouseKnown(village.id()))
            return Optional.empty();
        VillageMetrics metrics = metrics(village);
        // There are two caps. The active count alone is checked against the active limit, and
        // active plus queued against the queued limit. For example, with limits 2 and 4, one
        // active and three queued projects already block planning.
        if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage()) {
            setPlanningBlocker(village.id(), "max-projects");
            return Optional.empty();
        }
        // Forced, so the planner's own demand logic is skipped. The cap check above is the only
        // limit applied.
        return planVillage(village, BuildReason.WAREHOUSE, Optional.empty(), true);
    }

    /**
     * Unlike the other planners, this one never sets a planning blocker when it returns empty. It
     * also does not register a village part.
     */
    private Optional<BuildProject> planPathLightingIfNeeded(VillageRecord village) {
        VillageGrowthSettings.PathLights lights = settings.building().paths().lights();
        if (!settings.templates().includePaths() || !lights.enabled() || lights.maxPerProject() <= 0 || pathLightingProjectKnown(village.id()))
            return Optional.empty();
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return Optional.empty();
        VillageMetrics metrics = metrics(village);
        if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage())
            return Optional.empty();
        long now = System.currentTimeMillis();
        String projectId = uniqueProjectId(village.id(), BuildReason.PATH_LIGHTING, now);
        List<BuildStep> steps = maintenancePathLightSteps(projectId, village, world, lights);
        if (steps.isEmpty()) return Optional.empty();
        // The steps arrive sorted, so the origin is the lowest-priority step, then the lowest y, x
        // and z.
        BlockPos origin = steps.getFirst().position();
        BuildProject project = new BuildProject(
                projectId,
                village.id(),
                PATH_LIGHTING_TEMPLATE_ID,
                BuildReason.PATH_LIGHTING,
                "",
                world.getName(),
                origin.x(),
                origin.y(),
                origin.z(),
                Rotation.NONE,
                steps,
                ProjectStatus.QUEUED,
                0,
                now,
                now
        );
        data.projects().put(project.id(), project);
        // The event fires after the project is stored, so a listener that looks it up by id finds
        // it.
        plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectStartedEvent(project.id(), project.villageId(), project.reason()));
        clearPlanningBlocker(village.id());
        dirty = true;
        return Optional.of(project);
    }

    private boolean pathLightingProjectKnown(String villageId) {
        return projects(villageId).stream().filter(project -> activeProjectStatus(project.status())).anyMatch(project -> project.reason() == BuildReason.PATH_LIGHTING);
    }

    /**
     * Picks up to maxPerProject dark path blocks and asks pathLightSteps for a lamp at each. Paths
     * come nearest-centre first, so lamps fill in from the centre outward.
     */
    private List<BuildStep> maintenancePathLightSteps(String projectId, VillageRecord village, World world, VillageGrowthSettings.PathLights lights) {
        List<BlockPos> paths = knownVillagePathPositions(village, world);
        if (paths.isEmpty()) return List.of();
        Set<String> pathColumns = paths.stream()
                .map(position -> entranceAccessColumn(position.worldName(), position.x(), position.z()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<BuildStep> lightSteps = new ArrayList<>();
        List<BlockPos> selectedPaths = new ArrayList<>();
        int lamps = 0;
        int nextIndex = 0;
        // Spacing is at least 4. With spacing 10 the squared limit is 100, so a path less than 10
        // blocks away horizontally from an already chosen lamp path is skipped. The long cast
        // keeps the square from overflowing for large configured values.
        int spacing = Math.max(4, lights.spacingBlocks());
        long minimumSpacingSquared = (long) spacing * spacing;
        for (BlockPos path : paths) {
            if (lamps >= lights.maxPerProject()) break;
            if (selectedPaths.stream().anyMatch(selected -> horizontalDistanceSquared(selected, path) < minimumSpacingSquared)
                    || !pathNeedsLighting(world, path, spacing)) continue;
            BuildStep pathStep = new BuildStep(-1, path, MaterialKeys.key(Material.DIRT_PATH), MaterialKeys.simpleBlockData(Material.DIRT_PATH), "path", 12);
            Optional<List<BuildStep>> lamp = pathLightSteps(world, pathStep, nextIndex, pathColumns);
            // A path that yields no lamp does not count toward the cap, so the next candidate is
            // tried.
            if (lamp.isEmpty()) continue;
            lightSteps.addAll(lamp.orElseThrow());
            selectedPaths.add(path);
            // Step indices run on across lamps. Two lamps of 3 steps each use indices 0 to 2 and 3
            // to 5.
            nextIndex += lamp.orElseThrow().size();
            lamps++;
        }
        // Sorting by priority, then y, x and z, gives a stable build order that does not depend on
        // the order lamps were found.
        return lightSteps.stream()
                .sorted(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingInt(step -> step.position().y())
                        .thenComparingInt(step -> step.position().x())
                        .thenComparingInt(step -> step.position().z()))
                .toList();
    }

    /**
     * Path blocks come from memory plus blocks this plugin placed that are still present. The map
     * drops a position known from both sources.
     */
    private List<BlockPos> knownVillagePathPositions(VillageRecord village, World world) {
        Map<BlockPos, BlockPos> paths = new LinkedHashMap<>();
        villageMemory.rememberedBlocks(village.id()).values().stream()
                .filter(block -> block.position().worldName().equals(world.getName()))
                .filter(block -> MaterialKeys.material(block.materialKey()).filter(Material.DIRT_PATH::equals).isPresent())
                .map(RememberedBlock::position)
                .forEach(position -> paths.put(position, position));
        data.placedBlocks().values().stream()
                .filter(block -> block.villageId().equals(village.id()))
                .filter(block -> block.position().worldName().equals(world.getName()))
                .filter(block -> MaterialKeys.material(block.materialKey()).filter(Material.DIRT_PATH::equals).isPresent())
                .filter(this::placedBlockStillPresent)
                .map(GrowthPlacedBlock::position)
                .forEach(position -> paths.put(position, position));
        BlockPos center = new BlockPos(world.getName(), village.centerX(), village.centerY(), village.centerZ());
        return paths.values().stream()
                .filter(position -> world.isChunkLoaded(position.x() >> 4, position.z() >> 4))
                .sorted(Comparator.comparingLong(position -> position.distanceSquared(center.x(), center.y(), center.z())))
                .limit(settings.building().performance().pathCandidateScanPerCycle())
                .toList();
    }

    /**
     * A path needs light only if it is still DIRT_PATH, its block light is below 8, and no light
     * source stands within max(4, spacing / 2). Spacing 10 gives a radius of 5, and spacing 6
     * gives 4.
     */
    private boolean pathNeedsLighting(World world, BlockPos path, int spacingBlocks) {
        if (!world.isChunkLoaded(path.x() >> 4, path.z() >> 4)) return false;
        Block block = world.getBlockAt(path.x(), path.y(), path.z());
        return block.getType() == Material.DIRT_PATH
                && block.getLightFromBlocks() < PATH_LIGHT_BLOCK_LIGHT_THRESHOLD
                && !lightSourceNear(world, path, Math.max(4, spacingBlocks / 2));
    }

    /**
     * Scans a horizontal disc, not a square, from 3 below to 5 above the centre, clamped to the
     * world's height range. Columns in unloaded chunks are skipped, which counts them as unlit. A
     * radius of 5 reads at most 121 columns of 9 blocks.
     */
    private boolean lightSourceNear(World world, BlockPos center, int radius) {
        int minY = Math.max(world.getMinHeight(), center.y() - 3);
        int maxY = Math.min(world.getMaxHeight() - 1, center.y() + 5);
        int radiusSquared = radius * radius;
        for (int x = center.x() - radius; x <= center.x() + radius; x++) {
            for (int z = center.z() - radius; z <= center.z() + radius; z++) {
                int dx = x - center.x();
                int dz = z - center.z();
                if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
                for (int y = minY; y <= maxY; y++) {
                    if (PathLightRules.lightMaterial(world.getBlockAt(x, y, z).getType())) return true;
                }
            }
        }
        return false;
    }

    private boolean shouldPlanInitialShelterBeforeWarehouse(VillageRecord village) {
        VillageMetrics metrics = metrics(village);
        // Any existing bed counts as shelter, even with no shelter project.
        boolean shelterKnown = initialShelterKnown(village.id()) || metrics.beds() > 0;
        return GrowthPlanningRules.shouldPlanInitialShelterBeforeWarehouse(
                settings.building().warehouse().enabled(),
                settings.building().warehouse().maxPerVillage(),
                warehouseKnown(village.id()),
                shelterKnown
        );
    }

    private boolean initialShelterKnown(String villageId) {
        return GrowthPlanningRules.initialShelterProjectKnown(villageId, data.projects().values());
    }

    /**
     * Always builds the generated default house. It does not go through selectTemplate, so copied
     * templates and the generatedFallbacks setting play no part.
     */
    private Optional<BuildProject> planInitialShelter(VillageRecord village) {
        VillageMetrics metrics = metrics(village);
        if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage()) {
            setPlanningBlocker(village.id(), "max-projects");
            return Optional.empty();
        }
        GrowthDemand demand = GrowthDemand.beds();
        if (equivalentProjectExists(village.id(), demand)) {
            setPlanningBlocker(village.id(), "equivalent-project");
            return Optional.empty();
        }
        GrowthTemplate template = generatedDefaultHouseTemplate(village);
        Optional<BuildProject> project = createProject(village, template, demand, metrics);
        project.ifPresent(value -> {
            data.projects().put(value.id(), value);
            registerProjectVillagePart(value, false);
            plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectStartedEvent(value.id(), value.villageId(), value.reason()));
            clearPlanningBlocker(value.villageId());
            dirty = true;
        });
        return project;
    }

    private void reconcileFreshStarterProjects() {
        // Iterates over a copy because planInitialShelter puts new projects into data.projects()
        // during the loop.
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) continue;
            if (project.reason() != BuildReason.NEED_BEDS) continue;
            Optional<VillageRecord> village = villageMemory.village(project.villageId());
            if (village.isEmpty() || !staleFreshStarterProject(village.orElseThrow(), project)) continue;
            // The cancel comes before the replan. planInitialShelter rejects the demand while any
            // active NEED_BEDS project for this village remains.
            cancelProject(project, false, "fresh-starter-replan");
            planInitialShelter(village.orElseThrow());
        }
    }

    /**
     * Only a generated, non-custom house counts. The village must have no remembered blocks and no
     * real beds, and the project must have no placed blocks. It is stale when its centre lies
     * farther than max(24, radius / 2) from the village: a radius of 80 gives 40, and a radius of
     * 30 gives 24.
     */
    private boolean staleFreshStarterProject(VillageRecord village, BuildProject project) {
        GrowthTemplate template = data.templates().get(project.templateId());
        if (template == null || template.type() != TemplateType.HOUSE || template.custom()) return false;
        if (villageMemory.rememberedBlockCount(village.id()) > 0 || placedBlockRecordCount(project.id()) > 0) return false;
        VillageMetrics metrics = metrics(village);
        if (metrics.realBeds() > 0) return false;
        int staleDistance = Math.max(24, village.radius() / 2);
        return projectCenterDistance(village.id(), project) > staleDistance;
    }

    private boolean warehouseKnown(String villageId) {
        return data.warehouses().containsKey(villageId) || GrowthPlanningRules.warehouseProjectKnown(
                villageId,
                settings.building().warehouse().templateId(),
                data.projects().values()
        );
    }

    /**
     * The blocker is set in a fixed order of checks: world-blocked, then max-projects or
     * no-demand, then no-template, then equivalent-project. Forced plans skip only the demand
     * step.
     */
    private Optional<BuildProject> planVillage(VillageRecord village, BuildReason forcedReason, Optional<String> forcedProfession, boolean forced) {
        if (blockedWorld(village.worldName())) {
            setPlanningBlocker(village.id(), "world-blocked");
            return Optional.empty();
        }
        VillageMetrics metrics = metrics(village);
        Optional<GrowthDemand> demand = forced
                ? Optional.of(new GrowthDemand(forcedReason, forcedProfession))
                : planner.demand(metrics, settings.planning());
        if (demand.isEmpty()) {
            // Here the caps only choose which blocker to report when the planner returned no
            // demand.
            if (metrics.activeProjects() >= settings.planning().maxActiveProjectsPerVillage() || metrics.activeProjects() + metrics.queuedProjects() >= settings.planning().maxQueuedProjectsPerVillage()) setPlanningBlocker(village.id(), "max-projects");
            else setPlanningBlocker(village.id(), "no-demand");
            return Optional.empty();
        }
        Optional<GrowthTemplate> template = selectTemplate(village, demand.orElseThrow());
        if (template.isEmpty()) {
            setPlanningBlocker(village.id(), "no-template");
            return Optional.empty();
        }
        if (equivalentProjectExists(village.id(), demand.orElseThrow())) {
            setPlanningBlocker(village.id(), "equivalent-project");
            return Optional.empty();
        }
        Optional<BuildProject> project = createProject(village, template.orElseThrow(), demand.orElseThrow(), metrics);
        project.ifPresent(value -> {
            data.projects().put(value.id(), value);
            registerProjectVillagePart(value, false);
            plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectStartedEvent(value.id(), value.villageId(), value.reason()));
            clearPlanningBlocker(value.villageId());
            dirty = true;
        });
        return project;
    }

    /**
     * Warehouses come only from the configured custom template. Copied templates are tried first
     * unless the source is VANILLA, and only ones passing the quality gate are used. Generated
     * templates come last, and only when fallbacks are enabled.
     */
    private Optional<GrowthTemplate> selectTemplate(VillageRecord village, GrowthDemand demand) {
        List<GrowthTemplate> villageTemplates = templates(village.id()).stream().toList();
        if (demand.reason() == BuildReason.WAREHOUSE) {
            return customTemplate(settings.building().warehouse().templateId()).map(template -> template.withVillageId(village.id()));
        }
        if (settings.templates().source() != TemplateSource.VANILLA && settings.templates().copied().enabled()) {
            if (demand.reason() == BuildReason.NEED_BEDS) {
                Optional<GrowthTemplate> copiedHouse = villageTemplates.stream()
                        .filter(TemplateValidator::copiedTemplate)
                        .filter(template -> template.type() == TemplateType.HOUSE)
                        .filter(this::templateAllowedForBuild)
                        .findFirst();
                if (copiedHouse.isPresent()) return copiedHouse;
            }
            if (demand.profession().isPresent()) {
                String profession = demand.profession().orElseThrow();
                Optional<GrowthTemplate> copiedProfession = villageTemplates.stream()
                        .filter(TemplateValidator::copiedTemplate)
                        .filter(template -> template.type() == TemplateType.PROFESSION)
                        .filter(template -> template.matchesProfession(profession))
                        .filter(this::templateAllowedForBuild)
                        .findFirst();
                if (copiedProfession.isPresent()) return copiedProfession;
            }
        }
        if (!settings.templates().generatedFallbacks()) return Optional.empty();
        long now = System.currentTimeMillis();
        Optional<GrowthTemplate> generated;
        if (demand.profession().isPresent()) {
            String profession = demand.profession().orElseThrow();
            generated = "farmer".equals(profession)
                    ? Optional.of(TemplateFactory.generatedFarm(village.id(), 9, dominantMaterial(village, "wood", Material.OAK_LOG), dominantMaterial(village, "stone", Material.COBBLESTONE), groupResolver, now))
                    : CanonicalVanillaTemplateCatalog.profession(village.id(), profession, village.id(), groupResolver, now);
        } else {
            generated = CanonicalVanillaTemplateCatalog.house(village.id(), settings.templates().defaultHouseBeds(), village.id(), groupResolver, now);
        }
        if (generated.isEmpty()) return Optional.empty();
        // Generated ids are prefixed with the village id, so each village stores its own copy. For
        // example, "v1" and "house" become "v1-house".
        GrowthTemplate stored = new GrowthTemplate(
                village.id() + "-" + generated.orElseThrow().id(),
                generated.orElseThrow().villageId(),
                generated.orElseThrow().type(),
                generated.orElseThrow().professionKey(),
                generated.orElseThrow().sizeX(),
                generated.orElseThrow().sizeY(),
                generated.orElseThrow().sizeZ(),
                generated.orElseThrow().blocks(),
                generated.orElseThrow().learnedMillis()
        );
        return Optional.of(storeGeneratedTemplate(stored));
    }

    private GrowthTemplate generatedDefaultHouseTemplate(VillageRecord village) {
        GrowthTemplate generated = CanonicalVanillaTemplateCatalog.house(
                        village.id(),
                        settings.templates().defaultHouseBeds(),
                        village.id(),
                        groupResolver,
                        System.currentTimeMillis()
                )
                .orElseGet(() -> TemplateFactory.generatedHouse(
                        village.id(),
                        settings.templates().defaultHouseBeds(),
                        dominantMaterial(village, "wood", Material.OAK_PLANKS),
                        dominantMaterial(village, "stone", Material.COBBLESTONE),
                        dominantMaterial(village, "wood", Material.OAK_PLANKS),
                        groupResolver,
                        System.currentTimeMillis()
                ));
        GrowthTemplate stored = new GrowthTemplate(
                village.id() + "-" + generated.id(),
                generated.villageId(),
                generated.type(),
                generated.professionKey(),
                generated.sizeX(),
                generated.sizeY(),
                generated.sizeZ(),
                generated.blocks(),
                generated.learnedMillis()
        );
        return storeGeneratedTemplate(stored);
    }

    /**
     * A regenerated template keeps the learned time, display name, category and custom flag of the
     * stored one. It is written, and the data marked dirty, only when something changed, so
     * replanning with the same template causes no save.
     */
    private GrowthTemplate storeGeneratedTemplate(GrowthTemplate template) {
        GrowthTemplate previous = data.templates().get(template.id());
        GrowthTemplate stored = previous == null
                ? template
                : new GrowthTemplate(
                template.id(),
                template.villageId(),
                template.type(),
                template.professionKey(),
                template.sizeX(),
                template.sizeY(),
                template.sizeZ(),
                template.blocks(),
                previous.learnedMillis(),
                previous.displayName(),
                previous.category(),
                previous.custom()
        );
        if (!stored.equals(previous)) {
            data.templates().put(stored.id(), stored);
            dirty = true;
        }
        return stored;
    }

    /**
     * A fresh starter has a plain bed demand with no profession, no real beds, nothing remembered
     * and none of this plugin's placed blocks still standing.
     */
    private boolean freshStarterVillage(VillageRecord village, GrowthDemand demand, VillageMetrics metrics) {
        return demand.reason() == BuildReason.NEED_BEDS
                && demand.profession().isEmpty()
                && metrics.realBeds() == 0
                && villageMemory.rememberedBlockCount(village.id()) == 0
                && data.placedBlocks().values().stream().noneMatch(block -> block.villageId().equals(village.id()) && placedBlockStillPresent(block));
    }

    private boolean templateAllowedForBuild(GrowthTemplate template) {
        // Validation runs only when copied templates must meet the quality setting. Otherwise
        // every template passes.
        if (!settings.templates().copied().requireQuality()) return true;
        return TemplateValidator.validate(template, settings.templates().validation()).valid();
    }

    /**
     * Site search falls back in a fixed order: the configured local/remote search, then one remote
     * retry if the planning rules allow it, then compact farms for farmer demand. Every failure
     * records a planning blocker and returns empty; success clears the blocker.
     */
    private Optional<BuildProject> createProject(VillageRecord village, GrowthTemplate template, GrowthDemand demand,
            VillageMetrics metrics) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            setPlanningBlocker(village.id(), "world-missing");
            return Optional.empty();
        }
        // Remote sites are allowed up front only when no profession is missing and the population
        // has reached the configured minimum.
        boolean configuredAllowRemote = metrics.missingProfessions().isEmpty()
                && metrics.population() >= settings.building().population().minimumPopulationForRemoteGrowth();
        boolean allowRemote = configuredAllowRemote;
        GrowthTemplate selectedTemplate = template;
        boolean freshStarter = freshStarterVillage(village, demand, metrics);
        Optional<BuildSite> site = findBuildSite(village, selectedTemplate, world, allowRemote, freshStarter);
        // The retry uses the four-argument findBuildSite overload, which takes no fresh-starter
        // flag. The local blocker is set before retrying; a later success clears it, and a later
        // failure replaces it with the remote blocker.
        if (site.isEmpty()
                && !allowRemote
                && GrowthPlanningRules.shouldRetryRemoteSite(demand.reason(), demand.profession().isPresent(), metrics.population(),
                settings.building().population().minimumPopulationForRemoteGrowth())) {
            setPlanningBlocker(village.id(), "no-safe-local-site");
            allowRemote = true;
            site = findBuildSite(village, selectedTemplate, world, true);
        }
        // Only for farmer demand. Generated farms are tried at size 7 and then 5, and the first
        // one that fits wins. These searches always pass false for fresh starter.
        if (site.isEmpty() && "farmer".equals(demand.profession().orElse(""))) {
            for (int size : List.of(7, 5)) {
                GrowthTemplate compactFarm = TemplateFactory.generatedFarm(village.id(), size,
                        dominantMaterial(village, "wood", Material.OAK_LOG),
                        dominantMaterial(village, "stone", Material.COBBLESTONE),
                        groupResolver, System.currentTimeMillis());
                // The stored id is the village id, a dash, then the generated id, e.g. "v1-" +
                // farm id. The template is saved only when a site was found, and putIfAbsent keeps
                // any template already stored under that id.
                GrowthTemplate storedFarm = new GrowthTemplate(village.id() + "-" + compactFarm.id(), compactFarm.villageId(),
                        compactFarm.type(), compactFarm.professionKey(), compactFarm.sizeX(), compactFarm.sizeY(),
                        compactFarm.sizeZ(), compactFarm.blocks(), compactFarm.learnedMillis());
                Optional<BuildSite> compactSite = findBuildSite(village, storedFarm, world, allowRemote, false);
                if (compactSite.isPresent()) {
                    data.templates().putIfAbsent(storedFarm.id(), storedFarm);
                    selectedTemplate = storedFarm;
                    site = compactSite;
                    break;
                }
            }
        }
        if (site.isEmpty()) {
            setPlanningBlocker(village.id(), allowRemote ? "no-safe-remote-site" : "no-safe-local-site");
            return Optional.empty();
        }
        // Remote projects start in SCOUTING and get a worksite anchor; local ones start QUEUED.
        boolean remote = remoteSite(village, site.orElseThrow());
        long now = System.currentTimeMillis();
        String projectId = uniqueProjectId(village.id(), demand.reason(), now);
        List<BuildStep> steps = buildSteps(projectId, village, selectedTemplate, site.orElseThrow(), world);
        if (steps.isEmpty()) {
            setPlanningBlocker(village.id(), "no-build-steps");
            return Optional.empty();
        }
        BuildProject project = new BuildProject(
                projectId,
                village.id(),
                selectedTemplate.id(),
                demand.reason(),
                demand.profession().orElse(""),
                world.getName(),
                site.orElseThrow().originX(),
                site.orElseThrow().originY(),
                site.orElseThrow().originZ(),
                site.orElseThrow().rotation(),
                steps,
                remote ? ProjectStatus.SCOUTING : ProjectStatus.QUEUED,
                0,
                now,
                now);
        if (remote) {
            worksiteAnchors.put(project.id(), projectAnchor(project));
        }
        clearPlanningBlocker(village.id());
        return Optional.of(project);
    }

    /**
     * Indices follow creation order (template blocks, then supports, then paths), not execution
     * order, because the final list is re-sorted by priority, then y, x and z. Rotation moves only
     * x and z; y is the template height added to the origin.
     */
    private List<BuildStep> buildSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world) {
        List<BuildStep> steps = new ArrayList<>();
        int index = 0;
        for (TemplateBlock block : template.blocks()) {
            int x = site.originX() + site.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = site.originY() + block.y();
            int z = site.originZ() + site.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            Material material = block.material();
            steps.add(new BuildStep(
                    index++,
                    new BlockPos(world.getName(), x, y, z),
                    block.materialKey(),
                    RotatedBlockData.rotate(block.blockData(), site.rotation()),
                    block.materialGroup(),
                    placementPriority(material, y - site.originY())));
        }
        // Collected before supports are planned so that door supports never target a cell the
        // template already fills.
        Set<BlockPos> plannedTemplatePositions = steps.stream()
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // These cells stay free of support blocks, and paths treat their columns as reserved.
        Set<BlockPos> entranceWalkingPositions = entranceWalkingPositions(template, site, world);
        List<BuildStep> supportSteps = foundationSupportSteps(projectId, village, template, site, world, index, plannedTemplatePositions);
        steps.addAll(supportSteps);
        index += supportSteps.size();
        steps.addAll(pathSteps(projectId, village, template, site, world, index, entranceWalkingPositions));
        // Conflicting supports are removed first, then any support on an entrance walking cell,
        // and only then is the list sorted.
        return GrowthStepRules.withoutEntranceWalkingSupportBlocks(
                        GrowthStepRules.withoutConflictingSupportSteps(steps), entranceWalkingPositions).stream()
                .sorted(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingInt(step -> step.position().y())
                        .thenComparingInt(step -> step.position().x())
                        .thenComparingInt(step -> step.position().z()))
                .toList();
    }

    /**
     * For each lower door half, returns the cells one and two blocks outside the door at the
     * door's y minus one. A door whose outside face cannot be read is treated as facing south.
     * Example: a door at relative (3,1,0) facing north gives relative cells (3,0,-1) and (3,0,-2),
     * before rotation.
     */
    private Set<BlockPos> entranceWalkingPositions(GrowthTemplate template, BuildSite site, World world) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (TemplateBlock door : template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(BlockFace.SOUTH);
            for (int distance = 1; distance <= 2; distance++) {
                int relativeX = door.x() + outside.getModX() * distance;
                int relativeZ = door.z() + outside.getModZ() * distance;
                positions.add(new BlockPos(
                        world.getName(),
                        site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                        site.originY() + door.y() - 1,
                        site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ())));
            }
        }
        return positions;
    }

    /**
     * Fills one support column under the lowest foundation-bearing block of each x/z column, then
     * one block under each entrance walking cell. The shared position set stops two supports from
     * landing on the same cell.
     */
    private List<BuildStep> foundationSupportSteps(String projectId, VillageRecord village, GrowthTemplate template,
            BuildSite site, World world, int startIndex, Set<BlockPos> plannedTemplatePositions) {
        List<BuildStep> steps = new ArrayList<>();
        Set<BlockPos> positions = new LinkedHashSet<>();
        Material fallbackSupport = templateSupportMaterial(template, village);
        int index = startIndex;
        Map<String, BlockPos> lowestFoundationBlocks = new LinkedHashMap<>();
        for (TemplateBlock block : template.blocks()) {
            if (!foundationBearingMaterial(block.material())) {
                continue;
            }
            int x = site.originX() + site.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = site.originY() + block.y();
            int z = site.originZ() + site.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            // One entry per x/z column; only the lowest bearing block is kept, because anything
            // above it rests on it.
            String key = x + "," + z;
            BlockPos existing = lowestFoundationBlocks.get(key);
            if (existing == null || y < existing.y()) {
                lowestFoundationBlocks.put(key, new BlockPos(world.getName(), x, y, z));
            }
        }
        for (BlockPos base : lowestFoundationBlocks.values()) {
            List<BuildStep> support = supportColumnFillSteps(world,
                    new BlockPos(world.getName(), base.x(), base.y() - 1, base.z()), fallbackSupport, index, positions);
            steps.addAll(support);
            index += support.size();
        }
        for (TemplateBlock door : template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(BlockFace.SOUTH);
            for (int distance = 1; distance <= 2; distance++) {
                int relativeX = door.x() + outside.getModX() * distance;
                int relativeZ = door.z() + outside.getModZ() * distance;
                BlockPos walkingPosition = new BlockPos(
                        world.getName(),
                        site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                        site.originY() + door.y() - 1,
                        site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ()));
                BlockPos supportPosition = new BlockPos(
                        walkingPosition.worldName(), walkingPosition.x(), walkingPosition.y() - 1, walkingPosition.z());
                // Skipped when the template places a block there or another support already
                // claimed the cell.
                if (!plannedTemplatePositions.contains(supportPosition) && positions.add(supportPosition)) {
                    Optional<BuildStep> support = supportFillStep(world, supportPosition, fallbackSupport, index);
                    if (support.isPresent()) {
                        steps.add(support.orElseThrow());
                        index++;
                    }
                }
            }
        }
        return steps;
    }

    private boolean foundationBearingMaterial(Material material) {
        return material != Material.AIR && material.isBlock() && material.isSolid()
                && material != Material.SCAFFOLDING;
    }

    /**
     * Scans down from the top position. Any blocker (unloaded chunk, remembered block, another
     * project's target, protected block, non-empty container, non-replaceable block) drops the
     * whole column. A column that reaches no solid base within the depth limit is also dropped, so
     * no support is left hanging.
     */
    private List<BuildStep> supportColumnFillSteps(World world, BlockPos topSupportPosition, Material fallbackSupport,
            int startIndex, Set<BlockPos> plannedSupportPositions) {
        // Shifting by 4 gives the chunk coordinate, flooring negatives: x=35 is chunk 2, x=-1 is
        // chunk -1.
        if (!world.isChunkLoaded(topSupportPosition.x() >> 4, topSupportPosition.z() >> 4)) {
            return List.of();
        }
        List<BlockPos> fillPositions = new ArrayList<>();
        int maxDepth = Math.max(1, settings.building().paths().maxSupportDepth());
        boolean foundBase = false;
        // The depth range is inclusive, so a maxDepth of 4 checks 5 blocks.
        for (int depth = 0; depth <= maxDepth; depth++) {
            BlockPos position = new BlockPos(topSupportPosition.worldName(), topSupportPosition.x(),
                    topSupportPosition.y() - depth, topSupportPosition.z());
            // && binds tighter than ||: a remembered block always stops the column, but a project
            // target stops it only when this plan has not already claimed it.
            if (rememberedAtAnyVillage(position)
                    || projectTargets().contains(position) && !plannedSupportPositions.contains(position)) {
                return List.of();
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (settings.safety().protectedMaterials().contains(block.getType())
                    || settings.safety().protectNonEmptyContainers()
                    && block.getState() instanceof Container container
                    && !container.getInventory().isEmpty()) {
                return List.of();
            }
            if (safeExistingSupport(block.getType()) || stableStructureSupport(block.getType())) {
                foundBase = true;
                break;
            }
            if (!supportFillReplaceable(block.getType())) {
                return List.of();
            }
            if (plannedSupportPositions.add(position)) {
                fillPositions.add(position);
            }
        }
        if (!foundBase || fillPositions.isEmpty()) {
            return List.of();
        }
        Material target = safeSupportMaterial(fallbackSupport);
        List<BuildStep> steps = new ArrayList<>(fillPositions.size());
        int index = startIndex;
        // Steps are emitted deepest first. The relative height passed for priority is position.y
        // minus top.y minus 1, e.g. -1 at the top cell and -3 two blocks lower.
        for (int i = fillPositions.size() - 1; i >= 0; i--) {
            BlockPos position = fillPositions.get(i);
            steps.add(new BuildStep(index++, position, MaterialKeys.key(target),
                    MaterialKeys.simpleBlockData(target), groupResolver.group(target),
                    placementPriority(target, position.y() - topSupportPosition.y() - 1)));
        }
        return steps;
    }

    /**
     * Accepts built solid blocks as a base. Natural terrain is left out here because
     * safeExistingSupport covers it.
     */
    private boolean stableStructureSupport(Material material) {
        return material.isBlock()
                && material.isSolid()
                && !material.hasGravity()
                && !settings.safety().protectedMaterials().contains(material)
                && material != Material.SCAFFOLDING
                && !GrowthStepRules.naturalTerrainSupportMaterial(material);
    }

    /**
     * Picks the most common solid, non-door, non-air material in the template's bottom layer. On a
     * tie the first one counted wins. With no such block it uses the village's dominant stone,
     * else cobblestone.
     */
    private Material templateSupportMaterial(GrowthTemplate template, VillageRecord village) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (TemplateBlock block : template.blocks()) {
            if (block.y() == 0 && block.material() != Material.AIR && !block.material().name().endsWith("_DOOR")
                    && block.material().isSolid()) {
                counts.merge(block.material(), 1, Integer::sum);
            }
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElseGet(() -> dominantMaterial(village, "stone", Material.COBBLESTONE));
    }

    /**
     * A single support block with a fixed relative height of -1. Unlike the column fill, any
     * existing project target at the position blocks it, and ground that already holds needs no
     * step.
     */
    private Optional<BuildStep> supportFillStep(World world, BlockPos position, Material fallbackSupport, int index) {
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)
                || rememberedAtAnyVillage(position)
                || projectTargets().contains(position)) {
            return Optional.empty();
        }
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (settings.safety().protectedMaterials().contains(block.getType())
                || settings.safety().protectNonEmptyContainers()
                && block.getState() instanceof Container container
                && !container.getInventory().isEmpty()) {
            return Optional.empty();
        }
        if (safeExistingSupport(block.getType())) {
            return Optional.empty();
        }
        if (!supportFillReplaceable(block.getType())) {
            return Optional.empty();
        }
        Material target = safeSupportMaterial(fallbackSupport);
        return Optional.of(new BuildStep(
                index,
                position,
                MaterialKeys.key(target),
                MaterialKeys.simpleBlockData(target),
                groupResolver.group(target),
                placementPriority(target, -1)));
    }

    /**
     * Natural ground, plus anything a path may replace, counts as firm enough to stand on.
     */
    private boolean safeExistingSupport(Material material) {
        return material == Material.GRASS_BLOCK
                || pathReplaceable(material)
                || material == Material.MOSS_BLOCK
                || material == Material.MUD
                || material == Material.CLAY
                || material == Material.GRAVEL
                || material == Material.SAND
                || material == Material.RED_SAND
                || material == Material.STONE
                || material == Material.COBBLESTONE
                || material == Material.MOSSY_COBBLESTONE
                || material == Material.ANDESITE
                || material == Material.DIORITE
                || material == Material.GRANITE
                || material == Material.DEEPSLATE
                || material == Material.COBBLED_DEEPSLATE
                || material == Material.TUFF
                || material == Material.CALCITE;
    }

    private boolean supportFillReplaceable(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR
                || settings.safety().replaceableMaterials().contains(material);
    }

    /**
     * Same test as stableStructureSupport. A material that fails it, such as one with gravity, is
     * replaced with cobblestone.
     */
    private Material safeSupportMaterial(Material material) {
        if (material.isBlock()
                && material.isSolid()
                && !material.hasGravity()
                && !settings.safety().protectedMaterials().contains(material)
                && material != Material.SCAFFOLDING
                && !GrowthStepRules.naturalTerrainSupportMaterial(material)) {
            return material;
        }
        return Material.COBBLESTONE;
    }

    /**
     * Light steps are appended after the base path steps and continue their index range.
     */
    private List<BuildStep> pathSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world, int startIndex, Set<BlockPos> entranceWalkingPositions) {
        if (!settings.templates().includePaths()) {
            return List.of();
        }
        List<BuildStep> baseSteps;
        if (settings.building().paths().networkEnabled()) {
            baseSteps = networkPathSteps(projectId, village, template, site, world, startIndex, entranceWalkingPositions);
        } else {
            baseSteps = legacyPathSteps(projectId, village, template, site, world, startIndex, entranceWalkingPositions);
        }
        return withPathLightSteps(world, baseSteps, startIndex + baseSteps.size());
    }

    /**
     * Lays an L-shaped path from the village centre, first along x and then along z. A remote site
     * gets only one step, at the entrance target and at origin height. The index advances even for
     * skipped cells, so indices can have gaps.
     */
    private List<BuildStep> legacyPathSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world, int startIndex, Set<BlockPos> entranceWalkingPositions) {
        List<BuildStep> steps = new ArrayList<>();
        Set<String> reservedEntranceColumns = entranceAccessColumns(entranceWalkingPositions);
        int index = startIndex;
        int[] target = entrancePathTarget(template, site);
        int targetX = target[0];
        int targetZ = target[1];
        // Path height starts at the surface of the village centre and then follows the y of the
        // last placed step.
        int lastY = world.getHighestBlockYAt(village.centerX(), village.centerZ());
        if (remoteSite(village, site)) {
            addPathStep(projectId, world, targetX, targetZ, index, site.originY(), reservedEntranceColumns)
                    .ifPresent(steps::add);
            return steps;
        }
        int x = village.centerX();
        int z = village.centerZ();
        while (x != targetX) {
            x += Integer.compare(targetX, x);
            Optional<BuildStep> path = addPathStep(projectId, world, x, z, index++, lastY, reservedEntranceColumns);
            if (path.isPresent()) {
                steps.add(path.orElseThrow());
                lastY = path.orElseThrow().position().y();
            }
        }
        while (z != targetZ) {
            z += Integer.compare(targetZ, z);
            Optional<BuildStep> path = addPathStep(projectId, world, x, z, index++, lastY, reservedEntranceColumns);
            if (path.isPresent()) {
                steps.add(path.orElseThrow());
                lastY = path.orElseThrow().position().y();
            }
        }
        return steps;
    }

    /**
     * Returns no steps when there is no road node at the target, the target column is reserved,
     * the start equals the target, or no route exists. The start is the nearest road anchor, else
     * the node at the village centre, else the target itself.
     */
    private List<BuildStep> networkPathSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world, int startIndex, Set<BlockPos> entranceWalkingPositions) {
        int[] target = entranceRoadTarget(template, site);
        RoadNode targetNode = roadNodeAt(world, target[0], target[1]).orElse(null);
        if (targetNode == null) {
            return List.of();
        }
        Set<String> reservedEntranceColumns = entranceAccessColumns(entranceWalkingPositions);
        if (reservedEntranceColumns.contains(entranceAccessColumn(world.getName(), targetNode.x(), targetNode.z()))) {
            return List.of();
        }
        RoadNode start = nearestRoadAnchor(village, world, targetNode)
                .orElseGet(() -> roadNodeAt(world, village.centerX(), village.centerZ()).orElse(targetNode));
        if (start.equals(targetNode)) {
            return List.of();
        }
        List<RoadNode> route = findRoadRoute(world, start, targetNode, reservedEntranceColumns);
        if (route.isEmpty()) {
            return List.of();
        }
        int width = roadWidth(template, route);
        Set<String> addedColumns = new LinkedHashSet<>();
        List<BuildStep> steps = new ArrayList<>();
        int index = startIndex;
        for (int i = 0; i < route.size(); i++) {
            RoadNode current = route.get(i);
            // At either end the node stands in for its missing neighbour, so the direction comes
            // from the one real neighbour.
            RoadNode previous = i == 0 ? current : route.get(i - 1);
            RoadNode next = i + 1 >= route.size() ? current : route.get(i + 1);
            int dx = Integer.compare(next.x() - previous.x(), 0);
            int dz = Integer.compare(next.z() - previous.z(), 0);
            // Ends and corners are widened to the main width.
            int nodeWidth = junctionNode(route, i)
                    ? settings.building().paths().mainWidthBlocks()
                    : width;
            for (RoadNetworkRules.GridOffset offset : RoadNetworkRules.corridorOffsets(dx, dz, nodeWidth)) {
                addNetworkPathStep(projectId, world, current.x() + offset.dx(), current.z() + offset.dz(),
                        index, current.y(), reservedEntranceColumns, addedColumns)
                        .ifPresent(step -> {
                            steps.add(step);
                            addedColumns.add(entranceAccessColumn(world.getName(), step.position().x(), step.position().z()));
                        });
                // Indices stay contiguous here because they are derived from the count of added
                // steps.
                index = startIndex + steps.size();
                // The per-cycle cap applies only once the project already owns a placed dirt path,
                // so the first batch plans the whole route.
                if (steps.size() >= settings.building().paths().pathBlocksPerCycle()
                        && projectAlreadyHasOwnedPath(projectId)) {
                    return steps;
                }
            }
        }
        return steps;
    }

    /**
     * Main width is used for the warehouse template or for routes longer than 32 nodes.
     */
    private int roadWidth(GrowthTemplate template, List<RoadNode> route) {
        return settings.building().warehouse().templateId().equals(template.id()) || route.size() > 32
                ? RoadNetworkRules.roadWidth(settings.building().paths().mainWidthBlocks())
                : RoadNetworkRules.roadWidth(settings.building().paths().branchWidthBlocks());
    }

    /**
     * True at both ends and at corners. Example: (0,0) to (1,0) to (1,1) is a corner, because x
     * and z both differ between the neighbours and each neighbour lines up with the middle node on
     * one axis.
     */
    private boolean junctionNode(List<RoadNode> route, int index) {
        if (index <= 0 || index + 1 >= route.size()) {
            return true;
        }
        RoadNode previous = route.get(index - 1);
        RoadNode current = route.get(index);
        RoadNode next = route.get(index + 1);
        return previous.x() != next.x()
                && previous.z() != next.z()
                && (previous.x() == current.x() || previous.z() == current.z())
                && (next.x() == current.x() || next.z() == current.z());
    }

    /**
     * Scans every placed block on each call.
     */
    private boolean projectAlreadyHasOwnedPath(String projectId) {
        return data.placedBlocks().values().stream()
                .filter(block -> block.projectId().equals(projectId))
                .map(GrowthPlacedBlock::materialKey)
                .map(MaterialKeys::material)
                .flatMap(Optional::stream)
                .anyMatch(Material.DIRT_PATH::equals);
    }

    /**
     * A column that is reserved or already added is skipped, so overlapping corridor offsets never
     * add the same column twice.
     */
    private Optional<BuildStep> addNetworkPathStep(String projectId, World world, int x, int z, int index,
            int expectedY, Set<String> reservedEntranceColumns, Set<String> addedColumns) {
        String column = entranceAccessColumn(world.getName(), x, z);
        if (reservedEntranceColumns.contains(column) || addedColumns.contains(column)) {
            return Optional.empty();
        }
        return addPathStep(projectId, world, x, z, index, expectedY, reservedEntranceColumns);
    }

    private Set<String> entranceAccessColumns(Set<BlockPos> positions) {
        return positions.stream()
                .map(position -> entranceAccessColumn(position.worldName(), position.x(), position.z()))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * The key ignores y, so reserving a column covers every height in it.
     */
    private String entranceAccessColumn(String worldName, int x, int z) {
        return worldName + ":" + x + ":" + z;
    }

    private int[] entrancePathTarget(GrowthTemplate template, BuildSite site) {
        Optional<TemplateBlock> lowerDoor = template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .findFirst();
        // A template without a lower door half falls back to the site origin.
        if (lowerDoor.isEmpty()) return new int[]{site.originX(), site.originZ()};

        TemplateBlock door = lowerDoor.orElseThrow();
        int approachX = 0;
        int approachZ = 0;
        // Edges are checked z first and then x, so a corner door gets a z approach. A door off
        // every edge gets no offset and targets its own cell. For example, a door at z=0 targets
        // relative z=-2 before rotation.
        if (door.z() == 0) {
            approachZ = -2;
        } else if (door.z() == template.sizeZ() - 1) {
            approachZ = 2;
        } else if (door.x() == 0) {
            approachX = -2;
        } else if (door.x() == template.sizeX() - 1) {
            approachX = 2;
        }
        int relativeX = door.x() + approachX;
        int relativeZ = door.z() + approachZ;
        return new int[]{
                site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ())
        };
    }

    private int[] entranceRoadTarget(GrowthTemplate template, BuildSite site) {
        Optional<TemplateBlock> lowerDoor = template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .findFirst();
        if (lowerDoor.isEmpty()) return new int[]{site.originX(), site.originZ()};

        TemplateBlock door = lowerDoor.orElseThrow();
        // Steps three blocks out along the door's facing. If the facing can't be read from the
        // block data, it assumes SOUTH. The offset is applied in template space and rotated
        // afterwards.
        BlockFace outside = outsideDoorFace(door.blockData()).orElse(BlockFace.SOUTH);
        int relativeX = door.x() + outside.getModX() * 3;
        int relativeZ = door.z() + outside.getModZ() * 3;
        return new int[]{
                site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ())
        };
    }

    private Optional<RoadNode> roadNodeAt(World world, int x, int z) {
        // Chunk coordinates use an arithmetic shift, so -1 >> 4 is -1. An unloaded chunk yields
        // empty instead of forcing a chunk load.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty();
        int y = world.getHighestBlockYAt(x, z);
        return Optional.of(new RoadNode(x, y, z));
    }

    /**
     * Prefers the nearest village-owned path block that is still present within the search square
     * around the target. Otherwise it falls back to the village centre column, which is empty if
     * that chunk is unloaded.
     */
    private Optional<RoadNode> nearestRoadAnchor(VillageRecord village, World world, RoadNode target) {
        int radius = settings.building().paths().routeSearchRadiusBlocks();
        Optional<RoadNode> ownedPath = data.placedBlocks().values().stream()
                .filter(block -> block.villageId().equals(village.id()))
                .filter(block -> MaterialKeys.material(block.materialKey()).filter(Material.DIRT_PATH::equals).isPresent())
                .filter(block -> block.position().worldName().equals(world.getName()))
                .filter(this::placedBlockStillPresent)
                .filter(block -> Math.abs(block.position().x() - target.x()) <= radius)
                .filter(block -> Math.abs(block.position().z() - target.z()) <= radius)
                .min(Comparator.comparingLong(block -> block.position().distanceSquared(target.x(), target.y(), target.z())))
                .map(block -> new RoadNode(block.position().x(), block.position().y(), block.position().z()));
        if (ownedPath.isPresent()) return ownedPath;
        return roadNodeAt(world, village.centerX(), village.centerZ());
    }

    private List<RoadNode> findRoadRoute(World world, RoadNode start, RoadNode target, Set<String> reservedEntranceColumns) {
        int radius = settings.building().paths().routeSearchRadiusBlocks();
        int budget = settings.building().paths().routeNodeBudgetPerCycle();
        PriorityQueue<RoadSearchNode> open = new PriorityQueue<>();
        Map<String, Long> bestCosts = new HashMap<>();
        Map<String, RoadNode> previous = new HashMap<>();
        open.add(new RoadSearchNode(start, 0L, roadHeuristic(start, target), null));
        bestCosts.put(roadNodeKey(start), 0L);
        int visited = 0;
        // The budget counts every poll, including stale entries skipped below, so a crowded queue
        // can run out before reaching the target. A budget of zero or less never polls, and the
        // method returns an empty list.
        while (!open.isEmpty() && visited++ < budget) {
            RoadSearchNode current = open.poll();
            String currentKey = roadNodeKey(current.node());
            // Lazy deletion: a node can sit in the queue several times, and only the entry whose
            // cost still matches the best known cost is expanded.
            if (current.cost() != bestCosts.getOrDefault(currentKey, Long.MAX_VALUE)) continue;
            if (current.node().x() == target.x() && current.node().z() == target.z()) {
                return rebuildRoadRoute(current.node(), previous);
            }
            for (BlockFace face : HORIZONTAL_FACES) {
                int x = current.node().x() + face.getModX();
                int z = current.node().z() + face.getModZ();
                if (Math.abs(x - target.x()) > radius || Math.abs(z - target.z()) > radius) continue;
                Optional<RoadNode> nextNode = roadNodeAt(world, x, z);
                if (nextNode.isEmpty()) continue;
                if (!roadRouteCandidate(world, current.node(), nextNode.orElseThrow(), target, reservedEntranceColumns)) continue;
                long nextCost = current.cost() + roadStepCost(world, nextNode.orElseThrow());
                String nextKey = roadNodeKey(nextNode.orElseThrow());
                if (nextCost >= bestCosts.getOrDefault(nextKey, Long.MAX_VALUE)) continue;
                bestCosts.put(nextKey, nextCost);
                previous.put(nextKey, current.node());
                open.add(new RoadSearchNode(nextNode.orElseThrow(), nextCost, nextCost + roadHeuristic(nextNode.orElseThrow(), target), current.node()));
            }
        }
        return List.of();
    }

    private boolean roadRouteCandidate(World world, RoadNode previous, RoadNode candidate, RoadNode target, Set<String> reservedEntranceColumns) {
        // Reserved entrance columns are off limits except when the column is the target itself, so
        // a route can finish at a door approach but never cross another one.
        if (reservedEntranceColumns.contains(entranceAccessColumn(world.getName(), candidate.x(), candidate.z()))
                && (candidate.x() != target.x() || candidate.z() != target.z())) {
            return false;
        }
        // Heights come from the highest block in each column. A jump larger than max(1,
        // maxSupportDepth) between neighbours is refused, so a depth of 0 still allows one-block
        // steps.
        if (settings.building().paths().skipUnsafeGaps()
                && Math.abs(candidate.y() - previous.y()) > Math.max(1, settings.building().paths().maxSupportDepth())) {
            return false;
        }
        Block block = world.getBlockAt(candidate.x(), candidate.y(), candidate.z());
        if (block.isLiquid() || block.getType() == Material.LAVA || block.getType() == Material.WATER) return false;
        if (settings.safety().protectedMaterials().contains(block.getType())) return false;
        if (settings.safety().protectNonEmptyContainers() && block.getState() instanceof Container container && !container.getInventory().isEmpty()) {
            return false;
        }
        if (rememberedRoadBlocked(new BlockPos(world.getName(), candidate.x(), candidate.y(), candidate.z()))) return false;
        return block.getType() == Material.DIRT_PATH || pathReplaceable(block.getType());
    }

    private boolean rememberedRoadBlocked(BlockPos position) {
        for (VillageRecord village : villageMemory.villages()) {
            RememberedBlock remembered = villageMemory.rememberedBlocks(village.id()).get(position);
            if (remembered == null) continue;
            Material material = MaterialKeys.material(remembered.materialKey()).orElse(Material.AIR);
            // Any village that remembers a solid, non-replaceable block here blocks the route. An
            // unreadable material key is read as AIR.
            if (material != Material.DIRT_PATH && !pathReplaceable(material)) return true;
        }
        return false;
    }

    private long roadStepCost(World world, RoadNode node) {
        Block block = world.getBlockAt(node.x(), node.y(), node.z());
        // Existing path is cheapest, so routes prefer to reuse it. With costs 1 and 4, three steps
        // over existing path (3) beat one step through replaceable ground (4).
        if (block.getType() == Material.DIRT_PATH) return 1L;
        if (pathReplaceable(block.getType())) return 4L;
        return 16L;
    }

    /**
     * Manhattan distance on x and z only. Every step costs at least 1, so this never overestimates
     * the remaining cost.
     */
    private long roadHeuristic(RoadNode node, RoadNode target) {
        return Math.abs(node.x() - target.x()) + Math.abs(node.z() - target.z());
    }

    /**
     * Keys ignore y, so the search treats each x/z column as a single node at its surface height.
     */
    private String roadNodeKey(RoadNode node) {
        return node.x() + ":" + node.z();
    }

    private List<RoadNode> rebuildRoadRoute(RoadNode target, Map<String, RoadNode> previous) {
        ArrayDeque<RoadNode> route = new ArrayDeque<>();
        RoadNode current = target;
        // The start never gets a previous entry, because a step into it would cost at least 1
        // against its best cost of 0. The walk therefore ends at the start, and the route includes
        // both ends.
        while (current != null) {
            route.addFirst(current);
            current = previous.get(roadNodeKey(current));
        }
        return List.copyOf(route);
    }

    private Optional<BuildStep> addPathStep(String projectId, World world, int x, int z, int index, int expectedY, Set<String> reservedEntranceColumns) {
        // Yields no step for reserved entrance columns, unloaded chunks, surface jumps beyond the
        // allowed depth, or surface blocks that paths can't replace.
        if (reservedEntranceColumns.contains(entranceAccessColumn(world.getName(), x, z))) return Optional.empty();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty();
        int y = world.getHighestBlockYAt(x, z);
        if (settings.building().paths().skipUnsafeGaps() && Math.abs(y - expectedY) > Math.max(1, settings.building().paths().maxSupportDepth())) {
            return Optional.empty();
        }
        Block block = world.getBlockAt(x, y, z);
        if (!pathReplaceable(block.getType())) return Optional.empty();
        return Optional.of(new BuildStep(
                index,
                new BlockPos(world.getName(), x, y, z),
                MaterialKeys.key(Material.DIRT_PATH),
                MaterialKeys.simpleBlockData(Material.DIRT_PATH),
                "path",
                12
        ));
    }

    private List<BuildStep> withPathLightSteps(World world, List<BuildStep> pathSteps, int startIndex) {
        VillageGrowthSettings.PathLights lights = settings.building().paths().lights();
        if (!lights.enabled() || lights.maxPerProject() <= 0 || pathSteps.isEmpty()) return pathSteps;
        Set<String> pathColumns = pathSteps.stream()
                .map(step -> entranceAccessColumn(step.position().worldName(), step.position().x(), step.position().z()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<BuildStep> lightSteps = new ArrayList<>();
        int lamps = 0;
        int nextIndex = startIndex;
        for (int i = 0; i < pathSteps.size() && lamps < lights.maxPerProject(); i++) {
            // Lamps go on path steps 0, spacing, 2×spacing and so on, up to maxPerProject.
            // spacingBlocks must be positive, because i % 0 throws.
            if (i % lights.spacingBlocks() != 0) continue;
            BuildStep pathStep = pathSteps.get(i);
            Optional<List<BuildStep>> lamp = pathLightSteps(world, pathStep, nextIndex, pathColumns);
            if (lamp.isEmpty()) continue;
            lightSteps.addAll(lamp.orElseThrow());
            nextIndex += lamp.orElseThrow().size();
            lamps++;
        }
        if (lightSteps.isEmpty()) return pathSteps;
        List<BuildStep> combined = new ArrayList<>(pathSteps);
        // Lamp steps are appended after every path step, with indices continuing from startIndex.
        // When no lamp fits, the original list is returned unchanged.
        combined.addAll(lightSteps);
        return List.copyOf(combined);
    }

    private Optional<List<BuildStep>> pathLightSteps(World world, BuildStep pathStep, int startIndex, Set<String> pathColumns) {
        for (BlockFace face : HORIZONTAL_FACES) {
            int x = pathStep.position().x() + face.getModX();
            int z = pathStep.position().z() + face.getModZ();
            // Skips neighbours that are themselves path columns, so lamps stand beside the path
            // and never on it.
            if (pathColumns.contains(entranceAccessColumn(world.getName(), x, z))) continue;
            Optional<Integer> baseY = pathLightBaseY(world, x, z, pathStep.position().y());
            if (baseY.isEmpty()) continue;
            List<BuildStep> steps = PathLightRules.lampPostSteps(world.getName(), x, baseY.orElseThrow(), z, startIndex);
            // Faces are tried in NORTH, SOUTH, EAST, WEST order. A full lamp post is used only if
            // every one of its positions is allowed; otherwise a single ground torch is tried
            // before moving to the next face.
            if (steps.stream().allMatch(step -> pathLightTargetAllowed(world, step.position()))) {
                return Optional.of(steps);
            }
            BuildStep torch = PathLightRules.groundTorchStep(world.getName(), x, baseY.orElseThrow(), z, startIndex);
            if (pathLightTargetAllowed(world, torch.position())) return Optional.of(List.of(torch));
        }
        return Optional.empty();
    }

    private Optional<Integer> pathLightBaseY(World world, int x, int z, int expectedPathY) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty();
        int surfaceY = world.getHighestBlockYAt(x, z);
        Block surface = world.getBlockAt(x, surfaceY, z);
        // A non-solid top block, such as a plant, is looked through once to the block below. The
        // result is the y just above a solid, non-liquid surface.
        if (!surface.getType().isSolid() && surfaceY > world.getMinHeight()) {
            surfaceY--;
            surface = world.getBlockAt(x, surfaceY, z);
        }
        if (Math.abs(surfaceY - expectedPathY) > Math.max(1, settings.building().paths().maxSupportDepth())) {
            return Optional.empty();
        }
        if (!surface.getType().isSolid() || surface.isLiquid()) return Optional.empty();
        return Optional.of(surfaceY + 1);
    }

    private boolean pathLightTargetAllowed(World world, BlockPos position) {
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return false;
        // Never lights a position that any village remembers or that some project already targets.
        if (rememberedAtAnyVillage(position)) return false;
        if (projectTargets().contains(position)) return false;
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (settings.safety().protectedMaterials().contains(block.getType())) return false;
        if (settings.safety().protectNonEmptyContainers() && block.getState() instanceof Container container && !container.getInventory().isEmpty()) {
            return false;
        }
        if (block.isLiquid()) return false;
        return block.isPassable()
                || airMaterial(block.getType())
                || settings.safety().replaceableMaterials().contains(block.getType())
                || GrowthPlacementRules.softNaturalBuildObstruction(block.getType());
    }

    private void repairActiveProjectAccessSteps() {
        // Iterates over a copy, because the loop body writes back into data.projects().
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) continue;
            repairProjectAccessSteps(project);
        }
    }

    private void repairProjectAccessSteps(BuildProject project) {
        BuildProject repaired = projectWithEntranceAccess(project, System.currentTimeMillis());
        if (repaired.equals(project)) return;
        data.projects().put(repaired.id(), repaired);
        reconcileProjectPlacedBlocks(repaired);
        invalidateProjectRuntime(repaired.id());
        dirty = true;
    }

    private void normalizeActiveProjectCursors() {
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            normalizeActiveProjectCursor(project);
        }
    }

    private void reconcileActiveProjectPlacedBlocks() {
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) continue;
            reconcileProjectPlacedBlocks(project);
        }
    }

    private void reconcileProjectPlacedBlocks(BuildProject project) {
        Set<BlockPos> currentPhysicalTargets = ProjectProgressRules.physicalStepPositions(project);
        // Collects the stale positions first and removes them afterwards, so the map is not
        // changed while the stream reads it. A stale position is a placed-block record of this
        // project that no longer matches any physical step.
        List<BlockPos> stalePositions = data.placedBlocks().entrySet().stream()
                .filter(entry -> entry.getValue().projectId().equals(project.id()))
                .filter(entry -> !currentPhysicalTargets.contains(entry.getKey()))
                .map(Map.Entry::getKey)
                .toList();
        if (stalePositions.isEmpty()) return;
        stalePositions.forEach(position -> {
            data.placedBlocks().remove(position);
            clearTargetBlocker(position);
        });
        invalidateProjectRuntime(project.id());
        dirty = true;
    }

    private void normalizeActiveProjectCursor(BuildProject project) {
        if (!activeProjectStatus(project.status()) || project.steps().isEmpty()) return;
        // Reconciles first, so the cursor is derived only from blocks that still belong to current
        // steps.
        reconcileProjectPlacedBlocks(project);
        int normalized = normalizedCursor(project);
        if (normalized == project.cursor()) return;
        data.projects().put(project.id(), project.withCursor(normalized, System.currentTimeMillis()));
        invalidateProjectRuntime(project.id());
        dirty = true;
    }

    private boolean shouldNormalizeActiveProjects() {
        long now = System.currentTimeMillis();
        // Runs at most once every 30 seconds. The timestamp only moves when this returns true, and
        // the first call always returns true because the timestamp starts at 0.
        if (now - lastActiveProjectNormalizeMillis < ACTIVE_PROJECT_NORMALIZE_INTERVAL_MILLIS) return false;
        lastActiveProjectNormalizeMillis = now;
        return true;
    }

    private void normalizeActiveProjectTerrainSupportSteps() {
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            normalizeActiveProjectTerrainSupportSteps(project);
        }
    }

    private void normalizeActiveProjectTerrainSupportSteps(BuildProject project) {
        if (!activeProjectStatus(project.status()) || project.steps().isEmpty()) return;
        BuildProject normalized = normalizeTerrainSupportSteps(project, System.currentTimeMillis());
        if (normalized.equals(project)) return;
        data.projects().put(normalized.id(), normalized);
        reconcileProjectPlacedBlocks(normalized);
        invalidateProjectRuntime(normalized.id());
        dirty = true;
    }

    private BuildProject normalizeTerrainSupportSteps(BuildProject project, long nowMillis) {
        World world = Bukkit.getWorld(project.worldName());
        Material fallbackSupport = GrowthStepRules.structureSupportMaterial(projectSupportMaterial(project));
        List<BuildStep> normalized = new ArrayList<>(project.steps().size());
        boolean changed = false;
        for (BuildStep step : project.steps()) {
            if (!terrainSupportStep(project, step)) {
                normalized.add(step);
                continue;
            }
            // Steps in unloaded chunks or missing worlds are kept as they are and checked again on
            // a later pass.
            if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
                normalized.add(step);
                continue;
            }
            Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
            // The ground already bears the structure, so the support step is dropped.
            if (safeExistingSupport(block.getType()) || (block.getType().isSolid() && !block.getType().hasGravity())) {
                changed = true;
                continue;
            }
            if (!supportFillReplaceable(block.getType())) {
                normalized.add(step);
                continue;
            }
            // Soft or gravity-affected ground is replaced by the project's structure support
            // material. The step keeps its original index.
            changed = true;
            Material support = GrowthStepRules.structureSupportMaterial(fallbackSupport);
            normalized.add(new BuildStep(
                    step.index(),
                    step.position(),
                    MaterialKeys.key(support),
                    MaterialKeys.simpleBlockData(support),
                    groupResolver.group(support),
                    placementPriority(support, -1)
            ));
        }
        if (!changed) return project;
        // Dropped steps shrink the list, so the cursor is wrapped into the new size. For example,
        // cursor 7 over 5 remaining steps becomes 2. An empty list resets the cursor to 0.
        if (normalized.isEmpty()) return project.withSteps(List.of(), 0, nowMillis);
        return project.withSteps(normalized, Math.floorMod(project.cursor(), normalized.size()), nowMillis);
    }

    private boolean terrainSupportStep(BuildProject project, BuildStep step) {
        // Only natural-terrain steps in the row directly beneath the origin count as support. Path
        // and clear steps are excluded even if they sit there.
        return step.position().y() == project.originY() - 1
                && !"path".equals(step.materialGroup())
                && !"clear".equals(step.materialGroup())
                && MaterialKeys.material(step.materialKey())
                .filter(GrowthStepRules::naturalTerrainSupportMaterial)
                .isPresent();
    }

    /**
     * The cursor resumes after the most recently placed block of this project. If no block is
     * placed, or the newest one matches no step, the current cursor is wrapped into range instead.
     * Requires non-empty steps, because floorMod by 0 throws.
     */
    private int normalizedCursor(BuildProject project) {
        ProjectRuntimeIndex index = runtimeIndex(project);
        return data.placedBlocks().values().stream()
                .filter(block -> block.projectId().equals(project.id()))
                .max(Comparator.comparingLong(GrowthPlacedBlock::placedMillis))
                .map(block -> index.stepAt(block.position())
                        .map(step -> GrowthStepRules.nextCursorAfterStep(
                                project.steps(),
                                project.cursor(),
                                step
                        ))
                        .orElse(Math.floorMod(project.cursor(), project.steps().size())))
                .orElse(Math.floorMod(project.cursor(), project.steps().size()));
    }

    /**
     * An empty value carries 0, so callers must check present before using value.
     */
    private record OptionalIntY(boolean present, int value) {
        private static OptionalIntY of(int value) {
            return new OptionalIntY(true, value);
        }

        private static OptionalIntY empty() {
            return new OptionalIntY(false, 0);
        }
    }

    /**
     * Ensures every lower door half has a walkable stair outside it and two blocks of headroom.
     * Steps that block that route are dropped, and anything they already placed is rolled back.
     * Returns the same instance when nothing was removed or added.
     */
    private BuildProject projectWithEntranceAccess(BuildProject project, long nowMillis) {
        Set<BlockPos> entranceWalkingPositions = entranceAccessFootPositions(project);
        Set<BlockPos> entranceHeadroomPositions = entranceAccessHeadroomPositions(entranceWalkingPositions);
        List<BuildStep> retainedSteps = new ArrayList<>(project.steps().size());
        boolean changed = false;
        for (BuildStep step : project.steps()) {
            if (GrowthStepRules.entranceAccessConflict(step,
                    entranceWalkingPositions,
                    entranceHeadroomPositions)) {
                rollbackEntranceAccessObstruction(project, step);
                changed = true;
                continue;
            }
            retainedSteps.add(step);
        }
        // Removing steps shrinks the list, so the cursor is clamped to the last remaining step, or
        // 0 when none remain.
        BuildProject baseProject = changed
                ? project.withSteps(retainedSteps,
                        retainedSteps.isEmpty() ? 0 : Math.min(project.cursor(), retainedSteps.size() - 1),
                        nowMillis)
                : project;
        List<BuildStep> additions = new ArrayList<>();
        Set<BlockPos> plannedPositions = baseProject.steps().stream()
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<BlockPos> stairPositions = baseProject.steps().stream()
                .filter(candidate -> MaterialKeys.material(candidate.materialKey())
                        .map(material -> material.name().endsWith("_STAIRS"))
                        .orElse(false))
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Indices come from the unfiltered step list, so new steps never reuse the index of a
        // dropped step. For example, indices 0..9 give nextIndex 10.
        int nextIndex = project.steps().stream().mapToInt(BuildStep::index).max().orElse(-1) + 1;
        World world = Bukkit.getWorld(baseProject.worldName());
        Material fallbackSupport = runtimeIndex(project).supportMaterial();
        for (BuildStep door : baseProject.steps().stream()
                .filter(this::lowerDoorStep)
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(null);
            if (outside == null) {
                continue;
            }
            BlockPos doorPosition = door.position();
            // One block outward from the door and one block down. A door with facing=north opens
            // to the south (modZ +1), so a door at (10,64,5) gets a stair at (10,63,6).
            BlockPos stairPosition = new BlockPos(baseProject.worldName(),
                    doorPosition.x() + outside.getModX(),
                    doorPosition.y() - 1,
                    doorPosition.z() + outside.getModZ());
            // An existing stair here is kept as is; otherwise a stair is added that faces the same
            // way as the door.
            if (!stairPositions.contains(stairPosition)) {
                Material stairs = entranceStairMaterial(baseProject, door);
                additions.add(new BuildStep(nextIndex++,
                        stairPosition,
                        MaterialKeys.key(stairs),
                        stairData(stairs, blockDataProperty(door.blockData(), "facing").orElse("south")),
                        groupResolver.group(stairs),
                        placementPriority(stairs, stairPosition.y() - baseProject.originY())));
                plannedPositions.add(stairPosition);
                stairPositions.add(stairPosition);
            }
            for (int dy = 1; dy <= 2; dy++) {
                BlockPos clearPosition = new BlockPos(baseProject.worldName(),
                        stairPosition.x(),
                        stairPosition.y() + dy,
                        stairPosition.z());
                // add() is false for a position already planned, so each cell gets at most one
                // clear step.
                if (plannedPositions.add(clearPosition)) {
                    additions.add(new BuildStep(nextIndex++,
                            clearPosition,
                            MaterialKeys.key(Material.AIR),
                            MaterialKeys.simpleBlockData(Material.AIR),
                            "clear",
                            placementPriority(Material.AIR, clearPosition.y() - baseProject.originY())));
                }
            }
            // The approach cell is two blocks out, beside the stair. For the example door it is
            // (10,63,7), with air cleared at y 64 and 65.
            BlockPos approachPosition = new BlockPos(baseProject.worldName(),
                    doorPosition.x() + outside.getModX() * 2,
                    doorPosition.y() - 1,
                    doorPosition.z() + outside.getModZ() * 2);
            for (int dy = 1; dy <= 2; dy++) {
                BlockPos clearPosition = new BlockPos(baseProject.worldName(),
                        approachPosition.x(),
                        approachPosition.y() + dy,
                        approachPosition.z());
                if (plannedPositions.add(clearPosition)) {
                    additions.add(new BuildStep(nextIndex++,
                            clearPosition,
                            MaterialKeys.key(Material.AIR),
                            MaterialKeys.simpleBlockData(Material.AIR),
                            "clear",
                            placementPriority(Material.AIR, clearPosition.y() - baseProject.originY())));
                }
            }
        }
        // Support columns are only planned while the world is loaded, because filling them reads
        // blocks from it.
        if (world != null) {
            List<BuildStep> support = missingProjectFoundationSupportSteps(
                    baseProject, additions, world, fallbackSupport, nextIndex);
            additions.addAll(support);
        }
        if (!changed && additions.isEmpty()) {
            return project;
        }
        List<BuildStep> repairedSteps = new ArrayList<>(baseProject.steps());
        repairedSteps.addAll(additions);
        // The final order is by priority, then y from the bottom up, then x, then z. This way
        // additions run in the same order as the original steps.
        List<BuildStep> sorted = repairedSteps.stream()
                .sorted(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingInt(candidate -> candidate.position().y())
                        .thenComparingInt(candidate -> candidate.position().x())
                        .thenComparingInt(candidate -> candidate.position().z()))
                .toList();
        // The cursor keeps its index in the re-sorted list. Math.max guards the empty list so the
        // clamp never goes below 0.
        return project.withSteps(sorted, Math.min(baseProject.cursor(), Math.max(0, sorted.size() - 1)), nowMillis);
    }

    /**
     * Foot cells are the two cells outward from each lower door, one below the door block. Doors
     * whose facing cannot be read are skipped.
     */
    private Set<BlockPos> entranceAccessFootPositions(BuildProject project) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (BuildStep door : project.steps().stream()
                .filter(this::lowerDoorStep)
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(null);
            if (outside == null) {
                continue;
            }
            for (int distance = 1; distance <= 2; distance++) {
                positions.add(new BlockPos(project.worldName(),
                        door.position().x() + outside.getModX() * distance,
                        door.position().y() - 1,
                        door.position().z() + outside.getModZ() * distance));
            }
        }
        return positions;
    }

    /**
     * The two cells above each foot cell must stay free so a walker can pass.
     */
    private Set<BlockPos> entranceAccessHeadroomPositions(Set<BlockPos> footPositions) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (BlockPos foot : footPositions) {
            for (int dy = 1; dy <= 2; dy++) {
                positions.add(new BlockPos(foot.worldName(), foot.x(), foot.y() + dy, foot.z()));
            }
        }
        return positions;
    }

    /**
     * Only blocks owned by this project are rolled back. The record is removed only when the
     * rollback CLEANED the block; on NO_CHANGE or SKIPPED_UNLOADED it stays. A temporary support
     * at the position is removed only when no owned placed block is there.
     */
    private void rollbackEntranceAccessObstruction(BuildProject project, BuildStep step) {
        GrowthPlacedBlock placedBlock = data.placedBlocks().get(step.position());
        if (placedBlock != null && placedBlock.projectId().equals(project.id())) {
            if (rollbackPlacedBlock(placedBlock, false) == CleanupWorkResult.CLEANED) {
                data.placedBlocks().remove(step.position());
                invalidateProjectRuntime(project.id());
                dirty = true;
            }
            return;
        }
        if (data.temporarySupports().containsKey(step.position())) {
            removeTemporarySupport(step.position());
        }
    }

    /**
     * Finds the lowest foundation-bearing step in each x,z column, ignoring path and clear steps.
     * It then asks for a support fill starting one block below that step, unless that cell is
     * already planned.
     */
    private List<BuildStep> missingProjectFoundationSupportSteps(BuildProject project,
                                                                 List<BuildStep> additions,
                                                                 World world,
                                                                 Material fallbackSupport,
                                                                 int startIndex) {
        Map<String, BlockPos> lowestFoundationBlocks = new LinkedHashMap<>();
        for (BuildStep step : Stream.concat(project.steps().stream(), additions.stream()).toList()) {
            Material material = MaterialKeys.material(step.materialKey()).orElse(Material.AIR);
            if (!foundationBearingMaterial(material) || "path".equals(step.materialGroup()) || "clear".equals(step.materialGroup())) {
                continue;
            }
            // The column key is "x,z", so steps at (3,64,7) and (3,62,7) share the key "3,7" and
            // the lower one wins.
            String key = step.position().x() + "," + step.position().z();
            BlockPos existing = lowestFoundationBlocks.get(key);
            if (existing == null || step.position().y() < existing.y()) {
                lowestFoundationBlocks.put(key, step.position());
            }
        }
        Set<BlockPos> planned = Stream.concat(project.steps().stream(), additions.stream())
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<BuildStep> supportSteps = new ArrayList<>();
        int nextIndex = startIndex;
        for (BlockPos base : lowestFoundationBlocks.values()) {
            BlockPos supportPosition = new BlockPos(project.worldName(), base.x(), base.y() - 1, base.z());
            if (planned.contains(supportPosition)) {
                continue;
            }
            // The planned set is handed on, and indices advance by the number of steps returned,
            // so columns never share an index.
            List<BuildStep> support = supportColumnFillSteps(world, supportPosition, fallbackSupport, nextIndex, planned);
            supportSteps.addAll(support);
            nextIndex += support.size();
        }
        return supportSteps;
    }

    /**
     * The most common solid material on the origin layer. On a tie the one seen first in step
     * order wins. COBBLESTONE is used when that layer has no solid step.
     */
    private Material projectSupportMaterial(BuildProject project) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (BuildStep step : project.steps()) {
            if (step.position().y() != project.originY()) {
                continue;
            }
            MaterialKeys.material(step.materialKey())
                    .filter(Material::isSolid)
                    .ifPresent(material -> counts.merge(material, 1, Integer::sum));
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(Material.COBBLESTONE);
    }

    /**
     * Only the lower half is matched, so each two-block door is handled once.
     */
    private boolean lowerDoorStep(BuildStep step) {
        return MaterialKeys.material(step.materialKey())
                .filter(material -> material.name().endsWith("_DOOR"))
                .isPresent()
                && step.blockData().contains("half=lower");
    }

    /**
     * The door's facing value is turned to its opposite face, which is treated as the outside. An
     * unknown facing value gives empty and the door is skipped.
     */
    private Optional<BlockFace> outsideDoorFace(String blockData) {
        return blockDataProperty(blockData, "facing").flatMap(value -> {
            try {
                return Optional.of(BlockFace.valueOf(value.toUpperCase(Locale.ROOT)).getOppositeFace());
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }
        });
    }

    /**
     * Reads one property from block data text. "minecraft:oak_door[facing=north,half=lower]" gives
     * "north" for "facing". The value ends at the next comma or ']'. A missing property or an
     * empty value gives empty.
     */
    private Optional<String> blockDataProperty(String blockData, String property) {
        String marker = property + "=";
        int start = blockData.indexOf(marker);
        if (start < 0) {
            return Optional.empty();
        }
        int valueStart = start + marker.length();
        int valueEnd = blockData.indexOf(',', valueStart);
        if (valueEnd < 0) {
            valueEnd = blockData.indexOf(']', valueStart);
        }
        if (valueEnd < 0 || valueEnd <= valueStart) {
            return Optional.empty();
        }
        return Optional.of(blockData.substring(valueStart, valueEnd));
    }

    private boolean hasStairStepAt(BuildProject project, List<BuildStep> additions, BlockPos position) {
        return Stream.concat(project.steps().stream(), additions.stream())
                .filter(step -> step.position().equals(position))
                .map(BuildStep::materialKey)
                .map(MaterialKeys::material)
                .flatMap(Optional::stream)
                .anyMatch(material -> material.name().endsWith("_STAIRS"));
    }

    private boolean hasAnyStepAt(BuildProject project, List<BuildStep> additions, BlockPos position) {
        return Stream.concat(project.steps().stream(), additions.stream())
                .anyMatch(step -> step.position().equals(position));
    }

    /**
     * The stair copies the material planned directly under the door. It falls back to
     * COBBLESTONE_STAIRS when nothing is planned there.
     */
    private Material entranceStairMaterial(BuildProject project, BuildStep door) {
        BlockPos doorPosition = door.position();
        return project.steps().stream()
                .filter(step -> step.position().x() == doorPosition.x())
                .filter(step -> step.position().y() == doorPosition.y() - 1)
                .filter(step -> step.position().z() == doorPosition.z())
                .map(BuildStep::materialKey)
                .map(MaterialKeys::material)
                .flatMap(Optional::stream)
                .findFirst()
                .map(this::stairMaterial)
                .orElse(Material.COBBLESTONE_STAIRS);
    }

    /**
     * OAK_PLANKS gives OAK_STAIRS, and STONE_BRICKS gives STONE_BRICK_STAIRS. When no such
     * material exists, COBBLESTONE_STAIRS is used.
     */
    private Material stairMaterial(Material material) {
        if (material.name().endsWith("_STAIRS")) {
            return material;
        }
        String prefix = stairSlabPrefix(material);
        Material stairs = Material.matchMaterial(prefix + "_STAIRS");
        return stairs == null ? Material.COBBLESTONE_STAIRS : stairs;
    }

    private String stairSlabPrefix(Material material) {
        String name = material.name();
        if (name.endsWith("_PLANKS")) {
            return name.substring(0, name.length() - "_PLANKS".length());
        }
        if (name.endsWith("_LOG")) {
            return name.substring(0, name.length() - "_LOG".length());
        }
        if (name.endsWith("_WOOD")) {
            return name.substring(0, name.length() - "_WOOD".length());
        }
        if (name.endsWith("_STAIRS")) {
            return name.substring(0, name.length() - "_STAIRS".length());
        }
        if (name.endsWith("_SLAB")) {
            return name.substring(0, name.length() - "_SLAB".length());
        }
        // Only the trailing S is dropped, because brick stairs use the singular form.
        if (name.endsWith("_BRICKS")) {
            return name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * A straight, bottom-half, dry stair with the given facing.
     */
    private String stairData(Material material, String facing) {
        return MaterialKeys.key(material) + "[facing=" + facing + ",half=bottom,shape=straight,waterlogged=false]";
    }

    private Optional<BuildSite> findBuildSite(VillageRecord village,
                                              GrowthTemplate template,
                                              World world,
                                              boolean allowRemote) {
        return findBuildSite(village, template, world, allowRemote, false);
    }

    /**
     * Search order: a core site near the village center when preferred, then rings around remote
     * projects of this village, then around each village part, then around the center. The first
     * valid site wins.
     */
    private Optional<BuildSite> findBuildSite(VillageRecord village,
                                              GrowthTemplate template,
                                              World world,
                                              boolean allowRemote,
                                              boolean preferCoreStarterSite) {
        if (preferCoreStarterSite) {
            // At least 8, so the core search always samples the radius-8 ring.
            int maxCoreRadius = Math.max(8, Math.min(village.radius(), settings.planning().maxVillageRadiusBlocks()));
            Optional<BuildSite> coreSite = findBuildSiteAround(village, template, world,
                    village.centerX(), village.centerZ(), 8, maxCoreRadius, false, true);
            if (coreSite.isPresent()) {
                return coreSite;
            }
        }
        if (allowRemote) {
            for (BuildProject project : data.projects().values()) {
                if (!project.villageId().equals(village.id())
                        || project.status() == ProjectStatus.CANCELLED
                        || !remoteProject(village, project)) {
                    continue;
                }
                Optional<BuildSite> site = findBuildSiteAround(village, template, world, project.originX(), project.originZ(),
                        12, Math.min(48, settings.planning().maxVillageRadiusBlocks()), true, false);
                if (site.isPresent()) {
                    return site;
                }
            }
        }
        // When village radius + 8 exceeds the configured maximum, the ring starts at the maximum
        // and is searched once.
        int startRadius = Math.min(settings.planning().maxVillageRadiusBlocks(), village.radius() + 8);
        int maxRadius = settings.planning().maxVillageRadiusBlocks();
        for (VillagePart part : villageMemory.villageParts(village.id())) {
            Optional<BuildSite> site = findBuildSiteAround(village, template, world,
                    part.centerX(),
                    part.centerZ(),
                    Math.min(settings.planning().maxVillageRadiusBlocks(), part.radius() + 8),
                    maxRadius,
                    allowRemote,
                    preferCoreStarterSite);
            if (site.isPresent()) {
                return site;
            }
        }
        return findBuildSiteAround(village, template, world,
                village.centerX(), village.centerZ(), startRadius, maxRadius, allowRemote, preferCoreStarterSite);
    }

    /**
     * Samples points 8 blocks apart on square rings that grow by 8 and tries every rotation at
     * each point. With radius 16, dx and dz run over -16..16 in steps of 8, and 16 of the 25 grid
     * points lie on the ring.
     */
    private Optional<BuildSite> findBuildSiteAround(VillageRecord village,
                                                    GrowthTemplate template,
                                                    World world,
                                                    int centerX,
                                                    int centerZ,
                                                    int startRadius,
                                                    int maxRadius,
                                                    boolean allowRemote,
                                                    boolean preferCoreStarterSite) {
        for (int radius = startRadius; radius <= maxRadius; radius += 8) {
            for (int dx = -radius; dx <= radius; dx += 8) {
                for (int dz = -radius; dz <= radius; dz += 8) {
                    // Only sample the ring at the current radius.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (Rotation rotation : Rotation.values()) {
                        int sizeX = rotation.rotatedSizeX(template.sizeX(), template.sizeZ());
                        int sizeZ = rotation.rotatedSizeZ(template.sizeX(), template.sizeZ());
                        // The footprint is centered on the sample point, with odd sizes leaning
                        // toward negative x and z.
                        int originX = centerX + dx - sizeX / 2;
                        int originZ = centerZ + dz - sizeZ / 2;
                        OptionalIntY y = footprintY(world, originX, originZ, sizeX, sizeZ);
                        if (!y.present()) {
                            continue;
                        }
                        // Lowers the origin so the lowest foundation-bearing template block sits
                        // on the surface. A surface at 64 and a lowest block at template y 1 give
                        // originY 63.
                        int originY = y.value() - templateGroundOffset(template);
                        BuildSite site = new BuildSite(originX, originY, originZ, rotation);
                        if ((allowRemote || !remoteSite(village, site))
                                && !rejectedBuildSite(village.id(), world.getName(), site)
                                && validSite(village, template, rotation, world, originX, originY, originZ)
                                && (!preferCoreStarterSite || starterSiteSafe(village, template, site, world))) {
                            return Optional.of(site);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    private int templateGroundOffset(GrowthTemplate template) {
        return template.blocks().stream()
                .filter(block -> foundationBearingMaterial(block.material()))
                .mapToInt(TemplateBlock::y)
                .min()
                .orElse(0);
    }

    /**
     * Samples the four corners and the center. Chunks are never loaded here: any sample in an
     * unloaded chunk gives empty.
     */
    private OptionalIntY footprintY(World world, int originX, int originZ, int sizeX, int sizeZ) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int[][] samples = {
                {0, 0},
                {sizeX - 1, 0},
                {0, sizeZ - 1},
                {sizeX - 1, sizeZ - 1},
                {sizeX / 2, sizeZ / 2}
        };
        for (int[] sample : samples) {
            int x = originX + sample[0];
            int z = originZ + sample[1];
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return OptionalIntY.empty();
            }
            // The first cell above the highest block, so this is the y a block would be placed at.
            int y = world.getHighestBlockYAt(x, z) + 1;
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // More than 2 blocks of spread is rejected. Surfaces of 64, 65 and 66 pass and give 66.
        if (max - min > 2) {
            return OptionalIntY.empty();
        }
        return OptionalIntY.of(max);
    }

    /**
     * Each template block must avoid remembered village blocks and other project targets. It must
     * lie in a loaded chunk and be replaceable. Template blocks at y 0 also need a solid block
     * beneath.
     */
    private boolean validSite(VillageRecord village,
                              GrowthTemplate template,
                              Rotation rotation,
                              World world,
                              int originX,
                              int originY,
                              int originZ) {
        Set<BlockPos> remembered = villageMemory.rememberedBlocks(village.id()).keySet();
        for (TemplateBlock block : template.blocks()) {
            int x = originX + rotation.rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = originY + block.y();
            int z = originZ + rotation.rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            BlockPos position = new BlockPos(world.getName(), x, y, z);
            if (remembered.contains(position) || projectTargets().contains(position)) {
                return false;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return false;
            }
            Block target = world.getBlockAt(x, y, z);
            if (!canReplaceForBuild(target, block.material())) {
                return false;
            }
            if (block.y() == 0 && !world.getBlockAt(x, y - 1, z).getType().isSolid()) {
                return false;
            }
        }
        return true;
    }

    private boolean starterSiteSafe(VillageRecord village,
                                    GrowthTemplate template,
                                    BuildSite site,
                                    World world) {
        int sizeX = site.rotation().rotatedSizeX(template.sizeX(), template.sizeZ());
        int sizeZ = site.rotation().rotatedSizeZ(template.sizeX(), template.sizeZ());
        // The center distance limit is the village radius, but never under 8.
        int maxDistance = Math.max(8, village.radius());
        int centerX = site.originX() + sizeX / 2;
        int centerZ = site.originZ() + sizeZ / 2;
        // Squares are taken in long so large coordinates cannot overflow. An offset of (6,8) gives
        // 100, which exceeds 64 for a limit of 8.
        long dx = (long) centerX - (long) village.centerX();
        long dz = (long) centerZ - (long) village.centerZ();
        if (dx * dx + dz * dz > (long) maxDistance * (long) maxDistance) {
            return false;
        }
        if (!settings.building().workers().avoidWaterRoutes()) {
            return true;
        }
        // Checks only the ring one block outside the footprint. It fails on an unloaded chunk,
        // unsafe water at, above or below the surface, or a surface more than 3 blocks from
        // originY.
        for (int x = site.originX() - 1; x <= site.originX() + sizeX; x++) {
            for (int z = site.originZ() - 1; z <= site.originZ() + sizeZ; z++) {
                boolean edge = x == site.originX() - 1
                        || x == site.originX() + sizeX
                        || z == site.originZ() - 1
                        || z == site.originZ() + sizeZ;
                if (!edge) {
                    continue;
                }
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    return false;
                }
                int y = world.getHighestBlockYAt(x, z);
                Block top = world.getBlockAt(x, y, z);
                Block above = top.getRelative(BlockFace.UP);
                if (unsafeWaterBlock(top) || unsafeWaterBlock(above) || unsafeWaterBlock(top.getRelative(BlockFace.DOWN))) {
                    return false;
                }
                if (Math.abs((y + 1) - site.originY()) > 3) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<VillageRecord> rotateVillages(List<VillageRecord> villages, int cursor) {
        if (villages.isEmpty()) {
            return List.of();
        }
        // floorMod keeps the start valid for any cursor. With 5 villages, cursor 7 starts at index
        // 2 and cursor -1 at index 4.
        int start = Math.floorMod(cursor, villages.size());
        List<VillageRecord> rotated = new ArrayList<>(villages.size());
        rotated.addAll(villages.subList(start, villages.size()));
        rotated.addAll(villages.subList(0, start));
        return rotated;
    }

    /**
     * A stable split: villages with projects come first, each group keeping its rotated order.
     */
    private List<VillageRecord> rotateActiveProjectVillagesFirst(List<VillageRecord> villages, int cursor) {
        List<VillageRecord> rotated = rotateVillages(villages, cursor);
        if (rotated.size() <= 1) {
            return rotated;
        }
        List<VillageRecord> ordered = new ArrayList<>(rotated.size());
        for (VillageRecord village : rotated) {
            if (!projects(village.id()).isEmpty()) {
                ordered.add(village);
            }
        }
        for (VillageRecord village : rotated) {
            if (projects(village.id()).isEmpty()) {
                ordered.add(village);
            }
        }
        return ordered;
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

    /**
     * Remaining slots per role. A missing role counts as zero, and tryUse never lowers a count
     * below zero. Uses the caller's map as is, so tryUse decrements are visible to whoever built
     * it.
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

    /**
     * "-" marks an absent text value. A centerDistance of -1 means the village record was not
     * found.
     */
    private record ProjectDiagnostics(
        String projectId,
        String reason,
        String templateId,
        int steps,
        int matchingSteps,
        int physicalSteps,
        int placedBlocks,
        int unloadedSteps,
        int blockedSteps,
        int pathBacklog,
        int completionChecked,
        int completionTotal,
        String origin,
        int centerDistance,
        String currentTarget,
        String currentTargetChunkState,
        long lastProgressAgeMillis
    ) {
        /**
         * Used when no project is described. "-" and a distance of -1 mark fields that have no
         * value. workerDiagnostics reads "-" as "any project".
         */
        private static ProjectDiagnostics empty() {
            return new ProjectDiagnostics("-", "-", "-", 0, 0, 0, 0, 0, 0, 0, 0, 0, "-", -1, "-", "-", 0L);
        }
    }

    private record WorkerDiagnostics(
        String workerId,
        String routePhase
    ) {
        private static WorkerDiagnostics empty() {
            return new WorkerDiagnostics("-", "-");
        }
    }

    private void logProjectStall(VillageRecord village, String projectId, VillageWorkerCensus census) {
        if (!settings.building().diagnostics().progressLogEnabled()) {
            return;
        }
        BuildProject project = data.projects().get(projectId);
        if (project == null || !activeProjectStatus(project.status())) {
            projectStallWarnings.remove(projectId);
            return;
        }
        long now = System.currentTimeMillis();
        // Clamped at 0 so a future updatedMillis cannot produce a negative age.
        long age = Math.max(0L, now - project.updatedMillis());
        // A project that progressed recently clears its warning, so the next stall warns again
        // right away.
        if (age < settings.building().diagnostics().stallWarningMillis()) {
            projectStallWarnings.remove(projectId);
            return;
        }
        long lastWarning = projectStallWarnings.getOrDefault(projectId, 0L);
        // Limits the warning to once per stallWarningMillis for each project.
        if (now - lastWarning < settings.building().diagnostics().stallWarningMillis()) {
            return;
        }
        ProjectDiagnostics projectDiagnostics = projectDiagnostics(village.id());
        WorkerDiagnostics workerDiagnostics = workerDiagnostics(village.id(), projectDiagnostics.projectId());
        projectStallWarnings.put(projectId, now);
        plugin.getLogger().info("VillageGrowth stalled project="
            + project.id()
            + " village="
            + village.id()
            + " ageMs="
            + age
            + " progress="
            + projectDiagnostics.matchingSteps()
            + "/"
            + projectDiagnostics.steps()
            + " target="
            + projectDiagnostics.currentTarget()
            + " chunk="
            + projectDiagnostics.currentTargetChunkState()
            + " worker="
            + workerDiagnostics.workerId()
            + " reason="
            + noWorkReason(village, census, projectDiagnostics, workerDiagnostics)
            + " blocker="
            + workerBlockerStatus(village, project.id())
            + ".");
    }

    /**
     * Project priority is ACTIVE, then SCOUTING, then QUEUED. Within each status, the first
     * project in list order wins.
     */
    private Optional<BuildProject> focusedProject(List<BuildProject> projects) {
        return projects.stream()
            .filter(project -> project.status() == ProjectStatus.ACTIVE)
            .findFirst()
            .or(() -> projects.stream()
                .filter(project -> project.status() == ProjectStatus.SCOUTING)
                .findFirst())
            .or(() -> projects.stream()
                .filter(project -> project.status() == ProjectStatus.QUEUED)
                .findFirst());
    }

    private void pruneUnsafePathSteps(BuildProject project) {
        if (!settings.building().paths().skipUnsafeGaps()) {
            return;
        }
        List<BuildStep> retained = project.steps().stream()
            .filter(step -> !unsafeOptionalPathStep(step))
            .toList();
        // Nothing was pruned, so the project record is left untouched.
        if (retained.size() == project.steps().size()) {
            return;
        }
        BuildProject pruned = project.withSteps(
            retained,
            Math.floorMod(project.cursor(), Math.max(1, retained.size())),
            System.currentTimeMillis());
        data.projects().put(project.id(), pruned);
        reconcileProjectPlacedBlocks(pruned);
        invalidateProjectRuntime(pruned.id());
        dirty = true;
    }

    private boolean unsafeOptionalPathStep(BuildStep step) {
        if (!GrowthStepRules.fastLanePathStep(step)) {
            return false;
        }
        World world = Bukkit.getWorld(step.position().worldName());
        // Steps in missing worlds or unloaded chunks are never pruned, because their state cannot
        // be checked. The shift by 4 converts block coordinates to chunk coordinates.
        if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
            return false;
        }
        PlacementState state = placementState(step);
        // Already-placed and unloaded steps are always kept.
        if (state == PlacementState.MATCHING || state == PlacementState.UNLOADED) {
            return false;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        return state == PlacementState.BLOCKED
            || unsupportedPathGap(block, settings.building().paths().maxSupportDepth());
    }

    private void cleanupOwnedOrphanPaths() {
        VillageGrowthSettings.Paths paths = settings.building().paths();
        if (!paths.cleanupOwnedOrphanPaths()) {
            return;
        }
        int cleaned = 0;
        // Iterates over a copy because entries are removed inside the loop. At most
        // maxOrphanCleanupPerCycle paths are rolled back per call.
        for (GrowthPlacedBlock placedBlock : new ArrayList<>(data.placedBlocks().values())) {
            if (cleaned >= paths.maxOrphanCleanupPerCycle()) {
                break;
            }
            if (!MaterialKeys.material(placedBlock.materialKey()).filter(Material.DIRT_PATH::equals).isPresent()) {
                continue;
            }
            // A project still under way may not have placed the path's neighbours yet.
            BuildProject owner = data.projects().get(placedBlock.projectId());
            if (owner != null && activeProjectStatus(owner.status())) {
                continue;
            }
            World world = Bukkit.getWorld(placedBlock.position().worldName());
            if (world == null || !world.isChunkLoaded(placedBlock.position().x() >> 4, placedBlock.position().z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(placedBlock.position().x(), placedBlock.position().y(), placedBlock.position().z());
            // Only rolls back a path that still matches the remembered block data and has no
            // connected path neighbour.
            if (block.getType() != Material.DIRT_PATH
                || !RememberedBlockDataMatcher.matches(placedBlock.placedBlockData(), block.getBlockData().getAsString())
                || !ownedPathIsolated(block)) {
                continue;
            }
            if (rollbackPlacedBlock(placedBlock, false) == CleanupWorkResult.CLEANED) {
                // The placed-block record is dropped only when the rollback actually changed the
                // world.
                data.placedBlocks().remove(placedBlock.position());
                invalidateProjectRuntime(placedBlock.projectId());
                cleaned++;
                dirty = true;
            }
        }
    }

    private boolean ownedPathIsolated(Block block) {
        return RoadNetworkRules.isolatedOwnedPath(
            pathNeighbor(block, BlockFace.NORTH),
            pathNeighbor(block, BlockFace.SOUTH),
            pathNeighbor(block, BlockFace.EAST),
            pathNeighbor(block, BlockFace.WEST));
    }

    /**
     * A neighbour counts as a path if it, or the block directly above or below it, is dirt path.
     * This lets paths on slopes connect.
     */
    private boolean pathNeighbor(Block block, BlockFace face) {
        Block neighbor = block.getRelative(face);
        if (neighbor.getType() == Material.DIRT_PATH) {
            return true;
        }
        Block above = neighbor.getRelative(BlockFace.UP);
        Block below = neighbor.getRelative(BlockFace.DOWN);
        return above.getType() == Material.DIRT_PATH || below.getType() == Material.DIRT_PATH;
    }

    private void fastLanePaths(VillageRecord village, BuildProject focusedProject, BuildCycleBudget budget) {
        if (!settings.building().paths().fastLaneEnabled() || !buildableProjectStatus(focusedProject.status())) {
            return;
        }
        // Re-reads the project because the focused instance may be stale.
        BuildProject project = data.projects().get(focusedProject.id());
        if (project == null || !buildableProjectStatus(project.status())) {
            return;
        }
        ProjectRuntimeIndex index = runtimeIndex(project);
        List<BuildStep> pathSteps = index.nextPathCandidates(settings.building().performance().pathCandidateScanPerCycle());
        int placed = 0;
        for (BuildStep step : pathSteps) {
            if (placed >= settings.building().paths().fastLaneBlocksPerCycle() || !budget.tryUsePlacementCheck()) {
                break;
            }
            if (placementState(step) != PlacementState.NEEDS_WORK) {
                continue;
            }
            // Re-reads on every step because advanceProject replaces the stored record.
            BuildProject currentProject = data.projects().get(project.id());
            if (currentProject == null || !buildableProjectStatus(currentProject.status())) {
                break;
            }
            if (!placementBudgetAvailable(budget)) {
                break;
            }
            // Stops at the first failed placement rather than skipping ahead.
            if (!placeStep(village.id(), currentProject.id(), step)) {
                break;
            }
            plugin.getServer().getPluginManager().callEvent(
                new VillageGrowthBlockPlacedEvent(currentProject.id(), village.id(), step.position(), step.materialKey()));
            advanceProject(currentProject, step);
            placed++;
        }
    }

    private void tickVillagerSafety() {
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        long now = System.currentTimeMillis();
        tickDoorCloseTasks(now);
        tickActiveShelters(now);
        pruneShelterRetryCooldowns(now);
        // With shelters disabled, all assignments and pending door closes are dropped. The scan
        // still continues if hostile spawn protection is on.
        if (!safety.villagerShelterEnabled()) {
            villagerShelters.clear();
            pendingDoorCloses.clear();
            if (!safety.hostileSpawnProtectionEnabled()) {
                return;
            }
        }
        // Converts the scan interval from server ticks to milliseconds at 50 ms per tick, with a
        // floor of one tick. Example: 40 ticks gives 2000 ms.
        long intervalMillis = Math.max(50L, safety.shelterScanIntervalTicks() * 50L);
        if (now - lastVillagerSafetyTick < intervalMillis) {
            return;
        }
        lastVillagerSafetyTick = now;
        List<VillageRecord> villages = villageMemory.villages().stream().toList();
        if (villages.isEmpty()) {
            return;
        }
        List<VillageRecord> orderedVillages = rotateVillages(villages, villagerSafetyVillageCursor);
        int processed = 0;
        int removedHostiles = 0;
        int maxShelterVillagers = Math.max(0, safety.maxShelterVillagersPerTick());
        // Hostile removals get their own cap of four per shelter slot and never fewer than 8.
        // Example: 3 shelter villagers allow 12 removals.
        int maxHostileRemovals = Math.max(8, maxShelterVillagers * 4);
        int visited = 0;
        for (VillageRecord village : orderedVillages) {
            visited++;
            // Stops the scan only when both budgets are spent. Either one left means villages
            // still need visiting.
            if (processed >= maxShelterVillagers && removedHostiles >= maxHostileRemovals) {
                break;
            }
            if (paused(village.id()) || blockedWorld(village.worldName())) {
                continue;
            }
            if (removedHostiles < maxHostileRemovals) {
                removedHostiles += removeHostilesNearProtectedWorksites(village, safety, maxHostileRemovals - removedHostiles);
            }
            for (Villager villager : workerCensus(village).villagers().values()) {
                if (processed >= maxShelterVillagers && removedHostiles >= maxHostileRemovals) {
                    break;
                }
                if (removedHostiles < maxHostileRemovals) {
                    removedHostiles += removeHostilesNearProtectedVillager(villager, safety, maxHostileRemovals - removedHostiles);
                }
                // Hostile removal above still runs for every villager. Only the shelter assignment
                // is gated by the setting and the per-tick budget.
                if (!safety.villagerShelterEnabled() || processed >= maxShelterVillagers) {
                    continue;
                }
                // Skips villagers already sheltering and those whose retry cooldown has not yet
                // expired.
                if (villagerShelters.containsKey(villager.getUniqueId())
                    || WorkerSafetyRules.cooldownActive(now, villagerShelterRetryCooldowns.get(villager.getUniqueId()))) {
                    continue;
                }
                boolean hostileNearby = shelterHostileNearby(villager.getLocation(), safety.hostileAlertRadiusBlocks());
                if (!VillagerSafetyRules.shouldShelter(
                    safety.villagerShelterEnabled(),
                    villager.isValid(),
                    villager.isDead(),
                    villager.isSleeping(),
                    villager.getTrader() != null,
                    villager.isInsideVehicle(),
                    villager.isLeashed(),
                    hostileNearby)) {
                    continue;
                }
                assignShelter(village, villager, now);
                processed++;
            }
        }
        // The next scan starts after the last village visited, so no village is starved. floorMod
        // keeps the cursor in range even if the number of villages shrank.
        villagerSafetyVillageCursor = Math.floorMod(villagerSafetyVillageCursor + Math.max(1, visited), villages.size());
    }

    private void pruneShelterRetryCooldowns(long nowMillis) {
        // A cooldown whose expiry is at or before now has run out.
        villagerShelterRetryCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
    }

    private void tickActiveShelters(long nowMillis) {
        int limit = settings.building().safety().maxShelterVillagersPerTick();
        int processed = 0;
        // Iterates over a copy because processShelter and clearShelter modify the map. At most the
        // per-tick limit of assignments is processed.
        for (Map.Entry<UUID, VillagerShelterAssignment> entry : new ArrayList<>(villagerShelters.entrySet())) {
            if (processed >= limit) {
                break;
            }
            Optional<Villager> villager = villager(entry.getKey());
            // Drops assignments whose villager or village no longer exists.
            if (villager.isEmpty() || villageMemory.village(entry.getValue().villageId()).isEmpty()) {
                villagerShelters.remove(entry.getKey());
                continue;
            }
            processShelter(villager.orElseThrow(), entry.getValue(), nowMillis);
            processed++;
        }
    }

    private void assignShelter(VillageRecord village, Villager villager, long nowMillis) {
        // The villager is released from other duties before it receives a shelter assignment.
        releaseVillagerForShelter(villager.getUniqueId(), nowMillis);
        Location target = shelterTarget(village, villager).orElseGet(() -> fleeTarget(village, villager));
        // No shelter or flee target was found. The villager is not registered and only gets a
        // cooldown, so later scans skip it until the cooldown expires.
        if (target == null) {
            villagerShelterRetryCooldowns.put(villager.getUniqueId(), nowMillis + settings.building().safety().shelterRetryCooldownMillis());
            return;
        }
        Set<BlockPos> closeableDoors = closedWoodenDoorsNear(target, 4);
        VillagerShelterAssignment assignment = new VillagerShelterAssignment(
            village.id(),
            target,
            VillagerShelterState.ALERT,
            nowMillis,
            0L,
            0L,
            closeableDoors,
            BlockPos.fromLocation(villager.getLocation()),
            distanceSquared(villager.getLocation(), target),
            0L);
        villagerShelters.put(villager.getUniqueId(), assignment);
        markVillagerPanicking(villager, true);
        processShelter(villager, assignment, nowMillis);
    }

    private void processShelter(Villager villager, VillagerShelterAssignment assignment, long nowMillis) {
        VillageGrowthSettings.VillagerSafety safety = settings.building().safety();
        // Any of these states ends sheltering immediately.
        if (!villager.isValid()
            || villager.isDead()
            || villager.isSleeping()
            || villager.getTrader() != null) {
            clearShelter(villager);
            return;
        }
        boolean hostileNearby = shelterHostileNearby(villager.getLocation(), safety.hostileAlertRadiusBlocks())
            || shelterHostileNearby(assignment.target(), safety.minimumHostileDistanceBlocks());
        // Within 3 blocks of the target (9.0 squared) with no hostile nearby counts as sheltered.
        // The first safe time is preserved, so the recovery timer does not restart on each tick.
        if (!hostileNearby
            && villager.getLocation().getWorld() != null
            && villager.getLocation().getWorld().equals(assignment.target().getWorld())
            && villager.getLocation().distanceSquared(assignment.target()) <= 9.0) {
            long safeSince = assignment.safeSinceMillis() == 0L ? nowMillis : assignment.safeSinceMillis();
            VillagerShelterAssignment sheltered = assignment.withState(VillagerShelterState.SHELTERED, nowMillis, safeSince);
            villagerShelters.put(villager.getUniqueId(), sheltered);
            scheduleDoorCloses(sheltered, nowMillis);
            if (VillagerSafetyRules.recovered(false, nowMillis, safeSince, safety.recoveryMillis())) {
                clearShelter(villager);
            }
            return;
        }
        // A nearby hostile resets the safe timestamp to 0. Without one, the villager is marked
        // recovering and stamped with the later of the stored timestamp and now.
        VillagerShelterAssignment moving = assignment.withState(
            hostileNearby ? VillagerShelterState.SHELTERING : VillagerShelterState.RECOVERING,
            nowMillis,
            hostileNearby ? 0L : Math.max(assignment.safeSinceMillis(), nowMillis));
        VillagerShelterAssignment currentAssignment = refreshShelterProgress(villager, moving, nowMillis);
        // Stalled: halt pathing and jumping, then count the recovery attempt before trying a
        // rescue or a new target.
        if (shelterStalled(currentAssignment, nowMillis)) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
            Optional<VillageRecord> village = villageMemory.village(currentAssignment.villageId());
            if (village.isPresent() && finalVillagerMovementRecovery(village.orElseThrow(), villager, recoveryAttempts)) {
                clearShelter(villager);
                return;
            }
            // With no flee target and no nearby shelter, the villager gives up and waits out the
            // cooldown.
            Optional<Location> retargeted = stalledShelterTarget(currentAssignment.villageId(), villager);
            if (retargeted.isEmpty()) {
                villagerShelterRetryCooldowns.put(villager.getUniqueId(), nowMillis + safety.shelterRetryCooldownMillis());
                clearShelter(villager);
                return;
            }
            currentAssignment = newShelterAssignment(currentAssignment.villageId(), villager, retargeted.orElseThrow(), nowMillis);
        }
        villagerShelters.put(villager.getUniqueId(), currentAssignment);
        // Throttles path requests to at most one per refresh interval, never more often than once
        // a second.
        if (nowMillis - currentAssignment.lastPathMillis() < Math.max(1000L, settings.building().workers().pathRefreshMillis())) {
            return;
        }
        // If a hostile is close to the shelter target itself, the villager heads for a flee target
        // instead. If the village record is gone, it falls back to the assigned target.
        Location target = hostileNearby && shelterHostileNearby(currentAssignment.target(), safety.minimumHostileDistanceBlocks())
            ? villageMemory.village(currentAssignment.villageId())
                .map(village -> fleeTarget(village, villager))
                .orElse(currentAssignment.target())
            : currentAssignment.target();
        // A failed move ends the assignment and puts the villager on retry cooldown so it is not
        // picked again at once.
        if (moveVillagerToLocation(villager, target, safety.panicSpeed())) {
            villagerShelters.put(villager.getUniqueId(), currentAssignment.withPathMillis(nowMillis));
        } else {
            villagerShelterRetryCooldowns.put(villager.getUniqueId(), nowMillis + safety.shelterRetryCooldownMillis());
            clearShelter(villager);
        }
    }

    private VillagerShelterAssignment refreshShelterProgress(
        Villager villager,
        VillagerShelterAssignment assignment,
        long nowMillis
    ) {
        BlockPos currentPosition = BlockPos.fromLocation(villager.getLocation());
        double currentDistanceSquared = distanceSquared(villager.getLocation(), assignment.target());
        long stalledSince = shelterStalledSince(
            assignment.lastProgressPosition(),
            assignment.lastProgressDistanceSquared(),
            assignment.stalledSinceMillis(),
            currentPosition,
            currentDistanceSquared,
            nowMillis);
        VillagerMovementProgressTracker.MovementProgress movementProgress =
            observeVillagerMovementProgress(villager, assignment.target(), nowMillis);
        // The movement tracker can detect a stall that started earlier than the position check
        // did. In that case its older start time wins, and the last progress position is kept
        // unchanged so the next comparison still measures from it.
        if (movementProgress.stalledSinceMillis() > 0L
            && (stalledSince == 0L || movementProgress.stalledSinceMillis() < stalledSince)) {
            return assignment.withProgress(
                assignment.lastProgressPosition(),
                assignment.lastProgressDistanceSquared(),
                movementProgress.stalledSinceMillis());
        }
        // Progress was made, so the current position and distance become the new baseline.
        if (stalledSince == 0L) {
            return assignment.withProgress(currentPosition, currentDistanceSquared, 0L);
        }
        return assignment.withProgress(
            assignment.lastProgressPosition(),
            assignment.lastProgressDistanceSquared(),
            stalledSince);
    }

    /**
     * Decides whether a sheltering villager has stopped making progress. Progress means it reached
     * a different block or its squared distance to the target shrank by more than 0.25. Progress
     * returns 0, which clears the stall. Otherwise the earlier stall start is kept, or the stall
     * starts now. Example: a squared distance going from 16.0 to 15.8 inside the same block counts
     * as stalled, while 16.0 to 15.7 resets it.
     */
    static long shelterStalledSince(
        BlockPos lastPosition,
        double lastDistanceSquared,
        long stalledSinceMillis,
        BlockPos currentPosition,
        double currentDistanceSquared,
        long nowMillis
    ) {
        if (lastPosition == null
            || currentPosition == null
            || !lastPosition.equals(currentPosition)
            || currentDistanceSquared <= lastDistanceSquared - 0.25) {
            return 0L;
        }
        return stalledSinceMillis > 0L ? stalledSinceMillis : nowMillis;
    }

    /**
     * A shelter counts as stalled after at least 4 s, or after three path refresh intervals if
     * that is longer. Example: a refresh of 2000 ms gives a 6000 ms threshold.
     */
    private boolean shelterStalled(VillagerShelterAssignment assignment, long nowMillis) {
        return assignment.stalledSinceMillis() > 0L
            && nowMillis - assignment.stalledSinceMillis()
                >= Math.max(4000L, settings.building().workers().pathRefreshMillis() * 3L);
    }

    private VillagerMovementProgressTracker.MovementProgress observeVillagerMovementProgress(
        Villager villager,
        Location target,
        long nowMillis
    ) {
        return villagerMovementProgress.observe(
            villager.getUniqueId(),
            villager.getLocation(),
            target,
            nowMillis,
            villagerMovementStallWindowMillis());
    }

    private long villagerMovementStallWindowMillis() {
        long pathRefresh = Math.max(1000L, settings.building().workers().pathRefreshMillis());
        long stuckTimeout = Math.max(pathRefresh, settings.building().workers().stuckTimeoutMillis());
        // Stall window: three path refreshes, or the stuck timeout capped at 10 s, whichever is
        // larger. Example: refresh 2000 and timeout 30000 give max(6000, 10000) = 10000. Refresh
        // 5000 gives max(15000, 10000) = 15000.
        return Math.max(pathRefresh * 3L, Math.min(stuckTimeout, 10000L));
    }

    private boolean finalVillagerMovementRecovery(VillageRecord village, Villager villager, int recoveryAttempts) {
        // A rescue is only attempted from the third recovery attempt onward. On success the
        // movement tracker is reset for this villager.
        if (recoveryAttempts < 3) {
            return false;
        }
        if (rescueUnsafeWorker(villager, village)) {
            villagerMovementProgress.clear(villager.getUniqueId());
            return true;
        }
        return false;
    }

    private boolean moveVillagerToNearbySafeGround(Villager villager, int radius) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), radius);
        // Returns false when no safe spot exists or the safe spot is the villager's own block.
        if (safe == null || BlockPos.fromLocation(safe).equals(BlockPos.fromLocation(location))) {
            return false;
        }
        return moveVillagerToLocation(villager, safe, settings.building().workers().movementSpeed());
    }

    /**
     * Prefers a flee target, then falls back to a safe shelter within 8 blocks of the villager.
     */
    private Optional<Location> stalledShelterTarget(String villageId, Villager villager) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isPresent()) {
            Location flee = fleeTarget(village.orElseThrow(), villager);
            if (flee != null) {
                return Optional.of(flee);
            }
        }
        World world = villager.getWorld();
        return safeShelterNear(world, villager.getLocation(), 8);
    }

    private VillagerShelterAssignment newShelterAssignment(
        String villageId,
        Villager villager,
        Location target,
        long nowMillis
    ) {
        return new VillagerShelterAssignment(
            villageId,
            target,
            VillagerShelterState.SHELTERING,
            nowMillis,
            0L,
            0L,
            closedWoodenDoorsNear(target, 4),
            BlockPos.fromLocation(villager.getLocation()),
            distanceSquared(villager.getLocation(), target),
            0L);
    }

    private void releaseVillagerForShelter(
            UUID villagerId,
            long nowMillis) {
        removeWorker(villagerId);
        clearInventoryDepositor(villagerId);
        clearResourceCollector(villagerId);
        // Iterating over a copy keeps the loop unaffected by the puts made inside it.
        for (WarehouseLogisticsTransfer transfer : new ArrayList<>(data.logisticsTransfers().values()))
            if (villagerId.equals(transfer.villagerId())
                    && transfer.status() == WarehouseTransferStatus.IN_TRANSIT) {
                // In-transit transfers stay in the map with a null villager and the current time,
                // and dirty marks the change for saving.
                data.logisticsTransfers().put(transfer.id(), transfer.withVillager(null, nowMillis));
                dirty = true;
            }
    }

    /**
     * Shelters are tried in this order: near the home memory within 6 blocks, then the nearest
     * completed house or bed project within 8, then the warehouse if enabled, and last the village
     * centre.
     */
    private Optional<Location> shelterTarget(VillageRecord village,
                                             Villager villager) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null)
            return Optional.empty();
        // A villager with no home memory gets null here, and safeShelterNear then returns empty.
        Location home = villager.getMemory(MemoryKey.HOME);
        Optional<Location> homeTarget = safeShelterNear(world, home, 6);
        if (homeTarget.isPresent())
            return homeTarget;
        Optional<Location> houseTarget = projects(village.id()).stream()
                .filter(project -> project.status() == ProjectStatus.COMPLETED)
                .filter(project -> project.reason() == BuildReason.NEED_BEDS
                        || project.templateId().toLowerCase(Locale.ROOT).contains("house"))
                .map(this::projectCenter)
                .flatMap(Optional::stream)
                .map(location -> safeShelterNear(world, location, 8))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(location -> distanceSquared(villager.getLocation(), location)));
        if (houseTarget.isPresent())
            return houseTarget;
        if (settings.building().safety().warehouseAsShelterEnabled()) {
            // warehouseLocation may give null. Passing true lets the shelter rules treat this as a
            // warehouse target.
            Optional<Location> warehouseTarget = Optional.ofNullable(warehouseLocation(data.warehouses().get(village.id())))
                    .flatMap(location -> safeShelterNear(world, location,
                            settings.building().logistics().warehouseAccessSearchRadiusBlocks(), true));
            if (warehouseTarget.isPresent())
                return warehouseTarget;
        }
        return safeShelterNear(world, new Location(world, village.centerX() + 0.5,
                        village.centerY(), village.centerZ() + 0.5),
                settings.building().safety().shelterSearchRadiusBlocks(), false);
    }

    private Optional<Location> safeShelterNear(World world,
                                               Location anchor,
                                               int radius) {
        return safeShelterNear(world, anchor, radius, false);
    }

    private Optional<Location> safeShelterNear(World world,
                                               Location anchor,
                                               int radius,
                                               boolean warehouseTarget) {
        // An anchor that is null or in another world gives no shelter.
        if (anchor == null || anchor.getWorld() == null || !anchor.getWorld().equals(world))
            return Optional.empty();
        Location safe = nearestSafeLocation(world, anchor.getBlockX(), anchor.getBlockY(),
                anchor.getBlockZ(), radius);
        if (safe == null)
            return Optional.empty();
        // The vertical gap is measured from the anchor. An anchor at y 64 and a spot at y 70 gives
        // 6.
        if (!VillagerSafetyRules.shelterTargetAllowed(
                warehouseTarget,
                settings.building().safety().warehouseAsShelterEnabled(),
                Math.abs(anchor.getBlockY() - safe.getBlockY()),
                settings.building().safety().maxShelterTargetVerticalDifferenceBlocks())) {
            return Optional.empty();
        }
        // A spot with a hostile inside the minimum distance is rejected, not moved.
        return shelterHostileNearby(safe,
                settings.building().safety().minimumHostileDistanceBlocks())
                ? Optional.empty() : Optional.of(safe);
    }

    /**
     * Returns null when the village world is unloaded or the villager is in another world. With no
     * hostile, it falls back to the village centre within at most 24 blocks.
     */
    private Location fleeTarget(VillageRecord village,
                                Villager villager) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null || villager.getLocation().getWorld() == null
                || !villager.getLocation().getWorld().equals(world)) {
            return null;
        }
        Entity hostile = nearestHostile(villager.getLocation(),
                settings.building().safety().hostileAlertRadiusBlocks())
                .orElse(null);
        if (hostile == null) {
            return nearestSafeLocation(world, village.centerX(), village.centerY(),
                    village.centerZ(), Math.min(24, village.radius()));
        }
        Vector away = villager.getLocation().toVector().subtract(hostile.getLocation().toVector());
        // A villager closer than 0.1 blocks to the hostile gives a near-zero vector, and
        // normalizing it would produce NaN. Forcing x to 1 gives it a direction.
        if (away.lengthSquared() < 0.01)
            away.setX(1.0);
        // The flee distance is at least 8 blocks. A minimum hostile distance of 5 gives 8, and one
        // of 12 gives 12.
        away.normalize().multiply(Math.max(8,
                settings.building().safety().minimumHostileDistanceBlocks()));
        Location target = villager.getLocation().clone().add(away);
        return nearestSafeLocation(world, target.getBlockX(), target.getBlockY(),
                target.getBlockZ(), 12);
    }

    private Optional<Entity> nearestHostile(Location location,
                                            int radius) {
        World world = location.getWorld();
        // A radius of zero or less turns off hostile detection.
        if (world == null || radius <= 0)
            return Optional.empty();
        // The search box is a cube, but the hostile returned is the nearest by straight-line
        // distance.
        return world.getNearbyEntities(location, radius, radius, radius).stream()
                .filter(this::configuredHostile)
                .min(Comparator.comparingDouble(entity -> distanceSquared(location,
                        entity.getLocation())));
    }

    private Set<BlockPos> closedWoodenDoorsNear(Location target,
                                                int radius) {
        if (!settings.building().safety().closeDoorsBehindVillagers()
                || target.getWorld() == null) {
            return Set.of();
        }
        World world = target.getWorld();
        Set<BlockPos> doors = new LinkedHashSet<>();
        // The cube scanned has (2r+1)² × 5 blocks. A radius of 3 checks 245 blocks.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = world.getBlockAt(target.getBlockX() + dx,
                            target.getBlockY() + dy, target.getBlockZ() + dz);
                    closedWoodenDoorBase(block).ifPresent(doors::add);
                }
        // Set.copyOf drops the LinkedHashSet's scan order, so callers must not rely on the order
        // of the returned doors.
        return Set.copyOf(doors);
    }

    private Optional<BlockPos> closedWoodenDoorBase(Block block) {
        if (!woodenDoorMaterial(block.getType())
                || !(block.getBlockData() instanceof Door door) || door.isOpen()) {
            return Optional.empty();
        }
        // A top half maps to the block below it, so both halves of one door give the same
        // position.
        Block base = door.getHalf() == Bisected.Half.TOP
                ? block.getRelative(BlockFace.DOWN) : block;
        return Optional.of(BlockPos.fromBlock(base));
    }

    private boolean woodenDoorMaterial(Material material) {
        // Trapdoors end in "_TRAPDOOR", not "_DOOR", so they never match. Iron doors and copper
        // doors are excluded.
        return material.name().endsWith("_DOOR")
                && material != Material.IRON_DOOR
                && !material.name().contains("COPPER");
    }

    private void scheduleDoorCloses(VillagerShelterAssignment assignment,
                                    long nowMillis) {
        if (!settings.building().safety().closeDoorsBehindVillagers())
            return;
        // One server tick is 50 ms.
        long closeAfter = nowMillis + settings.building().safety().doorCloseDelayTicks() * 50L;
        for (BlockPos position : assignment.closeableDoors())
            pendingDoorCloses.putIfAbsent(position, new DoorCloseTask(position, closeAfter));
    }

    private void tickDoorCloseTasks(long nowMillis) {
        for (DoorCloseTask task : new ArrayList<>(pendingDoorCloses.values())) {
            if (nowMillis < task.closeAfterMillis())
                continue;
            // The task is removed before the close is tried, so a door skipped for an occupied
            // doorway or an unloaded chunk is not retried.
            pendingDoorCloses.remove(task.position());
            closeDoorIfSafe(task.position());
        }
    }

    private void closeDoorIfSafe(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds negatives down,
        // e.g. x = -17 gives chunk -2. Checking the chunk first avoids loading it just to close a
        // door.
        if (world == null
                || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return;
        }
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (!woodenDoorMaterial(block.getType())
                || !(block.getBlockData() instanceof Door door)) {
            return;
        }
        if (!VillagerSafetyRules.shouldCloseDoor(
                settings.building().safety().closeDoorsBehindVillagers(), true,
                door.isOpen(), doorwayOccupied(block))) {
            return;
        }
        door.setOpen(false);
        block.setBlockData(door, true);
        // Each half of the door stores its own open state, so the upper half is closed separately.
        Block upper = block.getRelative(BlockFace.UP);
        if (upper.getBlockData() instanceof Door upperDoor
                && woodenDoorMaterial(upper.getType())) {
            upperDoor.setOpen(false);
            upper.setBlockData(upperDoor, true);
        }
    }

    private boolean doorwayOccupied(Block base) {
        // The box is 1.6 by 2.4 by 1.6 blocks, centred one block above the base, and covers both
        // door blocks. Only players and villagers block the close.
        Location center = base.getLocation().add(0.5, 1.0, 0.5);
        return base.getWorld().getNearbyEntities(center, 0.8, 1.2, 0.8).stream()
                .anyMatch(entity -> entity instanceof Player
                        || entity instanceof Villager);
    }

    private void clearShelter(Villager villager) {
        UUID villagerId = villager.getUniqueId();
        villagerShelters.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        markVillagerPanicking(villager, false);
    }

    private void markVillagerPanicking(Villager villager,
                                       boolean panicking) {
        // Setting these memories to null clears them rather than storing false.
        villager.setMemory(MemoryKey.IS_PANICKING,
                panicking ? Boolean.TRUE : null);
        villager.setMemory(MemoryKey.DANGER_DETECTED_RECENTLY,
                panicking ? Boolean.TRUE : null);
    }

    private VillageWorkerCensus workerCensus(VillageRecord village) {
        long now = System.currentTimeMillis();
        VillageWorkerCensus cached = censusCache.get(village.id());
        // Each census is reused until it is older than censusCacheMillis.
        if (cached != null
                && now - cached.createdMillis()
                <= settings.building().population().censusCacheMillis()) {
            return cached;
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            // An unloaded world still caches an empty census, recording the cause as a
            // "world-missing" exclusion.
            VillageWorkerCensus empty = new VillageWorkerCensus(village.id(),
                    now, 0, 0, 0, Map.of(), List.of(), Set.of(),
                    Map.of("world-missing", 1));
            censusCache.put(village.id(), empty);
            return empty;
        }
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        List<BuildProject> activeProjects = projects(village.id()).stream().toList();
        BuildProject focusedProject = focusedProject(activeProjects).orElse(null);
        boolean activeWorkWaiting = focusedProject != null
                && activeProjectStatus(focusedProject.status());
        // Scans may overlap. putIfAbsent keeps the first sighting, and the LinkedHashMap keeps
        // first-seen order.
        for (VillagePart part : workerScanParts(village, focusedProject)) {
            Location partCenter = new Location(world, part.centerX() + 0.5,
                    part.centerY(), part.centerZ() + 0.5);
            // The part radius is raised to at least the home leash radius.
            int partRadius = Math.max(part.radius(),
                    settings.building().workers().homeLeashRadiusBlocks());
            scanVillagers(world, partCenter, partRadius, part.verticalRadius(), now)
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // The whole village is scanned only when no part scan found anyone.
        if (scannedById.isEmpty()) {
            Location center = new Location(world, village.centerX() + 0.5,
                    village.centerY(), village.centerZ() + 0.5);
            int fallbackRadius = Math.max(settings.planning().maxVillageRadiusBlocks(),
                    settings.building().workers().homeLeashRadiusBlocks());
            scanVillagers(world, center, fallbackRadius, village.verticalRadius(), now)
                    .forEach(villager -> scannedById.put(villager.getUniqueId(), villager));
        }
        if (focusedProject != null) {
            projectCenter(focusedProject).ifPresent(focusedCenter ->
                    scanVillagers(world, focusedCenter,
                            settings.building().workers().homeLeashRadiusBlocks(),
                            village.verticalRadius(), now)
                            .forEach(villager -> scannedById.putIfAbsent(
                                    villager.getUniqueId(), villager)));
        }
        for (BuildProject project : data.projects().values()) {
            if (!project.villageId().equals(village.id())
                    || project.status() == ProjectStatus.CANCELLED
                    || !remoteProject(village, project)) {
                continue;
            }
            Optional<Location> projectCenter = projectCenter(project);
            if (projectCenter.isEmpty())
                continue;
            scanVillagers(world, projectCenter.orElseThrow(),
                    settings.building().workers().homeLeashRadiusBlocks(),
                    village.verticalRadius(), now)
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // Tracker entries survive while a villager holds any role, even if it was not scanned this
        // time.
        villagerMovementProgress.retainAll(activeMovementVillagerIds(scannedById.keySet()));
        scannedById.values().forEach(villager -> {
            if (shouldRescueUnsafeVillager(village, villager, now))
                rescueUnsafeWorker(villager, village);
        });
        List<Villager> scanned = List.copyOf(scannedById.values());
        int population = 0;
        int babies = 0;
        int adults = 0;
        List<Villager> reservable = new ArrayList<>();
        Map<UUID, Villager> villagers = new LinkedHashMap<>();
        // Villagers whose origin does not allow this village are left out of every count.
        // Residents outside every part and worksite are nudged home and not counted, unless a
        // passive-stall recovery is running.
        for (Villager villager : scanned) {
            reconcileLoadedWorkerLock(village.id(), villager);
            if (!originAllowsVillage(village.id(), villager))
                continue;
            villagers.put(villager.getUniqueId(), villager);
            boolean localResident = nearVillagePart(village.id(), villager.getLocation(), 0);
            boolean projectResident = !localResident
                    && nearKnownWorksite(village.id(), villager.getLocation(),
                    settings.building().workers().homeLeashRadiusBlocks());
            if ((localResident || projectResident)
                    && settings.building().workers().persistOriginVillage()) {
                villageMemory.tagVillagerOrigin(villager, village.id());
            }
            boolean recoveringPassiveStall = recoverPassiveOriginVillagerIfStuck(village, villager, now);
            if (!localResident && !projectResident) {
                if (recoveringPassiveStall)
                    continue;
                nudgeIdleOriginVillagerHome(village, villager, now);
                continue;
            }
            population++;
            recordPopulationSeen(village.id(), villager, now);
            if (villager.isAdult()) {
                adults++;
                // Only adults inside a village part can be reserved. Adults counted only through a
                // worksite still add to the population.
                if (localResident)
                    reservable.add(villager);
            } else {
                babies++;
            }
        }
        // Ties in distance are broken by UUID, so the same villagers are reserved on every scan.
        // The closest homeReserveVillagers residents are kept home.
        reservable.sort(Comparator
                .comparingDouble((Villager villager) -> distanceSquaredToVillagePart(village,
                        villager.getLocation()))
                .thenComparing(Entity::getUniqueId));
        Set<UUID> reserved = reservable.stream()
                .limit(settings.building().population().homeReserveVillagers())
                .map(Entity::getUniqueId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Integer> workerExclusions = new LinkedHashMap<>();
        List<Villager> candidates = new ArrayList<>();
        // Candidates are drawn from every scanned villager. Origin mismatches are counted as an
        // exclusion reason.
        for (Villager villager : scanned) {
            Optional<String> exclusion = growthWorkerExclusionReason(village,
                    activeWorkWaiting, reserved, population, now, villager);
            if (exclusion.isPresent()) {
                workerExclusions.merge(exclusion.orElseThrow(), 1, Integer::sum);
                continue;
            }
            candidates.add(villager);
        }
        candidates.sort(Comparator
                .comparingInt(this::workerPreference)
                .thenComparing(Entity::getUniqueId));
        // Map.copyOf and Set.copyOf do not keep the LinkedHashMap or LinkedHashSet order, so only
        // the candidates list keeps its sorted order in the cached census.
        VillageWorkerCensus census = new VillageWorkerCensus(village.id(), now,
                population, babies, adults, Map.copyOf(villagers), List.copyOf(candidates),
                Set.copyOf(reserved), Map.copyOf(workerExclusions));
        censusCache.put(village.id(), census);
        return census;
    }

    private Set<UUID> activeMovementVillagerIds(
            Collection<UUID> scannedVillagers) {
        Set<UUID> activeIds = new HashSet<>(scannedVillagers);
        activeIds.addAll(workers.keySet());
        activeIds.addAll(villagerShelters.keySet());
        activeIds.addAll(inventoryDepositVillagers.keySet());
        activeIds.addAll(resourceCollectors.keySet());
        return activeIds;
    }

    /**
     * The first matching reason wins, so the order of checks decides which reason is counted.
     * Current workers skip the reserved-home, sleeping, danger-cooldown, logistics and too-far
     * checks.
     */
    private Optional<String> growthWorkerExclusionReason(
            VillageRecord village,
            boolean activeWorkWaiting,
            Set<UUID> reserved,
            int loadedPopulation,
            long now,
            Villager villager) {
        UUID villagerId = villager.getUniqueId();
        if (!villager.isAdult())
            return Optional.of("child");
        if (!originAllowsVillage(village.id(), villager))
            return Optional.of("origin-mismatch");
        if (villagerShelters.containsKey(villagerId))
            return Optional.of("sheltering");
        // Reserved villagers stay home when no work is waiting or when the loaded population is
        // below bed capacity. Once work is waiting and beds are full, they may be picked.
        if (!workers.containsKey(villagerId) && reserved.contains(villagerId)
                && (!activeWorkWaiting || belowBedCapacity(village, loadedPopulation))) {
            return Optional.of("reserved-home");
        }
        if (!workers.containsKey(villagerId) && villager.isSleeping())
            return Optional.of("sleeping");
        if (!WorkerCandidateRules.passesFirstSeenGrace(activeWorkWaiting,
                workers.containsKey(villagerId), now,
                villagerFirstSeen.getOrDefault(villagerId, now),
                settings.building().population().newVillagerGraceMillis())) {
            return Optional.of("new-villager-grace");
        }
        if (!workers.containsKey(villagerId)
                && WorkerSafetyRules.cooldownActive(now,
                workerDangerCooldowns.get(villagerId))) {
            if (hostileNearby(villager.getLocation(),
                    settings.building().workers().hostileDetectionRadiusBlocks())) {
                return Optional.of("danger-cooldown");
            }
            // The cooldown is ended early once no hostile is in detection range.
            workerDangerCooldowns.remove(villagerId);
        }
        if (!workers.containsKey(villagerId)
                && resourceLogisticsPriority(village.id(), villager, now)) {
            return Optional.of("logistics-priority");
        }
        if (!nearVillagePart(village.id(), villager.getLocation(),
                settings.building().workers().homeLeashRadiusBlocks())
                && !nearActiveProject(village.id(), villager.getLocation(),
                settings.building().workers().homeLeashRadiusBlocks())
                && !nearKnownWorksite(village.id(), villager.getLocation(),
                settings.building().workers().homeLeashRadiusBlocks())
                && !assignedToActiveWorksite(village.id(), villagerId)
                && !workers.containsKey(villagerId)) {
            return Optional.of("too-far");
        }
        return Optional.empty();
    }

    /**
     * True means the villager should stay on logistics instead of building. A focused project that
     * is short of workers always wins.
     */
    private boolean resourceLogisticsPriority(
            String villageId,
            Villager villager,
            long nowMillis) {
        VillageGrowthSettings.Logistics logistics = settings.building().logistics();
        if (!logistics.resourceCollectionEnabled()
                || !settings.building().warehouse().storageEnabled()
                || !data.warehouses().containsKey(villageId)
                || !ResourceCollectionRules.logisticsCollectionEnabledForMode(
                        settings.resources().mode(),
                        logistics.collectWhenResourceModeInfinite())) {
            return false;
        }
        if (constructionNeedsWorkerPriority(villageId))
            return false;
        // A villager carrying enough cargo or inventory to deposit is judged by its deposit and
        // collector state alone.
        if (ResourceCollectionRules.shouldDepositCargoOrInventory(
                depositableInventoryItemCount(villageId, villager),
                resourceCargoAmount(villager.getUniqueId(), villageId),
                logistics.villagerInventoryDepositMinItems())) {
            return VillageGrowthRecoveryRules.logisticsPriorityBlocksBuilder(
                    inventoryDepositVillagers.containsKey(villager.getUniqueId()),
                    activeResourceCollector(villager.getUniqueId()));
        }
        Location location = villager.getLocation();
        World world = location.getWorld();
        // Unloaded chunks are not searched for items.
        if (world == null || !loadedChunk(location))
            return false;
        // The horizontal search is capped at 6 blocks. A setting of 10 gives 6, and 4 gives 4. The
        // vertical reach is fixed at 3.
        double radius = Math.min(6.0, logistics.resourceCollectionRadiusBlocks());
        return VillageGrowthRecoveryRules.logisticsPriorityBlocksBuilder(
                false,
                activeResourceCollector(villager.getUniqueId()))
                && world.getNearbyEntitiesByType(Item.class, location,
                        radius, 3.0, radius).stream()
                .anyMatch(item -> nearbyResourceItemCollectible(
                        villageId, item, nowMillis));
    }

    /**
     * True only when the focused project is active, has a role, and has fewer workers than that
     * role's roster limit. An unknown village gives false.
     */
    private boolean constructionNeedsWorkerPriority(
            String villageId) {
        VillageRecord village = villageMemory.village(villageId).orElse(null);
        if (village == null)
            return false;
        BuildProject focusedProject = focusedProject(
                projects(villageId).stream().toList()).orElse(null);
        if (focusedProject == null
                || !activeProjectStatus(focusedProject.status())) {
            return false;
        }
        WorkerRole role = roleForProject(village, focusedProject);
        return role != null
                && activeProjectWorkerCount(focusedProject.id())
                < projectRosterLimit(role);
    }

    private boolean nearbyResourceItemCollectible(
            String villageId,
            Item item,
            long nowMillis) {
        ItemStack stack = item.getItemStack();
        // A null stack has no resource group, so it never counts as storable.
        Optional<String> group = stack == null ? Optional.empty()
                : configuredResourceGroup(stack.getType());
        // Items still on a path cooldown are skipped.
        return !WorkerSafetyRules.cooldownActive(nowMillis,
                resourceCollectionPathCooldowns.get(item.getUniqueId()))
                && ResourceCollectionRules.itemCollectible(
                settings.building().logistics().resourceCollectionEnabled(),
                item.isValid(),
                item.isDead(),
                stack != null && isProtectedSupportItem(item.getLocation(),
                        stack.getType()),
                assignedResourceItemIds().contains(item.getUniqueId()),
                group.isPresent() && data.warehouses().containsKey(villageId),
                item.getTicksLived(), 0L);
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
                .limit(MAX_WORKER_SCAN_PARTS)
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

    private record BoatRoute(Location launch, Location landing) {
    }

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }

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
        if (cached != null && now - cached.createdMillis() <= HOSTILE_SCAN_CACHE_MILLIS) {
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

    private boolean withinProtectionRadius(Location entityLocation, Location protectedLocation, int radius, int verticalRadius) {
        return sameWorld(entityLocation, protectedLocation)
                && Math.abs(entityLocation.getY() - protectedLocation.getY()) <= verticalRadius
                && horizontalDistanceSquared(entityLocation, protectedLocation) <= (double) radius * radius;
    }

    private boolean protectedSpawnProtectionAreaNear(Location location, int radius, int verticalRadius) {
        return protectedVillagerNear(location, radius, verticalRadius)
                || protectedVillageSiteNear(location, radius, verticalRadius);
    }

    private boolean protectedVillageSiteNear(Location location, int radius, int verticalRadius) {
        World world = location.getWorld();
        // A radius or vertical radius of zero or less turns site protection off for this check.
        if (world == null || radius <= 0 || verticalRadius <= 0 || blockedWorld(world.getName())) {
            return false;
        }
        if (villageMemory.currentOrWorksiteVillage(location)
                .filter(currentVillage -> !paused(currentVillage.id()) && !currentVillage.paused())
                .isPresent()) {
            return true;
        }
        for (VillageRecord village : villageMemory.villages()) {
            if (!world.getName().equals(village.worldName()) || paused(village.id()) || village.paused()) {
                continue;
            }
            // Centers get 0.5 on x and z to sit in the middle of the block, while y keeps the
            // block's base height.
            Location center = new Location(world, village.centerX() + 0.5D, village.centerY(), village.centerZ() + 0.5D);
            // The village's own radii are widened by the requested radii. A village radius of 32
            // plus 16 protects out to 48.
            if (withinProtectionRadius(location, center, village.radius() + radius, village.verticalRadius() + verticalRadius)) {
                return true;
            }
            for (VillagePart part : villageMemory.villageParts(village.id())) {
                Location partCenter = new Location(world, part.centerX() + 0.5D, part.centerY(), part.centerZ() + 0.5D);
                if (withinProtectionRadius(location, partCenter, part.radius() + radius, part.verticalRadius() + verticalRadius)) {
                    return true;
                }
            }
        }
        // Build centers of active projects use only the requested radii, with no project size
        // added.
        return data.projects().values().stream()
                .filter(project -> buildableProjectStatus(project.status()))
                .filter(project -> !paused(project.villageId()))
                .map(this::projectCenter)
                .flatMap(Optional::stream)
                .anyMatch(buildCenter -> withinProtectionRadius(location, buildCenter, radius, verticalRadius));
    }

    private boolean protectedVillagerNear(Location location, int radius, int verticalRadius) {
        World world = location.getWorld();
        if (world == null || radius <= 0 || verticalRadius <= 0) {
            return false;
        }
        return world.getNearbyEntities(location, radius, verticalRadius, radius).stream()
                .anyMatch(entity -> entity instanceof Villager villager && entity.isValid() && !entity.isDead()
                        && protectedVillageVillager(villager));
    }

    private boolean protectedVillageVillager(Villager villager) {
        return protectedVillageFor(villager).isPresent();
    }

    /**
     * The village a villager came from wins over the village at its current location, as long as
     * neither is paused.
     */
    private Optional<VillageRecord> protectedVillageFor(Villager villager) {
        Optional<String> origin = villageMemory.villagerOrigin(villager);
        Optional<VillageRecord> originVillage = origin.flatMap(villageMemory::village)
                .filter(village -> !paused(village.id()) && !village.paused());
        if (originVillage.isPresent()) {
            return originVillage;
        }
        return villageMemory.currentOrWorksiteVillage(villager.getLocation())
                .filter(village -> !paused(village.id()) && !village.paused());
    }

    private Entity attackingEntity(Entity damager) {
        // A projectile counts as its shooter. When the shooter is not an entity, the projectile
        // itself is returned.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private boolean hostileVillagerThreat(Entity entity) {
        return entity instanceof Enemy
                || entity instanceof Raider
                || entity instanceof Enderman
                || settings.building().workers().extraHostileEntityTypes().contains(entity.getType());
    }

    private void rescueProtectedVillager(VillageRecord village, Villager villager, String reason) {
        // Damage state is cleared and the rescue is counted even when moving the worker fails. The
        // event is then recorded as "rescue-failed".
        boolean rescued = rescueUnsafeWorker(villager, village);
        clearVillagerDamageState(villager);
        populationRescueCounts.merge(village.id(), 1, Integer::sum);
        recordPopulationEvent(village.id(),
                rescued ? "rescue" : "rescue-failed",
                shortUuid(villager.getUniqueId()) + " reason=" + reason + " at " + formatLocation(villager.getLocation()));
    }

    private void clearVillagerDamageState(Villager villager) {
        villager.setFallDistance(0.0F);
        villager.setFireTicks(0);
        villager.setFreezeTicks(0);
        villager.setRemainingAir(villager.getMaximumAir());
    }

    private boolean recordScaffoldRouteFailure(String villageId, String projectId, BlockPos target, Location workLocation, int failures) {
        Block block = workLocation.getBlock();
        if (!isOwnedSupport(block)) {
            return false;
        }
        String key = scaffoldFailureKey(villageId, projectId, target, block.getWorld().getName(), block.getX(), block.getZ());
        // Math::max keeps the highest failure count reported for this column rather than adding
        // them up. Reports of 2 and then 3 give 3, not 5.
        int totalFailures = scaffoldRouteFailures.merge(key, failures, Math::max);
        if (!WorkerSafetyRules.rejectColumn(totalFailures, settings.building().scaffolding().maxRouteFailuresBeforeColumnReject())) {
            return false;
        }
        // A rejected column stays blocked for the worker danger cooldown, but never for less than
        // 60 seconds.
        rejectedScaffoldColumns.put(key, System.currentTimeMillis()
                + Math.max(60_000L, settings.building().workers().dangerCooldownMillis()));
        // The failure count is cleared on rejection, so after the cooldown the column starts again
        // from zero.
        scaffoldRouteFailures.remove(key);
        removeScaffoldColumn(villageId, projectId, block.getWorld().getName(), block.getX(), block.getZ());
        return true;
    }

    private boolean scaffoldColumnRejected(String villageId, String projectId, BlockPos target, String worldName, int x, int z) {
        // The lookup may return null for a column that was never rejected. cooldownActive receives
        // that value directly.
        return WorkerSafetyRules.cooldownActive(System.currentTimeMillis(),
                rejectedScaffoldColumns.get(scaffoldFailureKey(villageId, projectId, target, worldName, x, z)));
    }

    /**
     * The key includes the build target, so one column can be rejected for one target and still be
     * used for another. Example: "v|p|world:10:64:-3|world:11:-2".
     */
    private String scaffoldFailureKey(String villageId, String projectId, BlockPos target, String worldName, int x, int z) {
        return villageId + "|" + projectId + "|" + target.worldName() + ":" + target.x() + ":" + target.y() + ":" + target.z()
                + "|" + worldName + ":" + x + ":" + z;
    }

    private void removeScaffoldColumn(String villageId, String projectId, String worldName, int x, int z) {
        // Matching positions are collected into a list first, so supports are removed after the
        // stream over temporarySupports has finished.
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(villageId))
                .filter(support -> support.projectId().equals(projectId))
                .filter(support -> support.position().worldName().equals(worldName))
                .filter(support -> support.position().x() == x && support.position().z() == z)
                .map(TemporaryGrowthSupport::position)
                .toList();
        remove.forEach(position -> removeTemporarySupport(position));
    }

    /**
     * Places a build step and records the matching growth data.
     */
    private boolean placeStep(String villageId, String projectId, BuildStep step) {
        if (!consumeResource(villageId, step.materialGroup())) {
            // The resource is taken before any world check, so every later failure path must
            // refund it. Otherwise a skipped step would still use up stock.
            return false;
        }
        World world = Bukkit.getWorld(step.position().worldName());
        if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
            refundResource(villageId, step.materialGroup());
            return false;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        if (!canPlaceStep(step)) {
            refundResource(villageId, step.materialGroup());
            return false;
        }
        // The previous state is captured before the paired half is cleared or the block is
        // replaced. The placed-block record stores it as the state this position had before
        // growth.
        String previousBlockData = block.getBlockData().getAsString();
        Material previousMaterial = block.getType();
        try {
            // Block data is parsed before the world is touched. A bad string throws here, into the
            // catch below, while the block and its paired half are still unchanged.
            BlockData blockData = Bukkit.createBlockData(RememberedBlockDataMatcher.normalizedForStorage(step.blockData()));
            // This must run before setBlockData. It reads the block's current data to find the
            // other half of a two-block plant, and that data is gone once the new block is set.
            clearPairedSoftNaturalPlantHalf(block, previousMaterial);
            block.setBlockData(blockData, true);
            data.placedBlocks().put(step.position(), new GrowthPlacedBlock(projectId, villageId, step.position(),
                    previousBlockData, blockData.getAsString(), step.materialKey(), System.currentTimeMillis()));
            // A permanent block now occupies this position, so any temporary support recorded here
            // is dropped from the support map.
            data.temporarySupports().remove(step.position());
            reconcileWindowConnectionsAndNeighbors(block);
            refreshNeighborPhysics(block);
            playPlacementFeedback(world, block, previousMaterial, blockData.getMaterial());
            clearTargetBlocker(step.position());
            dirty = true;
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING, "Invalid VillageGrowth block data for " + step.position() + ".", exception);
            refundResource(villageId, step.materialGroup());
            return false;
        }
    }

    private void clearPairedSoftNaturalPlantHalf(Block block, Material previousMaterial) {
        if (!GrowthPlacementRules.softNaturalBuildObstruction(previousMaterial)
                || !(block.getBlockData() instanceof Bisected bisected)) {
            return;
        }
        BlockFace pairedFace = GrowthPlacementRules.pairedBisectedFace(bisected.getHalf());
        int pairedY = block.getY() + pairedFace.getModY();
        // This skips the paired half when it would fall below the minimum height or at or above
        // the maximum height of the world.
        if (pairedY < block.getWorld().getMinHeight() || pairedY >= block.getWorld().getMaxHeight()) {
            return;
        }
        Block paired = block.getRelative(pairedFace);
        if (paired.getBlockData() instanceof Bisected pairedBisected
                && GrowthPlacementRules.pairedSoftNaturalBisectedHalf(previousMaterial, paired.getType(),
                bisected.getHalf(), pairedBisected.getHalf())) {
            // Physics is off, so clearing the other half applies no block updates around the plant
            // that is about to be replaced.
            paired.setType(Material.AIR, false);
        }
    }

    /**
     * Replacing a non-air block with air counts as clearing. Placing air over air plays no
     * feedback, because neither check passes.
     */
    private void playPlacementFeedback(World world, Block block, Material previousMaterial, Material targetMaterial) {
        if (shouldPlayClearFeedback(previousMaterial, targetMaterial)) {
            if (settings.building().particles()) {
                world.spawnParticle(Particle.POOF, block.getLocation().add(0.5D, 0.5D, 0.5D), 3);
            }
            if (settings.building().sounds()) {
                world.playSound(block.getLocation(), Sound.BLOCK_GRASS_BREAK, 0.35F, 1.4F);
            }
            return;
        }
        if (!shouldPlayPlaceFeedback(targetMaterial)) {
            return;
        }
        if (settings.building().particles()) {
            world.spawnParticle(Particle.HAPPY_VILLAGER, block.getLocation().add(0.5D, 0.7D, 0.5D), 3);
        }
        if (settings.building().sounds()) {
            world.playSound(block.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.6F, 1.2F);
        }
    }

    static boolean shouldPlayClearFeedback(Material previousMaterial, Material targetMaterial) {
        return airMaterial(targetMaterial) && !airMaterial(previousMaterial);
    }

    static boolean shouldPlayPlaceFeedback(Material targetMaterial) {
        return !airMaterial(targetMaterial);
    }

    /**
     * All three air variants count as empty, so replacing cave or void air is not treated as
     * clearing.
     */
    private static boolean airMaterial(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }

    /**
     * Advances a project's placement cursor and updates runtime indexes.
     */
    private void advanceProject(BuildProject project, BuildStep step) {
        int nextCursor = GrowthStepRules.nextCursorAfterStep(project.steps(), project.cursor(), step);
        BuildProject advanced = project.withCursor(nextCursor, System.currentTimeMillis());
        data.projects().put(project.id(), advanced);
        // The step is marked in the index before the completion check, so that check already sees
        // this step as placed.
        ProjectRuntimeIndex index = runtimeIndex(advanced);
        index.markPlaced(step);
        completeProjectIfReady(advanced, index);
        dirty = true;
    }

    private boolean completeProjectIfReady(BuildProject project) {
        return completeProjectIfReady(project, runtimeIndex(project));
    }

    private boolean completeProjectIfReady(BuildProject project, ProjectRuntimeIndex index) {
        if (!projectComplete(project, index)) {
            return false;
        }
        // The completed status is stored and the runtime index dropped before cleanup. The event
        // fires last, once data, memory and rosters reflect completion.
        BuildProject completed = project.withStatus(ProjectStatus.COMPLETED, System.currentTimeMillis());
        data.projects().put(project.id(), completed);
        invalidateProjectRuntime(project.id());
        registerProjectVillagePart(completed, true);
        rememberCompletedTemplateProject(completed);
        cleanupTemporarySupports(project.villageId(), Set.of());
        releaseProjectRoster(project.id());
        clearWorkerAssignmentDiagnostic(project.villageId(), project.id());
        clearPlanningBlocker(project.villageId());
        plugin.getServer().getPluginManager().callEvent(new VillageGrowthProjectCompletedEvent(project.id(), project.villageId(), project.reason()));
        dirty = true;
        return true;
    }

    private boolean projectComplete(BuildProject project, ProjectRuntimeIndex index) {
        // Only a bounded batch of steps is checked per call, so a large project is scanned across
        // several cycles. The first step that does not match ends the scan of this batch.
        ProjectRuntimeIndex.CompletionBatch batch = index.nextCompletionBatch(
                settings.building().performance().retargetCandidateScanPerCycle());
        boolean sawWork = false;
        for (BuildStep step : batch.steps()) {
            if (placementState(step) != PlacementState.MATCHING) {
                sawWork = true;
                break;
            }
        }
        return index.recordCompletionBatch(sawWork, batch.completedPass());
    }

    /**
     * Stores completed project blocks in VillageMemory and warehouse metadata.
     */
    private void rememberCompletedTemplateProject(BuildProject project) {
        GrowthTemplate template = data.templates().get(project.templateId());
        long now = System.currentTimeMillis();
        List<RememberedBlock> remembered = CompletedProjectMemoryRules.rememberedBlocks(project, now);
        int added = villageMemory.rememberExternalBlocks(project.villageId(),
                CompletedProjectMemoryRules.source(template), remembered);
        if (added > 0) {
            plugin.getLogger().fine("Registered " + added + " completed project block(s) with VillageMemory for " + project.id() + ".");
        }
        // A warehouse is recorded only when the template is known, since container positions come
        // from the template's blocks.
        if (template != null && (project.reason() == BuildReason.WAREHOUSE
                || template.id().equals(settings.building().warehouse().templateId()))) {
            recordWarehouse(project, template);
        }
    }

    /**
     * Registers completed projects and orphaned placed blocks that are still
     * missing from VillageMemory.
     */
    private void rememberKnownCompletedProjects() {
        long now = System.currentTimeMillis();
        int registeredProjects = 0;
        int registeredBlocks = 0;
        for (BuildProject project : data.projects().values()) {
            if (project.status() != ProjectStatus.COMPLETED) {
                continue;
            }
            GrowthTemplate template = data.templates().get(project.templateId());
            List<RememberedBlock> missing = CompletedProjectMemoryRules.missingRememberedBlocks(
                    project, now, villageMemory.rememberedBlocks(project.villageId()));
            if (missing.isEmpty()) {
                continue;
            }
            int added = villageMemory.rememberExternalBlocks(project.villageId(), CompletedProjectMemoryRules.source(template), missing);
            if (added > 0) {
                registeredProjects++;
                registeredBlocks += added;
            }
        }
        // Placed blocks whose project no longer exists are grouped by project and village.
        // LinkedHashMap keeps them in the order they were first seen.
        Map<OrphanPlacedProjectKey, List<RememberedBlock>> orphanBlocks = new LinkedHashMap<>();
        for (GrowthPlacedBlock placedBlock : data.placedBlocks().values()) {
            if (data.projects().containsKey(placedBlock.projectId())) {
                continue;
            }
            Optional<Material> material = MaterialKeys.material(placedBlock.materialKey());
            // A placed block whose material key does not resolve to a Material is skipped.
            if (material.isEmpty()) {
                continue;
            }
            CompletedProjectMemoryRules.rememberedPlacedBlock(placedBlock, groupResolver.group(material.orElseThrow()), now)
                    .ifPresent(block -> orphanBlocks.computeIfAbsent(
                            new OrphanPlacedProjectKey(placedBlock.projectId(), placedBlock.villageId()),
                            ignored -> new ArrayList<>()).add(block));
        }
        for (Map.Entry<OrphanPlacedProjectKey, List<RememberedBlock>> entry : orphanBlocks.entrySet()) {
            // Orphan groups with fewer than 64 blocks are not registered.
            if (entry.getValue().size() < ORPHAN_PROJECT_MEMORY_MIN_BLOCKS) {
                continue;
            }
            Map<BlockPos, RememberedBlock> existing = villageMemory.rememberedBlocks(entry.getKey().villageId());
            // Only positions VillageMemory does not already hold are sent. A group that is fully
            // known is skipped.
            List<RememberedBlock> missing = entry.getValue().stream()
                    .filter(block -> !existing.containsKey(block.position()))
                    .toList();
            if (missing.isEmpty()) {
                continue;
            }
            int added = villageMemory.rememberExternalBlocks(entry.getKey().villageId(),
                    orphanPlacedProjectSource(entry.getKey().projectId()), missing);
            if (added > 0) {
                // Each orphan group that adds blocks counts as one project in the summary log.
                registeredProjects++;
                registeredBlocks += added;
            }
        }
        if (registeredBlocks > 0) {
            plugin.getLogger().info("Registered " + registeredBlocks + " completed VillageGrowth project block(s) with VillageMemory across " + registeredProjects + " project(s).");
        }
    }

    private String orphanPlacedProjectSource(String projectId) {
        // The warehouse check comes first, so an id containing both markers is tagged
        // "growth-custom".
        if (projectId.contains("-warehouse-")) {
            return "growth-custom";
        }
        if (projectId.contains("-need-beds-") || projectId.contains("-missing-profession-")) {
            return "growth-generated";
        }
        return "growth-placed-blocks";
    }

    /**
     * Re-tags known warehouse containers and detects missing warehouse records
     * for each village.
     */
    private void reconcileWarehouseRecords() {
        // When warehouses are disabled, or at most zero are allowed per village, no containers are
        // tagged and no records are detected.
        if (!settings.building().warehouse().enabled() || settings.building().warehouse().maxPerVillage() <= 0) {
            return;
        }
        // The loop runs over a copy of the values, so changes to the warehouses map while
        // containers are tagged do not affect it.
        for (VillageWarehouse warehouse : new ArrayList<>(data.warehouses().values())) {
            tagWarehouseContainers(warehouse);
        }
        for (VillageRecord village : villageMemory.villages()) {
            reconcileWarehouseRecord(village);
        }
    }

    private void reconcileWarehouseRecord(VillageRecord village) {
        if (data.warehouses().containsKey(village.id())) {
            return;
        }
        // A completed warehouse project takes precedence. Detection from remembered blocks runs
        // only when no usable project exists.
        completedWarehouseProject(village.id())
                .or(() -> rememberedWarehouse(village))
                .ifPresent(warehouse -> {
                    data.warehouses().put(village.id(), warehouse);
                    invalidateWarehouseResourceCache(village.id());
                    tagWarehouseContainers(warehouse);
                    dirty = true;
                    plugin.getLogger().info("Detected existing warehouse for " + village.id()
                            + " at " + warehouse.worldName()
                            + " " + warehouse.originX() + "," + warehouse.originY() + "," + warehouse.originZ() + ".");
                });
    }

    private Optional<VillageWarehouse> completedWarehouseProject(String villageId) {
        return data.projects().values().stream()
                .filter(project -> project.villageId().equals(villageId))
                .filter(project -> project.status() == ProjectStatus.COMPLETED)
                .filter(project -> project.reason() == BuildReason.WAREHOUSE
                        || project.templateId().equals(settings.building().warehouse().templateId()))
                .sorted(Comparator.comparingLong(BuildProject::updatedMillis).reversed())
                .map(project -> {
                    GrowthTemplate template = data.templates().get(project.templateId());
                    return template == null ? null : warehouseForProject(project, template);
                })
                .filter(Objects::nonNull)
                .findFirst();
    }

    private Optional<VillageWarehouse> rememberedWarehouse(VillageRecord village) {
        return customTemplate(settings.building().warehouse().templateId())
                .flatMap(template -> WarehouseStructureRules.detect(
                                village.id(),
                                village.worldName(),
                                villageMemory.rememberedBlocks(village.id()),
                                template)
                        .map(detected -> new VillageWarehouse(
                                village.id(),
                                template.id(),
                                village.worldName(),
                                detected.originX(),
                                detected.originY(),
                                detected.originZ(),
                                detected.rotation(),
                                detected.containers(),
                                System.currentTimeMillis())));
    }

    private void recordWarehouse(BuildProject project, GrowthTemplate template) {
        VillageWarehouse warehouse = warehouseForProject(project, template);
        data.warehouses().put(project.villageId(), warehouse);
        invalidateWarehouseResourceCache(project.villageId());
        tagWarehouseContainers(warehouse);
        dirty = true;
    }

    private VillageWarehouse warehouseForProject(BuildProject project, GrowthTemplate template) {
        List<BlockPos> containers = new ArrayList<>();
        for (TemplateBlock block : template.blocks()) {
            if (!warehouseContainerMaterial(block.material())) {
                continue;
            }
            // The right half of a double chest is skipped, so each double chest is listed once.
            if (block.blockData().contains("type=right")) {
                continue;
            }
            // x and z are rotated within the template's footprint before the origin is added.
            // Template y is only offset by the origin y.
            int x = project.originX() + project.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int z = project.originZ() + project.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            containers.add(new BlockPos(project.worldName(), x, project.originY() + block.y(), z));
        }
        VillageWarehouse warehouse = new VillageWarehouse(
                project.villageId(),
                template.id(),
                project.worldName(),
                project.originX(),
                project.originY(),
                project.originZ(),
                project.rotation(),
                containers,
                System.currentTimeMillis());
        return warehouse;
    }

    private void tagWarehouseContainers(VillageWarehouse warehouse) {
        for (BlockPos position : warehouse.containers()) {
            World world = Bukkit.getWorld(position.worldName());
            // Containers in missing worlds or unloaded chunks are skipped rather than loaded.
            if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            ensureWarehouseContainerRegistered(warehouse, block);
        }
    }

    /**
     * Applies the barrel/chest conversion settings, tags the container with this warehouse's
     * village and template, then re-checks the tag. Returns false for non-container blocks or when
     * the tag is not accepted.
     */
    private boolean ensureWarehouseContainerRegistered(VillageWarehouse warehouse, Block block) {
        if (!warehouseContainerMaterial(block.getType()) || !(block.getState() instanceof Container container)) return false;
        boolean convertedBarrel = false;
        if (WarehouseContainerRules.shouldConvertOwnedBarrelToChest(
                settings.building().warehouse().convertOwnedBarrelsToChests(), true, block.getType())) {
            convertOwnedBarrelToChest(block, container);
            convertedBarrel = true;
        }
        // Skipped when this call just made a chest, so a converted barrel is never turned straight
        // back into a barrel. Emptiness is read from the pre-conversion snapshot.
        if (!convertedBarrel && WarehouseContainerRules.shouldConvertEmptyOwnedChestToBarrel(
                settings.building().warehouse().convertEmptyOwnedChestsToBarrels(),
                true, container.getInventory().isEmpty(), block.getType())) {
            block.setType(Material.BARREL, false);
        }
        // Re-read the state after a possible conversion; the earlier Container snapshot still
        // describes the old block type.
        if (!(block.getState() instanceof TileState tileState) || !(tileState instanceof Container)) {
            return false;
        }
        String taggedVillage = tileState.getPersistentDataContainer()
                .get(warehouseVillageKey, PersistentDataType.STRING);
        // The tags are written only when the village tag differs, so a block already tagged for
        // this village is not updated again. The template id is always written together with the
        // village id.
        if (!warehouse.villageId().equals(taggedVillage)) {
            tileState.getPersistentDataContainer().set(
                    warehouseVillageKey, PersistentDataType.STRING, warehouse.villageId());
            tileState.getPersistentDataContainer().set(
                    warehouseTemplateKey, PersistentDataType.STRING, warehouse.templateId());
            tileState.update(false, false);
        }
        return warehouseContainerTagged(block, warehouse.villageId());
    }

    private void convertOwnedBarrelToChest(Block block, Container barrel) {
        // Copy the stacks before the type change, because the barrel's block entity and inventory
        // are replaced once the block becomes a chest. Each stack is cloned so the new chest holds
        // its own items rather than the old snapshot's; empty slots stay null.
        ItemStack[] contents = barrel.getInventory().getContents();
        ItemStack[] copied =
                new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            copied[index] = contents[index] == null ? null : contents[index].clone();
        }
        // Physics is off so neighbours do not react to the swap. Barrel and single chest both have
        // 27 slots, so the copied array fits setContents.
        block.setType(Material.CHEST, false);
        if (block.getState() instanceof Container chest) {
            chest.getInventory().setContents(copied);
            chest.update(false, false);
        }
    }

    private boolean warehouseContainerTagged(Block block, String villageId) {
        if (!(block.getState() instanceof TileState tileState) || !(tileState instanceof Container)) {
            return false;
        }
        String taggedVillage = tileState.getPersistentDataContainer().get(warehouseVillageKey, PersistentDataType.STRING);
        return WarehouseContainerRules.acceptsContainer(settings.building().warehouse().storageEnabled(),
                warehouseContainerMaterial(block.getType()),
                taggedVillage != null,
                taggedVillage,
                villageId);
    }

    /**
     * Supports still serving a step of an active project in this village are kept; the rest may be
     * removed.
     */
    private void cleanupCompletedProjects(String villageId) {
        Set<BlockPos> activeTargets = data.projects().values().stream().filter(project -> project.villageId().equals(villageId)).filter(project -> activeProjectStatus(project.status())).flatMap(project -> project.steps().stream().map(BuildStep::position)).collect(Collectors.toSet());
        cleanupTemporarySupports(villageId, activeTargets);
    }

    /**
     * Priority: scaffold route, then an approach point on the site, then a standable neighbour,
     * then the block centre as a last resort. All results except scaffold routes use the WORK
     * phase.
     */
    private WorkTarget workTarget(VillageRecord village, BuildProject project, BuildStep step, Villager villager) {
        ScaffoldRoutePlanner.Bounds actionBounds = projectActionBounds(project, step.position());
        if (settings.building().scaffolding().enabled() && needsScaffoldRoute(step.position(), villager)) {
            Location scaffold = ensureTemporaryScaffold(village, project, step.position());
            if (scaffold != null) {
                return scaffoldWorkTarget(scaffold, step.position(), villager);
            }
        }
        Location siteApproach = siteApproachLocation(actionBounds, villager,
                settings.building().workers().siteActionBufferBlocks());
        if (siteApproach != null) {
            return new WorkTarget(siteApproach, ScaffoldRoutePhase.WORK);
        }
        Location standable = nearbyStandableLocation(step.position());
        if (standable != null) {
            return new WorkTarget(standable, ScaffoldRoutePhase.WORK);
        }
        return new WorkTarget(blockCenter(step.position()), ScaffoldRoutePhase.WORK);
    }

    /**
     * Counts as on scaffold if the foot block or the block under it is scaffold material. With Y
     * 70 and reach 4, targets up to Y 74 qualify.
     */
    private boolean workerOnScaffoldNearTarget(Villager villager, BlockPos target) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null || !world.getName().equals(target.worldName())) {
            return false;
        }
        Block foot = world.getBlockAt(location);
        Material scaffold = settings.building().scaffolding().material();
        if (foot.getType() != scaffold && foot.getRelative(BlockFace.DOWN).getType() != scaffold) {
            return false;
        }
        return location.getY() + settings.building().workers().reachDistanceBlocks() >= target.y();
    }

    private boolean buildWorkerInSiteActionRange(BuildProject project, BuildStep step, Villager villager) {
        return workerSafeForSiteAction(villager)
                && SiteActionBounds.containsHorizontal(
                projectActionBounds(project, step.position()), villager.getLocation(),
                settings.building().workers().siteActionBufferBlocks());
    }

    private boolean workerSafeForSiteAction(Villager villager) {
        return villager.isValid() && !villager.isDead() && !villager.isSleeping()
                && villager.getLocation().getWorld() != null
                && !unsafeEntityLocation(villager.getLocation());
    }

    /**
     * Without project bounds, the action area is the single target block.
     */
    private ScaffoldRoutePlanner.Bounds projectActionBounds(BuildProject project, BlockPos target) {
        return projectScaffoldBounds(project).orElseGet(() -> ScaffoldRoutePlanner.bounds(
                target.worldName(), target.x(), target.y(), target.z(),
                target.x(), target.y(), target.z()));
    }

    /**
     * Returns null when the villager is already inside the buffered bounds on safe ground, so the
     * caller falls through to its next option. The search is centred on the villager's Y when it
     * is in the same world, otherwise on the bounds' minimum Y.
     */
    private Location siteApproachLocation(ScaffoldRoutePlanner.Bounds bounds, Villager villager,
                                          int bufferBlocks) {
        Location current = villager.getLocation();
        if (SiteActionBounds.containsHorizontal(bounds, current, bufferBlocks)
                && !unsafeEntityLocation(current)) {
            return null;
        }
        World world = Bukkit.getWorld(bounds.worldName());
        if (world == null) {
            return null;
        }
        SiteActionBounds.HorizontalPoint point = SiteActionBounds.nearestHorizontalPoint(
                bounds, current.getBlockX(), current.getBlockZ(), bufferBlocks);
        int centerY = current.getWorld() != null && current.getWorld().equals(world)
                ? current.getBlockY() : bounds.minY();
        return nearestSafeSiteLocation(world, bounds, point.x(), centerY, point.z(),
                bufferBlocks, 8);
    }

    /**
     * Searches dy -4..3 over a square of the given radius around the centre. Columns outside the
     * buffered site or in unloaded chunks are skipped, so the scan never loads chunks. The closest
     * spot by squared distance wins, and the first found wins a tie. Radius 8 checks 17 × 17 × 8 =
     * 2312 blocks.
     */
    private Location nearestSafeSiteLocation(World world, ScaffoldRoutePlanner.Bounds bounds,
                                             int centerX, int centerY, int centerZ,
                                             int bufferBlocks, int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!SiteActionBounds.containsHorizontal(
                            bounds, world.getName(), x, z, bufferBlocks)
                            || !world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) {
                        continue;
                    }
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0.0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Phases in order: reach the column base, climb to the top, step onto a standable spot within
     * reach of the top, otherwise work from the top. 0.25 and 0.5 are tolerances on the villager's
     * Y.
     */
    private WorkTarget scaffoldWorkTarget(Location scaffoldTop, BlockPos target, Villager villager) {
        World world = scaffoldTop.getWorld();
        if (world == null) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
        }
        int scaffoldX = scaffoldTop.getBlockX();
        int scaffoldZ = scaffoldTop.getBlockZ();
        int baseY = scaffoldBaseY(world, scaffoldX, scaffoldTop.getBlockY(), scaffoldZ);
        Location base = new Location(world, scaffoldX + 0.5, baseY + 0.1, scaffoldZ + 0.5);
        boolean insideColumn = villager.getLocation().getBlockX() == scaffoldX
                && villager.getLocation().getBlockZ() == scaffoldZ;
        if (!insideColumn || villager.getLocation().getY() < baseY - 0.25) {
            return new WorkTarget(base, ScaffoldRoutePhase.APPROACH_BASE);
        }
        if (villager.getLocation().getY() + 0.5 < scaffoldTop.getY()) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.CLIMB_COLUMN);
        }
        Location roofEntry = nearbyStandableLocation(target);
        if (roofEntry != null && scaffoldTop.distanceSquared(roofEntry)
                <= settings.building().workers().reachDistanceSquared()) {
            return new WorkTarget(roofEntry, ScaffoldRoutePhase.ENTER_ROOF);
        }
        return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
    }

    /**
     * Walks down while the block below is scaffold material, stopping at the world minimum height.
     * Returns the lowest scaffold Y, or topY when nothing is below.
     */
    private int scaffoldBaseY(World world, int x, int topY, int z) {
        Material scaffold = settings.building().scaffolding().material();
        int y = topY;
        while (y > world.getMinHeight() && world.getBlockAt(x, y - 1, z).getType() == scaffold) {
            y--;
        }
        return y;
    }

    /**
     * Lower levels are tried first, then orthogonal before diagonal neighbours; the first match is
     * returned, not the nearest.
     */
    private Location nearbyStandableLocation(BlockPos target) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) {
            return null;
        }
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int dy = -2; dy <= 1; dy++) {
            for (int[] offset : offsets) {
                Block foot = world.getBlockAt(target.x() + offset[0], target.y() + dy, target.z() + offset[1]);
                if (safeStandable(foot)) {
                    return foot.getLocation().add(0.5, 0.0, 0.5);
                }
            }
        }
        return null;
    }

    /**
     * Scaffold material counts as support even where it is not solid.
     */
    private boolean standable(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        return foot.isPassable()
                && head.isPassable()
                && (below.getType().isSolid() || below.getType() == settings.building().scaffolding().material());
    }

    /**
     * The water check applies only when avoidWaterRoutes is set; the drop check always applies.
     */
    private boolean safeStandable(Block foot) {
        return standable(foot)
                && (!settings.building().workers().avoidWaterRoutes()
                || !unsafeWaterStand(foot))
                && !unsafeDropNearby(foot);
    }

    private boolean unsafeWaterStand(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        if (unsafeWaterBlock(foot) || unsafeWaterBlock(head) || unsafeWaterBlock(below)) {
            return true;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(foot.getRelative(face)) || unsafeWaterBlock(below.getRelative(face))) {
                return true;
            }
        }
        return false;
    }

    private boolean unsafeWorkLocation(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return true;
        }
        Block foot = world.getBlockAt(location);
        return !safeStandable(foot);
    }

    /**
     * Unlike safeStandable, this has no drop check, so a worker standing near an edge is not
     * counted as unsafe. A location without a world is always unsafe.
     */
    private boolean unsafeEntityLocation(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return true;
        }
        Block foot = world.getBlockAt(location);
        return !standable(foot)
                || (settings.building().workers().avoidWaterRoutes() && unsafeWaterStand(foot));
    }

    private boolean rescueUnsafeWorker(Villager villager) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(),
                location.getBlockZ(), 16);
        if (safe == null) {
            return false;
        }
        // Pathfinding is stopped so the old path does not pull the villager back. Fall distance is
        // reset so the teleport does not carry pending fall damage.
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0.0F);
        return true;
    }

    /**
     * Falls back to a search around the village centre, with the radius capped at 24.
     */
    private boolean rescueUnsafeWorker(Villager villager, VillageRecord village) {
        if (rescueUnsafeWorker(villager)) {
            return true;
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return false;
        }
        Location safe = nearestSafeLocation(world, village.centerX(), village.centerY(),
                village.centerZ(), Math.min(24, village.radius()));
        if (safe == null) {
            return false;
        }
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0.0F);
        return true;
    }

    /**
     * Same scan as nearestSafeSiteLocation but without the site bounds filter. Radius 16 checks 33
     * × 33 × 8 = 8712 blocks.
     */
    private Location nearestSafeLocation(World world, int centerX, int centerY, int centerZ,
                                         int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) {
                        continue;
                    }
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0.0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private boolean unsafeScaffoldBase(Block ground) {
        if (unsafeWaterBlock(ground) || unsafeWaterBlock(ground.getRelative(BlockFace.UP))) {
            return true;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(ground.getRelative(face))
                    || unsafeWaterBlock(ground.getRelative(face).getRelative(BlockFace.UP))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lava, underwater plants, bubble columns and waterlogged blocks all count as unsafe water.
     */
    private boolean unsafeWaterBlock(Block block) {
        Material material = block.getType();
        if (material == Material.WATER || material == Material.LAVA || material == Material.KELP
                || material == Material.KELP_PLANT || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS || material == Material.BUBBLE_COLUMN) {
            return true;
        }
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    private boolean unsafeDropNearby(Block foot) {
        // Standing in or on scaffold skips the drop check, since a tower column has open sides by
        // nature.
        if (foot.getType() == settings.building().scaffolding().material()
                || foot.getRelative(BlockFace.DOWN).getType() == settings.building().scaffolding().material()) {
            return false;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            Block adjacent = foot.getRelative(face);
            // Only neighbours a villager could walk into (feet and head passable) count as
            // possible drops.
            if (!adjacent.isPassable() || !adjacent.getRelative(BlockFace.UP).isPassable()) {
                continue;
            }
            if (!supportedWithinDrop(adjacent,
                    Math.max(1, settings.building().workers().maxSafeDropBlocks()))) {
                return true;
            }
        }
        return false;
    }

    private boolean supportedWithinDrop(Block foot, int maxDrop) {
        // Distance 1 is the block directly under the given foot block.
        for (int distance = 1; distance <= maxDrop; distance++) {
            Block below = foot.getRelative(BlockFace.DOWN, distance);
            if (below.getType().isSolid()
                    || below.getType() == settings.building().scaffolding().material()) {
                return true;
            }
        }
        return false;
    }

    private boolean needsScaffoldRoute(BlockPos target, Villager villager) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return false;
        int groundY = nearestGroundY(world, target.x(), target.y(), target.z(),
                settings.building().scaffolding().maxHeight());
        return WorkerSafetyRules.targetNeedsScaffold(target.y(), villager.getLocation().getBlockY(), groundY, settings.building().scaffolding().minHeightRequiringScaffold());
    }

    private Location ensureTemporaryScaffold(VillageRecord village, BuildProject project, BlockPos target) {
        // Both per-village limits are checked before any world lookup or candidate search; when
        // either is reached, no scaffold is offered.
        if (temporarySupportCount(village.id()) >= settings.building().scaffolding().maxTemporaryBlocksPerVillage()) return null;
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return null;
        if (temporarySupportColumnCount(village.id()) >= settings.building().scaffolding()
                .maxActiveTowersPerVillage()) {
            return null;
        }
        Optional<ScaffoldRoutePlanner.Bounds> bounds = projectScaffoldBounds(project);
        // A reusable tower is preferred over building a new one.
        if (settings.building().scaffolding().reuseTowers()) {
            Location reusable = reusableScaffold(village.id(), target, bounds);
            if (reusable != null) return reusable;
        }
        List<ScaffoldRoutePlanner.ColumnCandidate> candidates = bounds.map(value -> ScaffoldRoutePlanner.exteriorColumns(value, target.x(), target.z())).orElseGet(() -> this.fallbackScaffoldColumns(target));
        for (ScaffoldRoutePlanner.ColumnCandidate candidate : candidates) {
            int x = candidate.x();
            int z = candidate.z();
            // && binds tighter than ||, so a column is skipped when it lies inside the footprint
            // or when it was rejected for this project.
            if (bounds.isPresent() && ScaffoldRoutePlanner.insideHorizontal(bounds.orElseThrow(), x, z)
                    || scaffoldColumnRejected(village.id(), project.id(), target, world.getName(), x, z)) continue;
            int groundY = nearestGroundY(world, x, target.y(), z, settings.building().scaffolding().maxHeight());
            if (groundY == Integer.MIN_VALUE) continue;
            if (settings.building().workers().avoidWaterRoutes()
                    && unsafeScaffoldBase(world.getBlockAt(x, groundY, z))) continue;
            // The tower stops at the target height or maxHeight above ground, whichever is lower.
            // With target y 80, ground 64 and maxHeight 10, topY is 74 and blocks go at 65..74.
            int topY = Math.min(target.y(), groundY + settings.building().scaffolding().maxHeight());
            // The whole column is checked before any block is placed, so a blocked column never
            // leaves a partial tower.
            boolean blocked = false;
            for (int y = groundY + 1; y <= topY; y++) {
                BlockPos supportPosition = new BlockPos(world.getName(), x, y, z);
                if (!canPlaceTemporarySupport(world.getBlockAt(x, y, z), supportPosition)) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) continue;
            for (int y = groundY + 1; y <= topY; y++) {
                placeTemporarySupport(village.id(), project.id(), world.getBlockAt(x, y, z));
            }
            // Standing point sits 0.1 above the top support's block coordinate, centred in the
            // column.
            return new Location(world, x + 0.5, topY + 0.1, z + 0.5);
        }
        return null;
    }

    /**
     * Uses the template footprint with rotated X/Z sizes when the template is known. Otherwise it
     * takes the bounding box of the steps; empty when no step qualifies.
     */
    private Optional<ScaffoldRoutePlanner.Bounds> projectScaffoldBounds(BuildProject project) {
        GrowthTemplate template = data.templates().get(project.templateId());
        if (template != null) {
            return Optional.of(ScaffoldRoutePlanner.footprint(project.worldName(), project.originX(), project.originY(), project.originZ(), project.rotation().rotatedSizeX(template.sizeX(), template.sizeZ()), template.sizeY(), project.rotation().rotatedSizeZ(template.sizeX(), template.sizeZ())));
        }
        // Path steps and steps below the origin are left out so paths and foundations do not widen
        // the box.
        List<BuildStep> structure = project.steps().stream().filter(step -> !"path".equals(step.materialGroup())).filter(step -> step.position().y() >= project.originY()).toList();
        if (structure.isEmpty()) return Optional.empty();
        int minX = structure.get(0).position().x();
        int maxX = minX;
        int minY = structure.get(0).position().y();
        int maxY = minY;
        int minZ = structure.get(0).position().z();
        int maxZ = minZ;
        for (BuildStep step : structure) {
            minX = Math.min(minX, step.position().x());
            maxX = Math.max(maxX, step.position().x());
            minY = Math.min(minY, step.position().y());
            maxY = Math.max(maxY, step.position().y());
            minZ = Math.min(minZ, step.position().z());
            maxZ = Math.max(maxZ, step.position().z());
        }
        return Optional.of(ScaffoldRoutePlanner.bounds(project.worldName(), minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Four orthogonal neighbours of the target, all with equal weight.
     */
    private List<ScaffoldRoutePlanner.ColumnCandidate> fallbackScaffoldColumns(BlockPos target) {
        return List.of(new ScaffoldRoutePlanner.ColumnCandidate(target.x() + 1, target.z(), 1L), new ScaffoldRoutePlanner.ColumnCandidate(target.x() - 1, target.z(), 1L), new ScaffoldRoutePlanner.ColumnCandidate(target.x(), target.z() + 1, 1L), new ScaffoldRoutePlanner.ColumnCandidate(target.x(), target.z() - 1, 1L));
    }

    /**
     * Returns null when nothing fits. The y check runs after keeping only the top support of each
     * x:z column, so a column whose top is out of reach is dropped even if a lower support in it
     * would reach. Among the columns that pass, the pick follows hash-map order, not distance.
     */
    private Location reusableScaffold(String villageId, BlockPos target, Optional<ScaffoldRoutePlanner.Bounds> bounds) {
        // Use the top support of each nearby column and take the first one within reach of the target.
        return data.temporarySupports().values().stream()
            .filter(support -> support.villageId().equals(villageId))
            .filter(support -> support.position().worldName().equals(target.worldName()))
            .filter(support -> horizontalDistanceSquared(support.position(), target) <= 16L)
            .filter(support -> bounds
                .map(value -> ScaffoldRoutePlanner.onPreferredSide(
                    value,
                    support.position().x(),
                    support.position().z(),
                    target.x(),
                    target.z()
                ))
                .orElse(true))
            .filter(support -> !scaffoldColumnRejected(
                villageId,
                support.projectId(),
                target,
                support.position().worldName(),
                support.position().x(),
                support.position().z()
            ))
            .collect(Collectors.groupingBy(
                support -> support.position().x() + ":" + support.position().z(),
                Collectors.maxBy(Comparator.comparingInt(value -> value.position().y()))
            ))
            .values()
            .stream()
            .flatMap(Optional::stream)
            .map(TemporaryGrowthSupport::position)
            .filter(position -> Math.abs(position.y() - target.y())
                <= settings.building().workers().reachDistanceBlocks())
            .findFirst()
            .flatMap(position -> {
                World world = Bukkit.getWorld(position.worldName());
                if (world == null) {
                    return Optional.empty();
                }
                Location location = new Location(world, position.x() + 0.5, position.y() + 0.1, position.z() + 0.5);
                // With water avoidance on, an unsafe spot gives null outright; the next qualifying
                // column is not tried.
                return settings.building().workers().avoidWaterRoutes() && unsafeWorkLocation(location)
                    ? Optional.empty()
                    : Optional.of(location);
            })
            .orElse(null);
    }

    /**
     * The casts to long keep far-apart coordinates from overflowing int when squared.
     */
    private long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.x() - second.x();
        long dz = (long) first.z() - second.z();
        return dx * dx + dz * dz;
    }

    /**
     * Scans down from one block below targetY, at most maxHeight blocks, and never below the world
     * minimum. With targetY 70 and maxHeight 5 it checks 69 to 65. Integer.MIN_VALUE means no
     * solid block was found.
     */
    private int nearestGroundY(World world, int x, int targetY, int z, int maxHeight) {
        int minY = Math.max(world.getMinHeight(), targetY - maxHeight);
        for (int y = targetY - 1; y >= minY; y--) {
            if (world.getBlockAt(x, y, z).getType().isSolid()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A support this service already owns counts as placeable even though it is no longer air.
     * Blocks remembered by any village are refused before the water and material checks.
     */
    private boolean canPlaceTemporarySupport(Block block, BlockPos position) {
        if (data.temporarySupports().containsKey(position)) {
            return true;
        }
        if (rememberedAtAnyVillage(position)) {
            return false;
        }
        if (settings.building().workers().avoidWaterRoutes() && unsafeWaterBlock(block)) {
            return false;
        }
        return block.getType().isAir() || settings.safety().replaceableMaterials().contains(block.getType());
    }

    /**
     * Placing twice at one position is a no-op. The stored time drives expiry, and the stored
     * material key lets removal check the block is unchanged.
     */
    private void placeTemporarySupport(String villageId, String projectId, Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (data.temporarySupports().containsKey(position)) {
            return;
        }
        // Placed without physics updates to the neighbouring blocks.
        block.setType(settings.building().scaffolding().material(), false);
        data.temporarySupports().put(position, new TemporaryGrowthSupport(
            villageId,
            projectId,
            position,
            MaterialKeys.key(settings.building().scaffolding().material()),
            System.currentTimeMillis()
        ));
        dirty = true;
    }

    /**
     * Only a support this service owns, at the villager's feet or directly below, resets fall
     * distance. This keeps climbing on scaffolding from building up fall damage. Airborne
     * villagers are left alone.
     */
    private void clearFallDistanceOnSupport(Villager villager) {
        if (!villager.isOnGround()) {
            return;
        }
        Block block = villager.getLocation().getBlock();
        Material scaffold = settings.building().scaffolding().material();
        if ((block.getType() == scaffold && ownedTemporarySupport(block))
            || (block.getRelative(BlockFace.DOWN).getType() == scaffold
            && ownedTemporarySupport(block.getRelative(BlockFace.DOWN)))) {
            villager.setFallDistance(0.0F);
        }
    }

    private boolean ownedTemporarySupport(Block block) {
        return data.temporarySupports().containsKey(BlockPos.fromBlock(block));
    }

    /**
     * Expired positions are collected first so the support map is not changed while it is being
     * streamed. The counter goes up on every attempt, even when the removal is skipped for an
     * unloaded chunk or finds nothing. A skipped support stays recorded and is tried again on the
     * next pass.
     */
    private void expireTemporarySupports() {
        long now = System.currentTimeMillis();
        List<BlockPos> expired = data.temporarySupports().values().stream()
            .filter(support -> WorkerSafetyRules.supportExpired(
                now,
                support.placedMillis(),
                settings.building().scaffolding().expireAfterMillis()
            ))
            .map(TemporaryGrowthSupport::position)
            .toList();
        expired.forEach(position -> {
            removeTemporarySupport(position);
            expiredSupportCleanupCount++;
        });
    }

    /**
     * Does nothing unless scaffolding cleanup is enabled. Removes this village's supports farther
     * than 8 blocks (squared distance 64) from every active target. An empty target set removes
     * all of the village's supports.
     */
    private void cleanupTemporarySupports(String villageId, Set<BlockPos> activeTargets) {
        if (!settings.building().scaffolding().cleanup()) {
            return;
        }
        List<BlockPos> remove = data.temporarySupports().values().stream()
            .filter(support -> support.villageId().equals(villageId))
            .filter(support -> activeTargets.isEmpty() || activeTargets.stream().noneMatch(position ->
                position.distanceSquared(support.position().x(), support.position().y(), support.position().z())
                    <= 64L
            ))
            .map(TemporaryGrowthSupport::position)
            .toList();
        remove.forEach(this::removeTemporarySupport);
    }

    /**
     * Never loads a chunk to remove a support.
     */
    private CleanupWorkResult removeTemporarySupport(BlockPos position) {
        return removeTemporarySupport(position, false);
    }

    /**
     * Returns NO_CHANGE for an unknown position and SKIPPED_UNLOADED, with the record kept, when
     * the chunk is not available. If the world is not loaded, the record is dropped and no block
     * is touched. Either way, a removal is stamped in recentSupportRemovals.
     */
    private CleanupWorkResult removeTemporarySupport(BlockPos position, boolean loadUnloadedChunks) {
        TemporaryGrowthSupport support = data.temporarySupports().get(position);
        if (support == null) {
            return CleanupWorkResult.NO_CHANGE;
        }
        World world = Bukkit.getWorld(position.worldName());
        if (world != null && !rollbackChunkAvailable(world, position, loadUnloadedChunks)) {
            return CleanupWorkResult.SKIPPED_UNLOADED;
        }
        data.temporarySupports().remove(position);
        if (world != null) {
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            Material expected = MaterialKeys.material(support.materialKey()).orElse(null);
            // The block is cleared only if it still holds the recorded material, so a block
            // changed since placement survives. An unreadable material key clears whatever is
            // there.
            if (expected == null || block.getType() == expected) {
                block.setType(Material.AIR, false);
            }
        }
        recentSupportRemovals.put(position, System.currentTimeMillis());
        dirty = true;
        return CleanupWorkResult.CLEANED;
    }

    /**
     * The timestamp is set before reconciling, so the next run waits the full interval. Starting
     * from 0, the first call runs at once.
     */
    private void reconcileChunkTicketsIfDue() {
        long now = System.currentTimeMillis();
        if (now - lastChunkTicketReconcileMillis < CHUNK_TICKET_RECONCILE_INTERVAL_MILLIS) {
            return;
        }
        lastChunkTicketReconcileMillis = now;
        reconcileChunkTickets();
    }

    /**
     * Turning chunk loading off releases every ticket. Otherwise each village gets an ordered set
     * of chunks: worker chunks first, then the chunks for each project. Paused villages, villages
     * in blocked worlds, and villages left with no chunks get no entry.
     */
    private void reconcileChunkTickets() {
        if (!settings.building().chunkLoading().enabled()) {
            chunkTicketManager.releaseAll();
            return;
        }
        Map<String, LinkedHashSet<ChunkKey>> desired = new LinkedHashMap<>();
        for (VillageRecord village : villageMemory.villages()) {
            if (paused(village.id()) || blockedWorld(village.worldName())) {
                continue;
            }
            LinkedHashSet<ChunkKey> chunks = new LinkedHashSet<>();
            for (WorkerAssignment assignment : workers.values()) {
                if (assignment.villageId().equals(village.id())) {
                    chunks.add(chunkKey(assignment.target()));
                    chunks.add(chunkKey(assignment.lastKnownPosition()));
                }
            }
            for (BuildProject project : projects(village.id()).stream().toList()) {
                if (!activeProjectStatus(project.status())) {
                    continue;
                }
                // Projects without an assigned worker keep no chunks, except bed projects.
                if (!projectHasAssignedWorker(project.id()) && project.reason() != BuildReason.NEED_BEDS) {
                    continue;
                }
                chunks.add(chunkKey(projectAnchor(project)));
                chunks.add(chunkKey(projectBuildAnchor(project)));
                addNextStepTicketChunks(project, chunks);
                data.temporarySupports().values().stream()
                    .filter(support -> support.villageId().equals(village.id())
                        && support.projectId().equals(project.id()))
                    .map(TemporaryGrowthSupport::position)
                    .map(this::chunkKey)
                    .forEach(chunks::add);
                addVillageAnchorChunks(village, chunks, projectBuildAnchor(project));
            }
            // chunkKey turns null positions, such as a missing lastKnownPosition, into null; they
            // are dropped here.
            chunks.remove(null);
            if (!chunks.isEmpty()) {
                desired.put(village.id(), chunks);
            }
        }
        VillageGrowthSettings.ChunkLoading chunkLoading = settings.building().chunkLoading();
        chunkTicketManager.reconcile(desired, new PluginChunkTicketManager.Settings(
            true,
            chunkLoading.maxLoadedChunksPerVillage(),
            chunkLoading.maxLoadedChunksTotal(),
            chunkLoading.releaseDelayMillis()
        ));
    }

    /**
     * Walks the steps from the cursor and wraps around, skipping steps already MATCHING, until the
     * limit of distinct chunks is reached. With 10 steps and cursor 8, the order is 8, 9, 0 … 7.
     * The limit is checked only after a non-matching step, so a limit of 0 still adds at most one
     * chunk. A negative cursor would give a negative index.
     */
    private void addNextStepTicketChunks(BuildProject project, Set<ChunkKey> chunks) {
        if (project.steps().isEmpty()) {
            return;
        }
        LinkedHashSet<ChunkKey> nextChunks = new LinkedHashSet<>();
        int limit = settings.building().chunkLoading().maxNextStepTicketChunks();
        for (int offset = 0; offset < project.steps().size(); offset++) {
            BuildStep step = project.steps().get((project.cursor() + offset) % project.steps().size());
            if (placementState(step) == PlacementState.MATCHING) {
                continue;
            }
            ChunkKey key = chunkKey(step.position());
            if (key != null) {
                nextChunks.add(key);
            }
            if (nextChunks.size() >= limit) {
                break;
            }
        }
        chunks.addAll(nextChunks);
    }

    private boolean projectHasAssignedWorker(String projectId) {
        return workers.values().stream().anyMatch(assignment -> assignment.projectId().equals(projectId));
    }

    /**
     * Adds a (2r+1)² square of chunks; radius 1 gives 9. The center is the village part nearest
     * the anchor, or the village center when there are no parts. >> 4 floors, so block -1 is in
     * chunk -1.
     */
    private void addVillageAnchorChunks(VillageRecord village, Set<ChunkKey> chunks, BlockPos anchor) {
        int radius = settings.building().chunkLoading().villageAnchorRadiusChunks();
        VillagePart part = nearestPart(village.id(), anchor).orElse(null);
        int centerX = part == null ? village.centerX() : part.centerX();
        int centerZ = part == null ? village.centerZ() : part.centerZ();
        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                chunks.add(new ChunkKey(village.worldName(), centerChunkX + dx, centerChunkZ + dz));
            }
        }
    }

    /**
     * Squared 3D distance in longs. No parts gives empty.
     */
    private Optional<VillagePart> nearestPart(String villageId, BlockPos anchor) {
        return villageMemory.villageParts(villageId).stream()
            .min(Comparator.comparingLong(part -> {
                long dx = (long) part.centerX() - anchor.x();
                long dy = (long) part.centerY() - anchor.y();
                long dz = (long) part.centerZ() - anchor.z();
                return dx * dx + dy * dy + dz * dz;
            }));
    }

    private ChunkKey chunkKey(BlockPos position) {
        if (position == null) {
            return null;
        }
        return ChunkKey.fromBlock(position.worldName(), position.x(), position.z());
    }

    private VillageGrowthStatus status(VillageRecord village) {
        VillageMetrics metrics = metrics(village);
        int templates = (int) templates(village.id()).stream().count();
        VillageWorkerCensus census = workerCensus(village);
        ProjectDiagnostics projectDiagnostics = projectDiagnostics(village.id());
        WorkerDiagnostics workerDiagnostics = workerDiagnostics(village.id(), projectDiagnostics.projectId());
        String noWorkReason = noWorkReason(village, census, projectDiagnostics, workerDiagnostics);
        VillageWarehouse warehouse = data.warehouses().get(village.id());
        List<Inventory> warehouseInventories = warehouseInventories(village.id());
        return new VillageGrowthStatus(
            village.id(),
            village.worldName(),
            village.centerX(),
            village.centerY(),
            village.centerZ(),
            metrics.population(),
            metrics.babies(),
            metrics.beds(),
            metrics.plannedBeds(),
            metrics.effectiveBeds(),
            metrics.employedAdults(),
            metrics.unemployedAdults(),
            metrics.realProfessions().size(),
            metrics.plannedProfessions().size(),
            metrics.missingProfessions().size(),
            metrics.activeProjects(),
            metrics.queuedProjects(),
            scoutingProjectCount(village.id()),
            templates,
            completedHouseBuildings(village.id()),
            completedBuildings(village.id()),
            activeWorkerCount(village.id()),
            census.growthCandidates().size(),
            census.workerExclusions(),
            workerAssignmentStatus(village.id(), projectDiagnostics.projectId()),
            workerAssignmentAgeMillis(village.id(), projectDiagnostics.projectId()),
            census.homeReserved().size(),
            activeWorkerCount(village.id(), WorkerRole.SCOUT),
            activeWorkerCount(village.id(), WorkerRole.BUILDER),
            activeWorkerCount(village.id(), WorkerRole.LOCAL_BUILDER),
            temporarySupportCount(village.id()),
            dangerPausedTargetCount(village),
            routeBlockedTargetCount(village),
            workerHandoffCooldownCount(village),
            rejectedSiteCount(village.id()),
            projectDiagnostics.projectId(),
            projectDiagnostics.reason(),
            projectDiagnostics.templateId(),
            projectDiagnostics.steps(),
            projectDiagnostics.matchingSteps(),
            projectDiagnostics.physicalSteps(),
            projectDiagnostics.placedBlocks(),
            projectDiagnostics.unloadedSteps(),
            projectDiagnostics.blockedSteps(),
            projectDiagnostics.pathBacklog(),
            projectDiagnostics.completionChecked(),
            projectDiagnostics.completionTotal(),
            projectDiagnostics.origin(),
            projectDiagnostics.centerDistance(),
            projectDiagnostics.currentTarget(),
            workerDiagnostics.workerId(),
            workerDiagnostics.routePhase(),
            workerWatchdogStatus(workerDiagnostics),
            workerBlockerStatus(village, projectDiagnostics.projectId()),
            noWorkReason,
            projectDiagnostics.currentTargetChunkState(),
            villageMemory.activeRepairStatus(village.id()),
            projectDiagnostics.lastProgressAgeMillis(),
            chunkTicketManager.ticketedCount(village.id()),
            chunkTicketManager.pendingReleaseCount(village.id()),
            chunkTicketManager.lastSnapshot().capDeniedChunks(),
            cachedCensusAgeMillis(village.id()),
            expiredSupportCleanupCount,
            villageMemory.growthBlockingDamageSummary(village.id(), 5),
            villageMemory.blockedPathTargetCount(village.id()),
            warehouse != null,
            warehouse == null ? 0 : warehouse.containers().size(),
            warehouseInventories.stream().mapToInt(Inventory::getSize).sum(),
            warehouseResourceCounts(village.id()),
            Map.copyOf(data.stockpile(village.id())),
            internals.mode(),
            internals.usesNativeVillagerInventory() ? "nms" : "paper",
            activeResourceCollectorCount(village.id()),
            activeResourceCollectorIds(village.id()),
            activeResourceCargoAmount(village.id()),
            activeInventoryDepositors(village.id()),
            activeInventoryDepositorIds(village.id()),
            inventoryDepositCooldownCount(village),
            unsafeWarehouseRouteAgeMillis(village),
            lastResourceCollectionFailure(village),
            resourceCollectionDiagnostics.getOrDefault(village.id(), "-"),
            lastInventoryDepositFailure(village),
            activeTransferCount(village.id()),
            paused(village.id())
        );
    }

    private int completedHouseBuildings(String villageId) {
        return (int) data.projects().values().stream()
            .filter(project -> project.villageId().equals(villageId))
            .filter(project -> project.status() == ProjectStatus.COMPLETED)
            .filter(this::houseProject)
            .count();
    }

    private int completedBuildings(String villageId) {
        return (int) data.projects().values().stream()
            .filter(project -> project.villageId().equals(villageId))
            .filter(project -> project.status() == ProjectStatus.COMPLETED)
            .count();
    }

    /**
     * && binds tighter than ||, so an id containing "house" in any case counts even when no
     * template is stored under that id.
     */
    private boolean houseProject(BuildProject project) {
        if (project.reason() == BuildReason.NEED_BEDS) {
            return true;
        }
        GrowthTemplate template = data.templates().get(project.templateId());
        return template != null && template.type() == TemplateType.HOUSE
            || project.templateId().toLowerCase(Locale.ROOT).contains("house");
    }

    private int activeResourceCollectorCount(String villageId) {
        return (int) resourceCollectors.values().stream()
            .filter(assignment -> assignment.villageId().equals(villageId))
            .count();
    }

    private String activeResourceCollectorIds(String villageId) {
        return resourceCollectors.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(villageId))
            .map(entry -> shortUuid(entry.getKey()))
            .sorted()
            .collect(Collectors.joining(","));
    }

    private int activeResourceCargoAmount(String villageId) {
        return resourceCollectionCargo.values().stream()
            .filter(cargo -> cargo.villageId().equals(villageId))
            .mapToInt(ResourceCargo::amount)
            .sum();
    }

    /**
     * Only villagers in the current census count, so cooldowns left by villagers who are gone are
     * ignored.
     */
    private int inventoryDepositCooldownCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        return (int) workerCensus(village).villagers().keySet().stream()
            .filter(id -> WarehouseInventoryDepositRules.cooldownActive(
                now,
                inventoryDepositCooldowns.get(id)
            ))
            .count();
    }

    private String activeInventoryDepositorIds(String villageId) {
        return inventoryDepositVillagers.entrySet().stream()
            .filter(entry -> entry.getValue().equals(villageId))
            .map(entry -> shortUuid(entry.getKey()))
            .sorted()
            .collect(Collectors.joining(","));
    }

    /**
     * Unset, zero or negative timestamps are ignored. A timestamp in the future gives age 0, and
     * no entry at all gives -1.
     */
    private long unsafeWarehouseRouteAgeMillis(VillageRecord village) {
        long now = System.currentTimeMillis();
        return workerCensus(village).villagers().keySet().stream()
            .map(inventoryDepositUnsafeRouteMillis::get)
            .filter(value -> value != null && value > 0L)
            .mapToLong(value -> Math.max(0L, now - value))
            .max()
            .orElse(-1L);
    }

    /**
     * "Last" here is the first non-blank reason in census order, not the newest.
     */
    private String lastInventoryDepositFailure(VillageRecord village) {
        return workerCensus(village).villagers().keySet().stream()
            .map(inventoryDepositFailureReasons::get)
            .filter(reason -> reason != null && !reason.isBlank())
            .findFirst()
            .orElse("-");
    }

    private String lastResourceCollectionFailure(VillageRecord village) {
        return workerCensus(village).villagers().keySet().stream()
            .map(resourceCollectionFailureReasons::get)
            .filter(reason -> reason != null && !reason.isBlank())
            .findFirst()
            .orElse("-");
    }

    /**
     * A projectId of "-" (the empty diagnostics value) matches any project of the village. The
     * earliest assignment wins, and ties go to the smaller UUID so the pick is stable.
     */
    private WorkerDiagnostics workerDiagnostics(String villageId, String projectId) {
        return workers.entrySet().stream()
            .filter(entry -> entry.getValue().villageId().equals(villageId))
            .filter(entry -> "-".equals(projectId) || entry.getValue().projectId().equals(projectId))
            .min(Comparator.comparingLong((Map.Entry<UUID, WorkerAssignment> entry) -> entry.getValue().assignedMillis())
                .thenComparing(Map.Entry::getKey))
            .map(entry -> new WorkerDiagnostics(
                entry.getKey().toString(),
                entry.getValue().routePhase().name()
            ))
            .orElseGet(WorkerDiagnostics::empty);
    }

    /**
     * Returns "-" when there is no worker and "no-watch" unless both the assignment and its
     * progress watch exist.
     */
    private String workerWatchdogStatus(WorkerDiagnostics diagnostics) {
        if ("-".equals(diagnostics.workerId())) {
            return "-";
        }
        UUID villagerId;
        try {
            villagerId = UUID.fromString(diagnostics.workerId());
        } catch (IllegalArgumentException exception) {
            return "invalid-worker-id";
        }
        WorkerAssignment assignment = workers.get(villagerId);
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        if (assignment == null || watch == null) {
            return "no-watch";
        }
        long now = System.currentTimeMillis();
        // The ages are clamped at zero so a clock step backwards never shows a negative duration.
        long targetAge = Math.max(0L, now - watch.targetAssignedMillis());
        long noPlacementAge = Math.max(0L, now - watch.lastProgressMillis());
        long approachIdle = Math.max(0L, now - watch.lastApproachProgressMillis());
        // This reads 0 when the target has no skip entry or its skip has passed.
        long skipRemaining = Math.max(0L, targetRetrySkipUntil.getOrDefault(assignment.target(), 0L) - now);
        // A non-finite last distance is reported as -1.00.
        double distance = Double.isFinite(watch.lastDistanceSquared()) ? Math.sqrt(Math.max(0.0D, watch.lastDistanceSquared())) : -1.0D;
        return "targetAge=" + targetAge + "ms"
                + " noPlacement=" + noPlacementAge + "ms"
                + " approachIdle=" + approachIdle + "ms"
                + " distance=" + String.format(Locale.ROOT, "%.2f", distance)
                + " target=" + assignment.target().x() + "," + assignment.target().y() + "," + assignment.target().z()
                + " work=" + watch.workTarget()
                + " path=" + watch.lastPathResult()
                + " placement=" + watch.lastPlacementResult()
                + " retries=" + targetRetryCounts.getOrDefault(assignment.target(), 0)
                + " skipMs=" + skipRemaining;
    }

    private String workerBlockerStatus(VillageRecord village, String projectId) {
        long now = System.currentTimeMillis();
        // Exactly one blocker is reported. The lowest reason ordinal wins, and ties break on x,
        // then y, then z, so the choice does not depend on HashMap iteration order. A project id
        // of "-" matches blockers from any project.
        return targetBlockerStatuses.entrySet().stream()
                .filter(entry -> entry.getValue().active(now))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> "-".equals(projectId) || projectContainsTarget(projectId, entry.getKey()))
                .min(Comparator.comparing((Map.Entry<BlockPos, WorkerBlockerStatus> entry) -> entry.getValue().reason().ordinal())
                        .thenComparing(entry -> entry.getKey().x())
                        .thenComparing(entry -> entry.getKey().y())
                        .thenComparing(entry -> entry.getKey().z()))
                .map(entry -> formatWorkerBlocker(entry.getKey(), entry.getValue(), now))
                .orElse("-");
    }

    /**
     * Uses the same filters as workerBlockerStatus, so the count and the reported blocker describe
     * the same set. Change both together.
     */
    private int activeProjectBlockerCount(VillageRecord village, String projectId, long nowMillis) {
        return (int) targetBlockerStatuses.entrySet().stream()
                .filter(entry -> entry.getValue().active(nowMillis))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> "-".equals(projectId) || projectContainsTarget(projectId, entry.getKey()))
                .count();
    }

    private boolean projectContainsTarget(String projectId, BlockPos position) {
        BuildProject project = data.projects().get(projectId);
        return project != null && project.steps().stream().anyMatch(step -> step.position().equals(position));
    }

    private String formatWorkerBlocker(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        String material = data.projects().values().stream()
                .flatMap(project -> project.steps().stream())
                .filter(step -> step.position().equals(position))
                .map(BuildStep::materialKey)
                .findFirst()
                .orElse("unknown");
        // Rounds the remaining cooldown up to whole seconds: 1500 ms left shows 2s and 1 ms left
        // shows 1s. An expired cooldown gives a negative or zero quotient, so the clamp shows 0s.
        long remainingSeconds = Math.max(0L, (status.cooldownUntilMillis() - nowMillis + 999L) / 1000L);
        return status.reason().label()
                + " " + material + "@" + position.x() + "," + position.y() + "," + position.z()
                + " cooldown=" + remainingSeconds + "s"
                + " last-worker=" + shortUuid(status.lastWorkerId())
                + " handoffs=" + status.handoffs();
    }

    private String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "-";
        }
        String value = uuid.toString();
        // Keeps the first 8 characters of the UUID string, which is its first hex group.
        return value.substring(0, Math.min(8, value.length()));
    }

    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "-";
        }
        return location.getWorld().getName()
                + "@" + location.getBlockX()
                + "," + location.getBlockY()
                + "," + location.getBlockZ();
    }

    private ProjectDiagnostics projectDiagnostics(String villageId) {
        BuildProject project = focusedProject(projects(villageId).stream().toList()).orElse(null);
        if (project == null) {
            return ProjectDiagnostics.empty();
        }
        int matching = 0;
        int unloaded = 0;
        int blocked = 0;
        int pathBacklog = 0;
        int physicalSteps = 0;
        String target = "-";
        String targetChunkState = "-";
        for (BuildStep step : project.steps()) {
            PlacementState state = placementState(step);
            if (physicalBuildStep(step)) {
                physicalSteps++;
            }
            if (state == PlacementState.MATCHING) {
                matching++;
            } else if (state == PlacementState.UNLOADED) {
                unloaded++;
            } else if (state == PlacementState.BLOCKED) {
                blocked++;
            }
            if (GrowthStepRules.fastLanePathStep(step) && state != PlacementState.MATCHING) {
                pathBacklog++;
            }
            // The reported target is the first non-matching step in step order.
            if ("-".equals(target) && state != PlacementState.MATCHING) {
                target = step.materialKey() + "@" + step.position().x() + "," + step.position().y() + "," + step.position().z() + " " + state;
                targetChunkState = chunkLoadState(step.position());
            }
        }
        int placedBlocks = placedBlockCount(project);
        ProjectRuntimeIndex index = runtimeIndex(project);
        return new ProjectDiagnostics(project.id(), project.reason().name(), project.templateId(), project.steps().size(), matching, physicalSteps, placedBlocks, unloaded, blocked, pathBacklog, index.completionCheckedInPass(), index.completionTotalSteps(), project.originX() + "," + project.originY() + "," + project.originZ(), projectCenterDistance(villageId, project), target, targetChunkState, Math.max(0L, System.currentTimeMillis() - project.updatedMillis()));
    }

    private boolean physicalBuildStep(BuildStep step) {
        return ProjectProgressRules.physicalBuildStep(step);
    }

    /**
     * Counts only physical blocks that are still present in the world.
     */
    private int placedBlockCount(BuildProject project) {
        return ProjectProgressRules.countCurrentPhysicalPlacedBlocks(
                project,
                data.placedBlocks().values(),
                this::placedBlockStillPresent
        );
    }

    private int placedBlockRecordCount(String projectId) {
        // Counts every stored record for the project, including blocks that are no longer present.
        return (int) data.placedBlocks().values().stream().filter(block -> block.projectId().equals(projectId)).count();
    }

    private int projectCenterDistance(String villageId, BuildProject project) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return -1;
        }
        GrowthTemplate template = data.templates().get(project.templateId());
        // The center is the origin plus half the rotated footprint, using integer division, so a
        // size of 7 adds 3. Without a template, the origin is used as is.
        int projectCenterX = template == null ? project.originX() : project.originX() + project.rotation().rotatedSizeX(template.sizeX(), template.sizeZ()) / 2;
        int projectCenterZ = template == null ? project.originZ() : project.originZ() + project.rotation().rotatedSizeZ(template.sizeX(), template.sizeZ()) / 2;
        int dx = projectCenterX - village.get().centerX();
        int dz = projectCenterZ - village.get().centerZ();
        // Squares are taken in double so large coordinate gaps cannot overflow int. For example,
        // dx = 3 and dz = 4 gives 5.
        return (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
    }

    private String chunkLoadState(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        if (world == null) {
            return "world-missing";
        }
        ChunkKey key = chunkKey(position);
        // Shifting by 4 turns a block coordinate into a chunk coordinate and rounds toward
        // negative infinity. So x = -1 maps to chunk -1, where dividing by 16 would give 0.
        boolean loaded = world.isChunkLoaded(position.x() >> 4, position.z() >> 4);
        if (loaded) {
            // Returns one of the loaded/unloaded states combined with whether this plugin holds a
            // ticket for the chunk.
            return chunkTicketManager.ticketed(key) ? "loaded-ticketed" : "loaded";
        }
        return chunkTicketManager.ticketed(key) ? "unloaded-ticketed" : "unloaded-not-ticketed";
    }

    /**
     * The first matching condition decides the reason. A paused village or a blocked world
     * outranks damage, project, and worker state, so reorder these checks with care.
     */
    private String noWorkReason(VillageRecord village, VillageWorkerCensus census, ProjectDiagnostics projectDiagnostics, WorkerDiagnostics workerDiagnostics) {
        if (paused(village.id())) {
            return "village-paused";
        }
        if (blockedWorld(village.worldName())) {
            return "world-blocked";
        }
        Map<String, Integer> blockingDamage = villageMemory.growthBlockingDamageSummary(village.id(), 1);
        if (!blockingDamage.isEmpty()) {
            if (growthBlockingDamageShouldPause(village)) {
                return "paused-by-villagememory-repair " + blockingDamage + " repair=" + villageMemory.activeRepairStatus(village.id());
            }
            return "continuing-after-stale-villagememory-blocker " + blockingDamage;
        }
        if ("-".equals(projectDiagnostics.projectId())) {
            String planningBlocker = planningBlockerStatus(village.id());
            return "-".equals(planningBlocker) ? "no-active-project" : "no-active-project planning-blocker=" + planningBlocker;
        }
        String assignmentStatus = workerAssignmentStatus(village.id(), projectDiagnostics.projectId());
        // While a worker exists, an assignment reason is shown only when it is something other
        // than "worker-assigned".
        if (!"-".equals(workerDiagnostics.workerId())) {
            return !"-".equals(assignmentStatus) && !"worker-assigned".equals(assignmentStatus)
                    ? assignmentStatus : "worker-active";
        }
        // Unloaded steps only explain idleness while the project still has steps that do not
        // match.
        if (projectDiagnostics.unloadedSteps() > 0 && projectDiagnostics.matchingSteps() < projectDiagnostics.steps()) {
            return "waiting-for-loaded-target " + projectDiagnostics.currentTargetChunkState();
        }
        if (census.growthCandidates().isEmpty()) {
            return "no-loaded-worker-candidate";
        }
        BuildProject project = data.projects().get(projectDiagnostics.projectId());
        if (project != null) {
            String resourceShortage = resourceShortageDiagnostic(project);
            // "no-build-step" means there is no shortage to report, so the checks below still
            // apply.
            if (!"no-build-step".equals(resourceShortage)) {
                return resourceShortage;
            }
        }
        if (!"-".equals(assignmentStatus)) {
            return "worker-assigned".equals(assignmentStatus) ? "awaiting-worker-assignment" : assignmentStatus;
        }
        if (projectDiagnostics.blockedSteps() > 0) {
            return "blocked-target";
        }
        return "awaiting-worker-assignment";
    }

    private boolean growthBlockingDamageShouldPause(VillageRecord village) {
        long now = System.currentTimeMillis();
        GrowthBlockingDamageSnapshot cached = growthBlockingDamageCache.get(village.id());
        // The pause decision is reused for up to 5000 ms inclusive, so a change in village memory
        // can take that long to show.
        if (cached != null && now - cached.createdMillis() <= GROWTH_BLOCKING_DAMAGE_CACHE_MILLIS) {
            return cached.pause();
        }
        boolean pause = computeGrowthBlockingDamageShouldPause(village, now);
        growthBlockingDamageCache.put(village.id(), new GrowthBlockingDamageSnapshot(pause, now));
        return pause;
    }

    /**
     * The checks run in a fixed order and the first decisive one wins. Memory-side damage pauses
     * growth only when it is not inside the focused project, no grace or stale-repair rule lets
     * growth continue, and there is a shortage, an active repair, no focused project, or a focused
     * project updated in the last 60000 ms.
     */
    private boolean computeGrowthBlockingDamageShouldPause(VillageRecord village, long now) {
        if (villageMemory.growthBlockingDamagedBlockCount(village.id()) <= 0) {
            return false;
        }
        BuildProject focused = focusedProject(projects(village.id()).stream().toList()).orElse(null);
        if (focused != null && activeProjectCoversGrowthBlockingDamage(village, focused)) {
            return false;
        }
        // The 60000 ms grace and the 120000 ms stale limit below are the only thresholds passed to
        // the recovery rules.
        if (repairPriorityGraceElapsed(focused)) {
            return false;
        }
        if (staleVillageMemoryRepairBlocker(village, focused)) {
            return false;
        }
        if (!villageMemory.shortages(village.id()).isEmpty()) {
            return true;
        }
        if (!"-".equals(villageMemory.activeRepairStatus(village.id()))) {
            return true;
        }
        if (focused == null) {
            return true;
        }
        return now - focused.updatedMillis() < MEMORY_REPAIR_PRIORITY_GRACE_MILLIS;
    }

    private boolean repairPriorityGraceElapsed(BuildProject focused) {
        return VillageGrowthRecoveryRules.shouldContinueAfterRepairPriorityGrace(
                focused != null,
                focused == null ? 0L : System.currentTimeMillis() - focused.updatedMillis(),
                MEMORY_REPAIR_PRIORITY_GRACE_MILLIS
        );
    }

    private boolean staleVillageMemoryRepairBlocker(VillageRecord village, BuildProject focused) {
        return VillageGrowthRecoveryRules.shouldContinueAfterStaleMemoryRepair(
                focused != null,
                focused == null ? 0L : System.currentTimeMillis() - focused.updatedMillis(),
                villageMemory.repairLastProgressAgeMillis(village.id()),
                STALE_MEMORY_REPAIR_CONTINUE_MILLIS
        );
    }

    private boolean activeProjectCoversGrowthBlockingDamage(VillageRecord village, BuildProject project) {
        Set<BlockPos> projectPositions = project.steps().stream()
                .map(BuildStep::position)
                .collect(Collectors.toSet());
        int blockingDamage = 0;
        for (RememberedBlock remembered : villageMemory.rememberedBlocks(village.id()).values()) {
            if (!growthBlockingRememberedDamage(remembered)) {
                continue;
            }
            blockingDamage++;
            if (!projectPositions.contains(remembered.position())) {
                return false;
            }
        }
        // If no blocking damage is counted, the project does not cover it, so an undamaged village
        // never takes the "covered" branch. Any damaged position outside the project's steps
        // returns false at once.
        return blockingDamage > 0;
    }

    private boolean growthBlockingRememberedDamage(RememberedBlock remembered) {
        // An unknown material key is treated as AIR before it is classified.
        Material material = MaterialKeys.material(remembered.materialKey()).orElse(Material.AIR);
        if (SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material)) {
            return false;
        }
        World world = Bukkit.getWorld(remembered.position().worldName());
        // Blocks in unloaded chunks or missing worlds never count as damage, so the block read
        // below only touches loaded chunks.
        if (world == null || !world.isChunkLoaded(remembered.position().x() >> 4, remembered.position().z() >> 4)) {
            return false;
        }
        String currentBlockData = world.getBlockAt(remembered.position().x(), remembered.position().y(), remembered.position().z()).getBlockData().getAsString();
        return !RememberedBlockDataMatcher.matches(remembered.blockData(), currentBlockData);
    }

    private void setWorkerAssignmentDiagnostic(String villageId, String projectId, WorkerAssignmentDiagnostics diagnostics) {
        setWorkerAssignmentDiagnostic(villageId, projectId, diagnostics, null);
    }

    /**
     * A null diagnostic or a "-" reason clears the stored entry instead of recording one.
     */
    private void setWorkerAssignmentDiagnostic(String villageId, String projectId, WorkerAssignmentDiagnostics diagnostics, VillageWorkerCensus census) {
        if (diagnostics == null || "-".equals(diagnostics.reason())) {
            clearWorkerAssignmentDiagnostic(villageId, projectId);
            return;
        }
        setWorkerAssignmentDiagnostic(villageId, projectId, diagnostics.reason(), census);
    }

    private void setWorkerAssignmentDiagnostic(String villageId, String projectId, String reason, VillageWorkerCensus census) {
        if (reason == null || reason.isBlank() || "-".equals(reason)) {
            clearWorkerAssignmentDiagnostic(villageId, projectId);
            return;
        }
        workerAssignmentDiagnostics.put(
                workerDiagnosticKey(villageId, projectId),
                new WorkerAssignmentAttempt(reason, census == null ? -1 : census.growthCandidates().size(), activeWorkerCount(villageId), System.currentTimeMillis())
        );
    }

    private void clearWorkerAssignmentDiagnostic(String villageId, String projectId) {
        workerAssignmentDiagnostics.remove(workerDiagnosticKey(villageId, projectId));
    }

    private String workerAssignmentStatus(String villageId, String projectId) {
        if ("-".equals(projectId)) {
            // With no project id, this returns the first entry for the village in HashMap order.
            // When several projects have entries, which one is returned is not fixed.
            String prefix = villageId + "|";
            return workerAssignmentDiagnostics.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(prefix))
                    .map(entry -> entry.getValue().reason())
                    .findFirst()
                    .orElse("-");
        }
        WorkerAssignmentAttempt attempt = workerAssignmentDiagnostics.get(workerDiagnosticKey(villageId, projectId));
        return attempt == null ? "-" : attempt.reason();
    }

    private long workerAssignmentAgeMillis(String villageId, String projectId) {
        WorkerAssignmentAttempt attempt = workerAssignmentAttempt(villageId, projectId);
        return attempt == null ? -1L : Math.max(0L, System.currentTimeMillis() - attempt.millis());
    }

    private WorkerAssignmentAttempt workerAssignmentAttempt(String villageId, String projectId) {
        if (!"-".equals(projectId)) {
            return workerAssignmentDiagnostics.get(workerDiagnosticKey(villageId, projectId));
        }
        String prefix = villageId + "|";
        return workerAssignmentDiagnostics.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * The "villageId|projectId" format must stay in step with the prefix scans in
     * workerAssignmentStatus and workerAssignmentAttempt.
     */
    private String workerDiagnosticKey(String villageId, String projectId) {
        return villageId + "|" + projectId;
    }

    private void setPlanningBlocker(String villageId, String reason) {
        if (reason == null || reason.isBlank() || "-".equals(reason)) {
            clearPlanningBlocker(villageId);
            return;
        }
        planningBlockers.put(villageId, reason);
    }

    private void clearPlanningBlocker(String villageId) {
        planningBlockers.remove(villageId);
    }

    private String planningBlockerStatus(String villageId) {
        return planningBlockers.getOrDefault(villageId, "-");
    }

    private VillageMetrics metrics(VillageRecord village) {
        long now = System.currentTimeMillis();
        VillageMetricsSnapshot cached = metricsCache.get(village.id());
        // Metrics are reused for up to 5000 ms inclusive per village.
        if (cached != null && now - cached.createdMillis() <= METRICS_CACHE_MILLIS) {
            return cached.metrics();
        }
        VillageMetrics metrics = computeMetrics(village);
        metricsCache.put(village.id(), new VillageMetricsSnapshot(metrics, now));
        return metrics;
    }

    /**
     * Villagers seen in every village part count toward population. Babies and nitwits are not
     * counted as employed or unemployed adults. Professions also include job sites from the
     * capacity snapshot.
     */
    private VillageMetrics computeMetrics(VillageRecord village) {
        Set<String> realProfessions = new LinkedHashSet<>();
        Set<String> plannedProfessions = new LinkedHashSet<>();
        int population = 0;
        int babies = 0;
        int employedAdults = 0;
        int unemployedAdults = 0;
        org.bukkit.World world = Bukkit.getWorld(village.worldName());
        if (world != null) {
            Set<UUID> counted = new HashSet<>();
            List<VillagePart> parts = villageMemory.villageParts(village.id()).stream().toList();
            // A village with no recorded parts is still scanned once around its own center, so its
            // population is not read as zero.
            List<VillagePart> scanParts = parts.isEmpty()
                    ? List.of(VillagePart.fromVillage(village, "growth-fallback"))
                    : parts;
            for (VillagePart part : scanParts) {
                Location center = new Location(
                        world,
                        part.centerX() + 0.5D,
                        part.centerY(),
                        part.centerZ() + 0.5D
                );
                for (Villager villager : world.getNearbyEntitiesByType(
                        Villager.class,
                        center,
                        part.radius(),
                        part.verticalRadius(),
                        part.radius()
                )) {
                    // Adding the UUID first means a villager standing in overlapping parts is
                    // counted only once.
                    if (!counted.add(villager.getUniqueId()) || !villager.isValid() || villager.isDead()) {
                        continue;
                    }
                    population++;
                    if (!villager.isAdult()) {
                        babies++;
                    } else if (villager.getProfession() == Villager.Profession.NITWIT) {
                        // Nitwits cannot hold a job and are not part of the JobSite labor market.
                    } else if (villager.getProfession() == Villager.Profession.NONE) {
                        unemployedAdults++;
                    } else {
                        employedAdults++;
                        realProfessions.add(ProfessionJobSiteCatalog.key(villager.getProfession()));
                    }
                }
            }
        }

        VillageCapacitySnapshot capacity = capacity(village);
        realProfessions.addAll(capacity.realProfessions());
        plannedProfessions.addAll(capacity.plannedProfessions());
        Set<String> effectiveProfessions = new LinkedHashSet<>(realProfessions);
        effectiveProfessions.addAll(plannedProfessions);
        // Missing professions are every catalogued job site that is neither worked, present, nor
        // planned by a project.
        Set<String> missing = new LinkedHashSet<>(ProfessionJobSiteCatalog.jobSites().keySet());
        missing.removeAll(effectiveProfessions);

        return new VillageMetrics(
                population,
                babies,
                capacity.realBeds(),
                capacity.plannedBeds(),
                employedAdults,
                unemployedAdults,
                Set.copyOf(realProfessions),
                Set.copyOf(plannedProfessions),
                missing,
                capacity.activeProjects(),
                capacity.queuedProjects()
        );
    }

    /**
     * Capacity is cached for 5 seconds per village. The physical part underneath refreshes on its
     * own 30-second cycle.
     */
    private VillageCapacitySnapshot capacity(VillageRecord village) {
        long now = System.currentTimeMillis();
        VillageCapacitySnapshot cached = capacityCache.get(village.id());
        if (cached != null && now - cached.createdMillis() <= CAPACITY_CACHE_MILLIS) {
            return cached;
        }

        // A set, so the same bed found in memory, in placed blocks and by the physical scan counts
        // only once.
        Set<BlockPos> realBedPositions = new LinkedHashSet<>();
        Set<String> realProfessions = new LinkedHashSet<>();
        int plannedBeds = 0;
        Set<String> plannedProfessions = new LinkedHashSet<>();
        for (RememberedBlock block : villageMemory.rememberedBlocks(village.id()).values()) {
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            // Only the foot half of a bed is counted, so a two-block bed counts as one.
            if (material.name().endsWith("_BED") && isBedFoot(block.blockData())) {
                realBedPositions.add(block.position());
            }
            ProfessionJobSiteCatalog.professionFor(material).ifPresent(realProfessions::add);
        }
        for (GrowthPlacedBlock block : data.placedBlocks().values()) {
            // Placed blocks count only while their chunk is loaded and the block there still
            // matches what was placed.
            if (block.villageId().equals(village.id()) && placedBlockStillPresent(block)) {
                Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
                if (material.name().endsWith("_BED") && isBedFoot(block.placedBlockData())) {
                    realBedPositions.add(block.position());
                }
                ProfessionJobSiteCatalog.professionFor(material).ifPresent(realProfessions::add);
            }
        }
        // This may return an empty or stale snapshot while a fresh scan is only queued, so bed
        // counts can rise a few ticks later.
        PhysicalCapacitySnapshot physical = physicalCapacitySnapshot(village, now);
        realBedPositions.addAll(physical.realBedPositions());
        realProfessions.addAll(physical.realProfessions());

        int activeProjects = 0;
        int queuedProjects = 0;
        for (BuildProject project : projects(village.id())) {
            if (project.status() == ProjectStatus.QUEUED) {
                queuedProjects++;
            }
            // QUEUED is tallied before this filter, so it counts whether or not
            // activeProjectStatus accepts it.
            if (!activeProjectStatus(project.status())) {
                continue;
            }
            if (project.status() == ProjectStatus.SCOUTING
                    || project.status() == ProjectStatus.ACTIVE) {
                activeProjects++;
            }
            if (!project.professionKey().isBlank()) {
                ProfessionJobSiteCatalog.profession(project.professionKey()).ifPresent(plannedProfessions::add);
            }
            // Bed steps are matched by material key suffix in either case, foot half only, one per
            // planned bed.
            plannedBeds += (int) project.steps().stream()
                    .filter(step -> step.materialKey().endsWith("_bed") || step.materialKey().endsWith("_BED"))
                    .filter(step -> isBedFoot(step.blockData()))
                    .count();
        }

        VillageCapacitySnapshot snapshot = new VillageCapacitySnapshot(
                realBedPositions.size(),
                plannedBeds,
                Set.copyOf(realProfessions),
                Set.copyOf(plannedProfessions),
                activeProjects,
                queuedProjects,
                now
        );
        capacityCache.put(village.id(), snapshot);
        return snapshot;
    }

    private PhysicalCapacitySnapshot physicalCapacitySnapshot(VillageRecord village, long nowMillis) {
        PhysicalCapacitySnapshot cached = physicalCapacityCache.get(village.id());
        // A stale snapshot is still returned while its refresh is queued. With no snapshot, the
        // empty one is never stored, so the village is re-queued on every call until a scan
        // completes.
        if (cached == null || nowMillis - cached.completedMillis() > PHYSICAL_CAPACITY_REFRESH_MILLIS) {
            queuePhysicalCapacityScan(village.id());
        }
        return cached == null ? PhysicalCapacitySnapshot.empty() : cached;
    }

    private void queuePhysicalCapacityScan(String villageId) {
        // A village already being scanned is not queued again. The LinkedHashSet also drops
        // duplicate queue entries and keeps first-come order.
        if (activePhysicalCapacityScan != null && activePhysicalCapacityScan.villageId.equals(villageId)) {
            return;
        }
        queuedPhysicalCapacityScans.add(villageId);
    }

    /**
     * At most one village is scanned at a time, 2048 blocks per call. If the world is not loaded,
     * the scan is finished with whatever it has gathered.
     */
    private void tickPhysicalCapacityScans() {
        if (activePhysicalCapacityScan == null) {
            activePhysicalCapacityScan = nextPhysicalCapacityScan();
        }
        if (activePhysicalCapacityScan == null) {
            return;
        }
        var world = Bukkit.getWorld(activePhysicalCapacityScan.worldName);
        if (world == null
                || processPhysicalCapacityScan(activePhysicalCapacityScan, world, PHYSICAL_CAPACITY_BLOCKS_PER_TICK)) {
            completePhysicalCapacityScan(activePhysicalCapacityScan);
            activePhysicalCapacityScan = null;
        }
    }

    private PhysicalCapacityScan nextPhysicalCapacityScan() {
        while (!queuedPhysicalCapacityScans.isEmpty()) {
            String villageId = queuedPhysicalCapacityScans.removeFirst();
            Optional<VillageRecord> village = villageMemory.village(villageId)
                    .filter(record -> !blockedWorld(record.worldName()));
            // A village that is gone or in a blocked world loses all of its cached snapshots and
            // is skipped.
            if (village.isEmpty()) {
                physicalCapacityCache.remove(villageId);
                capacityCache.remove(villageId);
                metricsCache.remove(villageId);
                continue;
            }
            VillageRecord record = village.orElseThrow();
            return new PhysicalCapacityScan(
                    record.id(),
                    record.worldName(),
                    physicalCensusParts(record, villageMemory.villageParts(record.id()))
            );
        }
        return null;
    }

    // Resumable scan: the cursor (x, y, z, partIndex) lives in the scan so work spreads over ticks.
    private boolean processPhysicalCapacityScan(PhysicalCapacityScan scan, org.bukkit.World world, int maxBlocks) {
        // Two limits apply: maxBlocks for this call, and 250000 blocks over the whole scan.
        // Reaching the total limit ends the scan with partial results.
        int processed = 0;
        while (processed < maxBlocks
                && scan.partIndex < scan.parts.size()
                && scan.scannedBlocks < MAX_PHYSICAL_CENSUS_BLOCKS) {
            VillagePart part = scan.parts.get(scan.partIndex);
            if (!scan.partInitialized) {
                initializePhysicalCapacityScanPart(scan, world, part);
            }
            // The height clamp can leave an empty vertical range; that part is skipped.
            if (scan.maxY < scan.minY) {
                scan.partIndex++;
                scan.partInitialized = false;
                continue;
            }
            // The x/z box is square, but only columns inside the circle are read. With radius 2,
            // offset (2,0) gives 4 <= 4 and is inside; (2,1) gives 5 > 4 and is outside. Longs
            // keep the squares from overflowing.
            int radius = Math.max(0, part.radius());
            long radiusSquared = (long) radius * radius;
            while (scan.x <= scan.maxX
                    && processed < maxBlocks
                    && scan.scannedBlocks < MAX_PHYSICAL_CENSUS_BLOCKS) {
                long dx = (long) scan.x - part.centerX();
                while (scan.z <= scan.maxZ
                        && processed < maxBlocks
                        && scan.scannedBlocks < MAX_PHYSICAL_CENSUS_BLOCKS) {
                    long dz = (long) scan.z - part.centerZ();
                    // Columns in unloaded chunks are skipped rather than loaded. Their blocks are
                    // not counted and do not use up the budget.
                    if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(scan.x >> 4, scan.z >> 4)) {
                        scan.z++;
                        scan.y = scan.minY;
                        continue;
                    }
                    while (scan.y <= scan.maxY
                            && processed < maxBlocks
                            && scan.scannedBlocks < MAX_PHYSICAL_CENSUS_BLOCKS) {
                        scan.scannedBlocks++;
                        processed++;
                        scanPhysicalCapacityBlock(scan, world, scan.x, scan.y, scan.z);
                        scan.y++;
                    }
                    // z advances only after a full column. Otherwise the next call resumes
                    // mid-column at the saved y.
                    if (scan.y > scan.maxY) {
                        scan.z++;
                        scan.y = scan.minY;
                    }
                }
                if (scan.z > scan.maxZ) {
                    scan.x++;
                    scan.z = scan.minZ;
                    scan.y = scan.minY;
                }
            }
            // A part is done only once x passes maxX. A call that ran out of budget earlier keeps
            // the same part and cursor.
            if (scan.x > scan.maxX) {
                scan.partIndex++;
                scan.partInitialized = false;
            }
        }
        return scan.partIndex >= scan.parts.size()
                || scan.scannedBlocks >= MAX_PHYSICAL_CENSUS_BLOCKS;
    }

    private void initializePhysicalCapacityScanPart(
            PhysicalCapacityScan scan,
            org.bukkit.World world,
            VillagePart part
    ) {
        int radius = Math.max(0, part.radius());
        scan.minX = part.centerX() - radius;
        scan.maxX = part.centerX() + radius;
        // The vertical range is clamped to the world. getMaxHeight is exclusive, hence the minus
        // one.
        scan.minY = Math.max(world.getMinHeight(), part.centerY() - Math.max(0, part.verticalRadius()));
        scan.maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + Math.max(0, part.verticalRadius()));
        scan.minZ = part.centerZ() - radius;
        scan.maxZ = part.centerZ() + radius;
        scan.x = scan.minX;
        scan.y = scan.minY;
        scan.z = scan.minZ;
        scan.partInitialized = true;
    }

    private void scanPhysicalCapacityBlock(
            PhysicalCapacityScan scan,
            org.bukkit.World world,
            int x,
            int y,
            int z
    ) {
        Block block = world.getBlockAt(x, y, z);
        Material material = block.getType();
        if (!capacityRelevantMaterial(material)) {
            return;
        }
        // Temporary NPC blocks are ignored, so they never count as beds or job sites.
        if (npcTemporaryBlock(block)) {
            return;
        }
        if (material.name().endsWith("_BED")
                && VillagePhysicalCensusRules.countsBedFoot(material, block.getBlockData().getAsString())) {
            scan.realBedPositions.add(new BlockPos(world.getName(), x, y, z));
        }
        ProfessionJobSiteCatalog.professionFor(material).ifPresent(scan.realProfessions::add);
    }

    private void completePhysicalCapacityScan(PhysicalCapacityScan scan) {
        physicalCapacityCache.put(scan.villageId, new PhysicalCapacitySnapshot(
                Set.copyOf(scan.realBedPositions),
                Set.copyOf(scan.realProfessions),
                System.currentTimeMillis()
        ));
        // Derived caches are dropped so the next read rebuilds them from the new snapshot.
        capacityCache.remove(scan.villageId);
        metricsCache.remove(scan.villageId);
    }

    static boolean capacityRelevantMaterial(Material material) {
        return material.name().endsWith("_BED")
                || ProfessionJobSiteCatalog.professionFor(material).isPresent();
    }

    /**
     * Parts from other worlds are dropped. Parts with identical geometry collapse to the first one
     * seen. The village core is added only if no part already has its exact geometry.
     */
    static List<VillagePart> physicalCensusParts(VillageRecord village, Collection<VillagePart> memoryParts) {
        Map<String, VillagePart> scanParts = new LinkedHashMap<>();
        for (VillagePart part : memoryParts) {
            if (part.worldName().equals(village.worldName())) {
                scanParts.put(physicalCensusPartKey(part), part);
            }
        }
        VillagePart core = VillagePart.fromVillage(village, "growth-physical-census");
        scanParts.putIfAbsent(physicalCensusPartKey(core), core);
        return List.copyOf(scanParts.values());
    }

    /**
     * The key is world plus center and radii only, so parts that differ only in name or id are
     * treated as one.
     */
    private static String physicalCensusPartKey(VillagePart part) {
        return part.worldName() + ":"
                + part.centerX() + ":"
                + part.centerY() + ":"
                + part.centerZ() + ":"
                + part.radius() + ":"
                + part.verticalRadius();
    }

    /**
     * A block in an unloaded chunk is treated as gone.
     */
    private boolean placedBlockStillPresent(GrowthPlacedBlock block) {
        var world = Bukkit.getWorld(block.position().worldName());
        if (world == null || !world.isChunkLoaded(block.position().x() >> 4, block.position().z() >> 4)) {
            return false;
        }
        return RememberedBlockDataMatcher.matches(
                block.placedBlockData(),
                world.getBlockAt(block.position().x(), block.position().y(), block.position().z())
                        .getBlockData()
                        .getAsString()
        );
    }

    private boolean isBedFoot(String blockData) {
        // Block data that is null or lacks part=head counts as a bed foot.
        return blockData == null || !blockData.contains("part=head");
    }

    /**
     * One unit per step that still needs placing, grouped by material group. Clearing steps need
     * no material.
     */
    private Map<String, Integer> neededResources(String villageId) {
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (BuildProject project : projects(villageId)) {
            for (BuildStep step : project.steps()) {
                if (!"clear".equals(step.materialGroup()) && needsPlacement(step)) {
                    needed.merge(step.materialGroup(), 1, Integer::sum);
                }
            }
        }
        return needed;
    }

    private void tickLogistics() {
        if (!settings.building().warehouse().storageEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        tickBreedingSupport(now);
        tickVillagerInventoryDeposits(now);
        tickResourceCollection(now);
        // Breeding, deposits and collection run whenever storage is enabled. Transfers also need
        // logistics on and a resource mode other than INFINITE.
        if (!settings.building().logistics().enabled() || settings.resources().mode() == ResourceMode.INFINITE) {
            return;
        }

        // Iterates a copy because tickLogisticsTransfer puts updated transfers back into the map.
        for (WarehouseLogisticsTransfer transfer : new ArrayList<>(data.logisticsTransfers().values())) {
            if (transfer.status() != WarehouseTransferStatus.IN_TRANSIT) {
                continue;
            }
            tickLogisticsTransfer(transfer, now);
        }
        // Finished transfers are kept for 60 seconds after their last update, then removed.
        data.logisticsTransfers().entrySet().removeIf(entry ->
                entry.getValue().status() != WarehouseTransferStatus.IN_TRANSIT
                        && now - entry.getValue().updatedMillis() > 60000L);

        if (activeTransferCount() >= settings.building().logistics().maxActiveTransfersTotal()) {
            return;
        }
        for (VillageRecord destination : villageMemory.villages()) {
            // Checked again for each village because queueing adds transfers.
            if (activeTransferCount() >= settings.building().logistics().maxActiveTransfersTotal()) {
                return;
            }
            if (!data.warehouses().containsKey(destination.id())
                    || activeTransferCount(destination.id()) >= settings.building().logistics().maxActiveTransfersPerVillage()) {
                continue;
            }
            Map<String, Integer> shortages = shortages(destination.id());
            for (Map.Entry<String, Integer> shortage : shortages.entrySet()) {
                // At most one shortage per destination is queued per tick.
                if (queueLogisticsTransfer(destination, shortage.getKey(), shortage.getValue(), now)) {
                    break;
                }
            }
        }
    }

    private void tickLogisticsTransfer(WarehouseLogisticsTransfer transfer, long nowMillis) {
        // The timeout counts from creation, not from the last update, so waiting for a villager
        // also uses it up.
        if (nowMillis - transfer.createdMillis() > settings.building().logistics().transferTimeoutMillis()) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        VillageWarehouse destination = data.warehouses().get(transfer.destinationVillageId());
        if (destination == null) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        Villager villager = transfer.villagerId() == null ? null : villager(transfer.villagerId()).orElse(null);
        // If no villager can be assigned, the transfer simply waits; only the timeout ends it.
        if (villager == null) {
            Optional<Villager> assigned = logisticsVillager(transfer.sourceVillageId());
            if (assigned.isEmpty()) {
                return;
            }
            // Assignment is saved before moving. Arrival is checked on a later tick.
            data.logisticsTransfers().put(transfer.id(), transfer.withVillager(assigned.orElseThrow().getUniqueId(), nowMillis));
            moveLogisticsVillager(assigned.orElseThrow(), destination);
            dirty = true;
            return;
        }
        if (!villager.isValid() || villager.isDead()) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        Location destinationLocation = warehouseLocation(destination);
        if (destinationLocation == null) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        // Arrival means the same world and within 4 blocks, since 16 is 4 squared.
        if (villager.getLocation().getWorld() != null
                && villager.getLocation().getWorld().equals(destinationLocation.getWorld())
                && villager.getLocation().distanceSquared(destinationLocation) <= 16.0) {
            completeLogisticsTransfer(transfer, nowMillis);
        } else {
            moveLogisticsVillager(villager, destination);
        }
    }

    private void tickBreedingSupport(long nowMillis) {
        // Runs at most once every 20 seconds. The timestamp is set before the work, so a slow pass
        // does not re-run at once.
        if (nowMillis - lastBreedingSupportMillis < BREEDING_SUPPORT_INTERVAL_MILLIS) {
            return;
        }
        lastBreedingSupportMillis = nowMillis;
        breedingFeedCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        for (VillageRecord village : villageMemory.villages()) {
            if (paused(village.id())
                    || blockedWorld(village.worldName())
                    || !data.warehouses().containsKey(village.id())) {
                continue;
            }
            VillageWorkerCensus census = workerCensus(village);
            VillageCapacitySnapshot capacity = capacity(village);
            // Feeding happens only when breeding is needed, at least two adults exist, and fewer
            // than two are already ready.
            if (!VillagerBreedingFoodRules.breedingNeeded(census.population(), census.babies(), capacity.effectiveBeds())
                    || census.adults() < 2
                    || breedingReadyAdults(census) >= 2) {
                continue;
            }
            feedBreedingAdults(village, census, nowMillis, 2);
        }
    }

    private void feedBreedingAdults(
            VillageRecord village,
            VillageWorkerCensus census,
            long nowMillis,
            int limit
    ) {
        int fed = 0;
        // Home-reserved villagers come first, then by UUID for a stable order.
        List<Villager> adults = census.villagers().values().stream()
                .filter(Villager::isAdult)
                .filter(villager -> !villager.isSleeping())
                .filter(villager -> villager.getTrader() == null)
                .filter(villager -> !breedingFeedCooldowns.containsKey(villager.getUniqueId()))
                .filter(villager -> !VillagerBreedingFoodRules.ready(breedingFoodCarried(villager)))
                .sorted(Comparator.<Villager, Boolean>comparing(villager -> !census.homeReserved().contains(villager.getUniqueId()))
                        .thenComparing(Villager::getUniqueId))
                .toList();
        // The limit counts only villagers that actually took food. Those that took none do not use
        // up a slot.
        for (Villager villager : adults) {
            if (fed >= limit) {
                return;
            }
            int accepted = feedBreedingAdult(village.id(), villager);
            // The cooldown is set even when nothing was accepted, so a full inventory or empty
            // warehouse is not retried for 60 seconds.
            breedingFeedCooldowns.put(villager.getUniqueId(), nowMillis + BREEDING_FEED_COOLDOWN_MILLIS);
            if (accepted > 0) {
                fed++;
                recordPopulationEvent(
                        village.id(),
                        "fed",
                        shortUuid(villager.getUniqueId())
                                + " food=" + accepted
                                + " at " + formatLocation(villager.getLocation())
                );
            }
        }
    }

    private int feedBreedingAdult(String villageId, Villager villager) {
        Map<Material, Integer> carried = breedingFoodCarried(villager);
        // Foods are tried in this fixed order. The first food the villager accepts ends the call,
        // so at most one food type is given per feeding.
        for (Material material : List.of(Material.BREAD, Material.CARROT, Material.POTATO, Material.BEETROOT)) {
            // Only the gap to the threshold is requested. If the threshold were 3 and 1 were
            // carried, 2 would be withdrawn.
            int needed = VillagerBreedingFoodRules.threshold(material) - carried.getOrDefault(material, 0);
            if (needed <= 0) {
                continue;
            }
            int withdrawn = withdrawBreedingFoodFromWarehouse(villageId, material, needed);
            if (withdrawn <= 0) {
                continue;
            }
            ItemStack stack = new ItemStack(material, withdrawn);
            // addItem returns what did not fit. That amount goes back to the warehouse when the
            // food maps to a configured resource group.
            Map<Integer, ItemStack> leftovers = villager.getInventory().addItem(stack);
            int leftover = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            if (leftover > 0) {
                configuredResourceGroup(material).ifPresent(group -> depositItemToWarehouse(
                        villageId,
                        group,
                        new ItemStack(material, leftover),
                        villager
                ));
            }
            int accepted = withdrawn - leftover;
            if (accepted > 0) {
                return accepted;
            }
        }
        return 0;
    }

    /**
     * Returns how many items were actually taken, from 0 to amount. A non-positive amount or a
     * material that is not breeding food returns 0 and changes nothing. Warehouse inventories are
     * drained slot by slot first. When the material has no configured group, the "food"
     * inventories are used. Example: amount 10, matching stacks of 4 and 3, stockpile 5 with this
     * material as the group representative: 7 come from the stacks, 3 from the stockpile leaving
     * 2, and 10 is returned.
     */
    private int withdrawBreedingFoodFromWarehouse(String villageId, Material material, int amount) {
        if (amount <= 0 || !VillagerBreedingFoodRules.breedingFood(material)) {
            return 0;
        }
        int remaining = amount;
        Optional<String> group = configuredResourceGroup(material);
        for (Inventory inventory : warehouseWithdrawalInventories(villageId, group.orElse("food"))) {
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack stack = contents[slot];
                if (stack == null || stack.getType() != material || stack.getAmount() <= 0) {
                    continue;
                }
                int take = Math.min(remaining, stack.getAmount());
                stack.setAmount(stack.getAmount() - take);
                inventory.setItem(slot, stack.getAmount() <= 0 ? null : stack);
                remaining -= take;
            }
            if (remaining <= 0) {
                break;
            }
        }
        // The rest may come from the group's stockpile when this material represents its group
        if (remaining > 0 && group.isPresent()
            && settings.resources().groupRepresentatives().get(group.get()) == material) {
            // INFINITE mode covers whatever is still missing without lowering the stockpile.
            if (settings.resources().mode() == ResourceMode.INFINITE) {
                remaining = 0;
            } else {
                Map<String, Integer> stockpile = data.stockpile(villageId);
                // A negative stockpile entry counts as nothing available.
                int available = Math.max(0, stockpile.getOrDefault(group.get(), 0));
                int take = Math.min(remaining, available);
                if (take > 0) {
                    stockpile.put(group.get(), available - take);
                    remaining -= take;
                    dirty = true;
                }
            }
        }
        int withdrawn = amount - remaining;
        if (withdrawn > 0) {
            // Any withdrawal, including a stockpile-only one, invalidates the cached warehouse
            // resources.
            invalidateWarehouseResourceCache(villageId);
        }
        return withdrawn;
    }

    /**
     * Deposits are rate limited, and the timestamp only advances when a cycle actually runs.
     * Villagers already depositing are handled first, so they use the budget before new ones are
     * dispatched. Only villagers whose processing returns true count toward the limit.
     */
    private void tickVillagerInventoryDeposits(long nowMillis) {
        VillageGrowthSettings.Logistics logistics = settings.building().logistics();
        if (!logistics.villagerInventoryDepositEnabled()) {
            return;
        }
        if (settings.building().warehouse().storageEnabled() && ResourceCollectionRules.logisticsCollectionEnabledForMode(settings.resources().mode(), logistics.collectWhenResourceModeInfinite())) {
            if (nowMillis - lastVillagerInventoryDepositMillis < logistics.villagerInventoryDepositIntervalMillis()) {
                return;
            }
        } else {
            return;
        }
        lastVillagerInventoryDepositMillis = nowMillis;
        pruneInventoryDepositVillagers();
        pruneInventoryDepositCooldowns(nowMillis);
        int processed = processActiveInventoryDepositors(nowMillis, logistics.villagerInventoryDepositMaxVillagersPerCycle());
        if (processed >= logistics.villagerInventoryDepositMaxVillagersPerCycle()) {
            return;
        }
        for (VillageRecord village : villageMemory.villages()) {
            if (processed >= logistics.villagerInventoryDepositMaxVillagersPerCycle()) {
                return;
            }
            if (paused(village.id()) || blockedWorld(village.worldName()) || !data.warehouses().containsKey(village.id())) {
                continue;
            }
            VillageWorkerCensus census = workerCensus(village);
            boolean belowBedCapacity = belowBedCapacity(village, census);
            for (Villager villager : census.villagers().values()) {
                if (processed >= logistics.villagerInventoryDepositMaxVillagersPerCycle()) {
                    return;
                }
                // While a village is below bed capacity, villagers reserved for homes are not sent
                // off to deposit.
                if (belowBedCapacity && census.homeReserved().contains(villager.getUniqueId())) {
                    continue;
                }
                if (inventoryDepositVillagers.containsKey(villager.getUniqueId()) || !shouldDispatchInventoryDepositor(village.id(), villager)) {
                    continue;
                }
                // The villager is registered before processing, so it stays registered even when
                // processing returns false.
                inventoryDepositVillagers.put(villager.getUniqueId(), village.id());
                processed += processInventoryDepositor(village.id(), villager, nowMillis) ? 1 : 0;
            }
        }
    }

    /**
     * When collection is switched off, storage is disabled or the resource mode forbids it, every
     * active collector is released on each tick. That happens before the interval check, so it
     * applies at once.
     */
    private void tickResourceCollection(long nowMillis) {
        VillageGrowthSettings.Logistics logistics = settings.building().logistics();
        if (!logistics.resourceCollectionEnabled()) {
            // The keys are copied first because clearResourceCollector removes from this map.
            resourceCollectors.keySet().stream().toList().forEach(this::clearResourceCollector);
            return;
        }
        if (!settings.building().warehouse().storageEnabled()
            || !ResourceCollectionRules.logisticsCollectionEnabledForMode(settings.resources().mode(), logistics.collectWhenResourceModeInfinite())) {
            resourceCollectors.keySet().stream().toList().forEach(this::clearResourceCollector);
            return;
        }
        if (nowMillis - lastResourceCollectionMillis < logistics.resourceCollectionIntervalMillis()) {
            return;
        }
        lastResourceCollectionMillis = nowMillis;
        pruneResourceCollectionRuntime(nowMillis);
        int processed = processActiveResourceCollectors(nowMillis, logistics.resourceCollectionMaxVillagersPerCycle());
        if (processed >= logistics.resourceCollectionMaxVillagersPerCycle()) {
            return;
        }
        // There are two budgets: villagers processed and item candidates. The item budget shrinks
        // by the number of candidates returned, not by the entities examined.
        int remainingItemScans = logistics.resourceCollectionMaxItemsPerCycle();
        // Built once and shared across all villages, so one item is never handed to two collectors
        // in the same cycle.
        Set<UUID> assignedItems = assignedResourceItemIds();
        for (VillageRecord village : villageMemory.villages()) {
            if (processed >= logistics.resourceCollectionMaxVillagersPerCycle() || remainingItemScans <= 0) {
                return;
            }
            if (paused(village.id()) || blockedWorld(village.worldName()) || !data.warehouses().containsKey(village.id())) {
                continue;
            }
            List<Villager> collectors = resourceCollectorVillagers(village, nowMillis, logistics.resourceCollectionMaxVillagersPerCycle() - processed);
            if (collectors.isEmpty()) {
                // Diagnostics hold only the latest cycle for each village.
                resourceCollectionDiagnostics.put(village.id(), "collectors=0 recentDrops=" + recentResourceDrops.size());
                continue;
            }
            List<ResourceItemCandidate> candidates = resourceCollectionCandidates(village, collectors, assignedItems, remainingItemScans, nowMillis);
            remainingItemScans -= candidates.size();
            resourceCollectionDiagnostics.put(village.id(), "collectors=" + collectors.size()
                + " candidates=" + candidates.size()
                + " recentDrops=" + recentResourceDrops.size()
                + " assignedItems=" + assignedItems.size());
            if (candidates.isEmpty()) {
                continue;
            }
            // Collectors, nearest to the warehouse first, are paired one to one with candidates in
            // priority order. Leftover collectors or candidates wait for a later cycle.
            int candidateIndex = 0;
            for (Villager villager : collectors) {
                if (processed >= logistics.resourceCollectionMaxVillagersPerCycle() || candidateIndex >= candidates.size()) {
                    break;
                }
                ResourceItemCandidate candidate = candidates.get(candidateIndex++);
                assignedItems.add(candidate.item().getUniqueId());
                // The assignment is stored before processing because processResourceCollector may
                // remove it again when it fails.
                resourceCollectors.put(villager.getUniqueId(), new ResourceCollectionAssignment(
                    village.id(), candidate.item().getUniqueId(), candidate.group(), nowMillis, 0L));
                if (processResourceCollector(villager.getUniqueId(), resourceCollectors.get(villager.getUniqueId()), nowMillis)) {
                    processed++;
                }
            }
        }
    }

    /**
     * Iterates over a copy because processing can clear entries. Only collectors that return true
     * count toward the limit.
     */
    private int processActiveResourceCollectors(long nowMillis, int limit) {
        int processed = 0;
        for (Map.Entry<UUID, ResourceCollectionAssignment> entry : new ArrayList<>(resourceCollectors.entrySet())) {
            if (processed >= limit) {
                break;
            }
            if (processResourceCollector(entry.getKey(), entry.getValue(), nowMillis)) {
                processed++;
            }
        }
        return processed;
    }

    /**
     * Returns false only when the assignment has been dropped. Every false path clears the
     * collector and records a reason. True means the villager is still on its way or was at the
     * item this cycle.
     */
    private boolean processResourceCollector(UUID villagerId, ResourceCollectionAssignment assignment, long nowMillis) {
        Optional<VillageRecord> village = villageMemory.village(assignment.villageId());
        Optional<Villager> villager = villager(villagerId);
        if (villager.isEmpty() || village.isEmpty() || paused(assignment.villageId()) || blockedWorld(village.get().worldName())
            || ResourceCollectionRules.assignmentExpired(nowMillis, assignment.assignedMillis(), settings.building().logistics().resourceCollectionTimeoutMillis())) {
            failResourceCollection(villagerId, "assignment expired or unavailable");
            return false;
        }
        Villager collector = villager.get();
        if (!resourceCollectorEligible(assignment.villageId(), collector, nowMillis)) {
            failResourceCollection(villagerId, "collector busy or unsafe");
            return false;
        }
        Item item = Bukkit.getEntity(assignment.itemId()) instanceof Item found ? found : null;
        if (item == null || !resourceItemStillCollectible(assignment, item)) {
            failResourceCollection(villagerId, "item missing or no longer collectible");
            return false;
        }
        if (!sameWorld(collector.getLocation(), item.getLocation())) {
            failResourceCollection(villagerId, "item in another world");
            return false;
        }
        double arrivalDistance = settings.building().logistics().resourceCollectionArrivalDistanceBlocks();
        if (collector.getLocation().distanceSquared(item.getLocation()) <= arrivalDistance * arrivalDistance) {
            if (collectResourceItem(assignment.villageId(), assignment.group(), item, collector, nowMillis)) {
                clearResourceCollector(villagerId);
                dispatchInventoryDepositIfReady(assignment.villageId(), collector, nowMillis);
                return true;
            }
            failResourceCollection(villagerId, "pickup failed");
            // A failed pickup still counts toward the per-cycle limit, even though the assignment
            // is cleared.
            return true;
        }
        // Paths and stall checks run only once per refresh interval. A new assignment has
        // lastPathMillis 0, so its first call repaths right away.
        if (nowMillis - assignment.lastPathMillis() >= settings.building().logistics().resourceCollectionPathRefreshMillis()) {
            if (observeVillagerMovementProgress(collector, item.getLocation(), nowMillis).stalled()
                && !recoverLogisticsMovementStall(collector, villageMemory.village(assignment.villageId()))) {
                // The cooldown is keyed by the item, not the villager, and lasts until now plus
                // the failure cooldown.
                resourceCollectionPathCooldowns.put(item.getUniqueId(), nowMillis + settings.building().logistics().resourceCollectionPathFailureCooldownMillis());
                failResourceCollection(villagerId, "collector stuck");
                return false;
            }
            resourceCollectors.put(villagerId, assignment.withLastPathMillis(nowMillis));
            markCollectTarget(collector, item);
            if (!moveVillagerToLocation(collector, item.getLocation())) {
                resourceCollectionPathCooldowns.put(item.getUniqueId(), nowMillis + settings.building().logistics().resourceCollectionPathFailureCooldownMillis());
                failResourceCollection(villagerId, "item unreachable");
                return false;
            }
            showLogisticsDebugParticle(item.getLocation());
        }
        return true;
    }

    /**
     * Also resets movement tracking and releases logistics control if the villager is still
     * loaded. Any carried cargo is left untouched.
     */
    private void clearResourceCollector(UUID villagerId) {
        resourceCollectors.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        villager(villagerId).ifPresent(internals::clearLogisticsControl);
    }

    /**
     * The reason outlives the assignment and is overwritten by the villager's next failure.
     */
    private void failResourceCollection(UUID villagerId, String reason) {
        clearResourceCollector(villagerId);
        resourceCollectionFailureReasons.put(villagerId, reason);
    }

    /**
     * Recent drops are dropped once expired or once the entity is no longer an item. The grace map
     * is pruned afterwards, so it never outlives its recent-drop entry. Expired cargo is dropped
     * at the villager if that villager is loaded, and removed either way.
     */
    private void pruneResourceCollectionRuntime(long nowMillis) {
        recentResourceDrops.entrySet().removeIf(entry -> entry.getValue() <= nowMillis || !(Bukkit.getEntity(entry.getKey()) instanceof Item));
        recentResourceDropGraceUntil.keySet().removeIf(id -> !recentResourceDrops.containsKey(id));
        resourceCollectionPathCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        for (Map.Entry<UUID, ResourceCargo> entry : new ArrayList<>(resourceCollectionCargo.entrySet())) {
            if (!ResourceCollectionRules.cargoExpired(nowMillis, entry.getValue().acquiredMillis(), settings.building().logistics().resourceCollectionCargoTimeoutMillis())) {
                continue;
            }
            villager(entry.getKey()).ifPresent(villager -> dropResourceCargo(villager, entry.getValue()));
            resourceCollectionCargo.remove(entry.getKey());
        }
    }

    /**
     * Drops in stacks no larger than the material's max stack size. For example, 150 of a 64-stack
     * material drops 64, 64 and 22. A non-positive amount or a missing world drops nothing.
     */
    private void dropResourceCargo(Villager villager, ResourceCargo cargo) {
        if (cargo.amount() <= 0 || villager.getLocation().getWorld() == null) {
            return;
        }
        int remaining = cargo.amount();
        while (remaining > 0) {
            int amount = Math.min(remaining, cargo.material().getMaxStackSize());
            villager.getLocation().getWorld().dropItemNaturally(villager.getLocation(), new ItemStack(cargo.material(), amount));
            remaining -= amount;
        }
    }

    private void dropResourceCargo(Villager villager) {
        // Removing first means the same cargo can never be dropped twice.
        ResourceCargo cargo = resourceCollectionCargo.remove(villager.getUniqueId());
        if (cargo != null) {
            dropResourceCargo(villager, cargo);
        }
    }

    private Set<UUID> assignedResourceItemIds() {
        Set<UUID> assigned = new HashSet<>();
        resourceCollectors.values().forEach(assignment -> assigned.add(assignment.itemId()));
        return assigned;
    }

    /**
     * The pool starts with census villagers, and scans add to it. The LinkedHashMap keeps
     * first-seen order, and putIfAbsent keeps one entry per villager. Area scans stop once the
     * pool reaches max(limit*4, limit+4): 8 for limit 2, 20 for limit 5. Without a loaded world or
     * a warehouse location, only census villagers are considered.
     */
    private List<Villager> resourceCollectorVillagers(VillageRecord village, long nowMillis, int limit) {
        Location warehouse = warehouseLocation(data.warehouses().get(village.id()));
        Map<UUID, Villager> candidates = new LinkedHashMap<>(workerCensus(village).villagers());
        World world = Bukkit.getWorld(village.worldName());
        if (world != null && warehouse != null) {
            for (VillagePart part : workerScanParts(village, null)) {
                scanVillagers(world, new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5),
                    Math.max(part.radius(), settings.building().logistics().resourceCollectionRadiusBlocks()),
                    Math.max(part.verticalRadius(), settings.building().logistics().resourceCollectionVerticalRadiusBlocks()),
                    nowMillis).forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
                if (candidates.size() >= Math.max(limit * 4, limit + 4)) {
                    break;
                }
            }
            // The warehouse scan always runs, even after the cap is reached, and reaches at least
            // 16 blocks vertically.
            scanVillagers(world, warehouse, settings.building().workers().homeLeashRadiusBlocks(), Math.max(16, village.verticalRadius()), nowMillis)
                .forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
            for (UUID itemId : recentResourceDrops.keySet()) {
                if (!(Bukkit.getEntity(itemId) instanceof Item item) || item.getLocation().getWorld() == null || !item.getLocation().getWorld().equals(world)) {
                    continue;
                }
                // Around recent drops the scan is capped at 12 blocks across and 8 blocks up or
                // down.
                scanVillagers(world, item.getLocation(),
                    Math.min(12, settings.building().logistics().resourceCollectionRadiusBlocks()),
                    Math.min(8, settings.building().logistics().resourceCollectionVerticalRadiusBlocks()),
                    nowMillis).forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
                if (candidates.size() >= Math.max(limit * 4, limit + 4)) {
                    break;
                }
            }
        }
        return candidates.values().stream()
            .filter(villager -> resourceCollectorEligible(village.id(), villager, nowMillis))
            .sorted(Comparator.comparingDouble(villager ->
                warehouse == null || !sameWorld(villager.getLocation(), warehouse) ? Double.MAX_VALUE : villager.getLocation().distanceSquared(warehouse)))
            .limit(Math.max(0, limit))
            .toList();
    }

    private boolean resourceCollectorEligible(String villageId, Villager villager, long nowMillis) {
        // A villager carrying enough to deposit is not eligible to collect unless its deposit
        // cooldown is active, so depositing comes first.
        if (ResourceCollectionRules.shouldDepositCargoOrInventory(
                depositableInventoryItemCount(villageId, villager),
                resourceCargoAmount(villager.getUniqueId(), villageId),
                settings.building().logistics().villagerInventoryDepositMinItems())
            && !WarehouseInventoryDepositRules.cooldownActive(nowMillis, inventoryDepositCooldowns.get(villager.getUniqueId()))) {
            return false;
        }
        return ResourceCollectionRules.villagerEligible(
            villager.isValid(),
            villager.isDead(),
            villager.isAdult(),
            originAllowsVillage(villageId, villager),
            workers.containsKey(villager.getUniqueId()),
            activeLogisticsVillager(villager.getUniqueId()),
            inventoryDepositVillagers.containsKey(villager.getUniqueId()) || villagerShelters.containsKey(villager.getUniqueId()),
            villager.isSleeping(),
            villager.getTrader() != null,
            villager.isInsideVehicle(),
            villager.isLeashed(),
            unsafeEntityLocation(villager.getLocation()),
            WorkerSafetyRules.cooldownActive(nowMillis, workerDangerCooldowns.get(villager.getUniqueId())),
            hostileNearby(villager.getLocation(), settings.building().workers().hostileDetectionRadiusBlocks())
        );
    }

    /**
     * Returns nothing when the world is unloaded, the warehouse is unknown or the limit is not
     * positive. Recent drops are examined before area scans, so fresh drops take candidate slots
     * first. Items found twice keep their first candidate. The result is ordered by
     * ResourceCollectionRules.candidatePriority.
     */
    private List<ResourceItemCandidate> resourceCollectionCandidates(
        VillageRecord village,
        List<Villager> collectors,
        Set<UUID> assignedItems,
        int limit,
        long nowMillis
    ) {
        World world = Bukkit.getWorld(village.worldName());
        Location warehouse = warehouseLocation(data.warehouses().get(village.id()));
        if (world == null || warehouse == null || limit <= 0) {
            return List.of();
        }
        Map<String, Integer> shortages = shortages(village.id());
        Map<UUID, ResourceItemCandidate> candidates = new LinkedHashMap<>();
        for (UUID itemId : new ArrayList<>(recentResourceDrops.keySet())) {
            if (candidates.size() >= limit) {
                break;
            }
            if (!(Bukkit.getEntity(itemId) instanceof Item item)) {
                continue;
            }
            resourceCollectionCandidate(village.id(), warehouse, shortages, assignedItems, item, nowMillis)
                .ifPresent(candidate -> candidates.putIfAbsent(item.getUniqueId(), candidate));
        }
        for (Location center : resourceCollectionCenters(village, warehouse, collectors)) {
            if (candidates.size() >= limit) {
                break;
            }
            // Centers in unloaded chunks are skipped rather than scanned.
            if (!loadedChunk(center)) {
                continue;
            }
            for (Item item : world.getNearbyEntitiesByType(Item.class, center,
                settings.building().logistics().resourceCollectionRadiusBlocks(),
                settings.building().logistics().resourceCollectionVerticalRadiusBlocks(),
                settings.building().logistics().resourceCollectionRadiusBlocks())) {
                if (candidates.size() >= limit) {
                    break;
                }
                resourceCollectionCandidate(village.id(), warehouse, shortages, assignedItems, item, nowMillis)
                    .ifPresent(candidate -> candidates.putIfAbsent(item.getUniqueId(), candidate));
            }
        }
        return candidates.values().stream()
            .sorted((left, right) -> ResourceCollectionRules.candidatePriority().compare(
                new ResourceCollectionRules.Candidate(left.item().getUniqueId(), left.group(), left.shortage(), left.distanceSquared()),
                new ResourceCollectionRules.Candidate(right.item().getUniqueId(), right.group(), right.shortage(), right.distanceSquared())
            ))
            .toList();
    }

    /**
     * Expired cooldowns go first so that their failure reasons are removed in the same pass. An
     * unsafe-route time is kept while the villager still has a cooldown or is an active depositor.
     */
    private void pruneInventoryDepositCooldowns(long nowMillis) {
        inventoryDepositCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        inventoryDepositFailureReasons.keySet().removeIf(id -> !inventoryDepositCooldowns.containsKey(id));
        inventoryDepositUnsafeRouteMillis.keySet().removeIf(id -> !inventoryDepositCooldowns.containsKey(id)
            && !inventoryDepositVillagers.containsKey(id));
    }

    private int activeInventoryDepositors(String villageId) {
        return (int) inventoryDepositVillagers.values().stream()
            .filter(villageId::equals)
            .count();
    }

    /**
     * Iterates over a copy because clearing or failing a depositor removes entries from
     * inventoryDepositVillagers. Only steps that return true count toward the limit, so missing or
     * failed villagers do not use up the budget.
     */
    private int processActiveInventoryDepositors(long nowMillis, int limit) {
        int processed = 0;
        for (Map.Entry<UUID, String> entry : new ArrayList<>(inventoryDepositVillagers.entrySet())) {
            if (processed >= limit) {
                break;
            }

            Optional<Villager> villager = villager(entry.getKey());
            if (villager.isEmpty()) {
                clearInventoryDepositor(entry.getKey());
                continue;
            }
            if (processInventoryDepositor(entry.getValue(), villager.orElseThrow(), nowMillis)) {
                processed++;
            }
        }
        return processed;
    }

    /**
     * Runs one step for an active depositor. Returns true when it deposited or is still heading to
     * the warehouse. Returns false when the depositor was cleared. The checks run in this order:
     * validity, warehouse location, route safety, arrival, then pathing.
     */
    private boolean processInventoryDepositor(String villageId, Villager villager, long nowMillis) {
        if (!depositorStillValid(villageId, villager)) {
            clearInventoryDepositor(villager.getUniqueId());
            return false;
        }

        VillageWarehouse warehouse = data.warehouses().get(villageId);
        Location warehouseLocation = warehouseLocation(warehouse);
        if (warehouseLocation == null) {
            failInventoryDeposit(villager.getUniqueId(), nowMillis, "missing warehouse access");
            return false;
        }

        if (!warehouseRouteAllowed(villager.getLocation(), warehouseLocation)) {
            inventoryDepositUnsafeRouteMillis.putIfAbsent(villager.getUniqueId(), nowMillis);
            recoverLogisticsMovementStall(villager, villageMemory.village(villageId));
            failInventoryDeposit(villager.getUniqueId(), nowMillis, "unsafe warehouse route");
            return false;
        }

        // The world is compared first because distanceSquared throws when the two locations are in
        // different worlds.
        if (villager.getLocation().getWorld() != null
            && villager.getLocation().getWorld().equals(warehouseLocation.getWorld())
            && villager.getLocation().distanceSquared(warehouseLocation)
            <= settings.building().logistics().villagerInventoryDepositArrivalDistanceSquared()) {
            int stored = depositVillagerInventoryToWarehouse(villageId, villager)
                + depositResourceCargoToWarehouse(villageId, villager);
            // When neither inventory nor cargo stores anything, the cargo is dropped at the
            // villager and a failure cooldown starts.
            if (stored <= 0) {
                dropResourceCargo(villager);
                failInventoryDeposit(villager.getUniqueId(), nowMillis, "warehouse full");
                return false;
            }
            succeedInventoryDeposit(villager.getUniqueId(), nowMillis);
            return true;
        }

        // Path refresh happens at most every 2000 ms, even when pathRefreshMillis is set lower.
        // Example: 500 gives a 2000 ms interval. A villager with no recorded attempt paths at
        // once. The timestamp is stored before moving, so a failed attempt also counts.
        long lastPath = inventoryDepositPathAttempts.getOrDefault(villager.getUniqueId(), 0L);
        if (nowMillis - lastPath >= Math.max(2000L, settings.building().workers().pathRefreshMillis())) {
            inventoryDepositPathAttempts.put(villager.getUniqueId(), nowMillis);
            if (!moveLogisticsVillager(villager, warehouse)) {
                inventoryDepositUnsafeRouteMillis.putIfAbsent(villager.getUniqueId(), nowMillis);
                failInventoryDeposit(villager.getUniqueId(), nowMillis, "warehouse unreachable");
                return false;
            }
            showLogisticsDebugParticle(warehouseLocation);
        }
        return true;
    }

    /**
     * Stays true only for a living adult that has no worker, logistics, collector or shelter role,
     * whose origin allows the village, and whose village has a warehouse with enough to deposit.
     */
    private boolean depositorStillValid(String villageId, Villager villager) {
        return villager.isValid()
            && !villager.isDead()
            && villager.isAdult()
            && !workers.containsKey(villager.getUniqueId())
            && !activeLogisticsVillager(villager.getUniqueId())
            && !activeResourceCollector(villager.getUniqueId())
            && !villagerShelters.containsKey(villager.getUniqueId())
            && originAllowsVillage(villageId, villager)
            && data.warehouses().containsKey(villageId)
            && ResourceCollectionRules.shouldDepositCargoOrInventory(
            depositableInventoryItemCount(villageId, villager),
            resourceCargoAmount(villager.getUniqueId(), villageId),
            settings.building().logistics().villagerInventoryDepositMinItems()
        );
    }

    /**
     * Reads the wall clock directly for the cooldown check instead of taking a passed-in time.
     */
    private boolean shouldDispatchInventoryDepositor(String villageId, Villager villager) {
        return WarehouseInventoryDepositRules.shouldDispatch(
            settings.building().logistics().villagerInventoryDepositEnabled(),
            data.warehouses().containsKey(villageId),
            workers.containsKey(villager.getUniqueId())
                || activeLogisticsVillager(villager.getUniqueId())
                || activeResourceCollector(villager.getUniqueId()),
            villager.isSleeping(),
            villager.getTrader() != null,
            settings.building().logistics().villagerInventoryDepositRequireFull(),
            WarehouseInventoryDepositRules.fullEnough(
                villager.getInventory().getContents(),
                settings.building().logistics().villagerInventoryDepositFullEmptySlots()
            ),
            depositableInventoryItemCount(villageId, villager),
            resourceCargoAmount(villager.getUniqueId(), villageId),
            settings.building().logistics().villagerInventoryDepositMinItems(),
            WarehouseInventoryDepositRules.cooldownActive(
                System.currentTimeMillis(),
                inventoryDepositCooldowns.get(villager.getUniqueId())
            ),
            activeInventoryDepositors(villageId),
            settings.building().logistics().villagerInventoryDepositMaxActivePerVillage()
        );
    }

    /**
     * The reserve map is consumed across stacks, so it is held back only once in total. Example:
     * with a bread reserve of 5 and two stacks of 3, the first stack keeps 3 and the second keeps
     * 2.
     */
    private int depositableInventoryItemCount(String villageId, Villager villager) {
        int total = 0;
        Map<Material, Integer> reserve = breedingFoodReserve(villageId);
        for (VillageGrowthInternals.VillagerInventorySlot slot : internals.villagerInventory(villager)) {
            ItemStack item = slot.item();
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            if (configuredResourceGroup(item.getType()).isEmpty()) {
                continue;
            }
            int keep = Math.min(item.getAmount(), reserve.getOrDefault(item.getType(), 0));
            if (keep > 0) {
                reserve.put(item.getType(), reserve.getOrDefault(item.getType(), 0) - keep);
            }
            total += VillagerBreedingFoodRules.depositableAfterReserve(item.getType(), item.getAmount(), keep);
        }
        return total;
    }

    /**
     * Returns a new mutable map on every call because callers decrement it. An empty map means
     * nothing is held back.
     */
    private Map<Material, Integer> breedingFoodReserve(String villageId) {
        if (!breedingInventoryReserveNeeded(villageId)) {
            return new EnumMap<>(Material.class);
        }
        Map<Material, Integer> reserve = new EnumMap<>(Material.class);
        for (Material material : List.of(
            Material.BREAD,
            Material.CARROT,
            Material.POTATO,
            Material.BEETROOT
        )) {
            reserve.put(material, VillagerBreedingFoodRules.threshold(material));
        }
        return reserve;
    }

    private boolean breedingInventoryReserveNeeded(String villageId) {
        VillageRecord village = villageMemory.village(villageId).orElse(null);
        if (village == null) {
            return false;
        }
        VillageMetrics metrics = metrics(village);
        return VillagerBreedingFoodRules.breedingNeeded(
            metrics.population(),
            metrics.babies(),
            metrics.effectiveBeds()
        );
    }

    /**
     * Cargo counts only when it belongs to the same village. Negative amounts count as 0.
     */
    private int resourceCargoAmount(UUID villagerId, String villageId) {
        ResourceCargo cargo = resourceCollectionCargo.get(villagerId);
        if (cargo != null && cargo.villageId().equals(villageId)) {
            return Math.max(0, cargo.amount());
        }
        return 0;
    }

    /**
     * Moves configured resource items from the villager into the warehouse and holds back the
     * breeding food reserve. Every stack in a resource group counts toward the per-villager stack
     * limit, including a stack that is held back completely.
     */
    private int depositVillagerInventoryToWarehouse(String villageId, Villager villager) {
        int storedTotal = 0;
        int inspectedStacks = 0;
        Map<Material, Integer> reserve = breedingFoodReserve(villageId);
        for (VillageGrowthInternals.VillagerInventorySlot slot : internals.villagerInventory(villager)) {
            if (inspectedStacks >= settings.building().logistics().villagerInventoryDepositMaxStacksPerVillager()) {
                break;
            }
            ItemStack item = slot.item();
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            Optional<String> group = configuredResourceGroup(item.getType());
            if (group.isEmpty()) {
                continue;
            }
            inspectedStacks++;
            int keep = Math.min(item.getAmount(), reserve.getOrDefault(item.getType(), 0));
            if (keep > 0) {
                reserve.put(item.getType(), reserve.getOrDefault(item.getType(), 0) - keep);
            }
            int offerAmount = VillagerBreedingFoodRules.depositableAfterReserve(item.getType(), item.getAmount(), keep);
            if (offerAmount <= 0) {
                continue;
            }
            ItemStack offered = item.clone();
            offered.setAmount(offerAmount);
            int stored = depositItemToWarehouse(villageId, group.orElseThrow(), offered, villager);
            if (stored <= 0) {
                continue;
            }
            // The new amount is the stack minus what was stored, so any reserved part stays in the
            // slot. Example: 20 carrots with 4 kept and 16 stored leaves 4. The slot is written
            // back through internals.
            int remaining = item.getAmount() - stored;
            if (remaining <= 0) {
                internals.setVillagerInventorySlot(villager, slot.slot(), null);
            } else {
                item.setAmount(remaining);
                internals.setVillagerInventorySlot(villager, slot.slot(), item);
            }
            storedTotal += stored;
        }
        if (storedTotal > 0) {
            dirty = true;
        }
        return storedTotal;
    }

    /**
     * Cargo is offered in pieces no larger than the material's max stack size, and offering stops
     * at the first piece that stores nothing. Example: 150 cobblestone is offered as 64, then 64,
     * then 22. If the second offer stores only 30, the next offer is 56. Whatever is left stays as
     * cargo and keeps its original acquired time.
     */
    private int depositResourceCargoToWarehouse(String villageId, Villager villager) {
        ResourceCargo cargo = resourceCollectionCargo.get(villager.getUniqueId());
        if (cargo == null || !cargo.villageId().equals(villageId) || cargo.amount() <= 0) {
            return 0;
        }

        int remainingToOffer = cargo.amount();
        int stored = 0;
        while (remainingToOffer > 0) {
            int amount = Math.min(remainingToOffer, cargo.material().getMaxStackSize());
            ItemStack offered = new ItemStack(cargo.material(), amount);
            int storedThisStack = depositItemToWarehouse(villageId, cargo.group(), offered, villager);
            if (storedThisStack <= 0) {
                break;
            }
            stored += storedThisStack;
            remainingToOffer -= storedThisStack;
        }

        int remaining = cargo.amount() - stored;
        if (remaining <= 0) {
            resourceCollectionCargo.remove(villager.getUniqueId());
        } else {
            resourceCollectionCargo.put(villager.getUniqueId(), new ResourceCargo(
                cargo.villageId(),
                cargo.group(),
                cargo.material(),
                remaining,
                cargo.acquiredMillis()
            ));
        }
        return stored;
    }

    /**
     * The villager is registered before its first step so the step runs right away. A failing
     * first step clears the registration again.
     */
    private void dispatchInventoryDepositIfReady(String villageId, Villager villager, long nowMillis) {
        if (inventoryDepositVillagers.containsKey(villager.getUniqueId())) {
            return;
        }
        if (!shouldDispatchInventoryDepositor(villageId, villager)) {
            return;
        }
        inventoryDepositVillagers.put(villager.getUniqueId(), villageId);
        processInventoryDepositor(villageId, villager, nowMillis);
    }

    /**
     * Leaves cooldowns and failure reasons in place so that dispatch still respects them
     * afterwards.
     */
    private void clearInventoryDepositor(UUID villagerId) {
        inventoryDepositVillagers.remove(villagerId);
        inventoryDepositPathAttempts.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        villager(villagerId).ifPresent(internals::clearLogisticsControl);
    }

    /**
     * The failure reason is kept until pruning removes the cooldown it belongs to.
     */
    private void failInventoryDeposit(UUID villagerId, long nowMillis, String reason) {
        clearInventoryDepositor(villagerId);
        inventoryDepositUnsafeRouteMillis.remove(villagerId);
        inventoryDepositCooldowns.put(
            villagerId,
            nowMillis + settings.building().logistics().villagerInventoryDepositFailedCooldownMillis()
        );
        inventoryDepositFailureReasons.put(villagerId, reason);
    }

    private void succeedInventoryDeposit(UUID villagerId, long nowMillis) {
        clearInventoryDepositor(villagerId);
        inventoryDepositUnsafeRouteMillis.remove(villagerId);
        inventoryDepositCooldowns.put(
            villagerId,
            nowMillis + settings.building().logistics().villagerInventoryDepositSuccessCooldownMillis()
        );
        inventoryDepositFailureReasons.remove(villagerId);
    }

    /**
     * Uses block Y for the vertical check. Example: a villager at 64 and a warehouse at 72 with a
     * limit of 6 is refused.
     */
    private boolean warehouseRouteAllowed(Location from, Location to) {
        if (!sameWorld(from, to)) {
            return false;
        }
        if (Math.abs(from.getBlockY() - to.getBlockY()) > settings.building().safety().maxShelterTargetVerticalDifferenceBlocks()) {
            return false;
        }
        return !unsafeEntityLocation(from) && !unsafeEntityLocation(to);
    }

    /**
     * Removes depositors whose villager is gone or no longer valid and releases their logistics
     * control. Any leftover path timestamps are then dropped.
     */
    private void pruneInventoryDepositVillagers() {
        inventoryDepositVillagers.entrySet().removeIf(entry -> {
            boolean remove = villager(entry.getKey())
                .map(villager -> !depositorStillValid(entry.getValue(), villager))
                .orElse(true);
            if (remove) {
                inventoryDepositPathAttempts.remove(entry.getKey());
                villager(entry.getKey()).ifPresent(internals::clearLogisticsControl);
            }
            return remove;
        });
        inventoryDepositPathAttempts.keySet().removeIf(id -> !inventoryDepositVillagers.containsKey(id));
    }

    /**
     * Centres keep insertion order and are deduplicated by block. Parts are filtered by the
     * village's world name but are placed in the warehouse's world. At most 8 parts and at most
     * the per-cycle collector limit are used.
     */
    private List<Location> resourceCollectionCenters(VillageRecord village, Location warehouse, List<Villager> collectors) {
        World world = warehouse.getWorld();
        if (world == null) {
            return List.of();
        }

        Map<String, Location> centers = new LinkedHashMap<>();
        villageMemory.villageParts(village.id()).stream()
            .filter(part -> part.worldName().equals(village.worldName()))
            .limit(8)
            .forEach(part -> addResourceCollectionCenter(
                centers,
                new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5)
            ));
        for (BuildProject project : projects(village.id())) {
            if (activeProjectStatus(project.status())) {
                projectCenter(project).ifPresent(location -> addResourceCollectionCenter(centers, location));
            }
        }
        addResourceCollectionCenter(centers, warehouse);
        collectors.stream()
            .map(Entity::getLocation)
            .filter(location -> location.getWorld() != null && location.getWorld().equals(world))
            .limit(settings.building().logistics().resourceCollectionMaxVillagersPerCycle())
            .forEach(location -> addResourceCollectionCenter(centers, location));
        if (centers.isEmpty()) {
            addResourceCollectionCenter(
                centers,
                new Location(world, village.centerX() + 0.5, village.centerY(), village.centerZ() + 0.5)
            );
        }
        return List.copyOf(centers.values());
    }

    /**
     * The first location wins for each block, so the same block reached with a +0.5 offset is not
     * added twice.
     */
    private void addResourceCollectionCenter(Map<String, Location> centers, Location location) {
        if (location.getWorld() == null) {
            return;
        }
        String key = location.getWorld().getName()
            + ":" + location.getBlockX()
            + ":" + location.getBlockY()
            + ":" + location.getBlockZ();
        centers.putIfAbsent(key, location);
    }

    /**
     * The item path cooldown is checked before the collection rules. A group with no shortage gets
     * 0.
     */
    private Optional<ResourceItemCandidate> resourceCollectionCandidate(
        String villageId,
        Location warehouse,
        Map<String, Integer> shortages,
        Set<UUID> assignedItems,
        Item item,
        long nowMillis
    ) {
        ItemStack stack = item.getItemStack();
        Optional<String> group = stack == null ? Optional.empty() : configuredResourceGroup(stack.getType());
        if (WorkerSafetyRules.cooldownActive(
            nowMillis,
            resourceCollectionPathCooldowns.get(item.getUniqueId())
        )) {
            return Optional.empty();
        }
        if (!ResourceCollectionRules.itemCollectible(
            settings.building().logistics().resourceCollectionEnabled(),
            item.isValid(),
            item.isDead(),
            isProtectedSupportItem(item.getLocation(), stack == null ? Material.AIR : stack.getType()),
            assignedItems.contains(item.getUniqueId()),
            group.isPresent() && data.warehouses().containsKey(villageId),
            item.getTicksLived(),
            resourceCollectionGraceMillis(item, nowMillis)
        )) {
            return Optional.empty();
        }
        // Same-world is required before distanceSquared.
        if (stack == null || stack.getAmount() <= 0 || !sameWorld(item.getLocation(), warehouse)) {
            return Optional.empty();
        }
        return Optional.of(new ResourceItemCandidate(
            item,
            group.orElseThrow(),
            shortages.getOrDefault(group.orElseThrow(), 0),
            item.getLocation().distanceSquared(warehouse)
        ));
    }

    /**
     * Passes false for "assigned" because the item belongs to this assignment. The item's group
     * must still match the assigned group.
     */
    private boolean resourceItemStillCollectible(ResourceCollectionAssignment assignment, Item item) {
        ItemStack stack = item.getItemStack();
        Optional<String> group = stack == null ? Optional.empty() : configuredResourceGroup(stack.getType());
        return ResourceCollectionRules.itemCollectible(
            settings.building().logistics().resourceCollectionEnabled(),
            item.isValid(),
            item.isDead(),
            isProtectedSupportItem(item.getLocation(), stack == null ? Material.AIR : stack.getType()),
            false,
            group.filter(assignment.group()::equals).isPresent() && data.warehouses().containsKey(assignment.villageId()),
            item.getTicksLived(),
            resourceCollectionGraceMillis(item, System.currentTimeMillis())
        ) && stack != null && stack.getAmount() > 0;
    }

    /**
     * Returns 0 only after a recorded grace deadline has passed. Items with no record get the full
     * player grace.
     */
    private long resourceCollectionGraceMillis(Item item, long nowMillis) {
        Long graceUntil = recentResourceDropGraceUntil.get(item.getUniqueId());
        if (graceUntil != null && graceUntil <= nowMillis) {
            return 0L;
        }
        return settings.building().logistics().resourceCollectionPlayerGraceMillis();
    }

    /**
     * A pickup splits into an inventory part and a cargo part. A failure with a blank reason is
     * recorded as "pickup failed".
     */
    private boolean collectResourceItem(String villageId, String group, Item item, Villager villager, long nowMillis) {
        ItemStack stack = item.getItemStack();
        if (stack == null || stack.getAmount() <= 0 || configuredResourceGroup(stack.getType()).filter(group::equals).isEmpty()) {
            return false;
        }

        VillageGrowthInternals.PickupResult result = settings.building().logistics().forceResourcePickupEnabled()
            ? internals.forcePickup(villager, item)
            : new PaperVillageGrowthInternals().forcePickup(villager, item);
        int carried = result.inventoryAmount();
        int cargoAmount = result.cargoAmount();
        if (cargoAmount > 0) {
            UUID villagerId = villager.getUniqueId();
            ResourceCargo currentCargo = resourceCollectionCargo.get(villagerId);
            // Cargo for another village, group or material is dropped before the new cargo
            // replaces it.
            if (currentCargo != null
                && (!currentCargo.villageId().equals(villageId)
                || !currentCargo.group().equals(group)
                || currentCargo.material() != stack.getType())) {
                dropResourceCargo(villager, currentCargo);
            }
            // A mismatched cargo starts fresh and is stamped now. A matching cargo adds the new
            // amount and keeps its acquired time.
            ResourceCargo merged = currentCargo == null
                || !currentCargo.villageId().equals(villageId)
                || !currentCargo.group().equals(group)
                || currentCargo.material() != stack.getType()
                ? new ResourceCargo(villageId, group, stack.getType(), cargoAmount, nowMillis)
                : currentCargo.merge(villageId, group, stack.getType(), cargoAmount, nowMillis);
            resourceCollectionCargo.put(villagerId, merged);
            carried += cargoAmount;
        }

        if (carried <= 0) {
            resourceCollectionFailureReasons.put(
                villager.getUniqueId(),
                result.failureReason().isBlank() ? "pickup failed" : result.failureReason()
            );
            return false;
        }
        item.getWorld().playSound(item.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.35F, 1.2F);
        recentResourceDrops.remove(item.getUniqueId());
        resourceCollectionFailureReasons.remove(villager.getUniqueId());
        return true;
    }

    /**
     * Block coordinates shift by 4 to get the 16-block chunk. Example: x -1 maps to chunk -1 and x
     * 31 to chunk 1.
     */
    private boolean loadedChunk(Location location) {
        World world = location.getWorld();
        return world != null && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Returns false when the first world is null or the worlds differ.
     */
    private boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    private boolean queueLogisticsTransfer(VillageRecord destination, String group, int shortage, long nowMillis) {
        if (shortage <= 0) {
            return false;
        }
        // The source is the richest other village that has a warehouse, is under its in-transit
        // cap and holds more of the group than the reserve. A village with no qualifying source
        // yields no transfer.
        VillageRecord source = villageMemory.villages().stream()
                .filter(village -> !village.id().equals(destination.id()))
                .filter(village -> data.warehouses().containsKey(village.id()))
                .filter(village -> activeTransferCount(village.id()) < settings.building().logistics().maxActiveTransfersPerVillage())
                .filter(village -> resources(village.id()).getOrDefault(group, 0)
                        > settings.building().logistics().sourceReservePerGroup())
                .max(java.util.Comparator.comparingInt(village -> resources(village.id()).getOrDefault(group, 0)))
                .orElse(null);
        if (source == null) {
            return false;
        }
        int surplus = resources(source.id()).getOrDefault(group, 0) - settings.building().logistics().sourceReservePerGroup();
        // The transfer is at most 64 items and never larger than the shortage or the surplus above
        // the reserve. For example, with a reserve of 32, a source holding 100 and a shortage of
        // 80: surplus is 68 and amount is min(64, 80, 68) = 64.
        int amount = Math.min(Math.min(64, shortage), surplus);
        if (amount <= 0) {
            return false;
        }
        // Items leave the source before the transfer is recorded, and the record carries what was
        // actually withdrawn. That can be less than amount when the chests hold less than the
        // cached count suggested.
        int withdrawn = withdrawFromWarehouse(source.id(), group, amount);
        if (withdrawn <= 0) {
            return false;
        }
        WarehouseLogisticsTransfer transfer = new WarehouseLogisticsTransfer(
                uniqueTransferId(source.id(), destination.id(), nowMillis),
                source.id(),
                destination.id(),
                group,
                withdrawn,
                WarehouseTransferStatus.IN_TRANSIT,
                null,
                nowMillis,
                nowMillis
        );
        data.logisticsTransfers().put(transfer.id(), transfer);
        dirty = true;
        return true;
    }

    private void completeLogisticsTransfer(WarehouseLogisticsTransfer transfer, long nowMillis) {
        int stored = depositRepresentativeStockToWarehouse(
                transfer.destinationVillageId(),
                transfer.materialGroup(),
                transfer.amount()
        );
        // Whatever the destination chests cannot hold is dropped at the warehouse. If no
        // representative item or location exists, it is added to the stockpile counter instead, so
        // the amount is never lost.
        int remaining = transfer.amount() - stored;
        if (remaining > 0) {
            dropRepresentativeStockAtWarehouse(
                    transfer.destinationVillageId(),
                    transfer.materialGroup(),
                    remaining
            );
        }
        // Finished transfers stay in the map with a new status rather than being removed. Their
        // ids therefore stay taken for uniqueTransferId.
        data.logisticsTransfers().put(
                transfer.id(),
                transfer.withStatus(WarehouseTransferStatus.COMPLETED, nowMillis)
        );
        dirty = true;
    }

    private void refundLogisticsTransfer(WarehouseLogisticsTransfer transfer, long nowMillis) {
        // The full transferred amount goes back to the source, whatever was withdrawn from its
        // chests.
        addStock(transfer.sourceVillageId(), transfer.materialGroup(), transfer.amount());
        data.logisticsTransfers().put(
                transfer.id(),
                transfer.withStatus(WarehouseTransferStatus.REFUNDED, nowMillis)
        );
        dirty = true;
    }

    private int activeTransferCount() {
        return (int) data.logisticsTransfers().values().stream()
                .filter(transfer -> transfer.status() == WarehouseTransferStatus.IN_TRANSIT)
                .count();
    }

    private int activeTransferCount(String villageId) {
        return (int) data.logisticsTransfers().values().stream()
                .filter(transfer -> transfer.status() == WarehouseTransferStatus.IN_TRANSIT)
                .filter(transfer -> transfer.sourceVillageId().equals(villageId)
                        || transfer.destinationVillageId().equals(villageId))
                .count();
    }

    private boolean activeLogisticsVillager(UUID villagerId) {
        return data.logisticsTransfers().values().stream()
                .filter(transfer -> transfer.status() == WarehouseTransferStatus.IN_TRANSIT)
                .anyMatch(transfer -> villagerId.equals(transfer.villagerId()));
    }

    private boolean activeResourceCollector(UUID villagerId) {
        return resourceCollectors.containsKey(villagerId);
    }

    private java.util.Optional<Villager> logisticsVillager(String villageId) {
        java.util.Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return java.util.Optional.empty();
        }
        VillageRecord record = village.orElseThrow();
        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            return java.util.Optional.empty();
        }
        long now = System.currentTimeMillis();
        // Insertion order plus putIfAbsent keeps each villager once, at its first sighting. This
        // order decides ties below.
        Map<UUID, Villager> candidates = new LinkedHashMap<>();
        for (VillagePart part : workerScanParts(record, null)) {
            Location center = new Location(
                    world,
                    part.centerX() + 0.5,
                    part.centerY(),
                    part.centerZ() + 0.5
            );
            // The scan reaches at least the home leash radius, even for small parts.
            int horizontalRadius = Math.max(
                    part.radius(),
                    settings.building().workers().homeLeashRadiusBlocks()
            );
            scanVillagers(world, center, horizontalRadius, part.verticalRadius(), now)
                    .forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
        }
        Location warehouse = warehouseLocation(data.warehouses().get(villageId));
        if (warehouse != null) {
            scanVillagers(
                    world,
                    warehouse,
                    settings.building().workers().homeLeashRadiusBlocks(),
                    Math.max(16, record.verticalRadius()),
                    now
            ).forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
        }
        return candidates.values().stream()
                .filter(villager -> villager.isValid() && !villager.isDead() && villager.isAdult())
                .filter(villager -> originAllowsVillage(villageId, villager))
                .filter(villager -> villageMemory.nearestVillage(villager.getLocation())
                        .map(nearest -> nearest.id().equals(villageId))
                        .orElse(false))
                .filter(villager -> !workers.containsKey(villager.getUniqueId()))
                .filter(villager -> !activeResourceCollector(villager.getUniqueId()))
                .filter(villager -> !inventoryDepositVillagers.containsKey(villager.getUniqueId()))
                .filter(villager -> !villagerShelters.containsKey(villager.getUniqueId()))
                .filter(villager -> data.logisticsTransfers().values().stream()
                        .noneMatch(transfer -> villager.getUniqueId().equals(transfer.villagerId())))
                .min(java.util.Comparator.comparingDouble(villager -> warehouse == null
                        ? Double.MAX_VALUE
                        : villager.getLocation().distanceSquared(warehouse)));
    }

    private java.util.Optional<Villager> villager(UUID villagerId) {
        Entity entity = Bukkit.getEntity(villagerId);
        return entity instanceof Villager villager
                ? java.util.Optional.of(villager)
                : java.util.Optional.empty();
    }

    private boolean moveLogisticsVillager(Villager villager, VillageWarehouse destination) {
        Location location = warehouseLocation(destination);
        if (location == null) {
            return false;
        }
        VillagerMovementProgressTracker.MovementProgress progress = observeVillagerMovementProgress(
                villager,
                location,
                System.currentTimeMillis()
        );
        // A stalled villager gets recovery instead of a fresh path to the same target.
        if (progress.stalled()) {
            return recoverLogisticsMovementStall(villager, villageMemory.village(destination.villageId()));
        }
        // The deposit target is marked before pathing so the internals keep steering toward it for
        // the control TTL.
        internals.markDepositTarget(
                villager,
                location,
                settings.building().workers().movementSpeed(),
                logisticsControlTtlTicks()
        );
        return moveVillagerToLocation(villager, location);
    }

    private boolean recoverLogisticsMovementStall(Villager villager, java.util.Optional<VillageRecord> village) {
        // Pathing and jumping are cleared before recovery so the old path cannot override it.
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
        if (village.isPresent()
                && finalVillagerMovementRecovery(village.orElseThrow(), villager, recoveryAttempts)) {
            return true;
        }
        // Moving to nearby ground within 8 blocks is tried only on the first recovery attempt.
        return recoveryAttempts == 1 && moveVillagerToNearbySafeGround(villager, 8);
    }

    private void markCollectTarget(Villager villager, Item item) {
        internals.markCollectTarget(
                villager,
                item,
                settings.building().workers().movementSpeed(),
                logisticsControlTtlTicks()
        );
    }

    /**
     * Path refresh millis become ticks at 50 ms per tick, plus a 20-tick margin, clamped to
     * 20..600. For example, 5000 ms gives 100 + 20 = 120 ticks, and 60000 ms gives 1220, which is
     * capped at 600.
     */
    private int logisticsControlTtlTicks() {
        return (int) Math.max(
                20L,
                Math.min(
                        600L,
                        settings.building().logistics().resourceCollectionPathRefreshMillis() / 50L + 20L
                )
        );
    }

    private void showLogisticsDebugParticle(Location location) {
        if (!settings.building().logistics().debugPathParticles()
                || location.getWorld() == null
                || !settings.building().particles()) {
            return;
        }
        location.getWorld().spawnParticle(
                Particle.HAPPY_VILLAGER,
                location.clone().add(0.0, 0.25, 0.0),
                2,
                0.2,
                0.05,
                0.2,
                0.0
        );
    }

    private boolean moveVillagerToLocation(Villager villager, Location location) {
        return moveVillagerToLocation(villager, location, settings.building().workers().movementSpeed());
    }

    private boolean moveVillagerToLocation(Villager villager, Location location, double speed) {
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        // Floating is off, so paths that require swimming are not used.
        pathfinder.setCanFloat(false);
        Pathfinder.PathResult path = pathfinder.findPath(location);
        // No path, or a refused move, counts as failure.
        return path != null && pathfinder.moveTo(path, speed);
    }

    private Location warehouseLocation(VillageWarehouse warehouse) {
        if (warehouse == null) {
            return null;
        }
        World world = Bukkit.getWorld(warehouse.worldName());
        if (world == null) {
            return null;
        }
        // The first choice is standable ground beside the warehouse container nearest the origin.
        // Only containers in the warehouse's own world are used.
        Location containerAccess = warehouse.containers().stream()
                .filter(position -> position.worldName().equals(warehouse.worldName()))
                .map(position -> warehouseContainerAccess(world, position))
                .flatMap(java.util.Optional::stream)
                .min(java.util.Comparator.comparingDouble(location -> location.distanceSquared(
                        new Location(
                                world,
                                warehouse.originX() + 0.5,
                                warehouse.originY(),
                                warehouse.originZ() + 0.5
                        )
                )))
                .orElse(null);
        if (containerAccess != null) {
            return containerAccess;
        }
        Location safe = nearestSafeLocation(
                world,
                warehouse.originX(),
                warehouse.originY(),
                warehouse.originZ(),
                settings.building().logistics().warehouseAccessSearchRadiusBlocks()
        );
        if (safe != null) {
            return safe;
        }
        // As a last resort the origin block centre is returned, even if it is not safe to stand
        // on.
        return new Location(world, warehouse.originX() + 0.5, warehouse.originY(), warehouse.originZ() + 0.5);
    }

    private java.util.Optional<Location> warehouseContainerAccess(World world, BlockPos position) {
        // Only loaded chunks are inspected. The shift gives the chunk coordinate and floors
        // negatives, so -1 >> 4 = -1.
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return java.util.Optional.empty();
        }
        // Levels go from below to above, and faces follow HORIZONTAL_FACES order. The first
        // standable block wins, so lower spots are preferred.
        for (int dy = -1; dy <= 1; dy++) {
            for (BlockFace face : HORIZONTAL_FACES) {
                Block foot = world.getBlockAt(
                        position.x() + face.getModX(),
                        position.y() + dy,
                        position.z() + face.getModZ()
                );
                if (safeStandable(foot)) {
                    return java.util.Optional.of(foot.getLocation().add(0.5, 0.0, 0.5));
                }
            }
        }
        return java.util.Optional.empty();
    }

    private String uniqueTransferId(String sourceVillageId, String destinationVillageId, long nowMillis) {
        String base = VillageGrowthSettings.safeId(
                "transfer-" + sourceVillageId + "-" + destinationVillageId + "-" + nowMillis,
                "transfer"
        );
        // Ids go base, base-2, base-3 and so on. A suffix is needed when the same pair gets two
        // transfers in the same millisecond.
        String candidate = base;
        int suffix = 2;
        while (data.logisticsTransfers().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private Map<String, Integer> warehouseResourceCounts(String villageId) {
        long now = System.currentTimeMillis();
        WarehouseResourceSnapshot cached = warehouseResourceCache.get(villageId);
        // Counts are reused for up to 1000 ms. Deposits and withdrawals here drop the entry, but
        // other changes to the chests can show up to a second late.
        if (cached != null && now - cached.createdMillis() <= WAREHOUSE_RESOURCE_CACHE_MILLIS) {
            return cached.counts();
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Inventory inventory : warehouseInventories(villageId)) {
            for (ItemStack item : inventory.getContents()) {
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                configuredResourceGroup(item.getType())
                        .ifPresent(group -> counts.merge(group, item.getAmount(), Integer::sum));
            }
        }
        // An immutable copy is cached and returned, so callers cannot change the cached counts.
        Map<String, Integer> snapshot = Map.copyOf(counts);
        warehouseResourceCache.put(villageId, new WarehouseResourceSnapshot(snapshot, now));
        return snapshot;
    }

    private int depositRepresentativeStockToWarehouse(String villageId, String group, int amount) {
        if (amount <= 0) {
            return 0;
        }
        Material material = settings.resources().groupRepresentatives().get(group);
        // Without an item-type representative nothing is stored, and the caller handles the whole
        // amount.
        if (material == null || !material.isItem()) {
            return 0;
        }
        int remaining = amount;
        // The amount is stored in stacks of at most the material's max size. It stops as soon as
        // nothing fits, and returns the amount actually stored.
        while (remaining > 0) {
            ItemStack stack = new ItemStack(material, Math.min(remaining, material.getMaxStackSize()));
            int stored = depositItemToWarehouse(villageId, group, stack);
            if (stored <= 0) {
                break;
            }
            remaining -= stored;
        }
        return amount - remaining;
    }

    private void dropRepresentativeStockAtWarehouse(String villageId, String group, int amount) {
        if (amount <= 0) {
            return;
        }
        Material material = settings.resources().groupRepresentatives().get(group);
        VillageWarehouse warehouse = data.warehouses().get(villageId);
        Location location = warehouseLocation(warehouse);
        if (material != null
                && material.isItem()
                && location != null
                && location.getWorld() != null) {
            int remaining = amount;
            // Items are dropped in stacks no larger than the material's max size.
            while (remaining > 0) {
                int stackAmount = Math.min(remaining, material.getMaxStackSize());
                location.getWorld().dropItemNaturally(location, new ItemStack(material, stackAmount));
                remaining -= stackAmount;
            }
            return;
        }
        data.stockpile(villageId).merge(group, amount, Integer::sum);
    }

    private int depositItemToWarehouse(String villageId, String group, ItemStack stack) {
        return depositItemToWarehouse(villageId, group, stack, null);
    }

    private int depositItemToWarehouse(
            String villageId,
            String group,
            ItemStack stack,
            Villager villager
    ) {
        if (!settings.building().warehouse().storageEnabled()
                || stack == null
                || stack.getAmount() <= 0
                || data.warehouses().get(villageId) == null) {
            return 0;
        }
        int remaining = stack.getAmount();
        for (Inventory inventory : warehouseDepositInventories(villageId, group)) {
            if (remaining <= 0) {
                break;
            }
            // A clone is offered so addItem works on its own copy. The caller's stack is only
            // updated once, at the end, to the amount still left over.
            ItemStack offer = stack.clone();
            offer.setAmount(remaining);
            var leftovers = inventory.addItem(offer);
            int newRemaining = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            // Feedback plays only for a chest that took at least one item.
            if (newRemaining < remaining) {
                playWarehouseDepositFeedback(villager, inventory);
            }
            remaining = newRemaining;
        }
        int stored = stack.getAmount() - remaining;
        // The passed stack is reduced to what did not fit. Callers can keep or drop that
        // remainder.
        stack.setAmount(remaining);
        if (stored > 0) {
            invalidateWarehouseResourceCache(villageId);
            dirty = true;
        }
        return stored;
    }

    private void playWarehouseDepositFeedback(Villager villager, Inventory inventory) {
        if (!settings.building().warehouse().showDepositEffects()) {
            return;
        }
        Location location = inventory.getLocation();
        if (villager != null && villager.isValid()) {
            villager.swingMainHand();
        }
        if (location == null || location.getWorld() == null) {
            return;
        }
        Location center = location.clone().add(0.5, 0.6, 0.5);
        Block block = location.getBlock();
        if (block.getState() instanceof Lidded lidded) {
            lidded.open();
            // The lid closes after 20 ticks. The close rechecks the state, since the block may
            // have changed or closed meanwhile.
            PluginSchedulers.runLater(plugin, () -> closeWarehouseLid(block), 20L);
        }
        location.getWorld().playSound(center, Sound.ENTITY_ITEM_PICKUP, 0.45F, 1.1F);
        if (settings.building().particles()) {
            location.getWorld().spawnParticle(
                    Particle.HAPPY_VILLAGER,
                    center,
                    4,
                    0.25,
                    0.25,
                    0.25,
                    0.0
            );
        }
    }

    private void closeWarehouseLid(Block block) {
        if (block.getState() instanceof Lidded lidded && lidded.isOpen()) {
            lidded.close();
        }
    }

    private int withdrawFromWarehouse(String villageId, String group, int amount) {
        if (!settings.building().warehouse().storageEnabled() || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        for (Inventory inventory : warehouseWithdrawalInventories(villageId, group)) {
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack item = contents[slot];
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                if (configuredResourceGroup(item.getType())
                        .filter(group::equals)
                        .isEmpty()) {
                    continue;
                }
                int take = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - take);
                // An emptied slot is set to null rather than to a zero-amount stack.
                inventory.setItem(slot, item.getAmount() <= 0 ? null : item);
                remaining -= take;
            }
            if (remaining <= 0) {
                break;
            }
        }
        // The result may be less than requested. The stockpile counter is not touched here.
        int withdrawn = amount - remaining;
        if (withdrawn > 0) {
            invalidateWarehouseResourceCache(villageId);
        }
        return withdrawn;
    }

    private void invalidateWarehouseResourceCache(String villageId) {
        warehouseResourceCache.remove(villageId);
    }

    private List<Inventory> warehouseDepositInventories(String villageId, String group) {
        List<Inventory> matching = new ArrayList<>();
        List<Inventory> empty = new ArrayList<>();
        for (Inventory inventory : warehouseInventories(villageId)) {
            java.util.Optional<String> inventoryGroup = inventoryGroup(inventory);
            // Only chests dominated by this group, then chests with no configured group, are
            // offered. A chest dominated by another group is never filled, so deposits do not mix
            // into another group's chest.
            if (inventoryGroup.isPresent() && inventoryGroup.orElseThrow().equals(group)) {
                matching.add(inventory);
            } else if (inventoryGroup.isEmpty()) {
                empty.add(inventory);
            }
        }
        List<Inventory> ordered = new ArrayList<>(matching.size() + empty.size());
        ordered.addAll(matching);
        ordered.addAll(empty);
        return ordered;
    }

    private List<Inventory> warehouseWithdrawalInventories(String villageId, String group) {
        List<Inventory> matching = new ArrayList<>();
        List<Inventory> other = new ArrayList<>();
        // Withdrawal looks at every chest, matching ones first. Items of the group left in mixed
        // or foreign chests can still be taken.
        for (Inventory inventory : warehouseInventories(villageId)) {
            java.util.Optional<String> inventoryGroup = inventoryGroup(inventory);
            if (inventoryGroup.isPresent() && inventoryGroup.orElseThrow().equals(group)) {
                matching.add(inventory);
            } else {
                other.add(inventory);
            }
        }
        List<Inventory> ordered = new ArrayList<>(matching.size() + other.size());
        ordered.addAll(matching);
        ordered.addAll(other);
        return ordered;
    }

    private List<Inventory> warehouseInventories(String villageId) {
        VillageWarehouse warehouse = data.warehouses().get(villageId);
        if (warehouse == null || !settings.building().warehouse().storageEnabled()) {
            return List.of();
        }
        List<Inventory> inventories = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (BlockPos position : warehouse.containers()) {
            // The cap counts accepted inventories, in the order of warehouse.containers().
            // Containers past the cap are never used.
            if (inventories.size() >= settings.building().warehouse().maxChestsPerVillage()) {
                break;
            }
            World world = Bukkit.getWorld(position.worldName());
            if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            // A container must be registered with this warehouse and tagged for this village to
            // count.
            if (!ensureWarehouseContainerRegistered(warehouse, block)
                    || !warehouseContainerTagged(block, villageId)) {
                continue;
            }
            if (!(block.getState() instanceof Container container)) {
                continue;
            }
            Inventory inventory = container.getInventory();
            Location location = inventory.getLocation();
            // Inventories are keyed by block location, so one inventory reached from two container
            // positions is used only once.
            String key = location == null || location.getWorld() == null
                    ? position.worldName() + ":" + position.x() + ":" + position.y() + ":" + position.z()
                    : location.getWorld().getName() + ":" + location.getBlockX()
                            + ":" + location.getBlockY() + ":" + location.getBlockZ();
            if (seen.add(key)) {
                inventories.add(inventory);
            }
        }
        return inventories;
    }

    private java.util.Optional<String> inventoryGroup(Inventory inventory) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            configuredResourceGroup(item.getType())
                    .ifPresent(group -> counts.merge(group, item.getAmount(), Integer::sum));
        }
        // The group with the largest item count wins. On a tie, the group met first in slot order
        // is kept. An inventory with no configured items has no group.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
    }

    private boolean consumeResource(String villageId, String group) {
        // Clearing costs nothing, and infinite mode never spends stock.
        if ("clear".equals(group)) {
            return true;
        }
        if (settings.resources().mode() == ResourceMode.INFINITE) {
            return true;
        }
        String normalized = VillageGrowthSettings.normalizeGroup(group);
        // Exactly one item is taken, first from warehouse chests and otherwise from the stockpile
        // counter. False means neither had any.
        if (withdrawFromWarehouse(villageId, normalized, 1) > 0) {
            dirty = true;
            return true;
        }
        Map<String, Integer> stockpile = data.stockpile(villageId);
        int current = stockpile.getOrDefault(normalized, 0);
        if (current <= 0) {
            return false;
        }
        stockpile.put(normalized, current - 1);
        dirty = true;
        return true;
    }

    private void refundResource(String villageId, String group) {
        // The same exemptions as consumeResource apply, so nothing is refunded that was never
        // charged.
        if ("clear".equals(group) || settings.resources().mode() == ResourceMode.INFINITE) {
            return;
        }
        addStock(villageId, group, 1);
    }

    private void initializeStockpile(String villageId) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        // The stockpile is seeded only once, while it is empty and the mode is PARTIAL. After that
        // it is never reseeded, even if it is emptied later.
        if (!stockpile.isEmpty() || settings.resources().mode() != ResourceMode.PARTIAL) {
            return;
        }
        stockpile.putAll(settings.resources().initialStock());
        // Marks the data as changed so the seeded stock gets saved.
        dirty = true;
    }

    private Material dominantMaterial(VillageRecord village, String group, Material fallback) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (RememberedBlock block : villageMemory.rememberedBlocks(village.id()).values()) {
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            if (groupResolver.group(material).equals(group) && material.isBlock() && material.isSolid()) {
                counts.merge(material, 1, Integer::sum);
            }
        }
        // Unknown keys become AIR, which is never solid, so they are never counted. On a tie,
        // maxBy keeps the earlier entry, and the LinkedHashMap keeps first-seen order, so the
        // material met first wins. If nothing is counted, the fallback is returned.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(fallback);
    }

    /**
     * The first matching rule wins, so the order of rules decides the result. Non-air blocks below
     * the base always get 4. Stairs at the base get 5, not 10. Crops get 55 even at relativeY 0.
     * The solid rule returns 20 only for relativeY 1 to 3, because lower levels were already
     * handled.
     */
    private int placementPriority(Material material, int relativeY) {
        if (relativeY < 0 && material != Material.AIR) {
            return 4;
        }
        if (material.name().endsWith("_STAIRS") && relativeY == 0) {
            return 5;
        }
        if (material == Material.DIRT_PATH || material == Material.GRAVEL) {
            return 12;
        }
        if (material == Material.AIR && relativeY >= 1 && relativeY <= 2) {
            return 15;
        }
        if (material == Material.WATER) {
            return 25;
        }
        if (material == Material.FARMLAND) {
            return 26;
        }
        if (cropMaterial(material)) {
            return 55;
        }
        if (relativeY == 0) {
            return 10;
        }
        if (material.name().endsWith("_DOOR")) {
            return 30;
        }
        if (material == Material.GLASS_PANE) {
            return 35;
        }
        if (material.isSolid() && relativeY <= 3) {
            return 20;
        }
        if (material.name().endsWith("_BED") || ProfessionJobSiteCatalog.jobSiteMaterials().contains(material)) {
            return 50;
        }
        if (material.isSolid()) {
            return 60;
        }
        return material == Material.AIR ? 80 : 70;
    }

    /**
     * Holds for UNLOADED and BLOCKED as well as NEEDS_WORK, so a step that cannot be seen or
     * placed still counts as unfinished.
     */
    private boolean needsPlacement(BuildStep step) {
        return placementState(step) != PlacementState.MATCHING;
    }

    /**
     * Only NEEDS_WORK is placeable. Unloaded or blocked steps are never attempted.
     */
    private boolean canPlaceStep(BuildStep step) {
        return placementState(step) == PlacementState.NEEDS_WORK;
    }

    /**
     * The order of checks matters. A block that already matches wins first, then a conflicting
     * remembered block forces BLOCKED, and only after that is replaceability tested. UNLOADED is
     * its own state, so callers can tell "cannot see" apart from "cannot place".
     */
    private PlacementState placementState(BuildStep step) {
        World world = Bukkit.getWorld(step.position().worldName());
        // Block coordinates shift right by 4 to get chunk coordinates, which floors negative
        // values: x = -1 gives chunk -1, and x = 31 gives chunk 1. The check only asks whether the
        // chunk is loaded, so it never forces a chunk to load.
        if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
            return PlacementState.UNLOADED;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        Material target = MaterialKeys.material(step.materialKey()).orElse(Material.AIR);
        // When a block matches, all blocker, cooldown and retry state for that position is
        // cleared. Window and neighbour connections are reconciled only for blocks this plugin
        // placed.
        if (stepMatchesCurrentBlock(step, block, target)) {
            if (data.placedBlocks().containsKey(step.position())) {
                reconcileWindowConnectionsAndNeighbors(block);
            }
            clearTargetBlocker(step.position());
            return PlacementState.MATCHING;
        }
        if (GrowthPlacementRules.rememberedTargetBlocksPlacement(
                pluginOwnedBuildObstruction(step.position(), block),
                rememberedTargetConflicts(step, target))) {
            return PlacementState.BLOCKED;
        }
        if (canReplaceForBuild(step, block, target)) {
            return PlacementState.NEEDS_WORK;
        }
        return PlacementState.BLOCKED;
    }

    /**
     * The loose fallback applies only when the step's data has no state properties, the target is
     * not air, and the step's data names the block's own material. An air target must match its
     * data exactly.
     */
    private boolean stepMatchesCurrentBlock(BuildStep step, Block block, Material target) {
        if (RememberedBlockDataMatcher.matches(step.blockData(), block.getBlockData().getAsString())) {
            return true;
        }
        return target != Material.AIR
                && block.getType() == target
                && !step.blockData().contains("[")
                && MaterialKeys.material(step.blockData()).filter(block.getType()::equals).isPresent();
    }

    /**
     * Without a step, the safe-obstruction and structural-variant allowances are always false.
     */
    private boolean canReplaceForBuild(Block block, Material target) {
        return canReplaceForBuild(null, block, target);
    }

    private boolean canReplaceForBuild(BuildStep step, Block block, Material target) {
        // getState is only read when container protection is on, because of short-circuit
        // evaluation.
        boolean nonEmptyContainer = settings.safety().protectNonEmptyContainers()
                && block.getState() instanceof Container container
                && !container.getInventory().isEmpty();
        return GrowthPlacementRules.canReplaceForBuild(
                block.getType(), target,
                settings.safety().protectedMaterials().contains(block.getType()),
                nonEmptyContainer,
                settings.safety().replaceableMaterials().contains(block.getType()),
                target == Material.DIRT_PATH && pathReplaceable(block.getType())
                        || (target == Material.FARMLAND || target == Material.WATER) && tillable(block.getType()),
                step != null && safeBuildObstruction(step.position(), block),
                step != null && structuralVariantReplacement(step, block, target),
                cropMaterial(target));
    }

    private boolean structuralVariantReplacement(BuildStep step, Block block, Material target) {
        return GrowthPlacementRules.structuralVariantReplacement(block.getType(), target, groupResolver.group(block.getType()),
                step.materialGroup(), block.getBlockData().getAsString(), step.blockData());
    }

    /**
     * Air never counts as an obstruction.
     */
    private boolean safeBuildObstruction(BlockPos position, Block block) {
        Material material = block.getType();
        if (airMaterial(material)) return false;
        return pluginOwnedBuildObstruction(position, block)
                || naturalTopsoilOrPathBuildObstruction(material)
                || GrowthPlacementRules.softNaturalBuildObstruction(material);
    }

    /**
     * A temporary support counts as plugin-owned when its material alone matches. A placed block
     * must match both its material and its stored block data, so a placed block whose state has
     * changed since then no longer counts.
     */
    private boolean pluginOwnedBuildObstruction(BlockPos position, Block block) {
        TemporaryGrowthSupport support = data.temporarySupports().get(position);
        if (support != null && MaterialKeys.material(support.materialKey()).filter(block.getType()::equals).isPresent()) {
            return true;
        }
        GrowthPlacedBlock placedBlock = data.placedBlocks().get(position);
        return placedBlock != null
                && MaterialKeys.material(placedBlock.materialKey()).filter(block.getType()::equals).isPresent()
                && RememberedBlockDataMatcher.matches(placedBlock.placedBlockData(), block.getBlockData().getAsString());
    }

    private boolean naturalTopsoilOrPathBuildObstruction(Material material) {
        return pathReplaceable(material) || material == Material.DIRT_PATH || material == Material.FARMLAND;
    }

    /**
     * A conflicting remembered block in any village blocks the step, not only one in the step's
     * own village.
     */
    private boolean rememberedTargetConflicts(BuildStep step, Material target) {
        for (VillageRecord village : villageMemory.villages()) {
            RememberedBlock remembered = villageMemory.rememberedBlocks(village.id()).get(step.position());
            if (remembered != null && GrowthPlacementRules.rememberedTargetConflicts(
                    remembered.materialKey(), remembered.blockData(), target, step.blockData(),
                    rememberedStructuralVariantReplacement(step, remembered, target))) {
                return true;
            }
        }
        return false;
    }

    private boolean rememberedStructuralVariantReplacement(BuildStep step, RememberedBlock remembered, Material target) {
        Material rememberedMaterial = MaterialKeys.material(remembered.materialKey()).orElse(Material.AIR);
        return GrowthPlacementRules.structuralVariantReplacement(rememberedMaterial, target, groupResolver.group(rememberedMaterial),
                step.materialGroup(), remembered.blockData(), step.blockData());
    }

    private boolean cropMaterial(Material material) {
        return material == Material.WHEAT || material == Material.CARROTS
                || material == Material.POTATOES || material == Material.BEETROOTS;
    }

    private boolean warehouseContainerMaterial(Material material) {
        return WarehouseStructureRules.warehouseContainerMaterial(material);
    }

    private boolean tillable(Material material) {
        return material == Material.GRASS_BLOCK || material == Material.DIRT
                || material == Material.COARSE_DIRT || material == Material.ROOTED_DIRT;
    }

    private boolean pathReplaceable(Material material) {
        return material == Material.GRASS_BLOCK || material == Material.DIRT
                || material == Material.COARSE_DIRT || material == Material.PODZOL
                || material == Material.MYCELIUM || material == Material.ROOTED_DIRT;
    }

    /**
     * Returns true only when this block and every block below it, down to maxSupportDepth, are
     * non-solid. With maxSupportDepth 3, the checks cover y-1, y-2 and y-3. With 0 or less, only
     * the block itself and the one below are checked.
     */
    private boolean unsupportedPathGap(Block block, int maxSupportDepth) {
        if (block.getType().isSolid() || block.getRelative(BlockFace.DOWN).getType().isSolid()) {
            return false;
        }
        for (int depth = 1; depth <= maxSupportDepth; depth++) {
            if (block.getRelative(BlockFace.DOWN, depth).getType().isSolid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only active projects count toward the targets. The set removes positions shared by more than
     * one step.
     */
    private Set<BlockPos> projectTargets() {
        return data.projects().values().stream()
                .filter(project -> activeProjectStatus(project.status()))
                .flatMap(project -> project.steps().stream().map(BuildStep::position))
                .collect(Collectors.toSet());
    }

    private boolean rememberedAtAnyVillage(BlockPos position) {
        for (VillageRecord village : villageMemory.villages()) {
            if (villageMemory.rememberedBlocks(village.id()).containsKey(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A scout stays valid only while its project is SCOUTING and it targets the project anchor. A
     * builder needs a buildable status and a step at its target that still needs placement, which
     * includes unloaded and blocked steps.
     */
    private boolean assignmentValid(WorkerAssignment assignment) {
        BuildProject project = data.projects().get(assignment.projectId());
        if (project == null || !activeProjectStatus(project.status())) {
            return false;
        }
        if (assignment.role() == WorkerRole.SCOUT) {
            return project.status() == ProjectStatus.SCOUTING
                    && assignment.target().equals(projectAnchor(project));
        }
        if (!buildableProjectStatus(project.status())) {
            return false;
        }
        return project.steps().stream().anyMatch(step -> step.position().equals(assignment.target()) && needsPlacement(step));
    }

    private int clearInvalidVillageWorkers(String villageId) {
        long now = System.currentTimeMillis();
        // The ids are collected into a list before any removal, because removeWorker changes the
        // workers map that is being streamed. A worker is dropped when its entity cannot be found,
        // when its assignment is no longer valid, or when it has stalled past the no-placement
        // timeout.
        List<UUID> invalid = workers.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .filter(entry -> Bukkit.getEntity(entry.getKey()) == null
                        || !assignmentValid(entry.getValue())
                        || workerPastProgressWatchdog(entry.getKey(), entry.getValue(), now))
                .map(Map.Entry::getKey)
                .toList();
        invalid.forEach(this::removeWorker);
        return invalid.size();
    }

    /**
     * Scouts never time out. Before the first progress watch exists, the assignment time, clamped
     * to at least 0, is used as the last progress time.
     */
    private boolean workerPastProgressWatchdog(UUID villagerId, WorkerAssignment assignment, long nowMillis) {
        if (assignment.role() == WorkerRole.SCOUT) {
            return false;
        }
        BuildProject project = data.projects().get(assignment.projectId());
        if (project == null || !buildableProjectStatus(project.status())) {
            return false;
        }
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        long lastProgress = watch == null ? Math.max(0L, assignment.assignedMillis()) : watch.lastProgressMillis();
        return WorkerHandoffRules.noPlacementProgress(nowMillis, lastProgress, settings.building().workers().noPlacementTimeoutMillis());
    }

    private void clearVillageWorkers(String villageId) {
        workers.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeWorker);
    }

    /**
     * All per-worker state is dropped here, including its entries in every roster. The pathfinding
     * and lock tags are reset only on a loaded, living villager, but the focus lock is always
     * released.
     */
    private void removeWorker(UUID villagerId) {
        workers.remove(villagerId);
        workerProgressWatches.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        villagerWorksites.remove(villagerId);
        projectWorkerRosters.values().forEach(roster -> roster.remove(villagerId));
        Entity entity = Bukkit.getEntity(villagerId);
        if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            clearProjectWorkerLock(villager);
        }
        workerFocusLocks.release(villagerId);
    }

    private int activeWorkerCount(String villageId) {
        return (int) workers.values().stream().filter(assignment -> assignment.villageId().equals(villageId)).count();
    }

    private int activeWorkerCount(String villageId, WorkerRole role) {
        return (int) workers.values().stream()
                .filter(assignment -> assignment.villageId().equals(villageId))
                .filter(assignment -> assignment.role() == role)
                .count();
    }

    private int scoutingProjectCount(String villageId) {
        return (int) projects(villageId).stream().filter(project -> project.status() == ProjectStatus.SCOUTING).count();
    }

    private int rejectedSiteCount(String villageId) {
        // Rejected site keys start with the village id followed by "|".
        String prefix = villageId + "|";
        return (int) rejectedBuildSites.keySet().stream().filter(key -> key.startsWith(prefix)).count();
    }

    /**
     * Returns -1 when no census is cached. The clamp keeps the age at 0 or more if the clock steps
     * backwards.
     */
    private long cachedCensusAgeMillis(String villageId) {
        VillageWorkerCensus census = censusCache.get(villageId);
        return census == null ? -1L : Math.max(0L, System.currentTimeMillis() - census.createdMillis());
    }

    private int dangerPausedTargetCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        // Expired cooldowns stay in the map, so only active entries are counted.
        return (int) targetDangerCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    private int routeBlockedTargetCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        return (int) targetRouteBlockedCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    private int workerHandoffCooldownCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        return (int) workerHandoffCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey().target()))
                .count();
    }

    private boolean routeBlockedTarget(BlockPos position, long now) {
        return WorkerSafetyRules.cooldownActive(now, targetRouteBlockedCooldowns.get(position));
    }

    private boolean targetRouteBlocked(BlockPos position, long now) {
        return routeBlockedTarget(position, now);
    }

    private boolean workerHandoffBlocked(UUID villagerId, BlockPos target, long now) {
        return WorkerSafetyRules.cooldownActive(now, workerHandoffCooldowns.get(new HandoffKey(villagerId, target)));
    }

    private int handoffCount(BlockPos target) {
        WorkerBlockerStatus status = targetBlockerStatuses.get(target);
        return status == null ? 0 : status.handoffs();
    }

    /**
     * Removes every per-target record, including handoff cooldowns for any villager aimed at this
     * target, so a fresh attempt starts with no penalties.
     */
    private void clearTargetBlocker(BlockPos target) {
        targetDangerCooldowns.remove(target);
        targetRouteBlockedCooldowns.remove(target);
        targetBlockerStatuses.remove(target);
        clearTargetRetry(target);
        workerHandoffCooldowns.keySet().removeIf(key -> key.target().equals(target));
    }

    /**
     * Only villagers loaded inside the scanned parts are touched, and the scan radius is never
     * smaller than the home leash radius. Villagers are merged by UUID, so overlapping parts count
     * each one once. This clears tags and roster entries but leaves the workers map alone.
     */
    private int clearLoadedProjectWorkerLocks(VillageRecord village, boolean hard) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return 0;
        long now = System.currentTimeMillis();
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : workerScanParts(village, focusedProject(projects(village.id()).stream().toList()).orElse(null))) {
            // The +0.5 offsets centre the scan on the middle of the block.
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanVillagers(world, center,
                    Math.max(part.radius(), settings.building().workers().homeLeashRadiusBlocks()),
                    part.verticalRadius(), now)
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        int cleared = 0;
        for (Villager villager : scannedById.values()) {
            String lockedVillage = villager.getPersistentDataContainer().get(workerVillageKey, PersistentDataType.STRING);
            if (!village.id().equals(lockedVillage)) continue;
            String lockedProject = villager.getPersistentDataContainer().get(workerProjectKey, PersistentDataType.STRING);
            WorkerAssignment assignment = workers.get(villager.getUniqueId());
            boolean validOwner = lockedProject != null
                    && assignment != null
                    && assignment.projectId().equals(lockedProject)
                    && assignmentValid(assignment);
            // A soft clear keeps a lock only when the villager's tagged project matches a current
            // assignment that is still valid. A hard clear drops every lock tagged for this
            // village.
            if (!hard && validOwner) continue;
            clearProjectWorkerLock(villager);
            workerFocusLocks.release(villager);
            projectWorkerRosters.values().forEach(roster -> roster.remove(villager.getUniqueId()));
            cleared++;
        }
        return cleared;
    }

    /**
     * A soft clear removes only expired cooldowns, while a hard clear removes all of them. Worker
     * cooldowns are cleared only for villagers found in the scan. If the world is missing, only
     * the target cooldowns are cleared.
     */
    private int clearGrowthDangerCooldowns(VillageRecord village, boolean hard) {
        long now = System.currentTimeMillis();
        List<BlockPos> targets = targetDangerCooldowns.entrySet().stream()
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> hard || !WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        targets.forEach(targetDangerCooldowns::remove);
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return targets.size();
        Set<UUID> loadedVillagers = new HashSet<>();
        for (VillagePart part : workerScanParts(village, null)) {
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanVillagers(world, center,
                    Math.max(part.radius(), settings.building().workers().homeLeashRadiusBlocks()),
                    part.verticalRadius(), now)
                    .forEach(villager -> loadedVillagers.add(villager.getUniqueId()));
        }
        List<UUID> workersToClear = workerDangerCooldowns.entrySet().stream()
                .filter(entry -> loadedVillagers.contains(entry.getKey()))
                .filter(entry -> hard || !WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        workersToClear.forEach(workerDangerCooldowns::remove);
        return targets.size() + workersToClear.size();
    }

    /**
     * Unlike the danger clear, this removes every route cooldown in the village, whether it has
     * expired or not.
     */
    private int clearGrowthRouteCooldowns(VillageRecord village) {
        List<BlockPos> positions = targetRouteBlockedCooldowns.keySet().stream()
                .filter(position -> villageMemory.containsVillagePosition(village.id(), position))
                .toList();
        positions.forEach(targetRouteBlockedCooldowns::remove);
        return positions.size();
    }

    private int clearGrowthHandoffCooldowns(VillageRecord village) {
        List<HandoffKey> keys = workerHandoffCooldowns.keySet().stream()
                .filter(key -> villageMemory.containsVillagePosition(village.id(), key.target()))
                .toList();
        keys.forEach(workerHandoffCooldowns::remove);
        return keys.size();
    }

    private int clearGrowthBlockers(VillageRecord village, boolean hard) {
        long now = System.currentTimeMillis();
        // A soft clear keeps only HOSTILE_DANGER blockers that are still active. Every other
        // blocker for the village is removed.
        List<BlockPos> positions = targetBlockerStatuses.entrySet().stream()
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> hard || !entry.getValue().active(now)
                        || entry.getValue().reason() != WorkerBlockerReason.HOSTILE_DANGER)
                .map(Map.Entry::getKey)
                .toList();
        positions.forEach(targetBlockerStatuses::remove);
        return positions.size();
    }

    /**
     * A soft clear does nothing here. Each removed map entry is counted separately, so one target
     * can add 2 to the result.
     */
    private int clearGrowthTargetRetries(VillageRecord village, boolean hard) {
        if (!hard) return 0;
        Set<BlockPos> targets = projects(village.id()).stream()
                .filter(project -> activeProjectStatus(project.status()))
                .flatMap(project -> project.steps().stream())
                .map(BuildStep::position)
                .collect(Collectors.toSet());
        int cleared = 0;
        for (BlockPos target : targets) {
            if (targetRetryCounts.remove(target) != null) {
                cleared++;
            }
            if (targetRetrySkipUntil.remove(target) != null) {
                cleared++;
            }
        }
        return cleared;
    }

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

    /**
     * A worksite equal to the village id itself counts as assigned locally. Otherwise the worksite
     * project must belong to this village and be active.
     */
    private boolean assignedToActiveWorksite(String villageId, UUID villagerId) {
        String worksite = villagerWorksites.get(villagerId);
        if (worksite == null) {
            return false;
        }
        if (worksite.equals(villageId)) {
            return true;
        }
        BuildProject project = data.projects().get(worksite);
        return project != null && project.villageId().equals(villageId)
                && activeProjectStatus(project.status());
    }

    private void reconcileLoadedWorkerLock(String villageId, Villager villager) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(workerVillageKey, PersistentDataType.STRING);
        String lockedProject = villager.getPersistentDataContainer()
                .get(workerProjectKey, PersistentDataType.STRING);
        if (lockedVillage == null && lockedProject == null) {
            return;
        }
        BuildProject locked = lockedProject == null ? null : data.projects().get(lockedProject);
        boolean lockedVillageKnown = locked != null && villageMemory.village(locked.villageId()).isPresent();
        WorkerAssignment runtime = workers.get(villager.getUniqueId());
        // The runtime assignment counts only if it is for the same project as the stored lock and
        // still passes assignmentValid.
        boolean runtimeActive = runtime != null && lockedProject != null
                && runtime.projectId().equals(lockedProject)
                && assignmentValid(runtime);
        if (!WorkerLockRules.shouldClearLock(
                villageId, lockedVillage, lockedProject,
                locked == null ? null : locked.status(),
                locked == null ? null : locked.villageId(),
                lockedVillageKnown,
                runtimeActive)) {
            return;
        }
        UUID villagerId = villager.getUniqueId();
        // On a stale lock, every trace is dropped: the stored keys, the runtime worker, the
        // worksite, and membership in every project roster.
        clearProjectWorkerLock(villager);
        removeWorker(villagerId);
        villagerWorksites.remove(villagerId);
        projectWorkerRosters.values().forEach(roster -> roster.remove(villagerId));
        if (lockedProject != null) {
            setWorkerAssignmentDiagnostic(
                    villageId, lockedProject, "stale-lock-cleared", null);
        }
    }

    /**
     * Free when the villager has no worksite, works at home, or already serves this project. Also
     * free when its worksite project is missing or no longer active.
     */
    private boolean workerAvailableForProject(UUID villagerId, String villageId, String projectId) {
        String worksite = villagerWorksites.get(villagerId);
        if (worksite == null || worksite.equals(villageId) || worksite.equals(projectId)) {
            return true;
        }
        BuildProject active = data.projects().get(worksite);
        return active == null || !activeProjectStatus(active.status());
    }

    private boolean projectWorkerEligible(
            String villageId, String projectId, WorkerRole role, Villager villager) {
        return projectWorkerIneligibility(villageId, projectId, role, villager).isEmpty();
    }

    /**
     * The first failing check wins. Its reason string becomes the diagnostic, and Optional.empty
     * means eligible.
     */
    private Optional<String> projectWorkerIneligibility(
            String villageId, String projectId, WorkerRole role, Villager villager) {
        UUID villagerId = villager.getUniqueId();
        String lockedProject = villager.getPersistentDataContainer()
                .get(workerProjectKey, PersistentDataType.STRING);
        if (lockedProject != null && !lockedProject.equals(projectId)) {
            BuildProject locked = data.projects().get(lockedProject);
            if (locked != null && activeProjectStatus(locked.status())) {
                return Optional.of("active-project-lock");
            }
            // Side effect: a lock on a missing or inactive project is cleared even if a later
            // check rejects this villager.
            clearProjectWorkerLock(villager);
        }
        if (!originAllowsVillage(villageId, villager)) {
            return Optional.of("origin-village-lock");
        }
        LinkedHashSet<UUID> roster = projectWorkerRosters.get(projectId);
        // Existing members pass before the size check, so a roster already over a lowered limit
        // keeps its members here. Pruning is what trims them.
        if (roster != null && roster.contains(villagerId)) {
            return Optional.empty();
        }
        if (roster != null && roster.size() >= projectRosterLimit(role)) {
            return Optional.of("roster-full");
        }
        String lockedVillage = villager.getPersistentDataContainer()
                .get(workerVillageKey, PersistentDataType.STRING);
        // A village lock from another village blocks the villager. No lock, or a lock for this
        // village, allows it.
        return lockedVillage == null || lockedVillage.equals(villageId)
                ? Optional.empty()
                : Optional.of("village-lock");
    }

    private int projectRosterLimit(WorkerRole role) {
        int configured = switch (role) {
            case RESERVED_HOME -> 0;
            case LOCAL_BUILDER -> settings.building().workers().maxLocalBuildersPerVillage();
            case SCOUT -> settings.building().workers().maxScoutsPerVillage();
            case BUILDER -> settings.building().workers().maxRemoteBuildersPerVillage();
        };
        // Clamps the role's own limit to the per-village active-worker cap and never goes below 0.
        // For example, a local-builder limit of 3 with an active cap of 2 gives 2, and a negative
        // setting gives 0. RESERVED_HOME is always 0, so no roster can admit that role.
        return Math.max(0, Math.min(configured, settings.building().workers().maxActiveWorkersPerVillage()));
    }

    /**
     * Joins the roster before the stored lock is written. It also drops inventory-depositor and
     * resource-collector duties, so the villager holds only this job.
     */
    private void lockProjectWorker(String villageId, String projectId, Villager villager) {
        projectWorkerRosters.computeIfAbsent(projectId, ignored -> new LinkedHashSet<>())
                .add(villager.getUniqueId());
        clearInventoryDepositor(villager.getUniqueId());
        clearResourceCollector(villager.getUniqueId());
        if (settings.building().workers().persistOriginVillage()) {
            villageMemory.tagVillagerOrigin(villager, villageId);
        }
        villager.getPersistentDataContainer().set(
                workerVillageKey, PersistentDataType.STRING, villageId);
        villager.getPersistentDataContainer().set(
                workerProjectKey, PersistentDataType.STRING, projectId);
    }

    private void releaseProjectRoster(String projectId) {
        LinkedHashSet<UUID> roster = projectWorkerRosters.remove(projectId);
        if (roster == null) {
            return;
        }
        for (UUID villagerId : roster) {
            removeWorker(villagerId);
            Entity entity = Bukkit.getEntity(villagerId);
            // Only loaded, live villagers lose their stored lock here. An unloaded villager keeps
            // it until reconcileLoadedWorkerLock judges it stale.
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                clearProjectWorkerLock(villager);
            }
        }
    }

    private void clearProjectWorkerLock(Villager villager) {
        villager.getPersistentDataContainer().remove(workerVillageKey);
        villager.getPersistentDataContainer().remove(workerProjectKey);
    }

    private void pruneProjectWorkerRosters() {
        // Iterates over a copy of the keys because releaseProjectRoster removes entries from the
        // map during the loop.
        for (String projectId : new ArrayList<>(projectWorkerRosters.keySet())) {
            BuildProject project = data.projects().get(projectId);
            if (project == null || !activeProjectStatus(project.status())) {
                releaseProjectRoster(projectId);
                continue;
            }
            LinkedHashSet<UUID> roster = projectWorkerRosters.get(projectId);
            if (roster == null) {
                continue;
            }
            roster.removeIf(villagerId -> {
                Entity entity = Bukkit.getEntity(villagerId);
                return !(entity instanceof Villager villager)
                        || !villager.isValid()
                        || villager.isDead();
            });
            var village = villageMemory.village(project.villageId()).orElse(null);
            WorkerRole role = village == null ? null : roleForProject(village, project);
            // If the village record is gone, the limit is 0, so the whole roster is released even
            // though the project is still active.
            int rosterLimit = role == null ? 0 : projectRosterLimit(role);
            // Release everyone beyond the current roster limit, keeping the earliest joiners.
            roster.stream().skip(rosterLimit).toList()
                    .forEach(villagerId -> releaseProjectWorker(projectId, villagerId));
        }
    }

    private void releaseProjectWorker(String projectId, UUID villagerId) {
        LinkedHashSet<UUID> roster = projectWorkerRosters.get(projectId);
        if (roster != null) {
            roster.remove(villagerId);
        }
        removeWorker(villagerId);
        Entity entity = Bukkit.getEntity(villagerId);
        if (!(entity instanceof Villager villager) || !villager.isValid() || villager.isDead()) {
            return;
        }
        String lockedProject = villager.getPersistentDataContainer()
                .get(workerProjectKey, PersistentDataType.STRING);
        // Clears the stored lock only if it still names this project, so a villager already locked
        // to another project keeps that lock.
        if (projectId.equals(lockedProject)) {
            clearProjectWorkerLock(villager);
        }
    }

    /**
     * Lower is better: 0 for the same project, 1 for home village or no worksite, 2 for a worksite
     * elsewhere.
     */
    private int worksitePreference(UUID villagerId, String projectId, String villageId) {
        String worksite = villagerWorksites.get(villagerId);
        if (projectId.equals(worksite)) {
            return 0;
        }
        return villageId.equals(worksite) || worksite == null ? 1 : 2;
    }

    private int workerPreference(Villager villager) {
        // Jobless and nitwit villagers rank 0, ahead of villagers with a profession.
        return villager.getProfession() == Villager.Profession.NONE
                || villager.getProfession() == Villager.Profession.NITWIT ? 0 : 1;
    }

    private double distanceSquared(org.bukkit.Location first, org.bukkit.Location second) {
        if (first.getWorld() == null || second.getWorld() == null
                || !first.getWorld().equals(second.getWorld())) {
            // A missing or different world gives Double.MAX_VALUE, so such candidates sort after
            // every same-world one.
            return Double.MAX_VALUE;
        }
        double dx = first.getX() - second.getX();
        double dy = first.getY() - second.getY();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private double distanceSquared(
            org.bukkit.Location location, BlockPos position) {
        // Worlds are matched by name, because BlockPos carries only a world name.
        if (location.getWorld() == null || !location.getWorld().getName().equals(position.worldName())) {
            return Double.MAX_VALUE;
        }
        // Adding 0.5 measures to the block's centre rather than its corner.
        double dx = location.getX() - (position.x() + 0.5D);
        double dy = location.getY() - (position.y() + 0.5D);
        double dz = location.getZ() - (position.z() + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Unknown villages count as not paused.
     */
    private boolean paused(String villageId) {
        return data.pausedVillages().getOrDefault(villageId, false);
    }

    public boolean isBlockedWorld(String worldName) {
        return blockedWorld(worldName);
    }

    private boolean blockedWorld(String worldName) {
        return settings.safety().blocksWorld(worldName);
    }

    /**
     * Names are normalized the same way blockedLoadedWorld normalizes its input, so the set lookup
     * matches.
     */
    private Set<String> loadedWorldNames() {
        return Bukkit.getWorlds().stream()
                .map(WorldInfo::getName)
                .map(VillageGrowthSettings::normalizeWorldName)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    static Stream<BuildProject> blockedWorldProjects(
            Collection<BuildProject> projects,
            VillageGrowthSettings.Safety safety) {
        // Cancelled projects are never reported as blocked.
        return projects.stream()
                .filter(project -> project.status() != ProjectStatus.CANCELLED)
                .filter(project -> safety.blocksWorld(project.worldName()));
    }

    /**
     * Only blocks in blocked worlds that are currently loaded are returned. Unloaded worlds are
     * left untouched.
     */
    static Stream<GrowthPlacedBlock> blockedWorldLoadedPlacedBlocks(
            Collection<GrowthPlacedBlock> placedBlocks,
            VillageGrowthSettings.Safety safety,
            Set<String> loadedWorldNames) {
        return placedBlocks.stream()
                .filter(placedBlock -> blockedLoadedWorld(
                        safety, loadedWorldNames, placedBlock.position().worldName()));
    }

    static Stream<BlockPos> blockedWorldLoadedSupports(
            Collection<BlockPos> supports,
            VillageGrowthSettings.Safety safety,
            Set<String> loadedWorldNames) {
        return supports.stream()
                .filter(position -> blockedLoadedWorld(
                        safety, loadedWorldNames, position.worldName()));
    }

    private static boolean blockedLoadedWorld(
            VillageGrowthSettings.Safety safety,
            Set<String> loadedWorldNames,
            String worldName) {
        return safety.blocksWorld(worldName)
                && loadedWorldNames.contains(VillageGrowthSettings.normalizeWorldName(worldName));
    }

    private org.bukkit.Location blockCenter(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        // Null when the world is not loaded.
        if (world == null) {
            return null;
        }
        return new org.bukkit.Location(world, position.x() + 0.5D, position.y() + 0.5D, position.z() + 0.5D);
    }

    private void reconcileWindowConnectionsAndNeighbors(Block block) {
        // Only a pane or bar triggers the work. Neighbours are then reconciled only if they are
        // plugin-owned windows.
        if (!connectableWindowMaterial(block.getType())) {
            return;
        }
        reconcileWindowConnections(block);
        for (BlockFace face : HORIZONTAL_FACES) {
            Block neighbor = block.getRelative(face);
            if (!pluginOwnedWindowBlock(neighbor)) {
                continue;
            }
            reconcileWindowConnections(neighbor);
        }
    }

    private boolean reconcileWindowConnections(Block block) {
        org.bukkit.block.data.BlockData blockData = block.getBlockData();
        if (!(blockData instanceof MultipleFacing facing)
                || !connectableWindowMaterial(blockData.getMaterial())) {
            return false;
        }
        boolean changed = false;
        for (BlockFace face : HORIZONTAL_FACES) {
            boolean connected = windowConnectsTo(block, face);
            if (facing.hasFace(face) == connected) {
                continue;
            }
            facing.setFace(face, connected);
            changed = true;
        }
        if (changed) {
            // Writes only when a face actually changed, and without physics, so neighbouring
            // blocks get no update from this write.
            block.setBlockData(facing, false);
        }
        return changed;
    }

    private boolean windowConnectsTo(Block block, BlockFace face) {
        Block neighbor = block.getRelative(face);
        // Plugin-placed panes and bars always join each other. Anything else joins only when its
        // face toward this block is sturdy at the centre.
        if (pluginOwnedWindowBlock(neighbor)) {
            return true;
        }
        return neighbor.getBlockData().isFaceSturdy(
                face.getOppositeFace(), org.bukkit.block.BlockSupport.CENTER);
    }

    private boolean pluginOwnedWindowBlock(Block block) {
        if (!connectableWindowMaterial(block.getType())) {
            return false;
        }
        // A recorded placement counts only while the block still matches the remembered data, so a
        // replaced or altered block is treated as foreign.
        GrowthPlacedBlock placed = data.placedBlocks().get(BlockPos.fromBlock(block));
        return placed != null
                && RememberedBlockDataMatcher.matches(
                        placed.placedBlockData(), block.getBlockData().getAsString());
    }

    private static boolean connectableWindowMaterial(Material material) {
        String name = material.name();
        // Any material whose name ends in _BARS or _PANE counts as connectable.
        return name.endsWith("_BARS") || name.endsWith("_PANE");
    }

    private void refreshNeighborPhysics(Block block) {
        for (BlockFace face : List.of(
                BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST)) {
            Block neighbor = block.getRelative(face);
            if (neighbor.getType() != Material.WATER && neighbor.getType() != Material.LAVA) {
                continue;
            }
            // Re-setting a fluid's own data with physics on makes adjacent water or lava
            // re-evaluate its flow after this block changed.
            neighbor.setBlockData(neighbor.getBlockData(), true);
        }
    }

    private MerchantRecipe growthRecipe(VillageRecord village, String group, int shortage) {
        // Offers between 1 and 64 items, capped by the configured trade amount and the shortage.
        // For example, tradeAmount 16 with shortage 40 gives 16, tradeAmount 100 with shortage 200
        // gives 64, and shortage 0 still gives 1.
        int amount = Math.max(1, Math.min(settings.resources().tradeAmount(), Math.min(64, shortage)));
        ItemStack result = new ItemStack(Material.PAPER);
        result.editMeta(meta -> {
            meta.displayName(Component.text(settings.resources().receiptName(), NamedTextColor.GREEN));
            meta.lore(java.util.List.of(Component.text("Village: " + village.name(), NamedTextColor.GRAY)));
        });
        result.editPersistentDataContainer(container -> {
            container.set(growthTradeKey, PersistentDataType.BOOLEAN, true);
            container.set(growthVillageKey, PersistentDataType.STRING, village.id());
            container.set(growthGroupKey, PersistentDataType.STRING, group);
            container.set(growthAmountKey, PersistentDataType.INTEGER, amount);
        });
        // Zero uses so far and a 999_999 use cap make the trade effectively unlimited. No
        // experience reward, 0 villager XP and a 0 price multiplier keep the price from drifting.
        MerchantRecipe recipe = new MerchantRecipe(result, 0, 999_999, false, 0, 0F);
        recipe.addIngredient(new ItemStack(groupResolver.representative(group), amount));
        return recipe;
    }

    private List<MerchantRecipe> growthRecipes(VillageRecord village) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        for (Map.Entry<String, Integer> shortage : shortages(village.id()).entrySet()) {
            // Stops at the per-villager cap. The map's iteration order decides which shortages get
            // an offer.
            if (recipes.size() >= settings.resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(growthRecipe(village, shortage.getKey(), shortage.getValue()));
        }
        return recipes;
    }

    private boolean isGrowthRecipe(MerchantRecipe recipe) {
        ItemStack result = recipe.getResult();
        Boolean marker = result.getPersistentDataContainer()
                .get(growthTradeKey, PersistentDataType.BOOLEAN);
        // A missing marker reads as null and counts as not a receipt.
        return Boolean.TRUE.equals(marker);
    }

    private void removeGrowthReceipts(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        boolean changed = false;
        // Indexed loop because removal goes through setItem by slot. Empty slots are null.
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item == null) {
                continue;
            }
            if (Boolean.TRUE.equals(item.getPersistentDataContainer()
                    .get(growthTradeKey, PersistentDataType.BOOLEAN))) {
                inventory.setItem(index, null);
                changed = true;
            }
        }
        // Viewers get one message per call, however many receipts were removed.
        if (changed) {
            inventory.getViewers().forEach(viewer -> viewer.sendMessage(Component.text(
                    "Village growth supplies delivered.", NamedTextColor.GREEN)));
        }
    }

    private String uniqueProjectId(String villageId, BuildReason reason, long nowMillis) {
        // Example: village "oak", reason FARM_EXPANSION and time 1000 give
        // "oak-farm-expansion-1000". Collisions get "-2", "-3" and so on.
        String base = villageId + "-" + reason.name().toLowerCase(Locale.ROOT).replace('_', '-')
                + "-" + nowMillis;
        String candidate = base;
        int suffix = 2;
        while (data.projects().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private String customTemplateId(String rawName) {
        if (rawName == null) {
            return "";
        }
        // Example: "  My Big House!! " becomes "my-big-house". Runs of non-alphanumerics become
        // one dash, and edge dashes are stripped. A null name gives "".
        String id = rawName.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-");
        while (id.startsWith("-")) {
            id = id.substring(1);
        }
        while (id.endsWith("-")) {
            id = id.substring(0, id.length() - 1);
        }
        // Cuts to 63 characters, then strips again because the cut can end on a dash.
        if (id.length() > 63) {
            id = id.substring(0, 63);
            while (id.endsWith("-")) {
                id = id.substring(0, id.length() - 1);
            }
        }
        return VillageGrowthSettings.safeId(id, "");
    }

    private String customTemplateDisplayName(String rawName) {
        // Control characters are removed. A blank result falls back to "Custom Template", and
        // names are cut to 64 characters.
        String name = rawName == null ? "" : rawName.trim()
                .replaceAll("\\p{Cntrl}", "");
        if (name.isBlank()) {
            return "Custom Template";
        }
        return name.length() <= 64 ? name : name.substring(0, 64);
    }
}
