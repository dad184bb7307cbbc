/*
 * Keeps village memory for the plugin: a persisted VillageMemoryData plus many runtime maps, which
 * load() replaces and clears together and save()/saveIfDirty() write back. rescanLoadedVillages
 * groups loaded villagers into village records and parts. Snapshots then record eligible blocks as
 * RememberedBlocks, either in one pass or as queued IncrementalSnapshotJobs that tickSnapshots
 * advances within a time and block budget. tickRepairs compares remembered block data with the
 * world, restores damaged blocks directly or through villager workers, and keeps each worker's
 * RepairJob, roster entry, persistent lock tag and focus lock in step, with per-target cooldown
 * maps steering workers away from blocked, dangerous or handed-off targets. Player placements,
 * breaks, thefts and supply trades feed daily contributions, the alignment bridge and a bounded
 * audit log.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.common.worksite.SiteActionBounds;

import com.destroystokyo.paper.entity.Pathfinder;
import io.papermc.paper.event.player.PlayerPurchaseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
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
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.view.MerchantView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Tracks villages, their parts, remembered blocks and stockpiles, and runs snapshots either
 * immediately or as queued incremental jobs. Any change to persisted data sets dirty.
 * <p>
 * Keeps per-village memory in sync with the world: learns and captures village blocks, scores
 * player repair, damage and theft, sells repair supplies through villager trades, and drives
 * repairs each tick.
 * <p>
 * Assigns damaged remembered blocks to nearby adult villagers and drives each one to repair them.
 * Per-target state below is keyed by BlockPos and per-worker state by villager UUID. Each villager
 * holds at most one RepairJob.
 */
public final class VillageMemoryService implements VillageMemoryApi {
    /**
     * These action names are passed to the alignment bridge. Repair and supply also become
     * contribution keys, and damage and theft are appended to the harm cooldown key in recordHarm.
     */
    private static final String ACTION_REPAIR = "VILLAGE_REPAIR";
    private static final String ACTION_SUPPLY = "VILLAGE_SUPPLY";
    private static final String ACTION_DAMAGE = "VILLAGE_DAMAGE";
    private static final String ACTION_THEFT = "VILLAGE_THEFT";
    /**
     * This is the slack used when testing whether two remembered-block bounding boxes touch. With
     * 1, boxes on neighbouring block coordinates count as connected, while a full empty block
     * between them does not.
     */
    private static final int CONNECTED_FOOTPRINT_GAP_BLOCKS = 1;
    /**
     * This padding is added to the bounding-box radius when two villages merge, so the merged
     * radius reaches 8 blocks past the farthest corner of the combined bounds.
     */
    private static final int MERGED_RADIUS_PADDING_BLOCKS = 8;
    /**
     * This caps how many parts, nearest to the repair anchor first, are searched for worker
     * villagers on each pass. It keeps the entity scans bounded for villages with many parts.
     */
    private static final int MAX_REPAIR_WORKER_SCAN_PARTS = 8;
    /**
     * requestVillageDetectionSoon schedules the rescan this many ticks later. It then refuses new
     * requests for QUICK_RESCAN_COOLDOWN_MILLIS, so a burst of protection checks yields at most
     * one scheduled rescan every 5 seconds.
     */
    private static final long QUICK_RESCAN_DELAY_TICKS = 20L;
    private static final long QUICK_RESCAN_COOLDOWN_MILLIS = 5_000L;
    /**
     * A growth-blocking damage summary is reused for up to 5 seconds after it is computed, unless
     * something clears the cache first.
     */
    private static final long GROWTH_BLOCKING_DAMAGE_SUMMARY_CACHE_MILLIS = 5_000L;

    private final VillageMemoryPlugin plugin;
    /**
     * storage and groupResolver are not final because updateStorage swaps both without reloading
     * data.
     */
    private VillageMemoryStorage storage;
    /**
     * load() replaces this object wholesale. Every runtime map is cleared at the same time because
     * their keys refer to the old data.
     */
    private VillageMemoryData data = new VillageMemoryData();
    private MaterialGroupResolver groupResolver;
    private final AlignmentBridge alignmentBridge;
    private final StormQuestsBridge stormQuestsBridge;

    /**
     * repairTradeKey marks receipt items created by repair trades, and the three keys after it
     * carry the village, group and amount those receipts credit. repairWorkerVillageKey locks a
     * villager to one village's repair work across restarts, and originVillageKey stores the
     * village a villager was tagged to.
     */
    private final NamespacedKey repairTradeKey;
    private final NamespacedKey repairVillageKey;
    private final NamespacedKey repairGroupKey;
    private final NamespacedKey repairAmountKey;
    private final NamespacedKey repairWorkerVillageKey;
    private final NamespacedKey originVillageKey;
    /**
     * The key is harmKey(player, village) and the value is the last harm time. recordPositive
     * refuses credit while the player is inside the recent-harm window for that village.
     */
    private final Map<String, Long> recentHarm = new HashMap<>();
    /**
     * The key is harmKey plus ":" plus the action. It rate-limits how often one kind of harm is
     * reported to the alignment bridge.
     */
    private final Map<String, Long> negativeCooldowns = new HashMap<>();
    /**
     * Entries should be dropped through removeRepairJob, which also clears movement tracking,
     * roster membership, the pathfinder, the persistent lock and the focus lock.
     */
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    /**
     * A villager is focused when a job is assigned or ticked and released in removeRepairJob and
     * the recovery paths.
     */
    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();
    /**
     * It is observed once per worker tick. tickRepairs trims it to villagers that still hold a
     * job, and removeRepairJob clears single entries.
     */
    private final VillagerMovementProgressTracker repairMovementProgress = new VillagerMovementProgressTracker();
    /**
     * Per-village rotation offset into the damaged list, keyed by village id and passed to
     * RepairPlanner.rotate when choosing which damaged blocks come first. Direct repair grows it by
     * the number of blocks repaired, so each cycle starts further along the list. Villager workers
     * grow it by one on every assignment, so successive jobs start the scan at different damaged
     * blocks.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();
    /**
     * This holds the latest human-readable snapshot message per village, returned by
     * snapshotStatus().
     */
    private final Map<String, String> snapshotStatus = new HashMap<>();
    /**
     * This holds the structured status per village. snapshotJobStatus falls back to an idle status
     * built from snapshotStatus when no entry exists.
     */
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    /**
     * Jobs run one at a time in FIFO order. tickSnapshots pulls the next job into
     * activeSnapshotJob only after the current one has completed or failed.
     */
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
    /**
     * Removal times of temporary supports. Entries older than 10 seconds are pruned in
     * isProtectedSupportItem, and those still recent keep scaffold drops nearby flagged as
     * protected.
     */
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    /**
     * Holds the until-time per villager after it met danger. workerDangerCooldownActive drops an
     * entry early once the target's hostile evidence no longer holds.
     */
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    /**
     * Holds the until-time per target. markDanger sets it together with the worker cooldown and a
     * HOSTILE_DANGER blocker status.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    /**
     * Holds the hostile seen for a danger-paused target. dangerEvidenceStillValid re-checks it
     * against the live entity, and pruneDangerCooldowns removes evidence whose target cooldown is
     * gone.
     */
    private final Map<BlockPos, HostileEvidence> targetDangerEvidence = new HashMap<>();
    /**
     * Holds the until-time for targets no worker could reach. While active, assignment and
     * retargeting skip the target and it no longer blocks growth.
     */
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    /**
     * Holds the until-time per villager and target after a handoff, so that villager skips that
     * target for a while.
     */
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    /**
     * Holds the reason, expiry, last worker and handoff count per target.
     * handoffOrReleaseRepairWorker reads the count to decide when handoffs are exhausted, and
     * diagnostics report the status.
     */
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    /**
     * Holds the until-time for dirt-path targets whose support column could not be built or whose
     * restore failed. These targets are skipped by both direct and worker repair.
     */
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    /**
     * The key comes from scaffoldFailureKey ("village|target|world:x:z") and the value is the
     * highest path-failure count seen for that scaffold column.
     */
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    /**
     * Same key as scaffoldRouteFailures. The value is the time until which that column is not used
     * again for that target.
     */
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    /**
     * Insertion order matters: pruning keeps only the first maxActiveWorkersPerVillage villagers
     * in each roster.
     */
    private final Map<String, LinkedHashSet<UUID>> repairWorkerRosters = new HashMap<>();
    /**
     * Holds the last repair progress time per village. A missing entry makes
     * repairLastProgressAgeMillis report 0, so the stall clock starts only once repairVillage
     * seeds it.
     */
    private final Map<String, Long> repairProgressMillis = new HashMap<>();
    /**
     * Holds the last stall log time per village, so the stall warning repeats at most once per
     * stallWarningMillis.
     */
    private final Map<String, Long> repairStallWarnings = new HashMap<>();
    /**
     * Holds the last auto or manual recovery time. It feeds the time-since-recovery argument of
     * shouldAutoRecoverRepair.
     */
    private final Map<String, Long> repairAutoRecoveryMillis = new HashMap<>();
    /**
     * Cleared entirely by actions that change remembered blocks outside normal repair (coverage
     * recovery, observed damage capture) and per village when the village is removed.
     */
    private final Map<GrowthBlockingDamageSummaryKey, GrowthBlockingDamageSummaryCache> growthBlockingDamageSummaryCache = new HashMap<>();
    /**
     * This manager holds chunk tickets per village id. reconcileChunkTickets passes it the desired
     * set each repair tick, and load and disable paths release everything.
     */
    private final dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager chunkTicketManager;
    /**
     * The earliest time another quick rescan may be scheduled.
     */
    private long nextQuickRescanMillis;
    /**
     * True between scheduling a quick rescan and its callback running. It blocks duplicate
     * scheduling.
     */
    private boolean quickRescanScheduled;
    /**
     * Counts temporary supports removed by expiry since the last load. It is reported by
     * expiredSupportCleanupCount().
     */
    private long expiredSupportCleanupCount;
    /**
     * Set by every change that save() must persist. It is cleared only when storage.save reports
     * success.
     */
    private boolean dirty;
    /**
     * Villages in these worlds are pruned, hidden from lookups and skipped by repair.
     * refreshManagedWorldRegistry rebuilds the set from settings and two other plugins' configs.
     */
    private Set<String> managedWorldNames = ManagedWorldRegistry.fallbackWorldNames();

    /**
     * Runtime state of one worker's assignment, stored in repairJobs under the worker's UUID. One
     * job per worker, since repairJobs is keyed by villager UUID.
     *
     * assignedMillis is renewed on retargeting, so the stuck and handoff timers count from when the
     * villager took its current target, not from its first assignment.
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
     * Handoff cooldowns apply per villager and target pair, so the same villager can still take
     * other targets. Record equality lets a villager and target pair serve directly as a map key.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    /**
     * Records one hostile found by a scan. entityId lets dangerEvidenceStillValid find the same
     * entity again. scanPosition and source pick the point and radius it is re-measured against.
     */
    private record HostileEvidence(
            UUID entityId,
            String entityType,
            BlockPos entityPosition,
            BlockPos scanPosition,
            double distanceSquared,
            boolean lineOfSight,
            String source,
            long observedMillis
    ) {
    }

    /**
     * The limit is part of the key, so summaries for different limits are cached separately for
     * each village. Limits are clamped to 64 first, so one village has at most 64 entries.
     */
    private record GrowthBlockingDamageSummaryKey(String villageId, int limit) {
    }

    /**
     * Stores the unmodifiable summary together with its creation time, which is compared with
     * GROWTH_BLOCKING_DAMAGE_SUMMARY_CACHE_MILLIS.
     */
    private record GrowthBlockingDamageSummaryCache(Map<String, Integer> summary, long createdMillis) {
    }

    /**
     * Cursor state for a snapshot scanned a bounded number of blocks per tick. Parts are scanned
     * in list order, and x, z and y walk the active part one column at a time with y changing
     * fastest. The part* collections are reset after each part is committed, while candidates,
     * scannedChunks and skippedChunks accumulate over the whole job for the final status.
     */
    private static final class IncrementalSnapshotJob {
        private final String villageId;
        private final List<VillagePart> parts;
        private final List<SnapshotCandidate> candidates = new ArrayList<>();
        private final List<SnapshotCandidate> partCandidates = new ArrayList<>();
        private final Set<ChunkKey> scannedChunks = new HashSet<>();
        private final Set<ChunkKey> partScannedChunks = new HashSet<>();
        private final Set<ChunkKey> skippedChunks = new HashSet<>();
        private final Set<ChunkKey> partSkippedChunks = new HashSet<>();
        /**
         * Passed to SnapshotMergeRules.merge for each part and used to word the final status and
         * audit action.
         */
        private final boolean replaceExisting;
        private int partIndex;
        private int x;
        private int y;
        private int z;
        private int minY;
        private int maxY;
        /**
         * Counts block positions actually read. Columns outside the circle or in skipped chunks
         * consume tick budget but are not counted here.
         */
        private int scannedBlocks;
        /**
         * Sums the per-part selections. completeSnapshotJob compares it with the total candidate
         * count to report a capped snapshot.
         */
        private int selectedBlocks;
        private int committedParts;
        /**
         * False until the active part's cursor and Y range are set. scanSnapshotBlock initialises
         * the part lazily on its first call for that part.
         */
        private boolean initializedPart;

        private IncrementalSnapshotJob(String villageId, List<VillagePart> parts, boolean replaceExisting) {
            this.villageId = villageId;
            this.parts = parts;
            this.replaceExisting = replaceExisting;
        }

        /**
         * The job is complete once partIndex has moved past the last part. A job with an empty
         * part list is complete at once, though queueSnapshotParts refuses to queue one.
         */
        private boolean completed() {
            return partIndex >= parts.size();
        }

        private VillagePart activePart() {
            return completed() ? null : parts.get(partIndex);
        }
    }

    /**
     * The key strings are namespaced under this plugin, so villagers and items tagged earlier are
     * read back only while these names stay the same. The group resolver is built from the
     * resource settings current at construction.
     */
    public VillageMemoryService(final VillageMemoryPlugin plugin, final VillageMemoryStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.groupResolver = new MaterialGroupResolver(plugin.settings().resources());
        this.alignmentBridge = new AlignmentBridge(plugin);
        this.stormQuestsBridge = new StormQuestsBridge(plugin);
        this.repairTradeKey = new NamespacedKey(plugin, "repair_trade");
        this.repairVillageKey = new NamespacedKey(plugin, "repair_village");
        this.repairGroupKey = new NamespacedKey(plugin, "repair_group");
        this.repairAmountKey = new NamespacedKey(plugin, "repair_amount");
        this.repairWorkerVillageKey = new NamespacedKey(plugin, "repair_worker_village");
        this.originVillageKey = new NamespacedKey(plugin, "origin_village");
        this.chunkTicketManager = new dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager(plugin);
    }

    /**
     * Swaps the backend and rebuilds the group resolver from current settings but keeps the
     * in-memory data, so the next save writes that data to the new storage.
     */
    public void updateStorage(final VillageMemoryStorage newStorage) {
        this.storage = newStorage;
        this.groupResolver = new MaterialGroupResolver(plugin.settings().resources());
    }

    /**
     * Replaces all data from storage and clears every runtime map, since jobs, cooldowns and
     * statuses refer to the previous data. Tickets are released and dirty is reset before the
     * three maintenance steps, and those steps may set dirty again.
     */
    public void load() {
        this.data = storage.load();
        refreshManagedWorldRegistry();
        repairFocusLocks.clear();
        repairMovementProgress.clear();
        repairJobs.clear();
        repairCursors.clear();
        snapshotStatus.clear();
        snapshotJobStatuses.clear();
        snapshotQueue.clear();
        activeSnapshotJob = null;
        recentSupportRemovals.clear();
        workerDangerCooldowns.clear();
        targetDangerCooldowns.clear();
        targetDangerEvidence.clear();
        targetRouteBlockedCooldowns.clear();
        workerHandoffCooldowns.clear();
        targetBlockerStatuses.clear();
        blockedPathRepairTargets.clear();
        scaffoldRouteFailures.clear();
        rejectedScaffoldColumns.clear();
        repairWorkerRosters.clear();
        repairProgressMillis.clear();
        repairStallWarnings.clear();
        repairAutoRecoveryMillis.clear();
        growthBlockingDamageSummaryCache.clear();
        nextQuickRescanMillis = 0L;
        quickRescanScheduled = false;
        chunkTicketManager.releaseAll();
        expiredSupportCleanupCount = 0;
        dirty = false;
        // Pruning runs before ensureVillageParts so that no default part is created for a village
        // that is about to be removed.
        pruneManagedWorldVillages("load");
        ensureVillageParts();
        pruneLowValueRememberedTerrain();
    }

    /**
     * The order matters. Orphaned supports are removed first. Oversized villages are split next,
     * so the merge step sees the split parts. Auto-resnapshot then rescans what remains, and
     * saveIfDirty persists the result once. The split and resnapshot steps each take a backup
     * first and skip themselves if the backup fails.
     */
    public void runStartupMaintenance() {
        refreshManagedWorldRegistry();
        pruneManagedWorldVillages("startup");
        cleanupOrphanedTemporarySupports();
        migrateOversizedVillageParts();
        mergeOverlappingVillages();
        if (plugin.settings().snapshot().autoResnapshotCappedVillages()) {
            autoResnapshotCappedVillages();
        }
        saveIfDirty();
    }

    /**
     * Removes low-value terrain entries from every village's remembered map through
     * RememberedBlockPruner. It records a status and an audit entry per village that lost entries,
     * and a single log line for the total.
     */
    private void pruneLowValueRememberedTerrain() {
        int totalRemoved = 0;
        for (final VillageRecord village : data.villages().values()) {
            final Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().get(village.id());
            if (remembered == null || remembered.isEmpty()) {
                continue;
            }
            final int removed = RememberedBlockPruner.pruneLowValueTerrain(remembered);
            if (removed <= 0) {
                continue;
            }
            totalRemoved += removed;
            final String detail = "Pruned " + removed + " low-value terrain repair target(s) from remembered village data.";
            snapshotStatus.put(village.id(), detail);
            audit(village.id(), null, "snapshot_prune", detail);
        }
        if (totalRemoved > 0) {
            dirty = true;
            plugin.getLogger().info("Pruned " + totalRemoved + " low-value terrain repair target(s) from VillageMemory data.");
        }
    }

    /**
     * When parts are disabled, all part data is dropped. Otherwise each village without parts gets
     * a "-core" part copied from its record: "legacy-village" if it was ever snapshotted,
     * otherwise "detected". Part maps of unknown villages are then discarded. Any change bumps the
     * topology revision.
     */
    private void ensureVillageParts() {
        if (!plugin.settings().detection().parts().enabled()) {
            data.villageParts().clear();
            return;
        }
        boolean changed = false;
        for (final VillageRecord village : data.villages().values()) {
            final Map<String, VillagePart> parts = data.parts(village.id());
            if (parts.isEmpty()) {
                parts.put(village.id() + "-core", VillagePart.fromVillage(
                        village,
                        village.lastSnapshotMillis() > 0L ? "legacy-village" : "detected"));
                changed = true;
            }
        }
        // The part maps of deleted villages are removed here, so partsFor cannot return parts
        // whose village record is gone.
        changed |= data.villageParts().keySet().removeIf(villageId -> !data.villages().containsKey(villageId));
        if (changed) {
            data.bumpTopologyRevision(System.currentTimeMillis());
            dirty = true;
        }
    }

    /**
     * Splits villages whose radius exceeds the part limit or whose remembered count has reached
     * the snapshot cap. A backup must succeed first, and without one nothing is changed. Each
     * split bumps the topology revision once.
     */
    private void migrateOversizedVillageParts() {
        if (!plugin.settings().detection().parts().enabled()) {
            return;
        }
        final List<String> oversized = data.villages().values().stream()
                .filter(village -> village.radius() > plugin.settings().detection().parts().maxPartRadiusBlocks()
                        || snapshotCapped(village.id()))
                .map(VillageRecord::id)
                .toList();
        if (oversized.isEmpty()) {
            return;
        }
        final File backupFile = backup();
        if (backupFile == null) {
            plugin.getLogger().severe("Skipped VillageMemory part migration because backup creation failed.");
            return;
        }
        int migrated = 0;
        for (final String villageId : oversized) {
            migrated += splitVillageIntoParts(villageId);
        }
        if (migrated > 0) {
            data.bumpTopologyRevision(System.currentTimeMillis());
            plugin.getLogger().info("Migrated " + migrated + " VillageMemory part(s) after backup " + backupFile.getName() + ".");
            dirty = true;
        }
    }

    /**
     * Groups remembered blocks into square tiles of tileSize blocks and makes one part per
     * occupied tile, sized from that tile's bounds. Returns the number of parts built. A village
     * with no remembered blocks gets a single "migration-empty" core part.
     */
    private int splitVillageIntoParts(final String villageId) {
        final VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return 0;
        }
        final Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().getOrDefault(villageId, Map.of());
        if (remembered.isEmpty()) {
            data.parts(villageId).put(villageId + "-core", VillagePart.fromVillage(village, "migration-empty"));
            return 1;
        }
        // The tile size is never below 8. floorDiv keeps negative coordinates in the right tile:
        // with a size of 32, x = -1 falls in tile -1, not tile 0.
        final int tileSize = Math.max(8, plugin.settings().detection().parts().maxPartRadiusBlocks());
        final Map<String, VillageBounds> tiles = new LinkedHashMap<>();
        for (final BlockPos position : remembered.keySet()) {
            final int tileX = Math.floorDiv(position.x(), tileSize);
            final int tileZ = Math.floorDiv(position.z(), tileSize);
            final String key = tileX + ":" + tileZ;
            final VillageBounds bounds = tiles.get(key);
            tiles.put(key, bounds == null
                    ? new VillageBounds(position.x(), position.y(), position.z(), position.x(), position.y(), position.z())
                    : bounds.include(position));
        }
        final Map<String, VillagePart> parts = new LinkedHashMap<>();
        int index = 1;
        for (final VillageBounds bounds : tiles.values()) {
            // The center is the rounded midpoint of the tile bounds. For minX 10 and maxX 25 that
            // is round(17.5) = 18.
            final int centerX = Math.round((bounds.minX() + bounds.maxX()) / 2.0F);
            final int centerY = Math.round((bounds.minY() + bounds.maxY()) / 2.0F);
            final int centerZ = Math.round((bounds.minZ() + bounds.maxZ()) / 2.0F);
            // The radius is the tile span plus 4, raised to at least the default village radius
            // and capped at the part limit. Example: a span of 10 with a village radius of 24 and
            // a limit of 48 gives min(48, max(24, 14)) = 24.
            final int radius = Math.min(
                    plugin.settings().detection().parts().maxPartRadiusBlocks(),
                    Math.max(plugin.settings().detection().villageRadiusBlocks(), bounds.horizontalRadiusFrom(centerX, centerZ) + 4));
            // The vertical span plus 4 is used, at least 4 and at most the configured vertical
            // radius.
            final int verticalRadius = Math.min(
                    plugin.settings().detection().verticalRadiusBlocks(),
                    Math.max(4, bounds.verticalRadiusFrom(centerY) + 4));
            final VillagePart part = new VillagePart(
                    villageId + "-part-" + index++,
                    villageId,
                    village.worldName(),
                    centerX,
                    centerY,
                    centerZ,
                    radius,
                    verticalRadius,
                    village.discoveredMillis(),
                    village.lastSnapshotMillis(),
                    "migration");
            parts.put(part.id(), part);
        }
        // The parts just built may fall into separate groups far apart, and the next step turns
        // every group but one into its own village.
        applyMigratedPartComponents(village, parts, remembered);
        return parts.size();
    }

    /**
     * Groups the new parts into linked components. The component nearest the old center keeps the
     * original village id. Every other component becomes a new village with renumbered parts.
     * Remembered blocks and temporary supports then go to the village whose component has the
     * nearest part center.
     */
    private void applyMigratedPartComponents(
            final VillageRecord village,
            final Map<String, VillagePart> parts,
            final Map<BlockPos, RememberedBlock> remembered
    ) {
        final List<List<VillagePart>> components = linkedPartComponents(parts.values());
        // This happens only when no parts were passed. The parts are then stored as they are and
        // the record is rebuilt from them.
        if (components.isEmpty()) {
            data.villageParts().put(village.id(), parts);
            data.villages().put(village.id(), villageFromParts(village, parts.values()));
            audit(village.id(), null, "part_migration", "Created " + parts.size() + " precise village part(s).");
            return;
        }
        // After this sort, index 0 is the component with a part closest to the old center. Index 0
        // keeps the original id, and each later index i maps to splitVillages.get(i - 1).
        components.sort(java.util.Comparator.comparingLong(candidateComponent ->
                componentDistanceSquared(candidateComponent, village.centerX(), village.centerZ())));
        final Map<BlockPos, RememberedBlock> originalBlocks = new LinkedHashMap<>();
        final Map<String, Map<BlockPos, RememberedBlock>> splitBlocks = new LinkedHashMap<>();
        final List<VillageRecord> splitVillages = new ArrayList<>();
        // The split loop covers components 1..n only, so its index is one lower than the component
        // index used further down.
        final List<List<VillagePart>> splitComponents = components.subList(1, components.size());
        for (int index = 0; index < splitComponents.size(); index++) {
            final List<VillagePart> component = splitComponents.get(index);
            final int[] center = componentCenter(component);
            // The new id is derived from the component's averaged center. uniqueVillageId appends
            // a numeric suffix if that id is already taken.
            final String newVillageId = uniqueVillageId(village.worldName(), center[0], center[2]);
            final Map<String, VillagePart> movedParts = new LinkedHashMap<>();
            int partIndex = 1;
            for (final VillagePart part : component) {
                final VillagePart moved = new VillagePart(
                        newVillageId + "-part-" + partIndex++,
                        newVillageId,
                        part.worldName(),
                        part.centerX(),
                        part.centerY(),
                        part.centerZ(),
                        part.radius(),
                        part.verticalRadius(),
                        part.discoveredMillis(),
                        part.lastSnapshotMillis(),
                        "migration-split");
                movedParts.put(moved.id(), moved);
            }
            final VillageRecord split = new VillageRecord(
                    newVillageId,
                    "Village " + (data.villages().size() + splitVillages.size() + 1),
                    village.worldName(),
                    center[0],
                    center[1],
                    center[2],
                    plugin.settings().detection().parts().maxPartRadiusBlocks(),
                    village.verticalRadius(),
                    village.paused(),
                    village.discoveredMillis(),
                    village.lastSnapshotMillis());
            splitVillages.add(villageFromParts(split, movedParts.values()));
            data.villageParts().put(newVillageId, movedParts);
            splitBlocks.put(newVillageId, new LinkedHashMap<>());
        }
        for (final RememberedBlock block : remembered.values()) {
            final int componentIndex = nearestComponentIndex(components, block.position());
            // Index 0 means the nearest component is the original one. Ties also resolve to the
            // lower index, so such blocks stay with the original village.
            if (componentIndex <= 0) {
                originalBlocks.put(block.position(), block);
                continue;
            }
            final String splitVillageId = splitVillages.get(componentIndex - 1).id();
            splitBlocks.get(splitVillageId).put(block.position(), new RememberedBlock(
                    splitVillageId,
                    block.position(),
                    block.materialKey(),
                    block.blockData(),
                    block.materialGroup(),
                    block.learnedMillis()));
        }
        final Map<String, VillagePart> originalParts = new LinkedHashMap<>();
        components.getFirst().forEach(part -> originalParts.put(part.id(), part));
        data.villageParts().put(village.id(), originalParts);
        data.villages().put(village.id(), villageFromParts(village, originalParts.values()));
        data.rememberedBlocks().put(village.id(), originalBlocks);
        for (final VillageRecord split : splitVillages) {
            data.villages().put(split.id(), split);
            data.rememberedBlocks().put(split.id(), new LinkedHashMap<>(splitBlocks.getOrDefault(split.id(), Map.of())));
            initializeStockpile(split.id());
            stormQuestsBridge.upsertVillageQuest(split);
            audit(split.id(), null, "part_split", "Split from oversized village " + village.id() + ".");
        }
        // Supports of this village follow the same nearest-component rule as remembered blocks, so
        // the village that now owns a support later cleans it up.
        data.temporarySupports().replaceAll((position, support) -> {
            if (!support.villageId().equals(village.id())) {
                return support;
            }
            final int componentIndex = nearestComponentIndex(components, position);
            if (componentIndex <= 0) {
                return support;
            }
            return new TemporarySupport(
                    splitVillages.get(componentIndex - 1).id(),
                    position,
                    support.materialKey(),
                    support.placedMillis());
        });
        audit(village.id(), null, "part_migration", "Created " + originalParts.size() + " precise village part(s) and split "
                + splitVillages.size() + " distant section(s).");
    }

    /**
     * Breadth-first grouping in which a part joins a component when its center is within
     * maxLinkDistance of any member, horizontally. The link is transitive: with a link of 40,
     * parts A–B 30 apart and B–C 30 apart form one component even though A–C is 60.
     */
    private List<List<VillagePart>> linkedPartComponents(final Collection<VillagePart> parts) {
        final List<VillagePart> remaining = new ArrayList<>(parts);
        final List<List<VillagePart>> components = new ArrayList<>();
        final long threshold = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                * plugin.settings().detection().parts().maxLinkDistanceBlocks();
        while (!remaining.isEmpty()) {
            final List<VillagePart> component = new ArrayList<>();
            final Deque<VillagePart> queue = new ArrayDeque<>();
            queue.add(remaining.removeFirst());
            while (!queue.isEmpty()) {
                final VillagePart current = queue.removeFirst();
                component.add(current);
                final List<VillagePart> linked = remaining.stream()
                        .filter(candidate -> current.horizontalDistanceSquared(candidate.centerX(), candidate.centerZ()) <= threshold)
                        .toList();
                // Linked parts are taken out of remaining before queuing, so no part is visited
                // twice and the outer loop ends.
                remaining.removeAll(linked);
                queue.addAll(linked);
            }
            components.add(component);
        }
        return components;
    }

    /**
     * Returns the horizontal squared distance from (x, z) to the nearest part center of the
     * component, or Long.MAX_VALUE for an empty component.
     */
    private long componentDistanceSquared(final List<VillagePart> component, final int x, final int z) {
        return component.stream()
                .mapToLong(part -> part.horizontalDistanceSquared(x, z))
                .min()
                .orElse(Long.MAX_VALUE);
    }

    /**
     * Averages the part centers on all three axes and rounds. Example: centers at x = 0 and x = 15
     * give round(7.5) = 8. The size is held at 1 or more, so an empty list yields 0,0,0 rather
     * than dividing by zero.
     */
    private int[] componentCenter(final List<VillagePart> component) {
        long x = 0;
        long y = 0;
        long z = 0;
        for (final VillagePart part : component) {
            x += part.centerX();
            y += part.centerY();
            z += part.centerZ();
        }
        final int size = Math.max(1, component.size());
        return new int[] { Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size) };
    }

    /**
     * Because the comparison is strict, a tie keeps the earlier index. Callers rely on index 0
     * meaning the original village.
     */
    private int nearestComponentIndex(final List<List<VillagePart>> components, final BlockPos position) {
        long bestDistance = Long.MAX_VALUE;
        int bestIndex = 0;
        for (int index = 0; index < components.size(); index++) {
            final long distance = componentDistanceSquared(components.get(index), position.x(), position.z());
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    /**
     * Recenters the record on the union of all part cylinders. The earliest discovery and latest
     * snapshot times are kept. With no parts the record is returned unchanged.
     */
    private VillageRecord villageFromParts(final VillageRecord current, final Collection<VillagePart> parts) {
        if (parts.isEmpty()) {
            return current;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        long discovered = current.discoveredMillis();
        long snapshot = current.lastSnapshotMillis();
        for (final VillagePart part : parts) {
            minX = Math.min(minX, part.centerX() - part.radius());
            minY = Math.min(minY, part.centerY() - part.verticalRadius());
            minZ = Math.min(minZ, part.centerZ() - part.radius());
            maxX = Math.max(maxX, part.centerX() + part.radius());
            maxY = Math.max(maxY, part.centerY() + part.verticalRadius());
            maxZ = Math.max(maxZ, part.centerZ() + part.radius());
            discovered = Math.min(discovered, part.discoveredMillis());
            snapshot = Math.max(snapshot, part.lastSnapshotMillis());
        }
        // Example: parts spanning x from -20 to 50 put the center at round(15.0) = 15.
        final int centerX = Math.round((minX + maxX) / 2.0F);
        final int centerY = Math.round((minY + maxY) / 2.0F);
        final int centerZ = Math.round((minZ + maxZ) / 2.0F);
        return new VillageRecord(
                current.id(),
                current.name(),
                current.worldName(),
                centerX,
                centerY,
                centerZ,
                Math.min(plugin.settings().detection().parts().maxPartRadiusBlocks(), Math.max(8, current.radius())),
                Math.min(plugin.settings().detection().verticalRadiusBlocks(), Math.max(4, current.verticalRadius())),
                current.paused(),
                discovered,
                snapshot);
    }

    /**
     * Rescans villages that have hit the block cap or hold remembered blocks no longer restorable
     * under current settings, after a backup. snapshot() merges instead of replacing and may only
     * queue an incremental job, so the status reads "resnapshotted" once the request is accepted.
     */
    private void autoResnapshotCappedVillages() {
        final List<VillageRecord> capped = data.villages().values().stream()
                .filter(candidate -> !managedWorld(candidate))
                .filter(candidate -> snapshotCapped(candidate.id()) || hasStaleRememberedBlocks(candidate))
                .toList();
        if (capped.isEmpty()) {
            return;
        }
        final File backupFile = backup();
        if (backupFile == null) {
            plugin.getLogger().severe("Skipped VillageMemory auto-resnapshot because backup creation failed.");
            return;
        }
        for (final VillageRecord village : capped) {
            if (snapshot(village.id())) {
                final String detail = "Auto-resnapshotted capped or stale village after backup " + backupFile.getName() + ".";
                snapshotStatus.put(village.id(), detail);
                audit(village.id(), null, "auto_resnapshot", detail);
            }
        }
    }
    /**
     * These plugin names are looked up through the plugin manager so their configured world names
     * can be added to the managed-world set.
     */
    private static final String STORMCOURTS_PLUGIN = "StormCourts";
    private static final String JUSTAPRANKBRO_PLUGIN = "JustAPrankBro";

    /**
     * A group of loaded villagers found by detectClusters. originVillageCounts tallies the origin
     * tags of its members and feeds VillageOriginRules.singleOrigin.
     */
    private record Cluster(
            String worldName,
            int centerX,
            int centerY,
            int centerZ,
            int villagers,
            List<UUID> villagerIds,
            Map<String, Integer> originVillageCounts
    ) {}

    /**
     * True when any remembered block's material is unknown or no longer eligible under current
     * snapshot settings.
     */
    private boolean hasStaleRememberedBlocks(VillageRecord village) {
        Map<BlockPos, RememberedBlock> blocks = data.rememberedBlocks().getOrDefault(village.id(), Map.of());
        return blocks.values().stream().anyMatch(block -> !restorableRememberedBlock(block));
    }

    /**
     * The oldest village, by discovery time and then id, absorbs every later village whose
     * footprint connects with it. After a merge, j stays put because the removed entry shifts the
     * list, and the grown survivor is compared with the rest. Returns the number of merges and
     * bumps the topology revision if any occurred.
     */
    private int mergeOverlappingVillages() {
        List<VillageRecord> villages = new ArrayList<>(data.villages().values().stream()
                .filter(village -> !managedWorld(village))
                .sorted(Comparator.comparingLong(VillageRecord::discoveredMillis).thenComparing(VillageRecord::id))
                .toList());
        int merged = 0;
        for (int i = 0; i < villages.size(); i++) {
            VillageRecord survivor = villages.get(i);
            // There is no increment in the for header, because j advances only when no merge
            // happened.
            for (int j = i + 1; j < villages.size();) {
                VillageRecord other = villages.get(j);
                if (!connectedVillageFootprints(survivor, other)) {
                    j += 1;
                    continue;
                }
                survivor = mergeVillageRecords(survivor, other);
                data.villages().put(survivor.id(), survivor);
                data.villages().remove(other.id());
                mergeVillageData(survivor.id(), other.id());
                villages.set(i, survivor);
                villages.remove(j);
                stormQuestsBridge.removeVillageQuest(other.id());
                stormQuestsBridge.upsertVillageQuest(survivor);
                audit(survivor.id(), null, "merge", "Merged connected village " + other.id() + ".");
                merged++;
            }
        }
        if (merged > 0) {
            data.bumpTopologyRevision(System.currentTimeMillis());
            dirty = true;
        }
        return merged;
    }

    /**
     * Villages in different worlds never connect. With parts, any pair of part centers within the
     * link distance connects them. Otherwise touching remembered-block bounds or overlapping
     * center circles do.
     */
    private boolean connectedVillageFootprints(VillageRecord first, VillageRecord second) {
        if (!first.worldName().equals(second.worldName())) {
            return false;
        }
        if (plugin.settings().detection().parts().enabled()) {
            long maxLink = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                    * plugin.settings().detection().parts().maxLinkDistanceBlocks();
            for (VillagePart firstPart : partsFor(first.id())) {
                for (VillagePart secondPart : partsFor(second.id())) {
                    if (firstPart.horizontalDistanceSquared(secondPart.centerX(), secondPart.centerZ()) <= maxLink) {
                        return true;
                    }
                }
            }
            return false;
        }
        Optional<VillageBounds> firstBounds = rememberedBounds(first.id());
        Optional<VillageBounds> secondBounds = rememberedBounds(second.id());
        if (firstBounds.isPresent() && secondBounds.isPresent()
                && firstBounds.orElseThrow().touches(secondBounds.orElseThrow(), CONNECTED_FOOTPRINT_GAP_BLOCKS)) {
            return true;
        }
        // Example: radii of 32 and 32 with centers 60 apart gives 3600 <= 4096, so the villages
        // connect.
        long dx = (long) first.centerX() - second.centerX();
        long dz = (long) first.centerZ() - second.centerZ();
        long radiusSum = (long) first.radius() + second.radius();
        return dx * dx + dz * dz <= radiusSum * radiusSum;
    }

    /**
     * The merged radius is the largest of both radii, the combined bounds radius plus 8, and half
     * the center distance plus the smaller radius, capped at 256. Example: r = 32 at x = 0 and r =
     * 24 at x = 40 gives a third term of ceil(20 + 24) = 44. The result is paused only if both
     * inputs were.
     */
    private VillageRecord mergeVillageRecords(VillageRecord survivor, VillageRecord duplicate) {
        VillageBounds bounds = combinedBounds(survivor, duplicate);
        int centerX = Math.round((bounds.minX() + bounds.maxX()) / 2.0F);
        int centerY = Math.round((bounds.minY() + bounds.maxY()) / 2.0F);
        int centerZ = Math.round((bounds.minZ() + bounds.maxZ()) / 2.0F);
        double centerDistance = Math.sqrt(Math.pow((double) survivor.centerX() - duplicate.centerX(), 2)
                + Math.pow((double) survivor.centerZ() - duplicate.centerZ(), 2));
        int radiusFromBounds = bounds.horizontalRadiusFrom(centerX, centerZ) + MERGED_RADIUS_PADDING_BLOCKS;
        int mergedRadius = Math.max(Math.max(Math.max(survivor.radius(), duplicate.radius()), radiusFromBounds),
                (int) Math.ceil(centerDistance / 2.0D + Math.min(survivor.radius(), duplicate.radius())));
        return new VillageRecord(
                survivor.id(),
                survivor.name(),
                survivor.worldName(),
                centerX,
                centerY,
                centerZ,
                Math.min(256, mergedRadius),
                Math.min(128,
                        Math.max(Math.max(survivor.verticalRadius(), duplicate.verticalRadius()),
                                bounds.verticalRadiusFrom(centerY) + 4)),
                survivor.paused() && duplicate.paused(),
                Math.min(survivor.discoveredMillis(), duplicate.discoveredMillis()),
                Math.max(survivor.lastSnapshotMillis(), duplicate.lastSnapshotMillis())
        );
    }

    /**
     * Starts from the union of both villages' radius boxes and extends it with every remembered
     * block of either village.
     */
    private VillageBounds combinedBounds(VillageRecord first, VillageRecord second) {
        VillageBounds bounds = new VillageBounds(
                Math.min(first.centerX() - first.radius(), second.centerX() - second.radius()),
                Math.min(first.centerY() - first.verticalRadius(), second.centerY() - second.verticalRadius()),
                Math.min(first.centerZ() - first.radius(), second.centerZ() - second.radius()),
                Math.max(first.centerX() + first.radius(), second.centerX() + second.radius()),
                Math.max(first.centerY() + first.verticalRadius(), second.centerY() + second.verticalRadius()),
                Math.max(first.centerZ() + first.radius(), second.centerZ() + second.radius()));
        for (String villageId : List.of(first.id(), second.id())) {
            for (BlockPos position : data.rememberedBlocks().getOrDefault(villageId, Map.of()).keySet()) {
                bounds = bounds.include(position);
            }
        }
        return bounds;
    }

    /**
     * Empty when the village has no remembered blocks, which sends connectedVillageFootprints to
     * its center-distance test.
     */
    private Optional<VillageBounds> rememberedBounds(String villageId) {
        Map<BlockPos, RememberedBlock> blocks = data.rememberedBlocks().getOrDefault(villageId, Map.of());
        VillageBounds bounds = null;
        for (BlockPos position : blocks.keySet()) {
            bounds = bounds == null
                    ? new VillageBounds(position.x(), position.y(), position.z(), position.x(), position.y(), position.z())
                    : bounds.include(position);
        }
        return Optional.ofNullable(bounds);
    }

    /**
     * Moves everything the duplicate owned to the survivor: remembered blocks, parts, stockpile,
     * temporary supports, contributions and loaded villagers' origin tags. Remembered blocks are
     * copied with the survivor id because RememberedBlock carries its owner.
     */
    private void mergeVillageData(String survivorId, String duplicateId) {
        Map<BlockPos, RememberedBlock> blocks = data.rememberedBlocks().computeIfAbsent(survivorId, ignored -> new LinkedHashMap<>());
        for (RememberedBlock remembered : data.rememberedBlocks().getOrDefault(duplicateId, Map.of()).values()) {
            blocks.put(remembered.position(), new RememberedBlock(
                    survivorId,
                    remembered.position(),
                    remembered.materialKey(),
                    remembered.blockData(),
                    remembered.materialGroup(),
                    remembered.learnedMillis()));
        }
        data.rememberedBlocks().remove(duplicateId);

        Map<String, VillagePart> parts = data.parts(survivorId);
        for (VillagePart part : data.villageParts().getOrDefault(duplicateId, Map.of()).values()) {
            // Moved parts get new ids under the survivor, which keeps their part-id prefix
            // consistent with the village they belong to.
            VillagePart moved = new VillagePart(
                    uniquePartId(survivorId, part.centerX(), part.centerZ()),
                    survivorId,
                    part.worldName(),
                    part.centerX(),
                    part.centerY(),
                    part.centerZ(),
                    part.radius(),
                    part.verticalRadius(),
                    part.discoveredMillis(),
                    part.lastSnapshotMillis(),
                    part.source());
            parts.put(moved.id(), moved);
        }
        data.villageParts().remove(duplicateId);

        // Stock amounts are summed per group. Example: wood 3 plus wood 5 gives wood 8.
        for (Map.Entry<String, Integer> entry : data.stockpile(duplicateId).entrySet()) {
            data.stockpile(survivorId).merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
        data.stockpiles().remove(duplicateId);
        data.temporarySupports().replaceAll((key, support) -> support.villageId().equals(duplicateId)
                ? new TemporarySupport(survivorId, key, support.materialKey(), support.placedMillis())
                : support);
        // Collected into a list before removeIf so the map is not changed while it is being
        // streamed. Entries are removed and merged back because the key comes from the record, and
        // the record now carries the survivor id.
        List<ContributionRecord> contributions = data.contributions().values().stream()
                .filter(record -> record.villageId().equals(duplicateId))
                .map(record -> new ContributionRecord(
                        survivorId,
                        record.playerId(),
                        record.playerName(),
                        record.action(),
                        record.dayKey(),
                        record.amount(),
                        record.lastMillis()))
                .toList();
        data.contributions().entrySet().removeIf(entry -> entry.getValue().villageId().equals(duplicateId));
        contributions.forEach(record -> data.contributions().merge(record.key(), record,
                (kept, moved) -> new ContributionRecord(kept.villageId(), kept.playerId(), kept.playerName(),
                        kept.action(), kept.dayKey(), kept.amount() + moved.amount(),
                        Math.max(kept.lastMillis(), moved.lastMillis()))));
        // This runs after both records are merged, so the survivor exists when origins are
        // rewritten.
        remapLoadedVillagerOrigins(duplicateId, survivorId);
    }

    /**
     * Walks the entities of every loaded world. Villagers that are not loaded keep the old tag,
     * and villagerOrigin reads that as no origin once the old record is gone.
     */
    private void remapLoadedVillagerOrigins(String oldVillageId, String newVillageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return;
        }
        for (World world : Bukkit.getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                remapVillagerOrigin(villager, oldVillageId, newVillageId);
            }
        }
    }

    /**
     * dirty is cleared only when the backend reports success, so a failed save is tried again by
     * the next saveIfDirty.
     */
    public boolean save() {
        boolean saved = storage.save(data);
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    public void releaseChunkTickets() {
        chunkTicketManager.releaseAll();
    }

    /**
     * Combines the configured managed worlds with the world names that the two integrated plugins
     * store in their configs, if they are installed.
     */
    private void refreshManagedWorldRegistry() {
        Set<String> refreshed = ManagedWorldRegistry.build(
                plugin.settings().detection().managedWorlds(),
                configuredWorldNames(STORMCOURTS_PLUGIN, "court-world.world-name", "jail.world-name"),
                configuredWorldNames(JUSTAPRANKBRO_PLUGIN, "scene-world.name"));
        if (!refreshed.equals(managedWorldNames)) {
            managedWorldNames = refreshed;
        }
    }

    /**
     * A missing plugin contributes nothing, and paths that are missing or blank are skipped.
     */
    private List<String> configuredWorldNames(String pluginName, String... paths) {
        Plugin dependency = Bukkit.getPluginManager().getPlugin(pluginName);
        if (dependency == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            String name = dependency.getConfig().getString(path);
            if (name != null && !name.isBlank()) {
                names.add(name);
            }
        }
        return names;
    }

    private boolean managedWorld(String worldName) {
        return ManagedWorldRegistry.blocksWorld(managedWorldNames, worldName);
    }

    private boolean managedWorld(VillageRecord village) {
        return managedWorld(village.worldName());
    }

    private boolean managedWorld(BlockPos position) {
        return managedWorld(position.worldName());
    }

    private boolean npcTemporaryBlock(Block block) {
        return NpcTemporaryBlockBridge.isTemporaryNpcBlock(block.getLocation(), plugin.getLogger());
    }

    /**
     * This reads the bridge only when the chunk is loaded. Positions in unloaded chunks or missing
     * worlds count as not temporary.
     */
    private boolean npcTemporaryBlock(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        return world != null
                && world.isChunkLoaded(position.x() >> 4, position.z() >> 4)
                && NpcTemporaryBlockBridge.isTemporaryNpcBlock(
                        new Location(world, position.x(), position.y(), position.z()), plugin.getLogger());
    }

    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    /**
     * Returns null when the backup fails. Migration and auto-resnapshot treat null as a reason to
     * skip their changes.
     */
    public File backup() {
        return storage.backup(data);
    }

    /**
     * Matches each cluster with enough villagers to an existing village, preferring its members'
     * common origin and then the nearest village, or creates a new one unless the origin rules
     * suppress it. Each matched or new village gets its part updated, its villagers tagged and its
     * stockpile seeded. Overlapping villages are then merged and bootstrap snapshots queued.
     * Returns the number of records changed plus merges.
     */
    public int rescanLoadedVillages() {
        refreshManagedWorldRegistry();
        int changed = pruneManagedWorldVillages("rescan");
        long now = System.currentTimeMillis();
        List<Cluster> clusters = detectClusters();
        for (Cluster cluster : clusters) {
            if (managedWorld(cluster.worldName())
                    || cluster.villagers() < plugin.settings().detection().minVillagers()) {
                continue;
            }
            // Present only when VillageOriginRules finds a single origin among the cluster's tags.
            // The mapped record must also exist in the same world.
            Optional<String> originVillageId = VillageOriginRules.singleOrigin(cluster.originVillageCounts());
            Optional<VillageRecord> originVillage = originVillageId
                    .map(data.villages()::get)
                    .filter(village -> village.worldName().equals(cluster.worldName()));
            // The origin village wins only when the cluster lies within the origin link distance
            // of it. Otherwise the nearest village by location is used.
            Optional<VillageRecord> existing = originVillage.filter(village -> originWithinLinkDistance(village, cluster))
                    .or(() -> nearestExistingVillage(cluster.worldName(), cluster.centerX(), cluster.centerY(), cluster.centerZ()));
            // A cluster that matches no village may still be refused when it carries an origin
            // tag, so a group of villagers moved away from their village does not found a new one.
            if (existing.isEmpty() && VillageOriginRules.shouldSuppressNewVillage(
                    plugin.settings().detection().originTracking().enabled(),
                    originVillageId.isPresent(),
                    originVillage.isPresent())) {
                continue;
            }
            // Built only for matched villages, so the recentred record below already reflects the
            // cluster's part.
            VillagePart detectedPart = existing.map(village -> detectedPartFor(village, cluster, now)).orElse(null);
            // With parts, the record is recomputed from all parts including the updated one.
            // Without parts, it is recentred on the cluster and keeps its radii.
            VillageRecord village = existing.map(found -> plugin.settings().detection().parts().enabled()
                            ? villageFromParts(found, withUpdatedPart(found.id(), detectedPart).values())
                            : new VillageRecord(
                            found.id(),
                            found.name(),
                            found.worldName(),
                            cluster.centerX(),
                            cluster.centerY(),
                            cluster.centerZ(),
                            found.radius(),
                            found.verticalRadius(),
                            found.paused(),
                            found.discoveredMillis(),
                            found.lastSnapshotMillis()))
                    .orElseGet(() -> new VillageRecord(
                            uniqueVillageId(cluster.worldName(), cluster.centerX(), cluster.centerZ()),
                            "Village " + (data.villages().size() + 1),
                            cluster.worldName(),
                            cluster.centerX(),
                            cluster.centerY(),
                            cluster.centerZ(),
                            plugin.settings().detection().villageRadiusBlocks(),
                            plugin.settings().detection().verticalRadiusBlocks(),
                            false,
                            now,
                            0L));
            // Map.put returns the previous record, and equality with it decides whether this
            // cluster counts as a change.
            VillageRecord old = data.villages().put(village.id(), village);
            // A new village has no detectedPart yet, so its first part is built here, after the
            // record exists.
            if (plugin.settings().detection().parts().enabled()) {
                VillagePart part = detectedPart == null ? detectedPartFor(village, cluster, now) : detectedPart;
                data.parts(village.id()).put(part.id(), part);
            }
            tagClusterVillagers(village, cluster);
            initializeStockpile(village.id());
            stormQuestsBridge.upsertVillageQuest(village);
            if (!village.equals(old)) {
                changed += 1;
            }
        }
        // The topology revision is bumped once for the whole rescan, not once per cluster.
        if (changed > 0) {
            data.bumpTopologyRevision(now);
            dirty = true;
        }
        changed += mergeOverlappingVillages();
        queueBootstrapSnapshotsForLoadedVillages();
        return changed;
    }

    /**
     * Debounces detection requests, typically from block protection. It is ignored when disabled,
     * already scheduled, or within the 5-second cooldown after the last scheduling.
     */
    public void requestVillageDetectionSoon() {
        if (!plugin.settings().enabled() || !plugin.settings().detection().autoScan()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (quickRescanScheduled || now < nextQuickRescanMillis) {
            return;
        }
        quickRescanScheduled = true;
        nextQuickRescanMillis = now + QUICK_RESCAN_COOLDOWN_MILLIS;
        // The flag is cleared before the enabled check, so a callback that runs while the plugin
        // is disabled does not leave future requests blocked.
        PluginSchedulers.runLater(plugin, () -> {
            quickRescanScheduled = false;
            if (!plugin.isEnabled()) {
                return;
            }
            rescanLoadedVillages();
            queueBootstrapSnapshotsForLoadedVillages();
        }, QUICK_RESCAN_DELAY_TICKS);
    }

    /**
     * Villages in managed worlds are hidden, and the result is sorted by id for a stable listing.
     */
    @Override
    public Collection<VillageRecord> villages() {
        return data.villages().values().stream()
                .filter(village -> !managedWorld(village))
                .sorted(Comparator.comparing(VillageRecord::id)).toList();
    }

    @Override
    public Optional<VillageRecord> village(String villageId) {
        // The id is normalised through safeId before lookup, like every other public lookup here,
        // so callers may pass ids in any accepted form.
        return Optional.ofNullable(data.villages().get(VillageMemorySettings.safeId(villageId, "")))
                .filter(village -> !managedWorld(village));
    }

    @Override
    public Optional<VillageRecord> nearestVillage(Player player) {
        return nearestVillage(player.getLocation());
    }

    @Override
    public Optional<VillageRecord> nearestVillage(Location location) {
        // Delegates with Integer.MAX_VALUE, so the distance filter accepts every village in the
        // same world.
        return nearestVillage(location, Integer.MAX_VALUE);
    }

    @Override
    public Optional<VillageRecord> currentVillage(Player player) {
        return currentVillage(player.getLocation());
    }

    /**
     * Returns, among villages whose footprint contains the block position, the one with the
     * nearest center in three dimensions. Locations in managed worlds or with no world give empty.
     */
    @Override
    public Optional<VillageRecord> currentVillage(Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> !managedWorld(village))
                .filter(village -> containsVillagePosition(village.id(), position))
                .min(Comparator.comparingLong(village -> position.distanceSquared(village.centerX(), village.centerY(), village.centerZ())));
    }

    /**
     * With parts enabled, it measures horizontal distance to the nearest part center. Without
     * parts, it measures 3D distance to the village center. Either way it keeps only villages
     * within maxDistanceBlocks.
     */
    public Optional<VillageRecord> nearestVillage(Location location, int maxDistanceBlocks) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        // Squared in long, so Integer.MAX_VALUE from the unbounded overload squares to about
        // 4.6e18 instead of overflowing int.
        long maxDistanceSquared = (long) maxDistanceBlocks * maxDistanceBlocks;
        if (plugin.settings().detection().parts().enabled()) {
            return data.villages().values().stream()
                    .filter(village -> village.worldName().equals(worldName))
                    .filter(village -> !managedWorld(village))
                    .filter(village -> partsFor(village.id()).stream()
                            .anyMatch(part -> part.horizontalDistanceSquared(location.getBlockX(), location.getBlockZ()) <= maxDistanceSquared))
                    .min(Comparator.comparingLong(village -> partsFor(village.id()).stream()
                            .mapToLong(part -> part.horizontalDistanceSquared(location.getBlockX(), location.getBlockZ()))
                            .min()
                            .orElse(Long.MAX_VALUE)));
        }
        return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> !managedWorld(village))
                .filter(village -> new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ())
                        .distanceSquared(village.centerX(), village.centerY(), village.centerZ()) <= maxDistanceSquared)
                .min(Comparator.comparingLong(village -> new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ())
                        .distanceSquared(village.centerX(), village.centerY(), village.centerZ())));
    }

    /**
     * Returns an empty list for unknown or managed-world villages. Parts are sorted by id for
     * stable output, and partsFor supplies a single fallback part when none are stored.
     */
    @Override
    public Collection<VillagePart> villageParts(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) {
            return List.of();
        }
        return partsFor(normalized).stream()
                .filter(part -> !managedWorld(part.worldName()))
                .sorted(Comparator.comparing(VillagePart::id))
                .toList();
    }

    /**
     * Searches stored parts of every village by 3D distance to the part center. Parts whose
     * village record is gone are ignored.
     */
    @Override
    public Optional<VillagePart> nearestVillagePart(Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        return data.villageParts().values().stream()
                .flatMap(parts -> parts.values().stream())
                .filter(part -> part.worldName().equals(worldName))
                .filter(part -> data.villages().containsKey(part.villageId()))
                .min(Comparator.comparingLong(part -> position.distanceSquared(part.centerX(), part.centerY(), part.centerZ())));
    }

    /**
     * With parts enabled, containment means being inside any part. Otherwise the village record's
     * own contains test is used.
     */
    @Override
    public boolean containsVillagePosition(String villageId, BlockPos position) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (managedWorld(position)) {
            return false;
        }
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) {
            return false;
        }
        if (plugin.settings().detection().parts().enabled()) {
            return partsFor(normalized).stream().anyMatch(part -> part.contains(position));
        }
        return village != null && village.contains(position);
    }

    /**
     * Returns empty when the tag is missing or blank, or names a village that no longer exists or
     * lies in a managed world.
     */
    @Override
    public Optional<String> villagerOrigin(Villager villager) {
        String value = villager.getPersistentDataContainer().get(originVillageKey, PersistentDataType.STRING);
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String normalized = VillageMemorySettings.safeId(value, "");
        VillageRecord village = data.villages().get(normalized);
        return village == null || managedWorld(village) ? Optional.empty() : Optional.of(normalized);
    }

    /**
     * Writes the origin tag only when tracking is on, the village and the villager's world are
     * unmanaged, and VillageOriginRules allows overwriting any existing origin.
     */
    @Override
    public boolean tagVillagerOrigin(Villager villager, String villageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return false;
        }
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)
                || managedWorld(villager.getWorld().getName())) {
            return false;
        }
        // A tag naming a removed village reads as no origin here, because villagerOrigin drops
        // unknown ids.
        String existingOrigin = villagerOrigin(villager).orElse(null);
        boolean existingVillageKnown = existingOrigin == null || data.villages().containsKey(existingOrigin);
        if (!VillageOriginRules.shouldWriteOrigin(existingOrigin, normalized, existingVillageKnown)) {
            return false;
        }
        villager.getPersistentDataContainer().set(originVillageKey, PersistentDataType.STRING, normalized);
        return true;
    }

    /**
     * Rewrites the tag only when villagerOrigin currently resolves it to oldVillageId and the new
     * village is known and unmanaged.
     */
    @Override
    public boolean remapVillagerOrigin(Villager villager, String oldVillageId, String newVillageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return false;
        }
        String oldNormalized = VillageMemorySettings.safeId(oldVillageId, "");
        String newNormalized = VillageMemorySettings.safeId(newVillageId, "");
        VillageRecord village = data.villages().get(newNormalized);
        if (village == null || managedWorld(village)
                || managedWorld(villager.getWorld().getName())
                || villagerOrigin(villager).filter(oldNormalized::equals).isEmpty()) {
            return false;
        }
        villager.getPersistentDataContainer().set(originVillageKey, PersistentDataType.STRING, newNormalized);
        return true;
    }

    @Override
    public Optional<VillageRecord> currentOrWorksiteVillage(Location location) {
        return currentVillage(location);
    }

    /**
     * Creates or updates a part supplied by another plugin. The part id is derived from the
     * village and externalId. Radii are clamped to at least 1 and at most the configured limits,
     * and the first discovery time is kept. Returns false without auditing when nothing changed.
     */
    @Override
    public boolean upsertExternalVillagePart(
            String villageId,
            String externalId,
            BlockPos center,
            int radius,
            int verticalRadius,
            String source) {
        if (!plugin.settings().detection().parts().enabled()) {
            return false;
        }
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village) || managedWorld(center) || !village.worldName().equals(center.worldName())) {
            return false;
        }
        String partId = externalPartId(normalized, externalId, source);
        Map<String, VillagePart> parts = data.parts(normalized);
        VillagePart current = parts.get(partId);
        long now = System.currentTimeMillis();
        // Example: with a part limit of 48, a requested radius of 200 becomes 48 and a radius of 0
        // becomes 1.
        int clampedRadius = Math.max(1, Math.min(plugin.settings().detection().parts().maxPartRadiusBlocks(), radius));
        int clampedVerticalRadius = Math.max(1, Math.min(plugin.settings().detection().verticalRadiusBlocks(), verticalRadius));
        VillagePart updated = new VillagePart(
                partId,
                normalized,
                center.worldName(),
                center.x(),
                center.y(),
                center.z(),
                clampedRadius,
                clampedVerticalRadius,
                current == null ? now : current.discoveredMillis(),
                current == null ? 0L : current.lastSnapshotMillis(),
                VillageMemorySettings.safeId(source, "external"));
        // Equality with the stored record avoids a topology bump and audit entry for repeated
        // identical updates.
        if (updated.equals(current)) {
            return false;
        }
        parts.put(partId, updated);
        data.villages().put(normalized, villageFromParts(village, parts.values()));
        data.bumpTopologyRevision(now);
        audit(normalized, null, "external_part", "Updated village part " + partId + " from " + updated.source() + ".");
        dirty = true;
        return true;
    }

    /**
     * Removes the part with the same derived id that upsertExternalVillagePart would use, then
     * recentres the village record on what remains.
     */
    @Override
    public boolean removeExternalVillagePart(String villageId, String externalId, String source) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) {
            return false;
        }
        String partId = externalPartId(normalized, externalId, source);
        Map<String, VillagePart> parts = data.parts(normalized);
        if (parts.remove(partId) == null) {
            return false;
        }
        data.villages().put(normalized, villageFromParts(village, parts.values()));
        data.bumpTopologyRevision(System.currentTimeMillis());
        audit(normalized, null, "external_part_remove", "Removed village part " + partId + ".");
        dirty = true;
        return true;
    }

    /**
     * Returns a read-only view of the live map, so repairs and learning show through it. A
     * snapshot that replaces the village's map leaves an old view pointing at the previous map.
     */
    @Override
    public Map<BlockPos, RememberedBlock> rememberedBlocks(String villageId) {
        if (village(villageId).isEmpty()) {
            return Map.of();
        }
        Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().get(VillageMemorySettings.safeId(villageId, ""));
        return remembered == null || remembered.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(remembered);
    }

    /**
     * Returns an immutable copy, so callers cannot change the stockpile through it.
     */
    @Override
    public Map<String, Integer> resources(String villageId) {
        if (village(villageId).isEmpty()) {
            return Map.of();
        }
        return Map.copyOf(data.stockpile(VillageMemorySettings.safeId(villageId, "")));
    }

    /**
     * Damaged blocks counted per group minus current stock, keeping only positive gaps. Example: 5
     * damaged wood with 2 in stock gives wood=3. In INFINITE mode there are never shortages.
     */
    @Override
    public Map<String, Integer> shortages(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village) || plugin.settings().resources().mode() == ResourceMode.INFINITE) {
            return Map.of();
        }
        Map<String, Integer> needed = damagedCountsByGroup(village);
        Map<String, Integer> stock = data.stockpile(village.id());
        Map<String, Integer> shortages = new LinkedHashMap<>();
        needed.forEach((group, amount) -> {
            int missing = amount - stock.getOrDefault(group, 0);
            if (missing > 0) {
                shortages.put(group, missing);
            }
        });
        return shortages;
    }

    /**
     * Adds stock for groups that ResourceGrantRules accepts against the known groups. When a
     * player id is given, the total is credited to a daily UTC contribution record under
     * "resource-<source>". Returns false if nothing was accepted or resources are infinite.
     */
    @Override
    public boolean grantRepairResources(
            String villageId,
            UUID playerId,
            String playerName,
            String source,
            Map<String, Integer> groups) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null
                || managedWorld(village)
                || groups == null
                || groups.isEmpty()
                || plugin.settings().resources().mode() == ResourceMode.INFINITE) {
            return false;
        }
        String safeSource = VillageMemorySettings.safeId(source, "external");
        Map<String, Integer> acceptedGroups = ResourceGrantRules.acceptedGroups(groups, knownResourceGroups());
        int accepted = 0;
        for (Map.Entry<String, Integer> entry : acceptedGroups.entrySet()) {
            data.stockpile(village.id()).merge(entry.getKey(), entry.getValue(), Integer::sum);
            accepted += entry.getValue();
        }
        if (accepted <= 0) {
            return false;
        }
        if (playerId != null) {
            long now = System.currentTimeMillis();
            String day = LocalDate.now(ZoneOffset.UTC).toString();
            String action = "resource-" + safeSource;
            ContributionKey key = new ContributionKey(village.id(), playerId, action, day);
            String recordedName = playerName == null || playerName.isBlank() ? "unknown" : playerName;
            ContributionRecord updated = data.contributions()
                    .getOrDefault(key, new ContributionRecord(village.id(), playerId, recordedName, action, day, 0, now))
                    .withAddedAmount(accepted, recordedName, now);
            data.contributions().put(key, updated);
        }
        audit(village.id(), null, "resource_grant", "Accepted " + accepted + " grouped repair resource(s) from " + safeSource + ".");
        dirty = true;
        return true;
    }

    /**
     * A group counts as known if it appears in the configured groups, the group representatives,
     * or any village's stockpile.
     */
    private Set<String> knownResourceGroups() {
        Set<String> groups = new LinkedHashSet<>(plugin.settings().resources().groups().keySet());
        groups.addAll(plugin.settings().resources().groupRepresentatives().keySet());
        data.stockpiles().values().forEach(stockpile -> groups.addAll(stockpile.keySet()));
        return groups;
    }

    @Override
    public int rememberedBlockCount(String villageId) {
        if (village(villageId).isEmpty()) {
            return 0;
        }
        return data.rememberedBlocks().getOrDefault(VillageMemorySettings.safeId(villageId, ""), Map.of()).size();
    }

    @Override
    public boolean snapshot(String villageId) {
        return snapshot(villageId, false);
    }

    public boolean snapshot(String villageId, boolean replaceExisting) {
        return snapshot(villageId, replaceExisting, null);
    }

    /**
     * Parts are ordered nearest-first to priorityLocation when it is in the village's world.
     * Incremental mode queues them, and the other mode scans everything now.
     */
    public boolean snapshot(
            String villageId,
            boolean replaceExisting,
            Location priorityLocation) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) {
            return false;
        }
        List<VillagePart> parts = prioritizedSnapshotParts(village, priorityLocation);
        if (plugin.settings().snapshot().incremental().enabled()) {
            return queueSnapshotParts(village.id(), parts, replaceExisting);
        }
        return snapshotImmediate(village, parts, replaceExisting);
    }

    /**
     * Keeps the stored order when there is no usable location. Otherwise parts are sorted by 3D
     * distance from that block to each part center.
     */
    private List<VillagePart> prioritizedSnapshotParts(
            VillageRecord village,
            Location priorityLocation) {
        List<VillagePart> parts = new ArrayList<>(partsFor(village.id()));
        if (priorityLocation == null
                || priorityLocation.getWorld() == null
                || !village.worldName().equals(priorityLocation.getWorld().getName())) {
            return parts;
        }
        BlockPos position = BlockPos.fromLocation(priorityLocation);
        parts.sort(Comparator.comparingLong(part -> position.distanceSquared(
                part.centerX(),
                part.centerY(),
                part.centerZ())));
        return parts;
    }

    /**
     * Reads every block in every part's cylinder in one call. It caps the candidates for the whole
     * village, merges them into the remembered map, and stamps the village and all its parts with
     * the snapshot time.
     */
    private boolean snapshotImmediate(
            VillageRecord village,
            List<VillagePart> parts,
            boolean replaceExisting) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return false;
        }
        List<SnapshotCandidate> candidates = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (VillagePart part : parts) {
            int minY = Math.max(world.getMinHeight(), part.centerY() - part.verticalRadius());
            int maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + part.verticalRadius());
            for (int x = part.centerX() - part.radius(); x <= part.centerX() + part.radius(); x++) {
                for (int z = part.centerZ() - part.radius(); z <= part.centerZ() + part.radius(); z++) {
                    long dx = (long) x - part.centerX();
                    long dz = (long) z - part.centerZ();
                    // This keeps a circle inside the square loop. With radius 10, the column at dx
                    // = 8, dz = 7 is skipped because 113 > 100.
                    if (dx * dx + dz * dz > (long) part.radius() * part.radius()) {
                        continue;
                    }
                    for (int y = minY; y <= maxY; y++) {
                        Block block = world.getBlockAt(x, y, z);
                        snapshotCandidate(village, block, now).ifPresent(candidates::add);
                    }
                }
            }
        }
        // Here the cap applies to candidates from all parts together. The incremental path applies
        // it to each part separately.
        List<SnapshotCandidate> selected = SnapshotSelection.select(candidates, plugin.settings().snapshot().maxBlocksPerVillage());
        // The chunk set covers each part's whole bounding square, including chunks outside the
        // circle, and is handed to the merge with replaceExisting.
        Set<ChunkKey> scannedChunks = new HashSet<>();
        for (VillagePart part : parts) {
            // Example: center x 100 with radius 20 spans blocks 80..120, which is chunks 5..7.
            int minChunkX = (part.centerX() - part.radius()) >> 4;
            int maxChunkX = (part.centerX() + part.radius()) >> 4;
            int minChunkZ = (part.centerZ() - part.radius()) >> 4;
            int maxChunkZ = (part.centerZ() + part.radius()) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    scannedChunks.add(new ChunkKey(village.worldName(), chunkX, chunkZ));
                }
            }
        }
        SnapshotMergeResult merge = SnapshotMergeRules.merge(
                data.rememberedBlocks().getOrDefault(village.id(), Map.of()),
                selected,
                scannedChunks,
                replaceExisting);
        // Copied into a new LinkedHashMap so the stored map stays mutable whatever type the merge
        // result uses.
        data.rememberedBlocks().put(village.id(), new LinkedHashMap<>(merge.rememberedBlocks()));
        data.villages().put(village.id(), village.withSnapshotMillis(now));
        data.parts(village.id()).replaceAll((partId, existingPart) -> existingPart.withSnapshotMillis(now));
        initializeStockpile(village.id());
        String detail = (replaceExisting ? "Replaced" : "Merged") + " snapshot remembered "
                + merge.rememberedBlocks().size() + " block(s) from " + candidates.size()
                + " candidate(s), preserved " + merge.preservedExistingBlocks()
                + " existing baseline block(s).";
        snapshotStatus.put(village.id(), detail);
        audit(village.id(), null, replaceExisting ? "snapshot_replace" : "snapshot", detail);
        // When capped and the warning is on, the capped message replaces the merge detail as the
        // stored status. Both are audited.
        if (selected.size() < candidates.size() && plugin.settings().snapshot().warnCappedSnapshots()) {
            String capped = "Snapshot capped at " + selected.size() + " of " + candidates.size() + " candidate block(s).";
            snapshotStatus.put(village.id(), capped);
            audit(village.id(), null, "snapshot_capped", capped);
        }
        stormQuestsBridge.upsertVillageQuest(village);
        dirty = true;
        return true;
    }

    /**
     * If this village already has a job active or queued, only its status is refreshed, and the
     * new parts and replaceExisting flag are not queued. Otherwise a job is appended to the queue.
     * Returns false only for an unknown village or an empty part list.
     */
    private boolean queueSnapshotParts(
            String villageId,
            List<VillagePart> parts,
            boolean replaceExisting) {
        VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return false;
        }
        if ((activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId))
                || snapshotQueue.stream().anyMatch(job -> job.villageId.equals(villageId))) {
            IncrementalSnapshotJob running = activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId)
                    ? activeSnapshotJob
                    : null;
            VillageSnapshotStatus status = new VillageSnapshotStatus(
                    villageId,
                    running != null
                            ? SnapshotJobState.RUNNING
                            : SnapshotJobState.QUEUED,
                    running != null && running.activePart() != null
                            ? running.activePart().id()
                            : "-",
                    running == null ? 0 : running.scannedBlocks,
                    running == null ? 0 : running.candidates.size(),
                    running == null ? 0 : running.selectedBlocks,
                    false,
                    running == null ? 0 : running.skippedChunks.size(),
                    "Snapshot already queued or running.");
            snapshotJobStatuses.put(villageId, status);
            snapshotStatus.put(villageId, status.message());
            return true;
        }
        if (parts.isEmpty()) {
            return false;
        }
        snapshotQueue.addLast(new IncrementalSnapshotJob(villageId, parts, replaceExisting));
        VillageSnapshotStatus status = new VillageSnapshotStatus(
                villageId,
                SnapshotJobState.QUEUED,
                "-",
                0,
                0,
                0,
                false,
                0,
                (replaceExisting ? "Replacement snapshot" : "Snapshot") + " queued across " + parts.size() + " village part(s).");
        snapshotJobStatuses.put(villageId, status);
        snapshotStatus.put(villageId, status.message());
        return true;
    }

    /**
     * Queues a merge snapshot for each unmanaged village that has unsnapshotted parts in loaded
     * chunks. Returns how many villages were queued or already pending.
     */
    private int queueBootstrapSnapshotsForLoadedVillages() {
        int queued = 0;
        for (VillageRecord village : data.villages().values()) {
            if (managedWorld(village)) {
                continue;
            }
            List<VillagePart> parts = pendingLoadedBootstrapParts(village);
            if (parts.isEmpty() || !queueSnapshotParts(village.id(), parts, false)) {
                continue;
            }
            queued++;
        }
        return queued;
    }

    /**
     * Picks parts that were never snapshotted, or every part if the whole village was never
     * snapshotted and remembers nothing. In both cases the part must touch at least one loaded
     * chunk.
     */
    private List<VillagePart> pendingLoadedBootstrapParts(VillageRecord village) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return List.of();
        }
        return partsFor(village.id()).stream()
                .filter(part -> part.lastSnapshotMillis() <= 0L
                        || (village.lastSnapshotMillis() <= 0L
                                && data.rememberedBlocks().getOrDefault(village.id(), Map.of()).isEmpty()))
                .filter(part -> partHasLoadedChunk(world, part))
                .toList();
    }

    /**
     * Returns true as soon as any chunk under the part's bounding square is loaded.
     */
    private boolean partHasLoadedChunk(World world, VillagePart part) {
        int minChunkX = (part.centerX() - part.radius()) >> 4;
        int maxChunkX = (part.centerX() + part.radius()) >> 4;
        int minChunkZ = (part.centerZ() - part.radius()) >> 4;
        int maxChunkZ = (part.centerZ() + part.radius()) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (world.isChunkLoaded(chunkX, chunkZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances one job per call within the configured block budget and time budget. Example:
     * maxMillisPerTick 2.5 allows 2,500,000 ns. A job whose village or world disappeared fails,
     * and a finished job is completed before the next tick takes a new one.
     */
    public void tickSnapshots() {
        if (!plugin.settings().enabled() || !plugin.settings().snapshot().incremental().enabled()) {
            return;
        }
        if (activeSnapshotJob == null) {
            activeSnapshotJob = snapshotQueue.pollFirst();
            if (activeSnapshotJob == null) {
                return;
            }
        }
        VillageRecord village = data.villages().get(activeSnapshotJob.villageId);
        World world = village == null ? null : Bukkit.getWorld(village.worldName());
        if (village == null || managedWorld(village) || world == null) {
            failSnapshotJob(activeSnapshotJob, "Village or world is no longer available.");
            activeSnapshotJob = null;
            return;
        }
        long startNanos = System.nanoTime();
        long maxNanos = Math.round(plugin.settings().snapshot().incremental().maxMillisPerTick() * 1_000_000.0);
        int scannedThisTick = 0;
        // All three conditions are checked before every step. Steps that move between parts or
        // rows return 0 and do not use up block budget.
        while (!activeSnapshotJob.completed()
                && scannedThisTick < plugin.settings().snapshot().incremental().maxBlocksPerTick()
                && System.nanoTime() - startNanos < maxNanos) {
            scannedThisTick += scanSnapshotBlock(village, world, activeSnapshotJob);
        }
        if (activeSnapshotJob.completed()) {
            completeSnapshotJob(village, activeSnapshotJob);
            activeSnapshotJob = null;
            return;
        }
        VillagePart part = activeSnapshotJob.activePart();
        VillageSnapshotStatus status = new VillageSnapshotStatus(
                activeSnapshotJob.villageId,
                SnapshotJobState.RUNNING,
                part == null ? "-" : part.id(),
                activeSnapshotJob.scannedBlocks,
                activeSnapshotJob.candidates.size(),
                activeSnapshotJob.selectedBlocks,
                false,
                activeSnapshotJob.skippedChunks.size(),
                "Snapshot running; committed " + activeSnapshotJob.committedParts + " of " + activeSnapshotJob.parts.size() + " part(s).");
        snapshotJobStatuses.put(activeSnapshotJob.villageId, status);
        snapshotStatus.put(activeSnapshotJob.villageId, formatSnapshotStatus(status));
    }

    // Advances the job's cursor by one position; returns how many blocks that step counts against the tick budget.
    private int scanSnapshotBlock(VillageRecord village, World world, IncrementalSnapshotJob job) {
        VillagePart part = job.activePart();
        if (part == null) {
            return 0;
        }
        // The part's cursor and Y range are set lazily on its first step.
        if (!job.initializedPart) {
            initializeSnapshotPart(world, job, part);
        }
        while (true) {
            // Past the last x column the part is committed and the job moves to the next part. The
            // cursor resets and the flag is cleared, so the next call initialises that part.
            if (job.x > part.centerX() + part.radius()) {
                commitSnapshotPart(village, job, part);
                job.partIndex++;
                job.x = 0;
                job.y = 0;
                job.z = 0;
                job.partCandidates.clear();
                job.partScannedChunks.clear();
                job.partSkippedChunks.clear();
                job.initializedPart = false;
                return 0;
            }
            // The end of a z row moves to the next x column and restarts y. The loop continues
            // without using budget.
            if (job.z > part.centerZ() + part.radius()) {
                job.x++;
                job.z = part.centerZ() - part.radius();
                job.y = job.minY;
                continue;
            }
            long dx = (long) job.x - part.centerX();
            long dz = (long) job.z - part.centerZ();
            // Columns outside the part circle cost one unit of budget but read nothing.
            if (dx * dx + dz * dz > (long) part.radius() * part.radius()) {
                job.z++;
                job.y = job.minY;
                return 1;
            }
            ChunkKey chunk = ChunkKey.fromBlock(part.worldName(), job.x, job.z);
            // In loaded-only mode an unloaded column is recorded as skipped, which later leaves
            // the part's snapshot time at 0 so bootstrap can retry it.
            if (plugin.settings().snapshot().incremental().loadedChunksOnly()
                    && !world.isChunkLoaded(job.x >> 4, job.z >> 4)) {
                job.skippedChunks.add(chunk);
                job.partSkippedChunks.add(chunk);
                job.z++;
                job.y = job.minY;
                return 1;
            }
            job.scannedChunks.add(chunk);
            job.partScannedChunks.add(chunk);
            Block block = world.getBlockAt(job.x, job.y, job.z);
            snapshotCandidate(village, block, System.currentTimeMillis()).ifPresent(candidate -> {
                job.candidates.add(candidate);
                job.partCandidates.add(candidate);
            });
            job.scannedBlocks++;
            // y advances fastest, and after maxY the scan moves to the next z in the same column
            // row.
            if (job.y >= job.maxY) {
                job.z++;
                job.y = job.minY;
            } else {
                job.y++;
            }
            return 1;
        }
    }

    /**
     * The Y range is the part's vertical span clipped to the world's build limits, with the top
     * inclusive, hence getMaxHeight() - 1.
     */
    private void initializeSnapshotPart(World world, IncrementalSnapshotJob job, VillagePart part) {
        job.x = part.centerX() - part.radius();
        job.z = part.centerZ() - part.radius();
        job.minY = Math.max(world.getMinHeight(), part.centerY() - part.verticalRadius());
        job.maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + part.verticalRadius());
        job.y = job.minY;
        job.initializedPart = true;
    }

    /**
     * Selects and merges this part's candidates alone. The part's snapshot time is set to 0
     * instead of now if any of its chunks were skipped, so pendingLoadedBootstrapParts picks it up
     * again.
     */
    private void commitSnapshotPart(VillageRecord village, IncrementalSnapshotJob job, VillagePart part) {
        long now = System.currentTimeMillis();
        List<SnapshotCandidate> selected = SnapshotSelection.select(job.partCandidates, plugin.settings().snapshot().maxBlocksPerVillage());
        SnapshotMergeResult merge = SnapshotMergeRules.merge(
                data.rememberedBlocks().getOrDefault(village.id(), Map.of()),
                selected,
                job.partScannedChunks,
                job.replaceExisting);
        data.rememberedBlocks().put(village.id(), new LinkedHashMap<>(merge.rememberedBlocks()));
        data.parts(village.id()).computeIfPresent(part.id(), (id, current) -> current.withSnapshotMillis(
                partHasSkippedChunks(current, job.partSkippedChunks) ? 0L : now));
        job.selectedBlocks += selected.size();
        job.committedParts++;
        initializeStockpile(village.id());
        dirty = true;
    }

    /**
     * Stamps the village, then writes the final status and audit entry. The job counts as capped
     * when the per-part selections together kept fewer blocks than were found.
     */
    private void completeSnapshotJob(VillageRecord village, IncrementalSnapshotJob job) {
        long now = System.currentTimeMillis();
        data.villages().put(village.id(), village.withSnapshotMillis(now));
        boolean capped = job.selectedBlocks < job.candidates.size();
        String detail = capped
                ? "Snapshot capped at " + job.selectedBlocks + " of " + job.candidates.size() + " candidate block(s)."
                : (job.replaceExisting ? "Replaced" : "Merged") + " snapshot remembered "
                + data.rememberedBlocks().getOrDefault(village.id(), Map.of()).size() + " block(s) from "
                + job.candidates.size() + " candidate(s) across " + job.committedParts + " committed part(s).";
        VillageSnapshotStatus status = new VillageSnapshotStatus(
                village.id(),
                SnapshotJobState.COMPLETED,
                "-",
                job.scannedBlocks,
                job.candidates.size(),
                job.selectedBlocks,
                capped,
                job.skippedChunks.size(),
                detail);
        snapshotJobStatuses.put(village.id(), status);
        snapshotStatus.put(village.id(), formatSnapshotStatus(status));
        audit(village.id(), null, capped ? "snapshot_capped" : job.replaceExisting ? "snapshot_replace" : "snapshot", detail);
        stormQuestsBridge.upsertVillageQuest(village);
        dirty = true;
    }

    /**
     * Counters filled during one coverage scan. A position adds to at most one of the remembered,
     * stable-candidate, eligible or air-gap counts. recoveredBlocks stays 0 unless the scan runs
     * with recover set.
     */
    private static final class CoverageScan {
        private int rememberedBlocks;
        private int damagedRememberedBlocks;
        private int stableLearnCandidates;
        private int eligibleUnrememberedBlocks;
        private int trustedUnrememberedBlocks;
        private int likelyAirGaps;
        private int recoveredBlocks;
    }

    /**
     * Rebuilds the chunk square under the part and returns true on the first chunk found in the
     * skipped set.
     */
    private boolean partHasSkippedChunks(VillagePart part, Set<ChunkKey> skippedChunks) {
        if (skippedChunks.isEmpty()) {
            return false;
        }
        int minChunkX = (part.centerX() - part.radius()) >> 4;
        int maxChunkX = (part.centerX() + part.radius()) >> 4;
        int minChunkZ = (part.centerZ() - part.radius()) >> 4;
        int maxChunkZ = (part.centerZ() + part.radius()) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (skippedChunks.contains(new ChunkKey(part.worldName(), chunkX, chunkZ))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the status maps change. Parts committed before the failure keep their merged blocks.
     */
    private void failSnapshotJob(IncrementalSnapshotJob job, String message) {
        VillageSnapshotStatus status = new VillageSnapshotStatus(
                job.villageId,
                SnapshotJobState.FAILED,
                "-",
                job.scannedBlocks,
                job.candidates.size(),
                0,
                false,
                job.skippedChunks.size(),
                message
        );
        snapshotJobStatuses.put(job.villageId, status);
        snapshotStatus.put(job.villageId, formatSnapshotStatus(status));
    }

    /**
     * Pausing keeps all data. tickRepairs and reconcileChunkTickets skip paused villages.
     */
    @Override
    public boolean pause(String villageId, boolean paused) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null) {
            return false;
        }
        data.villages().put(normalized, village.withPaused(paused));
        audit(normalized, null, paused ? "pause" : "resume", "Set paused=" + paused + ".");
        dirty = true;
        return true;
    }

    /**
     * Deletes the village and everything it owns through removeVillageData, then audits and bumps
     * the topology revision. The audit entry is written after the village's old audits were
     * removed, so it is the only record left for that id.
     */
    @Override
    public boolean forget(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (!removeVillageData(normalized)) {
            return false;
        }
        audit(normalized, null, "forget", "Forgot village.");
        data.bumpTopologyRevision(System.currentTimeMillis());
        dirty = true;
        return true;
    }

    /**
     * Removes every village in a managed world, releases all chunk tickets and logs the count with
     * the reason. Returns the number removed.
     */
    private int pruneManagedWorldVillages(String reason) {
        List<String> remove = data.villages().values().stream()
                .filter(this::managedWorld)
                .map(VillageRecord::id)
                .toList();
        if (remove.isEmpty()) {
            return 0;
        }
        remove.forEach(this::removeVillageData);
        data.bumpTopologyRevision(System.currentTimeMillis());
        chunkTicketManager.releaseAll();
        dirty = true;
        plugin.getLogger().info("VillageMemory removed " + remove.size() + " managed-world village record(s) during " + reason + ".");
        return remove.size();
    }

    /**
     * Removes the record first and returns false if it did not exist. It then deletes owned data,
     * removes temporary supports owned by the village or lying in managed worlds, clears runtime
     * state and loaded villager origins, and removes the quest.
     */
    private boolean removeVillageData(String villageId) {
        VillageRecord removed = data.villages().remove(villageId);
        if (removed == null) {
            return false;
        }
        data.villageParts().remove(villageId);
        data.rememberedBlocks().remove(villageId);
        data.stockpiles().remove(villageId);
        data.stableLearnCandidates().entrySet().removeIf(entry -> entry.getValue().villageId().equals(villageId));
        data.contributions().entrySet().removeIf(entry -> entry.getKey().villageId().equals(villageId));
        // The village's audit history is deleted as well, so forget leaves only its own new entry.
        data.audits().removeIf(record -> villageId.equals(record.villageId()));
        data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(villageId) || managedWorld(support.position()))
                .map(TemporarySupport::position)
                .toList()
                .forEach(this::removeTemporarySupport);
        clearVillageRuntimeState(villageId);
        clearLoadedVillagerOrigins(villageId);
        stormQuestsBridge.removeVillageQuest(villageId);
        return true;
    }

    /**
     * Drops runtime entries tied to the village. Jobs are removed from the map directly, without
     * the pathfinder and lock cleanup that removeRepairJob performs.
     */
    private void clearVillageRuntimeState(String villageId) {
        repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(repairJobs::remove);
        repairCursors.remove(villageId);
        snapshotStatus.remove(villageId);
        snapshotJobStatuses.remove(villageId);
        snapshotQueue.removeIf(job -> job.villageId.equals(villageId));
        if (activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId)) {
            activeSnapshotJob = null;
        }
        repairWorkerRosters.remove(villageId);
        repairProgressMillis.remove(villageId);
        repairStallWarnings.remove(villageId);
        repairAutoRecoveryMillis.remove(villageId);
        growthBlockingDamageSummaryCache.keySet().removeIf(key -> key.villageId().equals(villageId));
        // Keys begin with "villageId|" because scaffoldFailureKey puts the village id first.
        scaffoldRouteFailures.keySet().removeIf(key -> key.startsWith(villageId + "|"));
        rejectedScaffoldColumns.keySet().removeIf(key -> key.startsWith(villageId + "|"));
        // These sweeps remove entries in any managed world, not only this village's, because
        // position-keyed maps carry no village id.
        targetDangerCooldowns.keySet().removeIf(this::managedWorld);
        targetDangerEvidence.keySet().removeIf(this::managedWorld);
        targetRouteBlockedCooldowns.keySet().removeIf(this::managedWorld);
        targetBlockerStatuses.keySet().removeIf(this::managedWorld);
        blockedPathRepairTargets.keySet().removeIf(this::managedWorld);
        workerHandoffCooldowns.keySet().removeIf(key -> managedWorld(key.target()));
    }

    /**
     * Walks the villagers of every loaded world and removes an origin tag that normalises to this
     * id. Returns how many were cleared.
     */
    private int clearLoadedVillagerOrigins(String villageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return 0;
        }
        int cleared = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                String origin = villager.getPersistentDataContainer()
                        .get(originVillageKey, PersistentDataType.STRING);
                if (!VillageMemorySettings.safeId(origin, "").equals(villageId)) {
                    continue;
                }
                villager.getPersistentDataContainer().remove(originVillageKey);
                cleared++;
            }
        }
        return cleared;
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.lastFailureMessage();
    }

    public boolean dirty() {
        return dirty;
    }

    public int stableLearnCandidateCount() {
        return data.stableLearnCandidates().size();
    }

    /**
     * Counts remembered repair targets whose current block data no longer matches. Blocks in
     * unloaded chunks are not read from the world.
     */
    @Override
    public int damagedBlockCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return 0;
        return damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()).size();
    }

    /**
     * Counts damaged blocks per material, sorted by count descending and then by name. Example:
     * oak_planks=3, cobblestone=3 and glass=1 with limit 2 gives cobblestone=3 and oak_planks=3.
     */
    @Override
    public Map<String, Integer> damageSummary(String villageId, int limit) {
        if (limit <= 0) return Map.of();
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return Map.of();
        Map<String, Integer> counts = new HashMap<>();
        for (RememberedBlock block : damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())) {
            counts.merge(block.materialKey(), 1, Integer::sum);
        }
        Map<String, Integer> summary = new LinkedHashMap<>();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(limit)
                .forEach(entry -> summary.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(summary);
    }

    @Override
    public int growthBlockingDamagedBlockCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return 0;
        return growthBlockingDamagedBlocks(village).size();
    }

    /**
     * Like damageSummary but restricted to growth-blocking damage and cached per village and limit
     * for 5 seconds. A cached result is returned even if blocks changed since, unless a cache
     * clear intervened.
     */
    @Override
    public Map<String, Integer> growthBlockingDamageSummary(String villageId, int limit) {
        if (limit <= 0) return Map.of();
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) return Map.of();
        // The limit is clamped to 64 before it becomes part of the cache key.
        int safeLimit = Math.min(64, limit);
        long now = System.currentTimeMillis();
        GrowthBlockingDamageSummaryKey key = new GrowthBlockingDamageSummaryKey(normalized, safeLimit);
        GrowthBlockingDamageSummaryCache cached = growthBlockingDamageSummaryCache.get(key);
        if (cached != null && now - cached.createdMillis() <= GROWTH_BLOCKING_DAMAGE_SUMMARY_CACHE_MILLIS) {
            return cached.summary();
        }
        Map<String, Integer> counts = new HashMap<>();
        for (RememberedBlock block : growthBlockingDamagedBlocks(village)) {
            counts.merge(block.materialKey(), 1, Integer::sum);
        }
        Map<String, Integer> summary = new LinkedHashMap<>();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(safeLimit)
                .forEach(entry -> summary.put(entry.getKey(), entry.getValue()));
        Map<String, Integer> result = Collections.unmodifiableMap(summary);
        growthBlockingDamageSummaryCache.put(key, new GrowthBlockingDamageSummaryCache(result, now));
        return result;
    }

    /**
     * Counts active blocked-path cooldowns on positions inside the village footprint.
     */
    @Override
    public int blockedPathTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return 0;
        long now = System.currentTimeMillis();
        return (int) blockedPathRepairTargets.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    public int routeBlockedTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return 0;
        long now = System.currentTimeMillis();
        return (int) targetRouteBlockedCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    public int workerHandoffCooldownCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return 0;
        long now = System.currentTimeMillis();
        return (int) workerHandoffCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey().target()))
                .count();
    }

    /**
     * Reports one active blocker for the village. The lowest WorkerBlockerReason ordinal wins,
     * with ties broken by x, y and z, so the result is stable between calls.
     */
    public String workerBlockerStatus(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return "-";
        long now = System.currentTimeMillis();
        return targetBlockerStatuses.entrySet().stream()
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> entry.getValue().active(now))
                .min(Comparator
                        .comparing((Map.Entry<BlockPos, WorkerBlockerStatus> entry) -> entry.getValue().reason().ordinal())
                        .thenComparing(entry -> entry.getKey().x())
                        .thenComparing(entry -> entry.getKey().y())
                        .thenComparing(entry -> entry.getKey().z()))
                .map(entry -> formatWorkerBlocker(entry.getKey(), entry.getValue(), now))
                .orElse("-");
    }

    /**
     * A diagnostic that scans loaded villagers in the nearest parts, as availableWorkers does but
     * without its extra scan around the anchor. It counts why each villager is excluded. Example
     * output: "eligible=2 excluded=child=3, trading=1".
     */
    public String repairWorkerExclusionSummary(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) {
            return "unknown-village";
        }
        if (managedWorld(village)) {
            return "world-blocked";
        }
        List<RememberedBlock> damaged = workerRepairCandidates(
                damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())
        );
        if (damaged.isEmpty()) {
            return "eligible=0 no-repair-target";
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return "eligible=0 world-missing";
        }
        BlockPos anchor = repairWorkerScanAnchor(village, damaged);
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : repairWorkerScanParts(village, anchor)) {
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        Map<String, Integer> excluded = new LinkedHashMap<>();
        int eligible = 0;
        for (Villager villager : scannedById.values()) {
            Optional<String> reason = repairWorkerExclusionReason(village.id(), villager);
            if (reason.isPresent()) {
                excluded.merge(reason.orElseThrow(), 1, Integer::sum);
            } else {
                eligible++;
            }
        }
        return "eligible=" + eligible
                + (excluded.isEmpty() ? "" : " excluded=" + formatCountMap(excluded));
    }

    /**
     * Shows the evidence on the danger-paused target nearest the village center, counting only
     * targets whose danger cooldown is still active.
     */
    public String hostileEvidenceStatus(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return "-";
        long now = System.currentTimeMillis();
        return targetDangerEvidence.entrySet().stream()
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(entry.getKey())))
                .min(Comparator.comparingLong(entry -> entry.getKey().distanceSquared(
                        village.centerX(), village.centerY(), village.centerZ()
                )))
                .map(entry -> formatHostileEvidence(entry.getValue(), now))
                .orElse("-");
    }

    /**
     * Soft recovery clears expired or unsupported runtime blockers and keeps active jobs and valid
     * hostile pauses. Hard recovery also drops every job and lock. Both reset the progress and
     * auto-recovery clocks and report the counts cleared and the resulting no-work reason.
     */
    public Optional<RecoveryResult> recoverVillage(String villageId, boolean hard) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) {
            return Optional.empty();
        }
        // Jobs are counted before clearVillageRepairJobs removes them, so the result reports how
        // many were dropped.
        int clearedJobs = hard ? activeWorkerCount(village.id()) : 0;
        if (hard) {
            clearVillageRepairJobs(village.id());
        }
        int clearedLocks = clearLoadedRepairWorkerLocks(village, hard);
        int clearedDanger = clearRepairDangerState(village, hard);
        int clearedRoutes = clearRepairRouteCooldowns(village);
        int clearedHandoffs = clearRepairHandoffCooldowns(village);
        int clearedBlockers = clearRepairBlockers(village, hard);
        // The progress time is restarted so the stall warning and the auto-recovery age count from
        // this recovery.
        repairProgressMillis.put(village.id(), System.currentTimeMillis());
        repairAutoRecoveryMillis.put(village.id(), System.currentTimeMillis());
        return Optional.of(new RecoveryResult(
                village.id(),
                hard,
                clearedJobs,
                clearedLocks,
                clearedDanger,
                clearedRoutes,
                clearedHandoffs,
                clearedBlockers,
                repairNoWorkReason(village.id())
        ));
    }

    /**
     * Returns empty when the village is unknown or the center is in another world. The radius is
     * clamped to 2..32 before scanning.
     */
    public Optional<CoverageReport> coverageReport(String villageId, Location center, int radius) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || center.getWorld() == null || !village.worldName().equals(center.getWorld().getName())) {
            return Optional.empty();
        }
        return Optional.of(coverageReport(village, center, clampedCoverageRadius(radius)));
    }

    /**
     * Scans like coverageReport but adds trusted and stable-candidate blocks to the remembered
     * map. Any recovery is audited, clears the growth summary cache and sets dirty.
     */
    public Optional<CoverageRecoveryResult> recoverCoverage(String villageId, Location center, int radius) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || center.getWorld() == null || !village.worldName().equals(center.getWorld().getName())) {
            return Optional.empty();
        }
        int safeRadius = clampedCoverageRadius(radius);
        CoverageScan scan = scanCoverage(village, center, safeRadius, true);
        if (scan.recoveredBlocks > 0) {
            audit(village.id(), null, "coverage_recover", "Recovered " + scan.recoveredBlocks + " trusted baseline block(s) within " + safeRadius + " block(s).");
            growthBlockingDamageSummaryCache.clear();
            dirty = true;
        }
        return Optional.of(new CoverageRecoveryResult(
                village.id(),
                safeRadius,
                scan.recoveredBlocks,
                scan.trustedUnrememberedBlocks,
                scan.stableLearnCandidates,
                scan.likelyAirGaps
        ));
    }

    private CoverageReport coverageReport(VillageRecord village, Location center, int radius) {
        CoverageScan scan = scanCoverage(village, center, radius, false);
        Optional<VillagePart> nearestPart = nearestPart(village.id(), BlockPos.fromLocation(center));
        return new CoverageReport(
                village.id(),
                radius,
                nearestPart.map(VillagePart::id).orElse("-"),
                nearestPart.map(VillagePart::source).orElse("-"),
                nearestPart.map(VillagePart::lastSnapshotMillis).orElse(0L),
                scan.rememberedBlocks,
                scan.damagedRememberedBlocks,
                scan.stableLearnCandidates,
                scan.eligibleUnrememberedBlocks,
                scan.trustedUnrememberedBlocks,
                scan.likelyAirGaps
        );
    }

    /**
     * Scans a cylinder whose vertical half-height is half the radius, at least 4. Example: radius
     * 10 gives ±5 and radius 6 gives ±4. Nothing is changed unless recover is set.
     */
    private CoverageScan scanCoverage(VillageRecord village, Location center, int radius, boolean recover) {
        World world = center.getWorld();
        if (world == null) {
            return new CoverageScan();
        }
        CoverageScan scan = new CoverageScan();
        BlockPos origin = BlockPos.fromLocation(center);
        int radiusSquared = radius * radius;
        int verticalRadius = Math.max(4, radius / 2);
        // Recovery needs a writable map, so it creates one if missing. A plain report reads an
        // empty default instead and leaves data untouched.
        Map<BlockPos, RememberedBlock> remembered = recover
                ? data.rememberedBlocks().computeIfAbsent(village.id(), ignored -> new LinkedHashMap<>())
                : data.rememberedBlocks().getOrDefault(village.id(), Map.of());
        long now = System.currentTimeMillis();
        for (int x = origin.x() - radius; x <= origin.x() + radius; x++) {
            for (int z = origin.z() - radius; z <= origin.z() + radius; z++) {
                int dx = x - origin.x();
                int dz = z - origin.z();
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                int minY = Math.max(world.getMinHeight(), origin.y() - verticalRadius);
                int maxY = Math.min(world.getMaxHeight() - 1, origin.y() + verticalRadius);
                for (int y = minY; y <= maxY; y++) {
                    scanCoverageBlock(village, world.getBlockAt(x, y, z), remembered, now, recover, scan);
                }
            }
        }
        return scan;
    }

    /**
     * Classifies one block in the first matching order: remembered and restorable, then a matching
     * stable candidate of this village, then an eligible snapshot candidate, then air beside
     * remembered blocks.
     */
    private void scanCoverageBlock(
            VillageRecord village,
            Block block,
            Map<BlockPos, RememberedBlock> remembered,
            long now,
            boolean recover,
            CoverageScan scan) {
        BlockPos position = BlockPos.fromBlock(block);
        RememberedBlock existing = remembered.get(position);
        // A remembered block is counted and, if its data differs, counted as damaged. It is never
        // re-learned here.
        if (existing != null && restorableRememberedBlock(existing)) {
            scan.rememberedBlocks++;
            if (blockDamaged(existing)) {
                scan.damagedRememberedBlocks++;
            }
            return;
        }
        StableLearnCandidate stable = data.stableLearnCandidates().get(position);
        // The candidate must belong to this village and still match the world's block data before
        // it counts or is promoted.
        if (stable != null
                && village.id().equals(stable.villageId())
                && RememberedBlockDataMatcher.matches(stable.blockData(), block.getBlockData().getAsString())) {
            scan.stableLearnCandidates++;
            if (recover) {
                remembered.put(
                        position,
                        new RememberedBlock(
                                stable.villageId(),
                                stable.position(),
                                stable.materialKey(),
                                stable.blockData(),
                                stable.materialGroup(),
                                now));
                data.stableLearnCandidates().remove(position);
                scan.recoveredBlocks++;
            }
            return;
        }
        Optional<SnapshotCandidate> candidate = snapshotCandidate(village, block, now);
        if (candidate.isPresent()) {
            scan.eligibleUnrememberedBlocks++;
            // The actor flags are fixed for a coverage scan. Trust then depends on the part's
            // source and on how many remembered blocks lie within 6 blocks.
            boolean trusted = ObservedDamageCaptureRules.trustedUnrememberedStructure(
                    true,
                    false,
                    false,
                    false,
                    true,
                    trustedPartSource(village.id(), position),
                    nearbyRememberedStructureCount(village.id(), position, 6));
            if (trusted) {
                scan.trustedUnrememberedBlocks++;
                if (recover) {
                    remembered.put(position, candidate.orElseThrow().rememberedBlock());
                    scan.recoveredBlocks++;
                }
            }
            return;
        }
        // Air with at least two remembered neighbours among the 26 around it is reported as a
        // probable missing block but never recovered.
        if (block.getType().isAir()
                && adjacentRememberedStructureCount(village.id(), position) >= 2) {
            scan.likelyAirGaps++;
        }
    }

    /**
     * Counts restorable remembered blocks among the 26 positions surrounding this one.
     */
    private int adjacentRememberedStructureCount(String villageId, BlockPos position) {
        int count = 0;
        Map<BlockPos, RememberedBlock> remembered =
                data.rememberedBlocks().getOrDefault(villageId, Map.of());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    RememberedBlock block = remembered.get(new BlockPos(
                            position.worldName(),
                            position.x() + dx,
                            position.y() + dy,
                            position.z() + dz));
                    if (block != null && restorableRememberedBlock(block)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private int clampedCoverageRadius(int radius) {
        return Math.max(2, Math.min(32, radius));
    }

    /**
     * Remaining seconds round up: 1500 ms left shows as 2s, and anything already past shows 0s.
     */
    private String formatWorkerBlocker(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        String material = rememberedAt(position)
                .map(RememberedBlock::materialKey)
                .orElse("unknown");
        long remainingSeconds = Math.max(0L, (status.cooldownUntilMillis() - nowMillis + 999L) / 1000L);
        return status.reason().label()
                + " " + material
                + "@" + position.x() + "," + position.y() + "," + position.z()
                + " cooldown=" + remainingSeconds + "s"
                + " last-worker=" + shortUuid(status.lastWorkerId())
                + " handoffs=" + status.handoffs()
                + hostileEvidenceSuffix(position, status, nowMillis);
    }

    private String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "-";
        }
        String value = uuid.toString();
        return value.substring(0, Math.min(8, value.length()));
    }

    /**
     * Returns the first reason that would keep this villager out of repair work, checked in the
     * same order as the availableWorkers filters and then the roster cap.
     */
    private Optional<String> repairWorkerExclusionReason(String villageId, Villager villager) {
        if (!villager.isValid() || villager.isDead()) {
            return Optional.of("invalid");
        }
        if (villager.getTrader() != null) {
            return Optional.of("trading");
        }
        if (!villager.getLocation().getChunk().isLoaded()) {
            return Optional.of("unloaded");
        }
        if (!villager.isAdult()) {
            return Optional.of("child");
        }
        if (unsafeEntityLocation(villager.getLocation())) {
            return Optional.of("unsafe-position");
        }
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage != null && !lockedVillage.equals(villageId)) {
            return Optional.of("locked-other-village");
        }
        LinkedHashSet<UUID> roster = repairWorkerRosters.get(villageId);
        if (roster != null
                && !roster.contains(villager.getUniqueId())
                && roster.size() >= plugin.settings().repair().workers().maxActiveWorkersPerVillage()) {
            return Optional.of("worker-cap");
        }
        return Optional.empty();
    }

    /**
     * Renders counts highest first, ties by key, joined with ", ". An empty map gives "-".
     */
    private String formatCountMap(Map<String, Integer> counts) {
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("-");
    }

    private String hostileEvidenceSuffix(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        if (status.reason() != WorkerBlockerReason.HOSTILE_DANGER) {
            return "";
        }
        HostileEvidence evidence = targetDangerEvidence.get(position);
        return evidence == null ? " evidence=-" : " evidence=" + formatHostileEvidence(evidence, nowMillis);
    }

    /**
     * Age is floored at 0 and distance rounded to whole blocks, for example a distanceSquared of
     * 50 shows as dist=7.
     */
    private String formatHostileEvidence(HostileEvidence evidence, long nowMillis) {
        long ageSeconds = Math.max(0L, (nowMillis - evidence.observedMillis()) / 1000L);
        int distance = (int) Math.round(Math.sqrt(evidence.distanceSquared()));
        return evidence.entityType().toLowerCase(Locale.ROOT)
                + "@" + evidence.entityPosition().x()
                + "," + evidence.entityPosition().y()
                + "," + evidence.entityPosition().z()
                + " dist=" + distance
                + " los=" + evidence.lineOfSight()
                + " source=" + evidence.source()
                + " age=" + ageSeconds + "s";
    }

    /**
     * Clears persistent repair locks for this village on villagers loaded in its parts. Soft
     * recovery spares villagers whose current job is for this village. Cleared villagers also
     * leave every roster and lose their focus lock.
     */
    private int clearLoadedRepairWorkerLocks(VillageRecord village, boolean hard) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return 0;
        }
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : partsFor(village.id())) {
            org.bukkit.Location center = new org.bukkit.Location(
                    world,
                    part.centerX() + 0.5,
                    part.centerY(),
                    part.centerZ() + 0.5);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                    .forEach(worker -> scannedById.putIfAbsent(worker.getUniqueId(), worker));
        }
        int cleared = 0;
        for (Villager villager : scannedById.values()) {
            String lockedVillage = villager.getPersistentDataContainer()
                    .get(repairWorkerVillageKey, PersistentDataType.STRING);
            if (!village.id().equals(lockedVillage)) {
                continue;
            }
            RepairJob job = repairJobs.get(villager.getUniqueId());
            if (!hard && job != null && job.villageId().equals(village.id())) {
                continue;
            }
            clearRepairWorkerLock(villager, village.id());
            repairWorkerRosters.values().forEach(roster -> roster.remove(villager.getUniqueId()));
            repairFocusLocks.release(villager);
            cleared++;
        }
        return cleared;
    }

    /**
     * Soft recovery removes only target pauses whose cooldown expired or whose evidence no longer
     * holds, and hard recovery removes all in the village. Evidence goes with its pause. Worker
     * cooldowns follow the same rule.
     */
    private int clearRepairDangerState(VillageRecord village, boolean hard) {
        long now = System.currentTimeMillis();
        List<BlockPos> targets = targetDangerCooldowns.keySet().stream()
                .filter(position -> containsVillagePosition(village.id(), position))
                .filter(position -> hard
                        || !WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(position))
                        || !dangerEvidenceStillValid(position))
                .toList();
        targets.forEach(position -> {
            targetDangerCooldowns.remove(position);
            targetDangerEvidence.remove(position);
        });
        int workerCooldowns = clearRepairWorkerDangerCooldowns(village, hard);
        return targets.size() + workerCooldowns;
    }

    /**
     * Only villagers currently loaded inside the village's parts are considered, so cooldowns of
     * villagers elsewhere stay.
     */
    private int clearRepairWorkerDangerCooldowns(VillageRecord village, boolean hard) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return 0;
        }
        Set<UUID> loadedVillagers = new HashSet<>();
        for (VillagePart part : partsFor(village.id())) {
            org.bukkit.Location center = new org.bukkit.Location(
                    world,
                    part.centerX() + 0.5,
                    part.centerY(),
                    part.centerZ() + 0.5);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                    .forEach(villager -> loadedVillagers.add(villager.getUniqueId()));
        }
        long now = System.currentTimeMillis();
        List<UUID> remove = workerDangerCooldowns.entrySet().stream()
                .filter(entry -> loadedVillagers.contains(entry.getKey()))
                .filter(entry -> hard || !WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        remove.forEach(workerDangerCooldowns::remove);
        return remove.size();
    }

    /**
     * Route-blocked cooldowns are cleared in soft and hard recovery alike.
     */
    private int clearRepairRouteCooldowns(VillageRecord village) {
        List<BlockPos> positions = targetRouteBlockedCooldowns.keySet().stream()
                .filter(position -> containsVillagePosition(village.id(), position))
                .toList();
        positions.forEach(targetRouteBlockedCooldowns::remove);
        return positions.size();
    }

    private int clearRepairHandoffCooldowns(VillageRecord village) {
        List<HandoffKey> keys = workerHandoffCooldowns.keySet().stream()
                .filter(key -> containsVillagePosition(village.id(), key.target()))
                .toList();
        keys.forEach(workerHandoffCooldowns::remove);
        return keys.size();
    }

    /**
     * Soft recovery keeps only blockers that are active hostile-danger pauses with valid evidence,
     * and hard recovery removes all of them.
     */
    private int clearRepairBlockers(VillageRecord village, boolean hard) {
        long now = System.currentTimeMillis();
        List<BlockPos> positions = targetBlockerStatuses.entrySet().stream()
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> hard
                        || !entry.getValue().active(now)
                        || entry.getValue().reason() != WorkerBlockerReason.HOSTILE_DANGER
                        || !dangerEvidenceStillValid(entry.getKey()))
                .map(Map.Entry::getKey)
                .toList();
        positions.forEach(targetBlockerStatuses::remove);
        return positions.size();
    }

    /**
     * Accepts only blocks already tagged for this village, in its world, outside managed worlds,
     * not NPC-temporary and restorable. Each is stored with normalised data and group and a
     * learned time of now. Returns the number stored.
     */
    @Override
    public int rememberExternalBlocks(String villageId, String source, Collection<RememberedBlock> blocks) {
        String normalizedVillageId = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalizedVillageId);
        if (village == null || managedWorld(village) || blocks.isEmpty()) {
            return 0;
        }
        Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks()
                .computeIfAbsent(normalizedVillageId, ignored -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        int added = 0;
        for (RememberedBlock block : blocks) {
            if (!normalizedVillageId.equals(block.villageId())
                    || !village.worldName().equals(block.position().worldName())
                    || managedWorld(block.position())
                    || npcTemporaryBlock(block.position())
                    || !restorableRememberedBlock(block)) {
                continue;
            }
            remembered.put(
                    block.position(),
                    new RememberedBlock(
                            normalizedVillageId,
                            block.position(),
                            block.materialKey(),
                            RememberedBlockDataMatcher.normalizedForStorage(block.blockData()),
                            VillageMemorySettings.normalizeGroup(block.materialGroup()),
                            now));
            added++;
        }
        if (added > 0) {
            String safeSource = VillageMemorySettings.safeId(source, "external");
            audit(
                    normalizedVillageId,
                    null,
                    "external_remember",
                    "Remembered " + added + " external block(s) from " + safeSource + ".");
            dirty = true;
        }
        return added;
    }

    /**
     * Capped means the remembered count has reached the per-village snapshot limit. Example: 20000
     * blocks with a limit of 20000 counts as capped.
     */
    public boolean snapshotCapped(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (village(normalized).isEmpty()) {
            return false;
        }
        return data.rememberedBlocks().getOrDefault(normalized, Map.of()).size()
                >= plugin.settings().snapshot().maxBlocksPerVillage();
    }

    public int activeWorkerCount(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return (int) repairJobs.values().stream()
                .filter(job -> job.villageId().equals(normalized))
                .count();
    }

    /**
     * Reports the worker with the oldest assignment, ties by UUID. Retargeting renews
     * assignedMillis, so this can change as workers finish blocks.
     */
    public String activeWorkerId(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(normalized))
                .min(java.util.Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .map(entry -> entry.getKey().toString())
                .orElse("-");
    }

    public String activeWorkerRoutePhase(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(normalized))
                .min(java.util.Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .map(entry -> entry.getValue().routePhase().name())
                .orElse("-");
    }

    @Override
    public String activeRepairStatus(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(normalized))
                .min(java.util.Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .map(entry -> {
                    RepairJob job = entry.getValue();
                    String material = rememberedAt(job.target())
                            .map(RememberedBlock::materialKey)
                            .orElse("unknown");
                    return "worker=" + shortUuid(entry.getKey())
                            + " target=" + material
                            + "@" + job.target().x()
                            + "," + job.target().y()
                            + "," + job.target().z()
                            + " phase=" + job.routePhase().name();
                })
                .orElse("-");
    }

    /**
     * A village with no recorded progress reports 0, not a large age.
     */
    @Override
    public long repairLastProgressAgeMillis(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return Math.max(
                0L,
                System.currentTimeMillis()
                        - repairProgressMillis.getOrDefault(
                                normalized,
                                System.currentTimeMillis()));
    }

    /**
     * Returns the first matching reason in a fixed order, so earlier causes hide later ones.
     */
    public String repairNoWorkReason(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null) {
            return "unknown-village";
        }
        if (managedWorld(village)) {
            return "world-blocked";
        }
        if (village.paused()) {
            return "village-paused";
        }
        Collection<RememberedBlock> remembered = data.rememberedBlocks()
                .getOrDefault(normalized, Map.of())
                .values();
        List<RememberedBlock> damaged = damagedRememberedBlocks(remembered);
        if (damaged.isEmpty()) {
            return "no-damage";
        }
        if (!plugin.settings().repair().workers().villagerWorkers()) {
            return "direct-repair-mode";
        }
        if (activeWorkerCount(normalized) > 0) {
            return "worker-active";
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return "world-missing";
        }
        // Calling availableWorkers here runs its side effects too: villagers in unsafe spots may
        // be teleported and stale repair locks cleared.
        boolean loadedCandidate = !availableWorkers(village, damaged).isEmpty();
        if (!loadedCandidate) {
            return "no-loaded-worker-candidate";
        }
        if (routeBlockedTargetCount(normalized) > 0) {
            return "route-blocked-target";
        }
        if (dangerPausedTargetCount(normalized) > 0) {
            return "hostile-danger-paused";
        }
        if (workerHandoffCooldownCount(normalized) > 0) {
            return "worker-handoff-cooldown";
        }
        return "awaiting-worker-assignment";
    }

    public int ticketedChunkCount(String villageId) {
        if (village(villageId).isEmpty()) {
            return 0;
        }
        return chunkTicketManager.ticketedCount(VillageMemorySettings.safeId(villageId, ""));
    }

    public int pendingChunkReleaseCount(String villageId) {
        if (village(villageId).isEmpty()) {
            return 0;
        }
        return chunkTicketManager.pendingReleaseCount(VillageMemorySettings.safeId(villageId, ""));
    }

    public int chunkTicketCapDeniedCount() {
        return chunkTicketManager.lastSnapshot().capDeniedChunks();
    }

    public int temporarySupportCount(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (village(normalized).isEmpty()) {
            return 0;
        }
        return (int) data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(normalized))
                .count();
    }

    /**
     * Counts targets in the village whose danger cooldown is active and whose hostile is still
     * present within range.
     */
    public int dangerPausedTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        return (int) targetDangerCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> dangerEvidenceStillValid(entry.getKey()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    public long expiredSupportCleanupCount() {
        return expiredSupportCleanupCount;
    }

    public boolean protectOwnedSupports() {
        return plugin.settings().repair().scaffolding().protectOwned();
    }

    public boolean removeSupportDrops() {
        return true;
    }

    /**
     * True for any position registered as a temporary support, whichever village owns it.
     */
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
     * Flags dropped scaffold or ladder items within 12 blocks of a current temporary support, or
     * of one removed in the last 10 seconds, so scaffold drops can be cleared.
     */
    public boolean isProtectedSupportItem(Location location, Material material) {
        if (!removeSupportDrops()) {
            return false;
        }
        pruneRecentSupportRemovals();
        if (material != plugin.settings().repair().scaffolding().material()
                && material != plugin.settings().repair().scaffolding().ladderMaterial()) {
            return false;
        }
        BlockPos itemPosition = BlockPos.fromLocation(location);
        double radiusSquared = 12.0 * 12.0;
        return data.temporarySupports().keySet().stream()
                .anyMatch(position -> nearbySameWorld(position, itemPosition, radiusSquared))
                || recentSupportRemovals.keySet().stream()
                .anyMatch(position -> nearbySameWorld(position, itemPosition, radiusSquared));
    }

    public String snapshotStatus(String villageId) {
        if (village(villageId).isEmpty()) {
            return "none";
        }
        return snapshotStatus.getOrDefault(VillageMemorySettings.safeId(villageId, ""), "none");
    }

    @Override
    public VillageSnapshotStatus snapshotJobStatus(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (village(normalized).isEmpty()) {
            return VillageSnapshotStatus.idle(normalized, "none");
        }
        return snapshotJobStatuses.getOrDefault(
                normalized,
                VillageSnapshotStatus.idle(normalized, snapshotStatus(normalized)));
    }

    @Override
    public long topologyRevision() {
        return data.topologyRevision();
    }

    /**
     * Example: "running part=v-part-1 scanned=1200 candidates=340 selected=0 capped=false
     * skipped-unloaded-chunks=2 Snapshot running; ...".
     */
    private String formatSnapshotStatus(VillageSnapshotStatus status) {
        return status.state().name().toLowerCase(Locale.ROOT)
                + " part=" + status.activePartId()
                + " scanned=" + status.scannedBlocks()
                + " candidates=" + status.candidateBlocks()
                + " selected=" + status.selectedBlocks()
                + " capped=" + status.capped()
                + " skipped-unloaded-chunks=" + status.skippedUnloadedChunks()
                + " " + status.message();
    }
    
    
    /**
     * The prune steps run even when repair is disabled, so cooldowns and supports still expire.
     * When disabled, tickets and movement tracking are dropped. Otherwise candidates are promoted,
     * rosters pruned and tickets reconciled before each active village is repaired.
     */
    public void tickRepairs() {
        expireTemporarySupports();
        pruneDangerCooldowns();
        pruneBlockedPathRepairTargets();
        pruneRejectedScaffoldColumns();
        if (!plugin.settings().enabled() || !plugin.settings().repair().enabled()) {
            chunkTicketManager.releaseAll();
            repairMovementProgress.clear();
            return;
        }
        promoteStableLearnCandidates();
        pruneRepairWorkerRosters();
        repairMovementProgress.retainAll(repairJobs.keySet());
        reconcileChunkTickets();
        for (VillageRecord village : List.copyOf(data.villages().values())) {
            // A village needs at least one villager of any age inside its parts to be repaired at
            // all.
            if (!managedWorld(village) && !village.paused() && survivingVillagers(village) > 0) {
                repairVillage(village);
            }
        }
    }

    /**
     * Replaces this villager's repair trades with one per current shortage, up to the per-villager
     * cap. A villager with no village in range loses its repair trades.
     */
    public void refreshVillagerTrades(AbstractVillager villager) {
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE
                || plugin.settings().resources().maxTradesPerVillager() <= 0) {
            return;
        }
        Optional<VillageRecord> village = nearestVillage(villager.getLocation(), plugin.settings().detection().villageRadiusBlocks());
        if (village.isEmpty()) {
            stripRepairTrades(villager);
            return;
        }
        Map<String, Integer> shortages = shortages(village.orElseThrow().id());
        // Existing repair recipes are filtered out first, so each refresh rebuilds them instead of
        // stacking duplicates.
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes().stream().filter(recipe -> !isRepairRecipe(recipe)).toList());
        int added = 0;
        for (Map.Entry<String, Integer> shortage : shortages.entrySet()) {
            if (added >= plugin.settings().resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(repairRecipe(village.orElseThrow(), shortage.getKey(), shortage.getValue()));
            added++;
        }
        villager.setRecipes(recipes);
    }

    /**
     * Used only for villagers with no trades of their own. It opens a separate merchant view
     * listing the repair requests, and the villager's recipes are left unchanged.
     */
    public boolean openRepairTradeIfNeeded(Player player, AbstractVillager villager) {
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE
                || plugin.settings().resources().maxTradesPerVillager() <= 0
                || !villager.getRecipes().isEmpty()) {
            return false;
        }
        Optional<VillageRecord> village = nearestVillage(villager.getLocation(), plugin.settings().detection().villageRadiusBlocks());
        if (village.isEmpty()) {
            return false;
        }
        List<MerchantRecipe> recipes = repairRecipes(village.orElseThrow());
        if (recipes.isEmpty()) {
            return false;
        }
        MerchantView view = MenuType.MERCHANT.create(player, Component.text("Village Repair Requests", NamedTextColor.GREEN));
        view.getMerchant().setRecipes(recipes);
        player.openInventory(view);
        return true;
    }

    public void stripRepairTrades(AbstractVillager villager) {
        List<MerchantRecipe> recipes = villager.getRecipes().stream().filter(recipe -> !isRepairRecipe(recipe)).toList();
        if (recipes.size() != villager.getRecipes().size()) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Credits the village stockpile with the amount stored on the receipt item, then records the
     * player's contribution, the quest credit and an audit. Receipt items are removed from the
     * inventory in a scheduled task rather than during the event.
     */
    public boolean handleRepairTrade(PlayerPurchaseEvent event) {
        MerchantRecipe recipe = event.getTrade();
        if (!isRepairRecipe(recipe)) {
            return false;
        }
        ItemStack result = recipe.getResult();
        String villageId = result.getPersistentDataContainer().get(repairVillageKey, PersistentDataType.STRING);
        String group = result.getPersistentDataContainer().get(repairGroupKey, PersistentDataType.STRING);
        Integer amount = result.getPersistentDataContainer().get(repairAmountKey, PersistentDataType.INTEGER);
        if (villageId == null || group == null || amount == null) {
            return false;
        }
        // The stored id is used as written into the receipt, without safeId.
        VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return false;
        }
        addStock(villageId, group, amount);
        recordPositive(event.getPlayer(), village, ACTION_SUPPLY, amount, "Supplied " + amount + " " + group + " resource(s).");
        stormQuestsBridge.credit(event.getPlayer(), village, amount.intValue());
        audit(villageId, event.getPlayer(), "supply", "Supplied " + amount + " " + group + " via villager trade.");
        PluginSchedulers.run(plugin, () -> removeRepairReceipts(event.getPlayer().getInventory()));
        dirty = true;
        return true;
    }

    /**
     * Placing a block whose data matches the remembered data at that position counts as one repair
     * for the player. Placements on unremembered positions may instead become stable-learn
     * candidates.
     */
    public void recordPlacedBlock(Player player, Block block) {
        if (managedWorld(block.getWorld().getName())) {
            return;
        }
        Optional<RememberedBlock> remembered = activeRememberedAt(BlockPos.fromBlock(block));
        if (remembered.isEmpty()) {
            maybeQueueStableLearn(player, block);
            return;
        }
        VillageRecord village = data.villages().get(remembered.orElseThrow().villageId());
        if (village == null || !RememberedBlockDataMatcher.matches(
                remembered.orElseThrow().blockData(),
                block.getBlockData().getAsString())) {
            return;
        }
        recordPositive(player, village, ACTION_REPAIR, 1, "Repaired a remembered village block.");
        stormQuestsBridge.credit(player, village, 1.0);
        audit(village.id(), player, "repair_place", remembered.orElseThrow().materialKey());
    }

    /**
     * Breaking a remembered block records harm. An unremembered block is first offered to
     * observed-damage capture, which can remember it and count the break as harm. Any stable-learn
     * candidate at the position is discarded either way.
     */
    public void recordBrokenBlock(Player player, Block block) {
        if (managedWorld(block.getWorld().getName())) {
            return;
        }
        BlockPos position = BlockPos.fromBlock(block);
        Optional<RememberedBlock> remembered = activeRememberedAt(position);
        if (remembered.isEmpty()) {
            // Capture runs before harm is recorded, so the captured block becomes a repair target
            // for what this break destroys.
            recordObservedDamageBaseline(player, block, "break").ifPresent(observed -> {
                VillageRecord observedVillage = data.villages().get(observed.villageId());
                if (observedVillage != null) {
                    recordHarm(
                            player,
                            observedVillage,
                            ACTION_DAMAGE,
                            "Damaged observed village block " + observed.materialKey() + ".");
                    audit(
                            observedVillage.id(),
                            player,
                            "damage_observed",
                            observed.materialKey());
                }
            });
            if (data.stableLearnCandidates().remove(position) != null) {
                dirty = true;
            }
            return;
        }
        if (data.stableLearnCandidates().remove(position) != null) {
            dirty = true;
        }
        VillageRecord village = data.villages().get(remembered.orElseThrow().villageId());
        if (village == null) {
            return;
        }
        recordHarm(player, village, ACTION_DAMAGE, "Damaged remembered village block " + remembered.orElseThrow().materialKey() + ".");
        audit(village.id(), player, "damage", remembered.orElseThrow().materialKey());
    }

    public void recordObservedEnvironmentalDamage(Block block, String source) {
        recordObservedDamageBaseline(null, block, source);
    }

    /**
     * Remembers an unremembered village block just before it is damaged, when
     * ObservedDamageCaptureRules trusts it. putIfAbsent keeps any entry already present. The
     * capture clears the growth summary cache and is audited with the source.
     */
    private Optional<RememberedBlock> recordObservedDamageBaseline(Player actor, Block block, String source) {
        BlockPos position = BlockPos.fromBlock(block);
        boolean managedWorld = managedWorld(block.getWorld().getName());
        Optional<RememberedBlock> activeRemembered = activeRememberedAt(position);
        Optional<VillageRecord> village = managedWorld ? Optional.empty() : villageContaining(position);
        Optional<SnapshotCandidate> candidate = village
                .filter(ignored -> !managedWorld)
                .flatMap(value -> snapshotCandidate(value, block, System.currentTimeMillis()));
        if (village.isEmpty() || candidate.isEmpty()) {
            return Optional.empty();
        }
        // The first and fifth arguments are fixed true. Trust then depends on being outside
        // managed worlds, not being already remembered, not being a player-placed stable
        // candidate, the part source and nearby remembered structure.
        boolean trusted = ObservedDamageCaptureRules.trustedUnrememberedStructure(
                true,
                managedWorld,
                activeRemembered.isPresent(),
                playerPlacedStableCandidate(position, block),
                true,
                trustedPartSource(village.orElseThrow().id(), position),
                nearbyRememberedStructureCount(village.orElseThrow().id(), position, 6));
        if (!trusted) {
            return Optional.empty();
        }
        RememberedBlock remembered = candidate.orElseThrow().rememberedBlock();
        data.rememberedBlocks()
                .computeIfAbsent(remembered.villageId(), ignored -> new LinkedHashMap<>())
                .putIfAbsent(remembered.position(), remembered);
        data.stableLearnCandidates().remove(remembered.position());
        String safeSource = VillageMemorySettings.safeId(source, "observed");
        audit(remembered.villageId(), actor, "observed_damage_baseline",
                "Captured " + remembered.materialKey() + " before " + safeSource + " damage.");
        growthBlockingDamageSummaryCache.clear();
        dirty = true;
        return Optional.of(remembered);
    }

    /**
     * Inside a known village, VillageBlockProtectionRules decides, based on pending snapshots and
     * candidacy. Outside any village, a structure-like block near enough loaded villagers is
     * protected and triggers a detection rescan.
     */
    public boolean shouldProtectUncapturedVillageBlock(Block block) {
        boolean managedWorld = managedWorld(block.getWorld().getName());
        if (!plugin.settings().enabled() || managedWorld) {
            return false;
        }
        BlockPos position = BlockPos.fromBlock(block);
        if (activeRememberedAt(position).isPresent()) {
            return false;
        }
        Optional<VillageRecord> village = villageContaining(position);
        if (village.isPresent()) {
            return VillageBlockProtectionRules.protectPendingSnapshotBlock(
                    plugin.settings().enabled(),
                    managedWorld,
                    false,
                    playerPlacedStableCandidate(position, block),
                    true,
                    pendingSnapshotAt(village.orElseThrow().id(), position),
                    snapshotCandidate(village.orElseThrow(), block, System.currentTimeMillis()).isPresent());
        }
        if (likelyVillageStructureBlock(block) && nearLoadedVillagers(block)) {
            requestVillageDetectionSoon();
            return true;
        }
        return false;
    }

    /**
     * True when a stable-learn candidate exists here and still matches the block, which marks the
     * block as recently placed by a player.
     */
    private boolean playerPlacedStableCandidate(BlockPos position, Block block) {
        StableLearnCandidate candidate = data.stableLearnCandidates().get(position);
        return candidate != null
                && RememberedBlockDataMatcher.matches(candidate.blockData(), block.getBlockData().getAsString());
    }

    /**
     * Parts created by growth or by detection count as trusted sources for capturing unremembered
     * blocks.
     */
    private boolean trustedPartSource(String villageId, BlockPos position) {
        return partsFor(villageId).stream()
                .filter(part -> part.contains(position))
                .map(VillagePart::source)
                .anyMatch(source -> source.startsWith("growth-") || "detected".equals(source));
    }

    /**
     * Counts restorable remembered blocks in a vertical cylinder around the position. Example:
     * radius 6 accepts dx² + dz² ≤ 36 and |dy| ≤ 6.
     */
    private int nearbyRememberedStructureCount(
            String villageId,
            BlockPos position,
            int radius) {
        int count = 0;
        int radiusSquared = radius * radius;
        for (RememberedBlock remembered : data.rememberedBlocks()
                .getOrDefault(villageId, Map.of())
                .values()) {
            BlockPos other = remembered.position();
            if (!position.worldName().equals(other.worldName())
                    || Math.abs(position.y() - other.y()) > radius
                    || !restorableRememberedBlock(remembered)) {
                continue;
            }
            int dx = position.x() - other.x();
            int dz = position.z() - other.z();
            if (dx * dx + dz * dz <= radiusSquared) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pending means a snapshot job for the village is queued or running, or the containing part
     * was never snapshotted.
     */
    private boolean pendingSnapshotAt(String villageId, BlockPos position) {
        if (snapshotQueuedOrRunning(villageId)) {
            return true;
        }
        return partsFor(villageId).stream()
                .filter(part -> part.contains(position))
                .anyMatch(part -> part.lastSnapshotMillis() <= 0L);
    }

    private boolean snapshotQueuedOrRunning(String villageId) {
        return (activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId))
                || snapshotQueue.stream().anyMatch(job -> job.villageId.equals(villageId));
    }

    /**
     * With terrain filtering on, a log near leaves is treated as a tree, not a structure.
     */
    private boolean likelyVillageStructureBlock(Block block) {
        if (!eligibleSnapshotBlock(block.getType())) {
            return false;
        }
        return !plugin.settings().snapshot().terrainFiltering()
                || !SnapshotBlockClassifier.isTreeLikeLog(block.getType()) || !nearLeaves(block);
    }

    /**
     * Counts villagers in a box around the block and stops once the configured minimum is reached.
     */
    private boolean nearLoadedVillagers(Block block) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        int horizontalRadius = plugin.settings().detection().clusterRadiusBlocks();
        int verticalRadius = plugin.settings().detection().verticalRadiusBlocks();
        long villagers = 0L;
        for (Entity entity : block.getWorld().getNearbyEntities(center, horizontalRadius, verticalRadius, horizontalRadius)) {
            if (entity instanceof Villager) {
                villagers++;
                if (villagers >= plugin.settings().detection().minVillagers()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Theft counts only for containers at remembered positions inside a village.
     */
    public void recordContainerTheft(Player player, Block block, String detail) {
        if (managedWorld(block.getWorld().getName())) {
            return;
        }
        Optional<VillageRecord> village = villageContaining(BlockPos.fromBlock(block));
        if (village.isEmpty()) {
            return;
        }
        Optional<RememberedBlock> remembered = activeRememberedAt(BlockPos.fromBlock(block));
        if (remembered.isEmpty()) {
            return;
        }
        recordHarm(player, village.orElseThrow(), ACTION_THEFT, detail);
        audit(village.orElseThrow().id(), player, "theft", detail);
    }

    /**
     * Each tick, supports away from current work are removed first. A village with no damage drops
     * its jobs and stall state. Otherwise the stall clock starts, path blocks are repaired
     * directly, and the rest goes to workers or to direct repair depending on the mode.
     */
    private void repairVillage(VillageRecord village) {
        Collection<RememberedBlock> rememberedBlocks = data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values();
        List<RememberedBlock> damaged = damagedRememberedBlocks(rememberedBlocks);
        cleanupTemporarySupports(village, damaged);
        if (damaged.isEmpty()) {
            clearVillageRepairJobs(village.id());
            repairProgressMillis.remove(village.id());
            repairStallWarnings.remove(village.id());
            return;
        }
        // putIfAbsent starts the stall clock when damage first appears and leaves it running until
        // progress is recorded.
        repairProgressMillis.putIfAbsent(village.id(), System.currentTimeMillis());
        // Dirt paths are repaired directly in both modes, before workers are considered.
        repairPathInfrastructureDirectly(village, damaged);
        if (plugin.settings().repair().workers().villagerWorkers()) {
            List<RememberedBlock> workerDamaged = workerRepairCandidates(damaged);
            if (workerDamaged.isEmpty()) {
                clearVillageRepairJobs(village.id());
                return;
            }
            repairVillageWithWorkers(village, workerDamaged);
            maybeAutoRecoverRepair(village, workerDamaged);
            logRepairStall(village, workerDamaged);
            return;
        }
        // In direct mode the rotation cursor decides which damaged blocks are tried first this
        // cycle.
        repairVillageDirectly(village, RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0)));
        logRepairStall(village, damaged);
    }

    private void recordRepairProgress(String villageId) {
        repairProgressMillis.put(villageId, System.currentTimeMillis());
        repairStallWarnings.remove(villageId);
    }

    /**
     * Logs only when diagnostics are on, no progress has been recorded for stallWarningMillis, and
     * no warning was logged within that same interval. Example: with 60000, a stall logs at most
     * once a minute.
     */
    private void logRepairStall(VillageRecord village, List<RememberedBlock> damaged) {
        if (!plugin.settings().repair().diagnostics().progressLogEnabled() || damaged.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long age = repairLastProgressAgeMillis(village.id());
        if (age < plugin.settings().repair().diagnostics().stallWarningMillis()) {
            return;
        }
        long lastWarning = repairStallWarnings.getOrDefault(village.id(), 0L);
        if (now - lastWarning < plugin.settings().repair().diagnostics().stallWarningMillis()) {
            return;
        }
        repairStallWarnings.put(village.id(), now);
        RememberedBlock top = damaged.get(0);
        plugin.getLogger().info("VillageMemory stalled repair village=" + village.id()
                + " ageMs=" + age
                + " damaged=" + damaged.size()
                + " target=" + top.materialKey() + "@" + top.position().x() + "," + top.position().y() + "," + top.position().z()
                + " worker=" + activeWorkerId(village.id())
                + " reason=" + repairNoWorkReason(village.id())
                + " blocker=" + workerBlockerStatus(village.id())
                + ".");
    }

    /**
     * Repairs up to blocksPerCycle DIRT_PATH targets. A resource is taken before each attempt and
     * returned on failure, outside INFINITE mode, and the failed target gets a blocked cooldown.
     */
    private void repairPathInfrastructureDirectly(
            VillageRecord village,
            List<RememberedBlock> damaged) {
        int repaired = 0;
        long now = System.currentTimeMillis();
        for (RememberedBlock rememberedBlock : damaged) {
            if (repaired >= plugin.settings().repair().blocksPerCycle()) {
                break;
            }
            if (!pathRepairTarget(rememberedBlock)
                    || blockedPathRepairTarget(rememberedBlock, now)
                    || !consumeResource(village.id(), rememberedBlock.materialGroup())) {
                continue;
            }
            if (applyRememberedBlock(rememberedBlock)) {
                repaired++;
            } else {
                if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
                    addStock(village.id(), rememberedBlock.materialGroup(), 1);
                }
                markBlockedPathRepairTarget(rememberedBlock.position());
            }
        }
        if (repaired > 0) {
            repairCursors.merge(village.id(), repaired, Integer::sum);
            recordRepairProgress(village.id());
            audit(village.id(), null, "path_repair", "Villagers repaired " + repaired + " path block(s).");
            dirty = true;
        }
    }

    /**
     * Like the path pass but for any damaged target. Only failed path targets are marked blocked,
     * and other failures are refunded and simply retried next cycle.
     */
    private void repairVillageDirectly(VillageRecord village, List<RememberedBlock> damaged) {
        int repaired = 0;
        long now = System.currentTimeMillis();
        for (RememberedBlock rememberedBlock : damaged) {
            if (repaired >= plugin.settings().repair().blocksPerCycle()) {
                break;
            }
            if (blockedPathRepairTarget(rememberedBlock, now)
                    || !consumeResource(village.id(), rememberedBlock.materialGroup())) {
                continue;
            }
            if (applyRememberedBlock(rememberedBlock)) {
                repaired++;
            } else {
                if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
                    addStock(village.id(), rememberedBlock.materialGroup(), 1);
                }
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
     * Drops jobs whose target is repaired or whose worker is no longer available, then trims to
     * the worker limit. Existing jobs are ticked first, then free villagers get new assignments
     * until the handled count reaches the limit.
     */
    private void repairVillageWithWorkers(VillageRecord village, List<RememberedBlock> damaged) {
        List<Villager> workers = availableWorkers(village, damaged);
        if (workers.isEmpty()) {
            clearVillageRepairJobs(village.id());
            return;
        }
        Set<BlockPos> damagedPositions = damagedPositions(damaged);
        Set<UUID> workerIds = new HashSet<>(workers.stream().map(Villager::getUniqueId).toList());
        // The limit is the configured maximum, reduced when fewer villagers are available.
        // Example: a maximum of 3 with 2 available gives 2.
        int maxWorkers = Math.min(plugin.settings().repair().workers().maxActiveWorkersPerVillage(), workers.size());
        repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(village.id()))
                .filter(entry -> !damagedPositions.contains(entry.getValue().target()) || !workerIds.contains(entry.getKey()))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeRepairJob);
        pruneExcessRepairJobs(village.id(), maxWorkers);
        int handled = 0;
        for (Villager villager : workers) {
            RepairJob job = repairJobs.get(villager.getUniqueId());
            if (job != null && job.villageId().equals(village.id())
                    && damagedPositions.contains(job.target())) {
                // A worker counts as handled when its tick succeeded or it still holds a job after
                // the tick.
                if (tickWorker(village, villager, job, damaged)
                        || repairJobs.containsKey(villager.getUniqueId())) {
                    handled++;
                }
            }
        }
        // New assignments use the remaining slots, nearest villager first, because workers arrive
        // sorted by distance to the anchor.
        for (Villager villager : workers) {
            if (handled >= maxWorkers) {
                break;
            }
            if (repairJobs.containsKey(villager.getUniqueId())) {
                continue;
            }
            RepairJob job = assignRepairJob(village, damaged, villager);
            if (job != null && (tickWorker(village, villager, job, damaged)
                    || repairJobs.containsKey(villager.getUniqueId()))) {
                handled++;
            }
        }
    }

    // Resets the village's repair runtime when the recovery rules judge the worker repair as stuck.
    private void maybeAutoRecoverRepair(VillageRecord village, List<RememberedBlock> damaged) {
        // Soft recovery (hard = false) is used here, so workers with active jobs for this village
        // keep them.
        long now = System.currentTimeMillis();
        if (!VillageMemoryRecoveryRules.shouldAutoRecoverRepair(
                damaged.size(),
                activeWorkerCount(village.id()),
                repairLastProgressAgeMillis(village.id()),
                routeBlockedTargetCount(village.id()),
                dangerPausedTargetCount(village.id()),
                workerHandoffCooldownCount(village.id()),
                shortages(village.id()).size(),
                now - repairAutoRecoveryMillis.getOrDefault(village.id(), 0L))) {
            return;
        }
        recoverVillage(village.id(), false)
                .ifPresent(result -> plugin.getLogger().info("VillageMemory auto-recovered repair runtime for "
                        + village.id() + "; cleared=" + result.totalCleared()
                        + " reason=" + result.afterReason() + "."));
    }

    /**
     * Where the worker should walk and which scaffold phase that move belongs to. The phase sets
     * jump behaviour and speed.
     */
    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }

    /**
     * Collects villagers from the nearest parts and from a wider box around the anchor target,
     * de-duplicated by UUID. Unsafe villagers are rescued on the way and stale locks reconciled.
     * The list is sorted by distance to the anchor, then UUID.
     */
    private List<Villager> availableWorkers(VillageRecord village, List<RememberedBlock> damaged) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return List.of();
        }
        BlockPos anchor = repairWorkerScanAnchor(village, damaged);
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : repairWorkerScanParts(village, anchor)) {
            Location center = new Location(world, part.centerX() + 0.5D, part.centerY(), part.centerZ() + 0.5D);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // This second scan uses the larger of the village and part radius around the anchor, so
        // villagers just outside every part can still be found.
        Location targetCenter = blockCenter(anchor);
        if (targetCenter != null) {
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

    /**
     * Searches a box with the given half-sizes. Villagers that are invalid, dead, trading or in
     * unloaded chunks are dropped.
     */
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
     * Centers worker scans on the oldest current job target, else the first damaged block in
     * rotation order, else the village center.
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

    /**
     * A village with no stored parts in its world falls back to one part built from the record.
     */
    private List<VillagePart> repairWorkerScanParts(VillageRecord village, BlockPos anchor) {
        List<VillagePart> parts = partsFor(village.id()).stream()
            .filter(part -> part.worldName().equals(village.worldName()))
            // Scan at most the eight parts nearest to the anchor.
            .sorted(Comparator.comparingLong(part -> anchor.distanceSquared(
                part.centerX(),
                part.centerY(),
                part.centerZ()
            )))
            .limit(MAX_REPAIR_WORKER_SCAN_PARTS)
            .toList();
        return parts.isEmpty()
            ? List.of(VillagePart.fromVillage(village, "worker-scan-fallback"))
            : parts;
    }

    /**
     * Distance to the block center. A location in another world sorts last with Double.MAX_VALUE.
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
     * Gives the villager the first damaged block, in rotation order, that no other worker in the
     * village has claimed and that no cooldown or survival check blocks. Assignment locks the
     * villager, focuses it and advances the cursor by one. Sleeping villagers get no job.
     */
    private RepairJob assignRepairJob(VillageRecord village, List<RememberedBlock> damaged, Villager villager) {
        if (villager.isSleeping()) {
            return null;
        }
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

    /**
     * Advances one worker by one step. Returns true when the worker remains engaged or was
     * retargeted, and false when the attempt failed or the worker was released. Either way the
     * caller still counts a worker that holds a job.
     */
    private boolean tickWorker(VillageRecord village, Villager villager, RepairJob job, List<RememberedBlock> damaged) {
        // The position is refreshed first, so every early return leaves an up-to-date
        // lastKnownPosition for chunk tickets. The update near the end overwrites it again.
        repairJobs.put(villager.getUniqueId(), new RepairJob(
            job.villageId(),
            job.target(),
            BlockPos.fromLocation(villager.getLocation()),
            job.assignedMillis(),
            job.lastPathAttemptMillis(),
            job.pathFailures(),
            job.routePhase()
        ));
        // A sleeping worker keeps its job but stops moving, and the tick reports handled.
        if (villager.isSleeping()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            return true;
        }
        repairFocusLocks.focus(villager);
        // A target that is already repaired, no longer remembered or no longer restorable sends
        // the worker to the next target.
        Optional<RememberedBlock> remembered = rememberedAt(job.target()).filter(this::restorableRememberedBlock);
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
        // Danger pauses the worker where it is without releasing the job.
        if (survivalBlocked(villager, job.target(), true)) {
            return true;
        }
        // Inside the action bounds around the target's structure, the worker repairs from where it
        // stands.
        if (repairWorkerInSiteActionRange(village, rememberedBlock, villager)) {
            return repairTargetFromWorker(village, villager, job, rememberedBlock, damaged);
        }
        // Close enough to the block itself: repair it directly.
        if (villager.getLocation().distanceSquared(targetLocation)
                <= plugin.settings().repair().workers().reachDistanceSquared()) {
            return repairTargetFromWorker(village, villager, job, rememberedBlock, damaged);
        }
        // The work target is chosen in order: a safe spot inside the action bounds, then a
        // scaffold route, then a standable block beside the target, then the target itself.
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
        // Path targets with a blocked work spot are put on cooldown and the worker moves on at
        // once. Other blockers go through fallback or handoff.
        WorkerBlockerReason workLocationBlocker = workLocationBlocker(villager, job.target(), workLocation);
        if (workLocationBlocker != null) {
            villager.setJumping(false);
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
        // Doors are allowed, and floating is disabled when water routes are avoided.
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        pathfinder.setCanFloat(!plugin.settings().repair().workers().avoidWaterRoutes());
        // Jump only while climbing a scaffold column.
        villager.setJumping(workTarget.phase() == ScaffoldRoutePhase.CLIMB_COLUMN);
        // Returns whether the pathfinder accepted the route. Fall distance is then cleared if the
        // villager stands on or in scaffold.
        boolean moving = pathfinder.moveTo(workLocation, movementSpeed(workTarget.phase()));
        clearFallDistanceOnSupport(villager);
        BlockPos currentPosition = BlockPos.fromLocation(villager.getLocation());
        // WorkerHandoffRules judges whether the villager moved since the last path attempt, using
        // the path refresh interval as the window.
        boolean noPositionProgress = WorkerHandoffRules.noPositionProgress(
            now,
            job.lastPathAttemptMillis(),
            job.lastKnownPosition(),
            currentPosition,
            repairPathRefreshMillis()
        );
        // Failures reset only when a path exists and the villager made progress. Otherwise they
        // increment, and the count feeds the scaffold column rejection below.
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
        // The movement tracker can declare a stall even while the pathfinder reports a route, and
        // that is handled before the stuck checks.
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
            if (moving) {
                // Measured from assignedMillis, so each retarget restarts the stuck timer.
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
            // With no path at all, repeated failures on an owned scaffold column reject that
            // column and release the worker with the target route-blocked.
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
     * The stall window is three path refreshes or the stuck timeout capped at 10 s, whichever is
     * larger. Example: refresh 1000 ms and timeout 30000 ms give max(3000, 10000) = 10000. A 5000
     * ms refresh gives 15000.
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
     * Escalates with each recorded recovery. The first recovery only retargets. From the third on,
     * a rescue teleport, if it works, releases the worker. Otherwise the worker is handed off or
     * released with its target route-blocked, after a path target is marked blocked.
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
     * Faces the target and swings, then spends one resource and applies the block. A failed apply
     * refunds the resource outside INFINITE mode. With no stock, it returns false and the job
     * stays for a later tick.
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

    /**
     * Uses the same gates as assignRepairJob, and also requires the block to be restorable and
     * still damaged, because the list may be stale after this tick's repairs. When nothing
     * qualifies the job is removed.
     */
    private void retargetFocusedRepairWorker(
            VillageRecord village,
            Villager villager,
            RepairJob previousJob,
            List<RememberedBlock> damaged) {
        Set<BlockPos> claimed = new HashSet<>(repairJobs.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(villager.getUniqueId()))
            .map(Map.Entry::getValue)
            .filter(job -> job.villageId().equals(village.id()))
            .map(RepairJob::target)
            .toList());
        List<RememberedBlock> rotated = RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0));
        long now = System.currentTimeMillis();
        for (RememberedBlock block : rotated) {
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
                now,
                0L,
                0,
                ScaffoldRoutePhase.WORK
            ));
            lockRepairWorker(village.id(), villager);
            repairFocusLocks.focus(villager);
            repairCursors.merge(village.id(), 1, Integer::sum);
            return;
        }
        removeRepairJob(villager.getUniqueId());
    }

    /**
     * Blockers that allow an immediate fallback repair at once. Before either stuck timeout, only
     * a blocker status is recorded and the worker keeps trying. After the fallback timeout, a
     * worker within reach repairs directly. Otherwise it is handed off or released.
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
        // UNSAFE_WORK_LOCATION and TARGET_BLOCKED skip the stuck timers when direct fallback is
        // enabled.
        if (immediateSafeDirectFallback(blockerReason)) {
            return directRepairFallback(village, villager, job, rememberedBlock);
        }
        // The recorded expiry is assignment time plus handoffStuckMillis, the point at which a
        // handoff becomes possible.
        if (!fallbackStuck && !handoffStuck) {
            targetBlockerStatuses.put(job.target(), new WorkerBlockerStatus(
                blockerReason,
                job.assignedMillis() + plugin.settings().repair().workers().handoffStuckMillis(),
                villager.getUniqueId(),
                handoffCount(job.target())
            ));
            return false;
        }
        if (fallbackStuck && plugin.settings().repair().workers().directFallbackWhenStuck()) {
            if (!fallbackInWorkRange(villager, workLocation)) {
                return handoffOrReleaseRepairWorker(village, villager, job.target(), blockerReason, now, false);
            }
            return directRepairFallback(village, villager, job, rememberedBlock);
        }
        return handoffOrReleaseRepairWorker(village, villager, job.target(), blockerReason, now, false);
    }

    private boolean immediateSafeDirectFallback(WorkerBlockerReason blockerReason) {
        return plugin.settings().repair().workers().directFallbackWhenStuck()
            && (blockerReason == WorkerBlockerReason.UNSAFE_WORK_LOCATION
                || blockerReason == WorkerBlockerReason.TARGET_BLOCKED);
    }

    /**
     * Spends one resource and places the block without the worker reaching it. The retarget list
     * is rebuilt from live data because this repair changed it.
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
     * Records a per-villager handoff cooldown while handoffs remain and forceTargetBlock is false.
     * Otherwise the whole target becomes route-blocked. The worker is released in both cases, and
     * the method returns true.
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
            // A route-blocked target records at least maxHandoffsPerTarget handoffs, so a later
            // handoff check treats it as exhausted.
            markTargetRouteBlocked(target, villager.getUniqueId(), now, Math.max(handoffs, workers.maxHandoffsPerTarget()));
        }
        releaseRepairWorker(village.id(), villager.getUniqueId());
        return true;
    }

    /**
     * Route blocks reuse the handoff cooldown length and set a TARGET_BLOCKED status for
     * diagnostics.
     */
    private void markTargetRouteBlocked(BlockPos target, UUID lastWorkerId, long now, int handoffs) {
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
     * Fallback needs a known work location in the same world, within reach, while the villager
     * stands somewhere safe.
     */
    private boolean fallbackInWorkRange(Villager villager, Location workLocation) {
        return workLocation != null
            && villager.getLocation().getWorld() != null
            && villager.getLocation().getWorld().equals(workLocation.getWorld())
            && villager.getLocation().distanceSquared(workLocation)
                <= plugin.settings().repair().workers().reachDistanceSquared()
            && !unsafeEntityLocation(villager.getLocation());
    }

    /**
     * Returns true when survival-first rules should stop this worker. That happens when it stands
     * somewhere unsafe and cannot be rescued, when a danger cooldown is active for it or its
     * target, or when a hostile is near the worker or the target.
     */
    private boolean survivalBlocked(Villager villager, BlockPos target, boolean stopPathfinding) {
        if (!plugin.settings().repair().workers().survivalFirst()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // An unsafe position marks danger only when no safe spot within 16 blocks was found to
        // teleport to.
        if (unsafeEntityLocation(villager.getLocation()) && !rescueUnsafeWorker(villager)) {
            markDanger(villager, target, now);
            if (stopPathfinding) villager.getPathfinder().stopPathfinding();
            return true;
        }
        if (workerDangerCooldownActive(villager.getUniqueId(), target, now)
                || targetDangerCooldownActive(target, now)) {
            if (stopPathfinding) villager.getPathfinder().stopPathfinding();
            return true;
        }
        Location targetLocation = blockCenter(target);
        Optional<HostileEvidence> workerHostile = hostileEvidenceNear(
                villager.getLocation(),
                plugin.settings().repair().workers().hostileDetectionRadiusBlocks(),
                "worker");
        Optional<HostileEvidence> targetHostile = targetLocation == null
                ? Optional.empty()
                : hostileEvidenceNear(
                        targetLocation,
                        plugin.settings().repair().workers().targetHostileRadiusBlocks(),
                        "target");
        if (workerHostile.isEmpty() && targetHostile.isEmpty()) {
            return false;
        }
        // Evidence from the worker's own surroundings is kept when both scans found a hostile.
        markDanger(villager, target, now, workerHostile.or(() -> targetHostile));
        if (stopPathfinding) villager.getPathfinder().stopPathfinding();
        return true;
    }

    /**
     * Returns null when the work spot is usable. Without survival-first only unsafe footing
     * counts, and with it a hostile near the spot is checked first.
     */
    private WorkerBlockerReason workLocationBlocker(Villager villager, BlockPos target, Location workLocation) {
        if (!plugin.settings().repair().workers().survivalFirst()) {
            if (unsafeWorkLocation(workLocation)) {
                villager.getPathfinder().stopPathfinding();
                villager.setJumping(false);
                return WorkerBlockerReason.UNSAFE_WORK_LOCATION;
            }
            return null;
        }
        Optional<HostileEvidence> hostile = hostileEvidenceNear(
                workLocation,
                plugin.settings().repair().workers().targetHostileRadiusBlocks(),
                "work-target");
        if (hostile.isPresent()) {
            markDanger(villager, target, System.currentTimeMillis(), hostile);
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
                ? plugin.settings().repair().workers().scaffoldClimbSpeed()
                : plugin.settings().repair().workers().worksiteSpeed();
    }

    /**
     * Ticks are converted at 50 ms each, with at least 1000. Example: 10 ticks is 500 ms, raised
     * to 1000.
     */
    private long repairPathRefreshMillis() {
        return Math.max(1000L, plugin.settings().repair().intervalTicks() * 50L);
    }

    private void markDanger(Villager villager, BlockPos target, long now) {
        markDanger(villager, target, now, Optional.empty());
    }

    /**
     * The worker, the target and the blocker status share one expiry. Evidence is stored only when
     * present, so an unsafe-position mark carries none.
     */
    private void markDanger(Villager villager, BlockPos target, long now, Optional<HostileEvidence> evidence) {
        long until = now + plugin.settings().repair().workers().dangerCooldownMillis();
        workerDangerCooldowns.put(villager.getUniqueId(), until);
        targetDangerCooldowns.put(target, until);
        evidence.ifPresent(value -> targetDangerEvidence.put(target, value));
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(
                WorkerBlockerReason.HOSTILE_DANGER,
                until,
                villager.getUniqueId(),
                handoffCount(target)));
    }

    private boolean hostileNearby(Location location, int radius) {
        return hostileEvidenceNear(location, radius, "scan").isPresent();
    }

    /**
     * Scans a box of the given half-size and keeps the nearest configured hostile by distance from
     * the location. A zero or negative radius finds nothing.
     */
    private Optional<HostileEvidence> hostileEvidenceNear(Location location, int radius, String source) {
        World world = location.getWorld();
        if (world == null || radius <= 0) return Optional.empty();
        HostileEvidence best = null;
        for (Entity entity : world.getNearbyEntities(location, radius, radius, radius)) {
            if (!configuredHostile(entity)) continue;
            HostileEvidence evidence = hostileEvidence(location, entity, source);
            if (best == null || evidence.distanceSquared() < best.distanceSquared()) best = evidence;
        }
        return Optional.ofNullable(best);
    }

    private HostileEvidence hostileEvidence(Location source, Entity hostile, String reason) {
        Location hostileLocation = hostile.getLocation();
        return new HostileEvidence(
                hostile.getUniqueId(),
                hostile.getType().name(),
                BlockPos.fromLocation(hostileLocation),
                BlockPos.fromLocation(source),
                source.distanceSquared(hostileLocation),
                hasHostileLineOfSight(source, hostile),
                reason,
                System.currentTimeMillis());
    }

    /**
     * Casts from one block above the source to the hostile's mid-height, ignoring fluids and
     * passable blocks. Line of sight holds when no block is hit, or when both points nearly
     * coincide.
     */
    private boolean hasHostileLineOfSight(Location source, Entity hostile) {
        if (source.getWorld() == null || !source.getWorld().equals(hostile.getWorld())) return false;
        Location start = source.clone().add(0, 1, 0);
        Location end = hostile.getLocation().clone().add(0, Math.max(0.5, hostile.getHeight() * 0.5), 0);
        Vector direction = end.toVector().subtract(start.toVector());
        double distance = direction.length();
        if (distance <= 0.01) return true;
        return source.getWorld().rayTraceBlocks(
                start,
                direction.normalize(),
                distance,
                FluidCollisionMode.NEVER,
                true) == null;
    }

    /**
     * A worker cooldown counts only while its target's evidence still holds. Otherwise the worker
     * entry is dropped early.
     */
    private boolean workerDangerCooldownActive(UUID villagerId, BlockPos target, long now) {
        if (!WorkerSafetyRules.cooldownActive(now, workerDangerCooldowns.get(villagerId))) return false;
        if (dangerEvidenceStillValid(target)) return true;
        workerDangerCooldowns.remove(villagerId);
        return false;
    }

    /**
     * When the cooldown is active but the hostile left, the pause, its evidence and a
     * hostile-danger blocker status are cleared so the target is free again. An expired cooldown
     * just drops the evidence.
     */
    private boolean targetDangerCooldownActive(BlockPos target, long now) {
        boolean cooldownActive = WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(target));
        boolean evidenceValid = dangerEvidenceStillValid(target);
        if (VillageMemoryRecoveryRules.hostilePauseActive(cooldownActive, evidenceValid)) {
            return true;
        }
        if (!cooldownActive) {
            targetDangerEvidence.remove(target);
            return false;
        }
        targetDangerCooldowns.remove(target);
        targetDangerEvidence.remove(target);
        WorkerBlockerStatus status = targetBlockerStatuses.get(target);
        if (status != null && status.reason() == WorkerBlockerReason.HOSTILE_DANGER) {
            targetBlockerStatuses.remove(target);
        }
        return false;
    }

    /**
     * Valid only while the same entity still exists, still counts as hostile, and is within the
     * radius of the scan that recorded it, measured from that scan position.
     */
    private boolean dangerEvidenceStillValid(BlockPos target) {
        HostileEvidence evidence = targetDangerEvidence.get(target);
        if (evidence == null) return false;
        Entity entity = Bukkit.getEntity(evidence.entityId());
        if (entity == null || !configuredHostile(entity)) return false;
        Location scanLocation = blockCenter(evidence.scanPosition());
        if (scanLocation == null || !scanLocation.getWorld().equals(entity.getWorld())) return false;
        // The radius depends on which scan originally recorded the hostile.
        int radius = switch (evidence.source()) {
            case "worker" -> plugin.settings().repair().workers().hostileDetectionRadiusBlocks();
            case "target", "work-target" -> plugin.settings().repair().workers().targetHostileRadiusBlocks();
            default -> Math.max(
                    plugin.settings().repair().workers().hostileDetectionRadiusBlocks(),
                    plugin.settings().repair().workers().targetHostileRadiusBlocks());
        };
        return radius > 0 && scanLocation.distanceSquared(entity.getLocation()) <= (double) radius * radius;
    }

    /**
     * Endermen count only while they have a target or their type is listed as extra hostile. Other
     * entities count when they are Enemy or Raider, or their type is listed.
     */
    private boolean configuredHostile(Entity entity) {
        if (!entity.isValid() || entity.isDead()) return false;
        if (entity instanceof Enderman enderman) {
            return enderman.getTarget() != null
                    || plugin.settings().repair().workers().extraHostileEntityTypes().contains(entity.getType());
        }
        return entity instanceof Enemy
                || entity instanceof Raider
                || plugin.settings().repair().workers().extraHostileEntityTypes().contains(entity.getType());
    }

    /**
     * Counts failures only for work spots on owned scaffold. Counts are merged with max because
     * pathFailures already accumulates. Past the configured limit the column is rejected for at
     * least a minute and its supports are removed.
     */
    private boolean recordScaffoldRouteFailure(String villageId, BlockPos target, Location workLocation, int failures) {
        Block block = workLocation.getBlock();
        if (!isOwnedSupport(block)) return false;
        String key = scaffoldFailureKey(
                villageId,
                target,
                block.getWorld().getName(),
                block.getX(),
                block.getZ());
        int totalFailures = scaffoldRouteFailures.merge(key, failures, Math::max);
        if (!WorkerSafetyRules.rejectColumn(
                totalFailures,
                plugin.settings().repair().scaffolding().maxRouteFailuresBeforeColumnReject())) {
            return false;
        }
        rejectedScaffoldColumns.put(key,
                System.currentTimeMillis() + Math.max(60_000L, plugin.settings().repair().workers().dangerCooldownMillis()));
        scaffoldRouteFailures.remove(key);
        removeScaffoldColumn(villageId, block.getWorld().getName(), block.getX(), block.getZ());
        return true;
    }

    private boolean scaffoldColumnRejected(String villageId, BlockPos target, String worldName, int x, int z) {
        return WorkerSafetyRules.cooldownActive(
                System.currentTimeMillis(),
                rejectedScaffoldColumns.get(scaffoldFailureKey(villageId, target, worldName, x, z)));
    }

    /**
     * Example key: "v1|world:10:70:5|world:12:7". villageId comes first, which
     * clearVillageRuntimeState relies on.
     */
    private String scaffoldFailureKey(String villageId, BlockPos target, String worldName, int x, int z) {
        return villageId + "|" + target.worldName() + ":" + target.x() + ":" + target.y() + ":" + target.z()
                + "|" + worldName + ":" + x + ":" + z;
    }

    private void removeScaffoldColumn(String villageId, String worldName, int x, int z) {
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(villageId))
                .filter(support -> support.position().worldName().equals(worldName))
                .filter(support -> support.position().x() == x && support.position().z() == z)
                .map(TemporarySupport::position)
                .toList();
        remove.forEach(this::removeTemporarySupport);
    }

    /**
     * Returns a WorkTarget whose location can be null only when the target's world is missing. The
     * site approach comes first. Scaffolding is tried when enabled and needed, then a standable
     * neighbour, then the block center.
     */
    private WorkTarget workTarget(VillageRecord village, RememberedBlock rememberedBlock, Villager villager) {
        ScaffoldRoutePlanner.Bounds actionBounds = repairActionBounds(village, rememberedBlock.position());
        Location siteApproach = siteApproachLocation(
                actionBounds,
                villager,
                plugin.settings().repair().workers().siteActionBufferBlocks());
        if (siteApproach != null) {
            return new WorkTarget(siteApproach, ScaffoldRoutePhase.WORK);
        }
        if (plugin.settings().repair().scaffolding().enabled()
                && needsScaffoldRoute(rememberedBlock.position(), villager)) {
            Location scaffold = ensureTemporaryScaffold(village, rememberedBlock.position());
            if (scaffold != null) return scaffoldWorkTarget(scaffold, rememberedBlock.position(), villager);
        }
        Location standable = nearbyStandableLocation(rememberedBlock.position());
        if (standable != null) return new WorkTarget(standable, ScaffoldRoutePhase.WORK);
        return new WorkTarget(blockCenter(rememberedBlock.position()), ScaffoldRoutePhase.WORK);
    }

    private boolean repairWorkerInSiteActionRange(
            VillageRecord village,
            RememberedBlock rememberedBlock,
            Villager villager) {
        return workerSafeForSiteAction(villager)
                && SiteActionBounds.containsHorizontal(
                repairActionBounds(village, rememberedBlock.position()),
                villager.getLocation(),
                plugin.settings().repair().workers().siteActionBufferBlocks());
    }

    private boolean workerSafeForSiteAction(Villager villager) {
        return villager.isValid()
                && !villager.isDead()
                && !villager.isSleeping()
                && villager.getLocation().getWorld() != null
                && !unsafeEntityLocation(villager.getLocation());
    }

    private ScaffoldRoutePlanner.Bounds repairActionBounds(VillageRecord village, BlockPos target) {
        return repairScaffoldBounds(village, target);
    }

    /**
     * Returns null when the villager already stands safely inside the buffered bounds. Otherwise
     * it searches near the closest horizontal point of the bounds, at the villager's height when
     * in the same world.
     */
    private Location siteApproachLocation(
            ScaffoldRoutePlanner.Bounds bounds,
            Villager villager,
            int bufferBlocks) {
        Location current = villager.getLocation();
        if (SiteActionBounds.containsHorizontal(bounds, current, bufferBlocks) && !unsafeEntityLocation(current)) {
            return null;
        }
        World world = Bukkit.getWorld(bounds.worldName());
        if (world == null) return null;
        SiteActionBounds.HorizontalPoint point = SiteActionBounds.nearestHorizontalPoint(
                bounds,
                current.getBlockX(),
                current.getBlockZ(),
                bufferBlocks);
        int centerY = current.getWorld() != null && current.getWorld().equals(world)
                ? current.getBlockY()
                : bounds.minY();
        return nearestSafeSiteLocation(
                world,
                bounds,
                point.x(),
                centerY,
                point.z(),
                bufferBlocks,
                8);
    }

    /**
     * Checks dy from -4 to +3 and a square of the given radius, keeping only loaded columns inside
     * the buffered bounds. Example: radius 8 tests 17 × 17 × 8 = 2312 spots. The closest safe spot
     * wins.
     */
    private Location nearestSafeSiteLocation(
            World world,
            ScaffoldRoutePlanner.Bounds bounds,
            int centerX,
            int centerY,
            int centerZ,
            int bufferBlocks,
            int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!SiteActionBounds.containsHorizontal(
                            bounds,
                            world.getName(),
                            x,
                            z,
                            bufferBlocks)
                            || !world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) continue;
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Outside the column or below its base, the worker walks to the base. Inside and below the
     * top, it climbs. At the top, it enters a roof spot within reach if one exists, else it works
     * from the top.
     */
    private WorkTarget scaffoldWorkTarget(Location scaffoldTop, BlockPos target, Villager villager) {
        World world = scaffoldTop.getWorld();
        if (world == null) return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
        int scaffoldX = scaffoldTop.getBlockX();
        int scaffoldZ = scaffoldTop.getBlockZ();
        int baseY = scaffoldBaseY(world, scaffoldX, scaffoldTop.getBlockY(), scaffoldZ);
        Location base = new Location(world, scaffoldX + 0.5, baseY + 0.1D, scaffoldZ + 0.5);
        boolean insideColumn = villager.getLocation().getBlockX() == scaffoldX
                && villager.getLocation().getBlockZ() == scaffoldZ;
        if (!insideColumn || villager.getLocation().getY() < baseY - 0.25D) {
            return new WorkTarget(base, ScaffoldRoutePhase.APPROACH_BASE);
        }
        if (villager.getLocation().getY() + 0.5D < scaffoldTop.getY()) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.CLIMB_COLUMN);
        }
        Location roofEntry = nearbyStandableLocation(target);
        if (roofEntry != null && scaffoldTop.distanceSquared(roofEntry)
                <= plugin.settings().repair().workers().reachDistanceSquared()) {
            return new WorkTarget(roofEntry, ScaffoldRoutePhase.ENTER_ROOF);
        }
        return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
    }

    // Walks down the scaffold column to its lowest scaffold block.
    private int scaffoldBaseY(World world, int x, int topY, int z) {
        Material scaffold = plugin.settings().repair().scaffolding().material();
        int y = topY;
        while (y > world.getMinHeight() && world.getBlockAt(x, y - 1, z).getType() == scaffold) {
            y--;
        }
        return y;
    }

    /**
     * Tries the 8 horizontal neighbours at each height from two below to one above the target and
     * returns the first safe spot.
     */
    private Location nearbyStandableLocation(BlockPos target) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return null;
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int dy = -2; dy <= 1; dy++) {
            for (int[] offset : offsets) {
                Block foot = world.getBlockAt(target.x() + offset[0], target.y() + dy, target.z() + offset[1]);
                if (safeStandable(foot)) return foot.getLocation().add(0.5, 0, 0.5);
            }
        }
        return null;
    }

    /**
     * Both foot and head must be passable and the block below solid or scaffold.
     */
    private boolean standable(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        return foot.isPassable()
                && head.isPassable()
                && (below.getType().isSolid()
                || below.getType() == plugin.settings().repair().scaffolding().material());
    }

    private boolean safeStandable(Block foot) {
        return standable(foot)
                && (!plugin.settings().repair().workers().avoidWaterRoutes() || !unsafeWaterStand(foot))
                && !unsafeDropNearby(foot);
    }

    /**
     * Water, lava, underwater plants or waterlogged blocks at foot, head or below, or beside foot
     * or below, make the spot unsafe.
     */
    private boolean unsafeWaterStand(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        if (unsafeWaterBlock(foot) || unsafeWaterBlock(head) || unsafeWaterBlock(below)) return true;
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(foot.getRelative(face)) || unsafeWaterBlock(below.getRelative(face))) return true;
        }
        return false;
    }

    private boolean unsafeWorkLocation(Location location) {
        World world = location.getWorld();
        if (world == null) return true;
        return !safeStandable(world.getBlockAt(location));
    }

    private boolean unsafeEntityLocation(Location location) {
        World world = location.getWorld();
        if (world == null) return true;
        return !safeStandable(world.getBlockAt(location));
    }

    /**
     * Teleports the villager to the nearest safe spot within 16 blocks and resets fall distance.
     * It returns false when the world is missing or no spot exists.
     */
    private boolean rescueUnsafeWorker(Villager villager) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) return false;
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), 16);
        if (safe == null) return false;
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0);
        return true;
    }

    /**
     * When no spot is found near the villager, it tries around the village center within the
     * smaller of 24 and the village radius.
     */
    private boolean rescueUnsafeWorker(Villager villager, VillageRecord village) {
        if (rescueUnsafeWorker(villager)) return true;
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return false;
        Location safe = nearestSafeLocation(
                world,
                village.centerX(),
                village.centerY(),
                village.centerZ(),
                Math.min(24, village.radius()));
        if (safe == null) return false;
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0);
        return true;
    }

    /**
     * Same search shape as nearestSafeSiteLocation but without the bounds check.
     */
    private Location nearestSafeLocation(World world, int centerX, int centerY, int centerZ, int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) continue;
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private boolean unsafeScaffoldBase(Block ground) {
        if (unsafeWaterBlock(ground) || unsafeWaterBlock(ground.getRelative(BlockFace.UP))) return true;
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(ground.getRelative(face))
                    || unsafeWaterBlock(ground.getRelative(face).getRelative(BlockFace.UP))) return true;
        }
        return false;
    }

    private boolean unsafeWaterBlock(org.bukkit.block.Block block) {
        Material material = block.getType();
        if (material == Material.WATER
                || material == Material.LAVA
                || material == Material.KELP
                || material == Material.KELP_PLANT
                || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS
                || material == Material.BUBBLE_COLUMN) {
            return true;
        }
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    /**
     * Standing on or in scaffold is accepted. Otherwise an open neighbouring column with no
     * support within maxSafeDropBlocks below makes the spot unsafe.
     */
    private boolean unsafeDropNearby(org.bukkit.block.Block foot) {
        if (foot.getType() == plugin.settings().repair().scaffolding().material()
                || foot.getRelative(BlockFace.DOWN).getType() == plugin.settings().repair().scaffolding().material()) {
            return false;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            org.bukkit.block.Block adjacent = foot.getRelative(face);
            if (!adjacent.isPassable() || !adjacent.getRelative(BlockFace.UP).isPassable()) {
                continue;
            }
            if (!supportedWithinDrop(adjacent, Math.max(1, plugin.settings().repair().workers().maxSafeDropBlocks()))) {
                return true;
            }
        }
        return false;
    }

    private boolean supportedWithinDrop(org.bukkit.block.Block foot, int maxDrop) {
        for (int distance = 1; distance <= maxDrop; distance++) {
            org.bukkit.block.Block below = foot.getRelative(BlockFace.DOWN, distance);
            if (below.getType().isSolid()
                    || below.getType() == plugin.settings().repair().scaffolding().material()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds ground up to maxHeight below the target and lets WorkerSafetyRules decide from the
     * target height, the villager's height and that ground.
     */
    private boolean needsScaffoldRoute(BlockPos target, Villager villager) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) {
            return false;
        }
        int groundY = nearestGroundY(world, target.x(), target.y(), target.z(),
                plugin.settings().repair().scaffolding().maxHeight());
        return WorkerSafetyRules.targetNeedsScaffold(target.y(), villager.getLocation().getBlockY(), groundY,
                plugin.settings().repair().scaffolding().minHeightRequiringScaffold());
    }

    /**
     * Tries exterior columns from ScaffoldRoutePlanner in order, skipping rejected ones, ones
     * without ground in range, and wet bases when water is avoided. A column is filled only when
     * every position can take a support. Returns the standing spot on top, or null when the
     * per-village support cap is reached or no column fits.
     */
    private Location ensureTemporaryScaffold(VillageRecord village, BlockPos target) {
        if (temporarySupportCount(village.id()) >= plugin.settings().repair().scaffolding().maxTemporaryBlocksPerVillage()) {
            return null;
        }
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) {
            return null;
        }
        ScaffoldRoutePlanner.Bounds bounds = repairScaffoldBounds(village, target);
        for (ScaffoldRoutePlanner.ColumnCandidate candidate
                : ScaffoldRoutePlanner.exteriorColumns(bounds, target.x(), target.z())) {
            int x = candidate.x();
            int z = candidate.z();
            if (scaffoldColumnRejected(village.id(), target, world.getName(), x, z)) {
                continue;
            }
            int groundY = nearestGroundY(world, x, target.y(), z,
                    plugin.settings().repair().scaffolding().maxHeight());
            if (groundY == Integer.MIN_VALUE) {
                continue;
            }
            if (plugin.settings().repair().workers().avoidWaterRoutes()
                    && unsafeScaffoldBase(world.getBlockAt(x, groundY, z))) {
                continue;
            }
            // The top is the target height or ground plus maxHeight, whichever is lower. Example:
            // ground 64, target 75 and maxHeight 8 give 72.
            int topY = Math.min(target.y(), groundY + plugin.settings().repair().scaffolding().maxHeight());
            boolean blocked = false;
            // All positions are checked before any block is placed, so a blocked column leaves no
            // partial scaffold.
            for (int y = groundY + 1; y <= topY; y++) {
                BlockPos supportPosition = new BlockPos(world.getName(), x, y, z);
                if (!canPlaceTemporarySupport(world.getBlockAt(x, y, z), supportPosition)) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) {
                continue;
            }
            for (int y = groundY + 1; y <= topY; y++) {
                placeTemporarySupport(village.id(), world.getBlockAt(x, y, z));
            }
            return new Location(world, x + 0.5, topY + 0.1, z + 0.5);
        }
        return null;
    }

    /**
     * Bounds of restorable remembered blocks within 12 blocks horizontally and 16 vertically of
     * the target. With none nearby, the bounds are the target block alone.
     */
    private ScaffoldRoutePlanner.Bounds repairScaffoldBounds(VillageRecord village, BlockPos target) {
        List<RememberedBlock> nearby = data.rememberedBlocks()
                .getOrDefault(village.id(), Map.of())
                .values()
                .stream()
                .filter(this::restorableRememberedBlock)
                .filter(remembered -> remembered.position().worldName().equals(target.worldName()))
                .filter(remembered -> Math.abs(remembered.position().x() - target.x()) <= 12)
                .filter(remembered -> Math.abs(remembered.position().z() - target.z()) <= 12)
                .filter(remembered -> Math.abs(remembered.position().y() - target.y()) <= 16)
                .toList();
        if (nearby.isEmpty()) {
            return ScaffoldRoutePlanner.bounds(target.worldName(), target.x(), target.y(), target.z(),
                    target.x(), target.y(), target.z());
        }
        int minX = nearby.get(0).position().x();
        int maxX = minX;
        int minY = nearby.get(0).position().y();
        int maxY = minY;
        int minZ = nearby.get(0).position().z();
        int maxZ = minZ;
        for (RememberedBlock block : nearby) {
            minX = Math.min(minX, block.position().x());
            maxX = Math.max(maxX, block.position().x());
            minY = Math.min(minY, block.position().y());
            maxY = Math.max(maxY, block.position().y());
            minZ = Math.min(minZ, block.position().z());
            maxZ = Math.max(maxZ, block.position().z());
        }
        return ScaffoldRoutePlanner.bounds(target.worldName(), minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Returns the first solid block below the target within maxHeight, or Integer.MIN_VALUE when
     * there is none.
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
     * An existing support position is accepted, so columns can be reused. New positions must be
     * unremembered, dry when water is avoided, and air or light vegetation.
     */
    private boolean canPlaceTemporarySupport(org.bukkit.block.Block block, BlockPos position) {
        if (data.temporarySupports().containsKey(position)) {
            return true;
        }
        return rememberedAt(position).isEmpty()
                && (!plugin.settings().repair().workers().avoidWaterRoutes() || !unsafeWaterBlock(block))
                && (block.getType().isAir() || temporarySupportReplaceable(block.getType()));
    }

    private boolean temporarySupportReplaceable(Material material) {
        return material == Material.SHORT_GRASS
                || material == Material.TALL_GRASS
                || material == Material.FERN
                || material == Material.LARGE_FERN
                || material == Material.DEAD_BUSH
                || material == Material.SNOW
                || material == Material.VINE;
    }

    /**
     * Placed without physics updates and registered to the village so expiry, cleanup and
     * protection can find it.
     */
    private void placeTemporarySupport(String villageId, org.bukkit.block.Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (data.temporarySupports().containsKey(position)) {
            return;
        }
        block.setType(plugin.settings().repair().scaffolding().material(), false);
        data.temporarySupports().put(position, new TemporarySupport(
                villageId,
                position,
                plugin.settings().repair().scaffolding().material().key().asMinimalString(),
                System.currentTimeMillis()));
        dirty = true;
    }

    private void clearFallDistanceOnSupport(Villager villager) {
        org.bukkit.block.Block block = villager.getLocation().getBlock();
        Material scaffold = plugin.settings().repair().scaffolding().material();
        if (block.getType() == scaffold || block.getRelative(BlockFace.DOWN).getType() == scaffold) {
            villager.setFallDistance(0.0F);
        }
    }

    /**
     * Expired supports are removed through removeTemporarySupport and counted for diagnostics.
     */
    private void expireTemporarySupports() {
        long now = System.currentTimeMillis();
        List<BlockPos> expired = data.temporarySupports().values().stream()
                .filter(support -> WorkerSafetyRules.supportExpired(now, support.placedMillis(),
                        plugin.settings().repair().scaffolding().expireAfterMillis()))
                .map(TemporarySupport::position)
                .toList();
        expired.forEach(position -> {
            removeTemporarySupport(position);
            expiredSupportCleanupCount++;
        });
    }

    /**
     * Removes village supports more than 8 blocks (squared distance 64) from every damaged block
     * and job target. If the village has neither, all its supports are removed.
     */
    private void cleanupTemporarySupports(VillageRecord village, List<RememberedBlock> damaged) {
        if (!plugin.settings().repair().scaffolding().cleanup()) {
            return;
        }
        Set<BlockPos> relevant = damagedPositions(damaged);
        repairJobs.values().stream()
                .filter(job -> job.villageId().equals(village.id()))
                .forEach(job -> relevant.add(job.target()));
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(village.id()))
                .filter(support -> relevant.isEmpty() || relevant.stream().noneMatch(position ->
                        position.distanceSquared(support.position().x(), support.position().y(), support.position().z()) <= 64))
                .map(TemporarySupport::position)
                .toList();
        remove.forEach(this::removeTemporarySupport);
    }

    private void cleanupOrphanedTemporarySupports() {
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> !data.villages().containsKey(support.villageId()))
                .map(TemporarySupport::position)
                .toList();
        remove.forEach(this::removeTemporarySupport);
    }

    /**
     * May load the support's chunk without generating it. The block is cleared only if it still
     * has the support material, and the removal time is kept for drop protection.
     */
    private void removeTemporarySupport(BlockPos position) {
        TemporarySupport support = data.temporarySupports().remove(position);
        if (support == null) {
            return;
        }
        World world = Bukkit.getWorld(position.worldName());
        if (world != null && supportChunkAvailable(world, position)) {
            org.bukkit.block.Block block = world.getBlockAt(position.x(), position.y(), position.z());
            Material expected = materialFromKey(support.materialKey()).orElse(null);
            if (expected == null || block.getType() == expected) {
                block.setType(Material.AIR, false);
            }
        }
        recentSupportRemovals.put(position, System.currentTimeMillis());
        dirty = true;
    }

    /**
     * Builds the wanted chunks per village from job targets and worker positions, a few upcoming
     * damaged targets or the next one, active blockers, handoff cooldowns and supports. Anchor
     * chunks are added around the nearest part. The ticket manager applies the result within the
     * configured limits.
     */
    private void reconcileChunkTickets() {
        if (!plugin.settings().repair().chunkLoading().enabled()) {
            chunkTicketManager.releaseAll();
            return;
        }
        Map<String, LinkedHashSet<ChunkKey>> desired = new LinkedHashMap<>();
        for (VillageRecord village : data.villages().values()) {
            if (managedWorld(village) || village.paused()) {
                continue;
            }
            LinkedHashSet<ChunkKey> chunks = new LinkedHashSet<>();
            BlockPos anchor = null;
            boolean hasRepairWorker = false;
            for (Map.Entry<UUID, RepairJob> entry : repairJobs.entrySet()) {
                RepairJob job = entry.getValue();
                if (!job.villageId().equals(village.id())) {
                    continue;
                }
                hasRepairWorker = true;
                if (anchor == null) {
                    anchor = job.target();
                }
                chunks.add(chunkKey(job.target()));
                chunks.add(chunkKey(job.lastKnownPosition()));
                Entity entity = Bukkit.getEntity(entry.getKey());
                if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                    chunks.add(chunkKey(BlockPos.fromLocation(villager.getLocation())));
                }
            }
            List<RememberedBlock> damaged = damagedRememberedBlocks(data.rememberedBlocks()
                    .getOrDefault(village.id(), Map.of()).values());
            // With workers present, up to maxNearbyTargetTicketChunks upcoming damaged targets in
            // rotation order are kept loaded as well.
            if (hasRepairWorker) {
                int nearbyLimit = plugin.settings().repair().chunkLoading().maxNearbyTargetTicketChunks();
                int nearbyTargets = 0;
                for (RememberedBlock block : RepairPlanner.rotate(damaged,
                        repairCursors.getOrDefault(village.id(), 0))) {
                    if (nearbyTargets >= nearbyLimit) {
                        break;
                    }
                    if (anchor == null) {
                        anchor = block.position();
                    }
                    chunks.add(chunkKey(block.position()));
                    nearbyTargets++;
                }
            } else if (!damaged.isEmpty()) {
                RememberedBlock target = RepairPlanner.rotate(damaged,
                        repairCursors.getOrDefault(village.id(), 0)).get(0);
                anchor = target.position();
                chunks.add(chunkKey(target.position()));
            }
            long now = System.currentTimeMillis();
            targetBlockerStatuses.entrySet().stream()
                    .filter(statusEntry -> statusEntry.getValue().active(now))
                    .filter(statusEntry -> containsVillagePosition(village.id(), statusEntry.getKey()))
                    .map(java.util.Map.Entry::getKey)
                    .map(this::chunkKey)
                    .forEach(chunks::add);
            workerHandoffCooldowns.entrySet().stream()
                    .filter(cooldownEntry -> WorkerSafetyRules.cooldownActive(now, cooldownEntry.getValue()))
                    .filter(cooldownEntry -> containsVillagePosition(village.id(), cooldownEntry.getKey().target()))
                    .map(cooldownEntry -> cooldownEntry.getKey().target())
                    .map(this::chunkKey)
                    .forEach(chunks::add);
            data.temporarySupports().values().stream()
                    .filter(support -> support.villageId().equals(village.id()))
                    .map(TemporarySupport::position)
                    .map(this::chunkKey)
                    .forEach(chunks::add);
            // The first active blocker serves as anchor when neither jobs nor damage supplied one.
            if (anchor == null) {
                anchor = targetBlockerStatuses.entrySet().stream()
                        .filter(statusEntry -> statusEntry.getValue().active(now))
                        .filter(statusEntry -> containsVillagePosition(village.id(), statusEntry.getKey()))
                        .map(java.util.Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);
            }
            // Anchor chunks are added only when the village already wants some chunk, so an idle
            // village holds no tickets.
            if (!chunks.isEmpty()) {
                addVillageAnchorChunks(village, chunks, anchor);
            }
            // chunkKey returns null for a null position. Those entries are dropped before the set
            // is handed on.
            chunks.remove(null);
            if (!chunks.isEmpty()) {
                desired.put(village.id(), chunks);
            }
        }
        var chunkLoading = plugin.settings().repair().chunkLoading();
        chunkTicketManager.reconcile(desired, new PluginChunkTicketManager.Settings(
                true,
                chunkLoading.maxLoadedChunksPerVillage(),
                chunkLoading.maxLoadedChunksTotal(),
                chunkLoading.releaseDelayMillis()));
    }

    /**
     * Adds a square of chunks around the part nearest the anchor, or around the village center.
     * Example: radius 1 adds 9 chunks.
     */
    private void addVillageAnchorChunks(VillageRecord village, Set<ChunkKey> chunks, BlockPos anchor) {
        int radius = plugin.settings().repair().chunkLoading().villageAnchorRadiusChunks();
        VillagePart part = anchor == null ? null : nearestPart(village.id(), anchor).orElse(null);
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

    private Optional<VillagePart> nearestPart(String villageId, BlockPos anchor) {
        return partsFor(villageId).stream()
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

    private void clearVillageRepairJobs(String villageId) {
        repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeRepairJob);
        releaseRepairRoster(villageId);
    }

    /**
     * Keeps the oldest maxWorkers jobs by assignment time, ties by UUID, and removes the rest.
     */
    private void pruneExcessRepairJobs(String villageId, int maxWorkers) {
        List<UUID> excess = repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .sorted(Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .skip(Math.max(0, maxWorkers))
                .map(Map.Entry::getKey)
                .toList();
        excess.forEach(this::removeRepairJob);
    }

    /**
     * Also stops movement and clears the persistent lock when the villager is loaded and a job
     * existed. The focus lock is released even when the villager is not loaded.
     */
    private void removeRepairJob(UUID villagerId) {
        RepairJob removed = repairJobs.remove(villagerId);
        repairMovementProgress.clear(villagerId);
        repairWorkerRosters.values().forEach(roster -> roster.remove(villagerId));
        Entity entity = Bukkit.getEntity(villagerId);
        if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            if (removed != null) {
                clearRepairWorkerLock(villager, removed.villageId());
            }
        }
        repairFocusLocks.release(villagerId);
    }

    /**
     * Villagers locked to another village are refused. Roster members stay eligible, and others
     * are accepted while the roster has room. The roster map entry is created here if missing.
     */
    private boolean repairWorkerEligible(String villageId, Villager villager) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage != null && !lockedVillage.equals(villageId)) {
            return false;
        }
        LinkedHashSet<UUID> roster = repairWorkerRosters.computeIfAbsent(villageId, ignored -> new LinkedHashSet<>());
        return roster.contains(villager.getUniqueId())
                || roster.size() < plugin.settings().repair().workers().maxActiveWorkersPerVillage();
    }

    /**
     * The roster entry and the persistent tag are set together, so a restart still sees which
     * village the villager works for.
     */
    private void lockRepairWorker(String villageId, Villager villager) {
        repairWorkerRosters.computeIfAbsent(villageId, ignored -> new LinkedHashSet<>()).add(villager.getUniqueId());
        villager.getPersistentDataContainer().set(repairWorkerVillageKey, PersistentDataType.STRING, villageId);
    }

    /**
     * Every roster member loses its job and, if loaded, its lock for this village.
     */
    private void releaseRepairRoster(String villageId) {
        LinkedHashSet<UUID> roster = repairWorkerRosters.remove(villageId);
        if (roster == null) {
            return;
        }
        for (UUID villagerId : roster) {
            removeRepairJob(villagerId);
            Entity entity = Bukkit.getEntity(villagerId);
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                clearRepairWorkerLock(villager, villageId);
            }
        }
    }

    private void pruneRepairWorkerRosters() {
        for (String villageId : new ArrayList<>(repairWorkerRosters.keySet())) {
            if (!data.villages().containsKey(villageId)) {
                releaseRepairRoster(villageId);
                continue;
            }
            LinkedHashSet<UUID> roster = repairWorkerRosters.get(villageId);
            if (roster == null) {
                continue;
            }
            roster.removeIf(villagerId -> {
                Entity entity = Bukkit.getEntity(villagerId);
                return !(entity instanceof Villager villager) || !villager.isValid() || villager.isDead();
            });
            // Only the first maxActiveWorkersPerVillage villagers in insertion order stay in the
            // roster; every later one is released. toList() snapshots the rest first because
            // releaseRepairWorker removes them from this same set.
            roster.stream()
                    .skip(Math.max(0L, plugin.settings().repair().workers().maxActiveWorkersPerVillage()))
                    .toList()
                    .forEach(villagerId -> releaseRepairWorker(villageId, villagerId));
        }
    }

    /**
     * Removes the villager from this village's roster and its job. The persistent lock is cleared
     * only if it names this village.
     */
    private void releaseRepairWorker(String villageId, UUID villagerId) {
        LinkedHashSet<UUID> roster = repairWorkerRosters.get(villageId);
        if (roster != null) {
            roster.remove(villagerId);
        }
        removeRepairJob(villagerId);
        Entity entity = Bukkit.getEntity(villagerId);
        if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
            String lockedVillage = villager.getPersistentDataContainer()
                    .get(repairWorkerVillageKey, PersistentDataType.STRING);
            if (villageId.equals(lockedVillage)) {
                clearRepairWorkerLock(villager, villageId);
            }
        }
    }

    /**
     * A lock is kept only when its village exists and the villager holds a live job for it.
     * Otherwise the job, roster entries and lock are cleared, including a lock for the village now
     * scanning.
     */
    private void reconcileLoadedRepairWorkerLock(String currentVillageId, Villager villager) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage == null) {
            return;
        }
        boolean lockedVillageKnown = data.villages().containsKey(lockedVillage);
        RepairJob job = repairJobs.get(villager.getUniqueId());
        boolean runtimeWorkerActive = job != null && job.villageId().equals(lockedVillage);
        if (lockedVillageKnown && runtimeWorkerActive) {
            return;
        }
        repairWorkerRosters.values().forEach(roster -> roster.remove(villager.getUniqueId()));
        removeRepairJob(villager.getUniqueId());
        clearRepairWorkerLock(villager, lockedVillage);
        if (!lockedVillage.equals(currentVillageId)) {
            clearRepairWorkerLock(villager, currentVillageId);
        }
    }

    /**
     * Removes the tag when it is absent or names villageId, so a lock held for another village
     * stays.
     */
    private void clearRepairWorkerLock(Villager villager, String villageId) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage == null || lockedVillage.equals(villageId)) {
            villager.getPersistentDataContainer().remove(repairWorkerVillageKey);
        }
    }

    /**
     * Blocks in unloaded chunks or missing worlds report as not damaged, so they are never queued
     * for repair until loaded.
     */
    private boolean blockDamaged(RememberedBlock rememberedBlock) {
        World world = Bukkit.getWorld(rememberedBlock.position().worldName());
        if (world == null
                || !world.isChunkLoaded(rememberedBlock.position().x() >> 4, rememberedBlock.position().z() >> 4)) {
            return false;
        }
        Block block = world.getBlockAt(
                rememberedBlock.position().x(),
                rememberedBlock.position().y(),
                rememberedBlock.position().z()
        );
        return !RememberedBlockDataMatcher.matches(rememberedBlock.blockData(), block.getBlockData().getAsString());
    }

    private Location blockCenter(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        if (world == null) {
            return null;
        }
        return new Location(world, position.x() + 0.5D, position.y() + 0.5D, position.z() + 0.5D);
    }
    // ## Block repair and growth blocking rules

    private List<RememberedBlock> damagedRememberedBlocks(Collection<RememberedBlock> rememberedBlocks) {
        // Only repair-target materials that are not NPC temporary blocks are passed on. Blocks in
        // unloaded chunks or missing worlds are not read from the world, so no chunk is loaded
        // here.
        return RepairPlanner.damagedBlocks(rememberedBlocks.stream()
                .filter(this::repairTargetRememberedBlock)
                .filter(block -> !npcTemporaryBlock(block.position()))
                .toList(), position -> {
                    World world = Bukkit.getWorld(position.worldName());
                    if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                        return "";
                    }
                    return world.getBlockAt(position.x(), position.y(), position.z()).getBlockData().getAsString();
                });
    }

    /**
     * Drops materials that RepairTargetRules keeps away from workers, with support terrain allowed
     * only when the setting enables it.
     */
    private List<RememberedBlock> workerRepairCandidates(List<RememberedBlock> damaged) {
        boolean includeSupportTerrainTargets = plugin.settings().repair().workers().includeSupportTerrainTargets();
        return damaged.stream()
                .filter(block -> RepairTargetRules.workerRepairAllowed(block.materialKey(), includeSupportTerrainTargets))
                .toList();
    }

    private List<RememberedBlock> growthBlockingDamagedBlocks(VillageRecord village) {
        return damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()).stream()
                .filter(block -> growthBlockingDamage(block, System.currentTimeMillis()))
                .toList();
    }

    /**
     * Route-blocked targets and low-value terrain never block growth, and other non-path damage
     * always does. A damaged path blocks growth only when the setting says so and it is not under
     * a blocked-path cooldown.
     */
    private boolean growthBlockingDamage(RememberedBlock block, long now) {
        if (routeBlockedTarget(block.position(), now)) {
            return false;
        }
        Material material = materialFromKey(block.materialKey()).orElse(Material.AIR);
        if (SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material)) {
            return false;
        }
        if (!pathRepairTarget(block)) {
            return true;
        }
        return plugin.settings().repair().paths().blockGrowthForUnsafePaths()
                && !WorkerSafetyRules.cooldownActive(now, blockedPathRepairTargets.get(block.position()));
    }

    /**
     * Refuses unrestorable entries, unloaded chunks, protected materials, non-empty containers
     * when protected, blocks already matching, and paths whose support cannot be built. Only then
     * is the remembered data written. Success clears every blocker on the target.
     */
    private boolean applyRememberedBlock(RememberedBlock rememberedBlock) {
        if (!restorableRememberedBlock(rememberedBlock)) {
            return false;
        }
        World world = Bukkit.getWorld(rememberedBlock.position().worldName());
        if (world == null || !world.isChunkLoaded(rememberedBlock.position().x() >> 4, rememberedBlock.position().z() >> 4)) {
            return false;
        }
        Block block = world.getBlockAt(rememberedBlock.position().x(), rememberedBlock.position().y(), rememberedBlock.position().z());
        if (plugin.settings().repair().protectedMaterials().contains(block.getType())) {
            return false;
        }
        if (plugin.settings().repair().protectNonEmptyContainers()
                && block.getState() instanceof Container container
                && !container.getInventory().isEmpty()) {
            return false;
        }
        if (RememberedBlockDataMatcher.matches(rememberedBlock.blockData(), block.getBlockData().getAsString())) {
            return false;
        }
        // Path blocks need a solid base first, and building it may place and remember filler
        // blocks below.
        if (pathRepairTarget(rememberedBlock) && !preparePathRepairSupport(rememberedBlock, block)) {
            return false;
        }
        Material previousMaterial = block.getType();
        try {
            // Stored data is normalised before parsing. Invalid data is logged and the repair
            // counts as failed, which refunds the resource in the callers.
            BlockData blockData = Bukkit.createBlockData(RememberedBlockDataMatcher.normalizedForStorage(rememberedBlock.blockData()));
            restoreBlockData(block, blockData);
            playRepairFeedback(world, block, previousMaterial, blockData.getMaterial());
            clearTargetBlocker(rememberedBlock.position());
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING, "Invalid remembered block data for " + rememberedBlock.position() + ".", exception);
            return false;
        }
    }

    /**
     * An existing solid target or solid block below counts as a base. Otherwise the column down to
     * the nearest solid block within maxSupportDepth is checked, then filled. Any failure puts the
     * target on the blocked-path cooldown.
     */
    private boolean preparePathRepairSupport(RememberedBlock rememberedBlock, Block targetBlock) {
        if (safeExistingPathBase(targetBlock)) {
            blockedPathRepairTargets.remove(rememberedBlock.position());
            return true;
        }
        int supportY = nearestSolidBelow(targetBlock, plugin.settings().repair().paths().maxSupportDepth());
        if (supportY == Integer.MIN_VALUE) {
            markBlockedPathRepairTarget(rememberedBlock.position());
            return false;
        }
        // Check every fill position before placing anything.
        for (int y = supportY + 1; y < targetBlock.getY(); y++) {
            Block support = targetBlock.getWorld().getBlockAt(targetBlock.getX(), y, targetBlock.getZ());
            if (!canPlacePathSupport(support)) {
                markBlockedPathRepairTarget(rememberedBlock.position());
                return false;
            }
        }
        Material supportMaterial = safePathSupportMaterial();
        // Fill the column between the found support block and the path target.
        for (int y = supportY + 1; y < targetBlock.getY(); y++) {
            Block support = targetBlock.getWorld().getBlockAt(targetBlock.getX(), y, targetBlock.getZ());
            support.setType(supportMaterial, true);
            rememberPathSupport(rememberedBlock.villageId(), support, supportMaterial);
        }
        blockedPathRepairTargets.remove(rememberedBlock.position());
        return true;
    }

    /**
     * Either the target position itself or the block under it must be solid.
     */
    private boolean safeExistingPathBase(Block targetBlock) {
        return targetBlock.getType().isSolid() || targetBlock.getRelative(BlockFace.DOWN).getType().isSolid();
    }

    /**
     * Example: with maxDepth 3, solid ground two blocks down returns that block's y, and nothing
     * within 3 returns Integer.MIN_VALUE.
     */
    private int nearestSolidBelow(Block targetBlock, int maxDepth) {
        for (int depth = 1; depth <= maxDepth; depth++) {
            Block below = targetBlock.getRelative(BlockFace.DOWN, depth);
            if (below.getType().isSolid()) {
                return below.getY();
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Filler may only replace air or light vegetation at unremembered, unprotected positions, and
     * never a protected non-empty container.
     */
    private boolean canPlacePathSupport(Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        return rememberedAt(position).isEmpty()
                && !plugin.settings().repair().protectedMaterials().contains(block.getType())
                && (!plugin.settings().repair().protectNonEmptyContainers()
                || !(block.getState() instanceof Container container)
                || container.getInventory().isEmpty())
                && (block.getType().isAir() || temporarySupportReplaceable(block.getType()));
    }

    /**
     * The configured material must be a solid, gravity-free block that is not scaffolding or
     * protected. Otherwise DIRT is used.
     */
    private Material safePathSupportMaterial() {
        Material configured = plugin.settings().repair().paths().supportMaterial();
        if (!configured.isBlock()
                || !configured.isSolid()
                || configured.hasGravity()
                || configured == Material.SCAFFOLDING
                || plugin.settings().repair().protectedMaterials().contains(configured)) {
            return Material.DIRT;
        }
        return configured;
    }

    /**
     * Filler is added to the village's remembered blocks, so it is restored later if removed.
     */
    private void rememberPathSupport(String villageId, Block support, Material material) {
        Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks()
                .computeIfAbsent(villageId, ignored -> new LinkedHashMap<>());
        BlockPos position = BlockPos.fromBlock(support);
        remembered.put(position, new RememberedBlock(
                villageId,
                position,
                material.key().asMinimalString(),
                support.getBlockData().getAsString(),
                groupResolver.groupFor(material),
                System.currentTimeMillis()
        ));
        dirty = true;
    }

    /**
     * Sets the blocked cooldown to now plus blockedTargetCooldownMillis.
     */
    private void markBlockedPathRepairTarget(BlockPos position) {
        blockedPathRepairTargets.put(position, System.currentTimeMillis()
                + plugin.settings().repair().paths().blockedTargetCooldownMillis());
    }

    /**
     * Restoring to air only plays a break sound when something was removed. Other repairs show
     * particles and a place sound per setting.
     */
    private void playRepairFeedback(World world, Block block, Material previousMaterial, Material targetMaterial) {
        if (airMaterial(targetMaterial)) {
            if (!airMaterial(previousMaterial) && plugin.settings().repair().sounds()) {
                world.playSound(block.getLocation(), Sound.BLOCK_GRASS_BREAK, 0.35F, 1.4F);
            }
            return;
        }
        if (plugin.settings().repair().particles()) {
            world.spawnParticle(Particle.HAPPY_VILLAGER, block.getLocation().add(0.5D, 0.7D, 0.5D), 3);
        }
        if (plugin.settings().repair().sounds()) {
            world.playSound(block.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.6F, 1.2F);
        }
    }

    private static boolean airMaterial(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    /**
     * Flowing fluid is cleared to air first when a solid block replaces it, then data is applied
     * with physics and neighbouring fluids are re-applied.
     */
    private void restoreBlockData(Block block, BlockData rememberedBlockData) {
        boolean replacingFluid = block.getType() == Material.WATER
                || block.getType() == Material.LAVA
                || block.getType() == Material.BUBBLE_COLUMN;
        boolean targetFluid = rememberedBlockData.getMaterial() == Material.WATER
                || rememberedBlockData.getMaterial() == Material.LAVA;
        if (replacingFluid && !targetFluid) {
            block.setType(Material.AIR, true);
        }
        block.setBlockData(rememberedBlockData, true);
        refreshNeighborPhysics(block);
    }

    /**
     * Re-applying a neighbour's own data with physics makes adjacent water or lava react to the
     * restored block.
     */
    private void refreshNeighborPhysics(Block block) {
        for (BlockFace face : List.of(
                BlockFace.UP,
                BlockFace.DOWN,
                BlockFace.NORTH,
                BlockFace.SOUTH,
                BlockFace.EAST,
                BlockFace.WEST
        )) {
            Block neighbor = block.getRelative(face);
            if (neighbor.getType() != Material.WATER && neighbor.getType() != Material.LAVA) {
                continue;
            }
            neighbor.setBlockData(neighbor.getBlockData(), true);
        }
    }
    // ## Stable learning, stockpile and snapshot candidate handling

    private void promoteStableLearnCandidates() {
        // Nothing runs when stable learning is off or no candidates exist.
        if (!plugin.settings().snapshot().stableLearnEnabled() || data.stableLearnCandidates().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<BlockPos> remove = new ArrayList<>();
        for (StableLearnCandidate candidate : data.stableLearnCandidates().values()) {
            if (managedWorld(candidate.position())) {
                remove.add(candidate.position());
                continue;
            }
            World world = Bukkit.getWorld(candidate.position().worldName());
            if (world == null) {
                continue;
            }
            Block block = world.getBlockAt(candidate.position().x(), candidate.position().y(), candidate.position().z());
            if (!eligibleSnapshotBlock(block.getType())
                    || npcTemporaryBlock(block)
                    || !RememberedBlockDataMatcher.matches(candidate.blockData(), block.getBlockData().getAsString())) {
                remove.add(candidate.position());
                continue;
            }
            // Candidates stay until the block has been unchanged for stableLearnMillis. A changed,
            // ineligible or NPC-temporary block drops the candidate instead.
            if (now - candidate.firstSeenMillis() < plugin.settings().snapshot().stableLearnMillis()) {
                continue;
            }
            data.rememberedBlocks().computeIfAbsent(candidate.villageId(), ignored -> new LinkedHashMap<>())
                    .put(candidate.position(), new RememberedBlock(
                            candidate.villageId(),
                            candidate.position(),
                            candidate.materialKey(),
                            candidate.blockData(),
                            candidate.materialGroup(),
                            now
                    ));
            remove.add(candidate.position());
            audit(candidate.villageId(), null, "stable_learn", "Learned stable block " + candidate.materialKey() + ".");
        }
        if (!remove.isEmpty()) {
            remove.forEach(data.stableLearnCandidates()::remove);
            dirty = true;
        }
    }

    /**
     * Queues a block placed by a player inside a village as a stable-learn candidate. Placing
     * again at the same position replaces the candidate and restarts its clock.
     */
    private void maybeQueueStableLearn(Player player, Block block) {
        if (!plugin.settings().snapshot().stableLearnEnabled() || !eligibleSnapshotBlock(block.getType())) {
            return;
        }
        if (managedWorld(block.getWorld().getName()) || npcTemporaryBlock(block)) {
            return;
        }
        Optional<VillageRecord> village = villageContaining(BlockPos.fromBlock(block));
        if (village.isEmpty()) {
            return;
        }
        RememberedBlock rememberedBlock = rememberedBlock(village.orElseThrow().id(), block, System.currentTimeMillis());
        data.stableLearnCandidates().put(rememberedBlock.position(), new StableLearnCandidate(
                rememberedBlock.villageId(),
                rememberedBlock.position(),
                rememberedBlock.materialKey(),
                rememberedBlock.blockData(),
                rememberedBlock.materialGroup(),
                System.currentTimeMillis()
        ));
        audit(village.orElseThrow().id(), player, "stable_candidate", rememberedBlock.materialKey());
        dirty = true;
    }

    /**
     * INFINITE mode always succeeds. Otherwise one unit is taken from the group, and a group at
     * zero or missing fails.
     */
    private boolean consumeResource(String villageId, String group) {
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE) {
            return true;
        }
        Map<String, Integer> stockpile = data.stockpile(villageId);
        int current = stockpile.getOrDefault(group, 0);
        if (current <= 0) {
            return false;
        }
        stockpile.put(group, current - 1);
        return true;
    }

    private void addStock(String villageId, String group, int amount) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        stockpile.merge(VillageMemorySettings.normalizeGroup(group), Math.max(0, amount), Integer::sum);
    }

    /**
     * Only PARTIAL mode seeds an empty stockpile with the configured initial stock. A stockpile
     * that already has entries is left as is.
     */
    private void initializeStockpile(String villageId) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        if (!stockpile.isEmpty() || plugin.settings().resources().mode() != ResourceMode.PARTIAL) {
            return;
        }
        stockpile.putAll(plugin.settings().resources().initialStock());
    }

    /**
     * Counts damaged blocks per material group and feeds shortages().
     */
    private Map<String, Integer> damagedCountsByGroup(VillageRecord village) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (RememberedBlock block : damagedRememberedBlocks(
                data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())) {
            counts.merge(block.materialGroup(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Returns the first village map that remembers this position. Managed-world and NPC-temporary
     * positions are never reported.
     */
    private Optional<RememberedBlock> rememberedAt(BlockPos position) {
        if (managedWorld(position) || npcTemporaryBlock(position)) {
            return Optional.empty();
        }
        for (Map<BlockPos, RememberedBlock> blocks : data.rememberedBlocks().values()) {
            RememberedBlock rememberedBlock = blocks.get(position);
            if (rememberedBlock != null) {
                return Optional.of(rememberedBlock);
            }
        }
        return Optional.empty();
    }

    private Optional<RememberedBlock> activeRememberedAt(BlockPos position) {
        return rememberedAt(position).filter(this::restorableRememberedBlock);
    }

    /**
     * Returns the first containing village in map iteration order when footprints overlap.
     */
    private Optional<VillageRecord> villageContaining(BlockPos position) {
        return data.villages().values().stream()
                .filter(village -> containsVillagePosition(village.id(), position))
                .findFirst();
    }

    private boolean eligibleSnapshotBlock(Material material) {
        return SnapshotBlockClassifier.isEligible(material, plugin.settings().snapshot(), groupResolver);
    }

    /**
     * Turns a block into a candidate with a priority and its squared distance to the village
     * center. Support terrain under eligible blocks scores 10 lower. Temporary supports, NPC
     * blocks, tree logs by leaves, non-farm water and flowing fluids are rejected.
     */
    private Optional<SnapshotCandidate> snapshotCandidate(VillageRecord village, Block block, long nowMillis) {
        Material type = block.getType();
        boolean normalStructure = eligibleSnapshotBlock(type);
        boolean supportBlock = !normalStructure && eligibleSupportSnapshotBlock(type) && supportsRememberedStructure(block);
        if (!normalStructure && !supportBlock) {
            return Optional.empty();
        }
        if ((normalStructure || supportBlock) && data.temporarySupports().containsKey(BlockPos.fromBlock(block))) {
            return Optional.empty();
        }
        if (npcTemporaryBlock(block)) {
            return Optional.empty();
        }
        if (plugin.settings().snapshot().terrainFiltering() && SnapshotBlockClassifier.isTreeLikeLog(type) && nearLeaves(block)) {
            return Optional.empty();
        }
        boolean farmWater = isFarmWaterSource(block);
        if (type == Material.WATER && !farmWater) {
            return Optional.empty();
        }
        // Only source fluids are kept. Example: a water block with level 0 near farmland passes,
        // and flowing water at level 3 does not.
        if ((type == Material.WATER || type == Material.LAVA) && !isSourceFluid(block)) {
            return Optional.empty();
        }
        RememberedBlock rememberedBlock = rememberedBlock(village.id(), block, nowMillis);
        // Example: STONE under a house scores 10 as low-value terrain, minus 10, giving 0, so it
        // is the first dropped when the cap applies.
        int priority = SnapshotBlockClassifier.priority(type, rememberedBlock.materialGroup(), farmWater)
                + (supportBlock ? -10 : 0);
        long distanceSquared = rememberedBlock.position().distanceSquared(
                village.centerX(),
                village.centerY(),
                village.centerZ()
        );
        return Optional.of(new SnapshotCandidate(rememberedBlock, priority, distanceSquared));
    }

    /**
     * A support block counts when any of the 9 positions directly above it holds an eligible block
     * that is not a tree log beside leaves.
     */
    private boolean supportsRememberedStructure(Block block) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block above = block.getRelative(dx, 1, dz);
                if (eligibleSnapshotBlock(above.getType())
                        && (!SnapshotBlockClassifier.isTreeLikeLog(above.getType()) || !nearLeaves(above))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the 5 × 5 × 5 cube around the block, including the block itself.
     */
    private boolean nearLeaves(Block block) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (block.getRelative(dx, dy, dz).getType().name().endsWith("_LEAVES")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires a water source with farmland within 4 blocks horizontally at the same height.
     */
    private boolean isFarmWaterSource(Block block) {
        if (!plugin.settings().snapshot().includeFarmWater() || block.getType() != Material.WATER || !isSourceFluid(block)) {
            return false;
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                if (block.getRelative(dx, 0, dz).getType() == Material.FARMLAND) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSourceFluid(Block block) {
        return block.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0;
    }

    /**
     * A block stays restorable while its material is known and eligible either as structure or as
     * support terrain.
     */
    private boolean restorableRememberedBlock(RememberedBlock rememberedBlock) {
        return materialFromKey(rememberedBlock.materialKey())
                .map(material -> eligibleSnapshotBlock(material) || eligibleSupportSnapshotBlock(material))
                .orElse(false);
    }

    /**
     * Support terrain is a repair target only when workers may include support terrain targets.
     */
    private boolean repairTargetRememberedBlock(RememberedBlock rememberedBlock) {
        return materialFromKey(rememberedBlock.materialKey())
                .map(material -> eligibleSnapshotBlock(material)
                        || (plugin.settings().repair().workers().includeSupportTerrainTargets()
                        && eligibleSupportSnapshotBlock(material)))
                .orElse(false);
    }

    private boolean eligibleSupportSnapshotBlock(Material material) {
        return safeSupportSnapshotMaterial(material);
    }

    /**
     * Only DIRT_PATH counts as a path target here.
     */
    private boolean pathRepairTarget(RememberedBlock block) {
        return materialFromKey(block.materialKey())
                .filter(material -> material == Material.DIRT_PATH)
                .isPresent();
    }

    private boolean blockedPathRepairTarget(RememberedBlock block, long now) {
        return pathRepairTarget(block)
                && WorkerSafetyRules.cooldownActive(now, blockedPathRepairTargets.get(block.position()));
    }

    private boolean routeBlockedTarget(BlockPos position, long now) {
        return WorkerSafetyRules.cooldownActive(now, targetRouteBlockedCooldowns.get(position));
    }

    private boolean workerHandoffBlocked(UUID villagerId, BlockPos target, long now) {
        return WorkerSafetyRules.cooldownActive(now, workerHandoffCooldowns.get(new HandoffKey(villagerId, target)));
    }

    private int handoffCount(BlockPos target) {
        WorkerBlockerStatus status = targetBlockerStatuses.get(target);
        return status == null ? 0 : status.handoffs();
    }

    /**
     * Removes every pause, evidence, route block, blocker status and handoff cooldown tied to this
     * target once it is repaired.
     */
    private void clearTargetBlocker(BlockPos target) {
        targetDangerCooldowns.remove(target);
        targetDangerEvidence.remove(target);
        targetRouteBlockedCooldowns.remove(target);
        targetBlockerStatuses.remove(target);
        workerHandoffCooldowns.keySet().removeIf(key -> key.target().equals(target));
    }

    private boolean safeSupportSnapshotMaterial(Material material) {
        return material == Material.GRASS_BLOCK
                || material == Material.DIRT
                || material == Material.COARSE_DIRT
                || material == Material.ROOTED_DIRT
                || material == Material.MOSS_BLOCK
                || material == Material.MUD
                || material == Material.CLAY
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

    private Optional<Material> materialFromKey(String materialKey) {
        return RememberedBlockPruner.materialFromKey(materialKey);
    }

    /**
     * Loads the chunk without generating it when it is not already loaded.
     */
    private boolean supportChunkAvailable(World world, BlockPos position) {
        int chunkX = position.x() >> 4;
        int chunkZ = position.z() >> 4;
        return world.isChunkLoaded(chunkX, chunkZ) || world.loadChunk(chunkX, chunkZ, false);
    }

    private boolean nearbySameWorld(BlockPos first, BlockPos second, double distanceSquared) {
        if (!first.worldName().equals(second.worldName())) {
            return false;
        }
        long dx = (long) first.x() - second.x();
        long dy = (long) first.y() - second.y();
        long dz = (long) first.z() - second.z();
        return dx * dx + dy * dy + dz * dz <= distanceSquared;
    }

    /**
     * Removal times older than 10 seconds stop counting for drop protection.
     */
    private void pruneRecentSupportRemovals() {
        long cutoffMillis = System.currentTimeMillis() - 10_000L;
        recentSupportRemovals.entrySet().removeIf(entry -> entry.getValue() < cutoffMillis);
    }

    /**
     * Order matters here. Target pauses expire or lose their hostile first, evidence is pruned
     * against the surviving pauses, and hostile-danger blocker statuses are dropped once their
     * pause is gone.
     */
    private void pruneDangerCooldowns() {
        long now = System.currentTimeMillis();
        workerDangerCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetDangerCooldowns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue())
                || !dangerEvidenceStillValid(entry.getKey()));
        targetDangerEvidence.keySet().removeIf(position -> !targetDangerCooldowns.containsKey(position));
        targetRouteBlockedCooldowns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        workerHandoffCooldowns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetBlockerStatuses.entrySet().removeIf(entry ->
            !entry.getValue().active(now)
                || entry.getValue().reason() == WorkerBlockerReason.HOSTILE_DANGER
                && !targetDangerCooldowns.containsKey(entry.getKey()));
    }

    private void pruneBlockedPathRepairTargets() {
        long now = System.currentTimeMillis();
        blockedPathRepairTargets.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    private void pruneRejectedScaffoldColumns() {
        long now = System.currentTimeMillis();
        rejectedScaffoldColumns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    /**
     * Stores the minimal material key, the normalised block data and the group from the current
     * resolver.
     */
    private RememberedBlock rememberedBlock(String villageId, Block block, long nowMillis) {
        String materialKey = block.getType().key().asMinimalString();
        return new RememberedBlock(
            villageId,
            BlockPos.fromBlock(block),
            materialKey,
            RememberedBlockDataMatcher.normalizedForStorage(block.getBlockData().getAsString()),
            groupResolver.groupFor(block.getType()),
            nowMillis
        );
    }

    /**
     * Counts distinct villagers of any age inside any part, so overlapping parts do not count one
     * villager twice.
     */
    private int survivingVillagers(VillageRecord village) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return 0;
        }
        Set<UUID> villagers = new HashSet<>();
        for (VillagePart part : partsFor(village.id())) {
            Location center = new Location(
                world,
                part.centerX() + 0.5,
                part.centerY(),
                part.centerZ() + 0.5
            );
            for (Villager villager : world.getNearbyEntitiesByType(
                Villager.class,
                center,
                part.radius(),
                part.verticalRadius(),
                part.radius()
            )) {
                villagers.add(villager.getUniqueId());
            }
        }
        return villagers.size();
    }

    /**
     * Walks the loaded villagers in each unmanaged world. Each villager joins the first cluster in
     * the same world whose current mean lies within clusterRadius of the villager's anchor
     * average, or starts a new one. Means move as members are added, so the result depends on
     * entity order.
     */
    private List<Cluster> detectClusters() {
        List<ClusterAccumulator> accumulators = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (managedWorld(world.getName())) {
                continue;
            }
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                List<Location> anchors = villagerAnchors(villager);
                if (anchors.isEmpty()) {
                    anchors.add(villager.getLocation());
                }
                Location primary = averageLocation(world, anchors);
                Optional<String> origin = villagerOrigin(villager);
                Optional<ClusterAccumulator> existing = accumulators.stream()
                    .filter(cluster -> cluster.worldName().equals(world.getName()))
                    .filter(cluster -> cluster.distanceSquared(primary)
                        <= (long) plugin.settings().detection().clusterRadiusBlocks()
                        * plugin.settings().detection().clusterRadiusBlocks())
                    .findFirst();
                if (existing.isPresent()) {
                    existing.orElseThrow().add(primary, villager.getUniqueId(), origin, 1);
                } else {
                    accumulators.add(new ClusterAccumulator(
                        world.getName(),
                        primary,
                        villager.getUniqueId(),
                        origin
                    ));
                }
            }
        }
        return accumulators.stream().map(ClusterAccumulator::cluster).toList();
    }

    /**
     * The villager's own location is always included, so the home, job site and meeting point
     * memories pull the average toward them rather than replacing it. Example: villager at x 0
     * with home at x 20 averages to x 10.
     */
    private List<Location> villagerAnchors(Villager villager) {
        List<Location> anchors = new ArrayList<>();
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.HOME));
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.JOB_SITE));
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.MEETING_POINT));
        anchors.add(villager.getLocation());
        return anchors;
    }

    /**
     * Memories in another world are ignored.
     */
    private void addAnchor(List<Location> anchors, Location villagerLocation, Location memoryLocation) {
        if (memoryLocation != null
            && memoryLocation.getWorld() != null
            && villagerLocation.getWorld() != null
            && memoryLocation.getWorld().equals(villagerLocation.getWorld())) {
            anchors.add(memoryLocation);
        }
    }

    /**
     * Plain arithmetic mean of the anchors, with the divisor held at 1 or more.
     */
    private Location averageLocation(World world, List<Location> locations) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Location location : locations) {
            x += location.getX();
            y += location.getY();
            z += location.getZ();
        }
        int size = Math.max(1, locations.size());
        return new Location(world, x / size, y / size, z / size);
    }

    /**
     * With parts, picks the village whose nearest part center lies within the link distance,
     * nearest first. Without parts, returns the first village within clusterRadius of its center
     * in map order.
     */
    private Optional<VillageRecord> nearestExistingVillage(
        String worldName,
        int centerX,
        int centerY,
        int centerZ
    ) {
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        if (plugin.settings().detection().parts().enabled()) {
            long radiusSquared = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                * plugin.settings().detection().parts().maxLinkDistanceBlocks();
            return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> !managedWorld(village))
                .filter(village -> partsFor(village.id()).stream().anyMatch(part ->
                    part.horizontalDistanceSquared(centerX, centerZ) <= radiusSquared))
                .min(java.util.Comparator.comparingLong(village -> partsFor(village.id()).stream()
                    .mapToLong(part -> part.horizontalDistanceSquared(centerX, centerZ))
                    .min()
                    .orElse(Long.MAX_VALUE)));
        }
        long radiusSquared = (long) plugin.settings().detection().clusterRadiusBlocks()
            * plugin.settings().detection().clusterRadiusBlocks();
        return data.villages().values().stream()
            .filter(village -> village.worldName().equals(worldName))
            .filter(village -> !managedWorld(village))
            .filter(village -> new BlockPos(worldName, centerX, centerY, centerZ)
                .distanceSquared(village.centerX(), village.centerY(), village.centerZ())
                <= radiusSquared)
            .findFirst();
    }

    /**
     * Tests the cluster center against the origin link distance: horizontally to any part with
     * parts enabled, in 3D to the village center otherwise.
     */
    private boolean originWithinLinkDistance(VillageRecord village, Cluster cluster) {
        long radiusSquared = (long) plugin.settings().detection().originTracking().maxLinkDistanceBlocks()
            * plugin.settings().detection().originTracking().maxLinkDistanceBlocks();
        if (plugin.settings().detection().parts().enabled()) {
            return partsFor(village.id()).stream().anyMatch(part ->
                part.horizontalDistanceSquared(cluster.centerX(), cluster.centerZ())
                    <= radiusSquared);
        }
        return new BlockPos(cluster.worldName(), cluster.centerX(), cluster.centerY(), cluster.centerZ())
            .distanceSquared(village.centerX(), village.centerY(), village.centerZ())
            <= radiusSquared;
    }

    private void tagClusterVillagers(VillageRecord village, Cluster cluster) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return;
        }
        for (UUID villagerId : cluster.villagerIds()) {
            Entity entity = Bukkit.getEntity(villagerId);
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                tagVillagerOrigin(villager, village.id());
            }
        }
    }

    /**
     * Reuses the nearest part within splitGapBlocks of the cluster, recentred on it. Otherwise it
     * makes a new "detected" part with no snapshot time. The radius is the smaller of the part
     * limit and the village radius.
     */
    private VillagePart detectedPartFor(VillageRecord village, Cluster cluster, long nowMillis) {
        java.util.Optional<VillagePart> existing = partsFor(village.id()).stream()
            .filter(part -> part.worldName().equals(cluster.worldName()))
            .filter(part -> part.horizontalDistanceSquared(cluster.centerX(), cluster.centerZ())
                <= (long) plugin.settings().detection().parts().splitGapBlocks()
                * plugin.settings().detection().parts().splitGapBlocks())
            .min(java.util.Comparator.comparingLong(part -> part.horizontalDistanceSquared(
                cluster.centerX(),
                cluster.centerZ()
            )));
        int radius = Math.min(
            plugin.settings().detection().parts().maxPartRadiusBlocks(),
            plugin.settings().detection().villageRadiusBlocks()
        );
        if (existing.isPresent()) {
            return existing.orElseThrow().withCenter(
                cluster.centerX(),
                cluster.centerY(),
                cluster.centerZ(),
                radius,
                plugin.settings().detection().verticalRadiusBlocks(),
                existing.orElseThrow().lastSnapshotMillis()
            );
        }
        return new VillagePart(
            uniquePartId(village.id(), cluster.centerX(), cluster.centerZ()),
            village.id(),
            cluster.worldName(),
            cluster.centerX(),
            cluster.centerY(),
            cluster.centerZ(),
            radius,
            plugin.settings().detection().verticalRadiusBlocks(),
            nowMillis,
            0L,
            "detected"
        );
    }

    /**
     * Works on a copy, so the stored parts change only when the caller writes them back.
     */
    private Map<String, VillagePart> withUpdatedPart(String villageId, VillagePart part) {
        Map<String, VillagePart> parts = new LinkedHashMap<>(data.parts(villageId));
        if (part != null) {
            parts.put(part.id(), part);
        }
        return parts;
    }

    /**
     * Stored parts are preferred. A village without any gets one transient "legacy-fallback" part
     * from its record, and an unknown id gives nothing.
     */
    private Collection<VillagePart> partsFor(String villageId) {
        Map<String, VillagePart> fromData = data.villageParts().get(villageId);
        VillageRecord village = data.villages().get(villageId);
        if (fromData != null && !fromData.isEmpty()) {
            return fromData.values();
        }
        return village == null ? List.of() : List.of(VillagePart.fromVillage(village, "legacy-fallback"));
    }

    /**
     * The base is built from the center's chunk coordinates, and a numeric suffix from 2 upward is
     * added on collision. Example: center (100, -20) uses chunks 6 and -2, and a second part in
     * that chunk gets "-2".
     */
    private String uniquePartId(String villageId, int centerX, int centerZ) {
        String base = VillageMemorySettings.safeId(
            villageId + "-part-" + (centerX >> 4) + "-" + (centerZ >> 4),
            villageId + "-part"
        );
        String candidate = base;
        int suffix = 2;
        Map<String, VillagePart> parts = data.villageParts().getOrDefault(villageId, Map.of());
        while (parts.containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    /**
     * A name-based UUID makes the id deterministic for the same village and externalId. source
     * does not enter the id.
     */
    private String externalPartId(String villageId, String externalId, String source) {
        String stableInput = villageId + "|" + (externalId == null ? "" : externalId);
        return "external-" + java.util.UUID.nameUUIDFromBytes(stableInput.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The lower-cased world name and chunk coordinates form the base, with a suffix from 2 upward
     * when taken.
     */
    private String uniqueVillageId(String worldName, int centerX, int centerZ) {
        String base = VillageMemorySettings.safeId(
            "village-" + worldName.toLowerCase(Locale.ROOT) + "-" + (centerX >> 4) + "-" + (centerZ >> 4),
            "village"
        );
        String candidate = base;
        int suffix = 2;
        while (data.villages().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    /**
     * The amount is the shortage limited by tradeAmount and by 64, and at least 1. Example:
     * tradeAmount 16 with a shortage of 5 gives 5, and with a shortage of 100 gives 16. The paper
     * result carries the receipt keys that handleRepairTrade reads.
     */
    private MerchantRecipe repairRecipe(VillageRecord village, String group, int shortage) {
        int amount = Math.max(1, Math.min(
            plugin.settings().resources().tradeAmount(),
            Math.min(64, shortage)
        ));
        ItemStack result = new ItemStack(Material.PAPER);
        result.editMeta(meta -> {
            meta.displayName(Component.text(plugin.settings().resources().receiptName(), NamedTextColor.GREEN));
            meta.lore(List.of(Component.text("Village: " + village.name(), NamedTextColor.GRAY)));
        });
        result.editPersistentDataContainer(container -> {
            container.set(repairTradeKey, PersistentDataType.BOOLEAN, true);
            container.set(repairVillageKey, PersistentDataType.STRING, village.id());
            container.set(repairGroupKey, PersistentDataType.STRING, group);
            container.set(repairAmountKey, PersistentDataType.INTEGER, amount);
        });
        MerchantRecipe recipe = new MerchantRecipe(result, 0, 999_999, false, 0, 0.0F);
        recipe.addIngredient(new ItemStack(groupResolver.representative(group), amount));
        return recipe;
    }

    /**
     * One recipe per shortage in the order shortages() returns them, stopping at the per-villager
     * trade cap.
     */
    private List<MerchantRecipe> repairRecipes(VillageRecord village) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        for (Map.Entry<String, Integer> shortage : shortages(village.id()).entrySet()) {
            if (recipes.size() >= plugin.settings().resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(repairRecipe(village, shortage.getKey(), shortage.getValue()));
        }
        return recipes;
    }

    private boolean isRepairRecipe(MerchantRecipe recipe) {
        ItemStack result = recipe.getResult();
        Boolean marker = result.getPersistentDataContainer().get(repairTradeKey, PersistentDataType.BOOLEAN);
        return Boolean.TRUE.equals(marker);
    }

    /**
     * Clears every receipt-marked item from the inventory and tells viewers once if anything was
     * removed.
     */
    private void removeRepairReceipts(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        boolean changed = false;
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item == null) {
                continue;
            }
            if (Boolean.TRUE.equals(item.getPersistentDataContainer().get(
                repairTradeKey,
                PersistentDataType.BOOLEAN
            ))) {
                inventory.setItem(index, null);
                changed = true;
            }
        }
        if (changed) {
            inventory.getViewers().forEach(viewer -> viewer.sendMessage(
                Component.text("Village repair supplies delivered.", NamedTextColor.GREEN)
            ));
        }
    }

    /**
     * No credit while the player is within the recent-harm window for this village.
     * ContributionLimiter cuts the amount to what remains of the daily positive cap for this
     * action.
     */
    private void recordPositive(Player player, VillageRecord village, String action, int amount, String detail) {
        long now = System.currentTimeMillis();
        if (recentHarm(player, village, now)) {
            return;
        }
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        ContributionKey key = new ContributionKey(village.id(), player.getUniqueId(), action, day);
        ContributionRecord current = data.contributions().getOrDefault(
            key,
            new ContributionRecord(village.id(), player.getUniqueId(), player.getName(), action, day, 0, now)
        );
        int allowed = ContributionLimiter.allowedAmount(
            current.amount(),
            amount,
            plugin.settings().alignment().positiveDailyCapPerVillage()
        );
        if (allowed <= 0) {
            return;
        }
        ContributionRecord updated = data.contributions().getOrDefault(
            key,
            new ContributionRecord(village.id(), player.getUniqueId(), player.getName(), action, day, 0, now)
        ).withAddedAmount(allowed, player.getName(), now);
        data.contributions().put(key, updated);
        alignmentBridge.record(player, action, village, detail, true);
        dirty = true;
    }

    /**
     * The harm time is refreshed on every call, while the alignment report is sent at most once
     * per negativeCooldownMillis for each player, village and action.
     */
    private void recordHarm(Player player, VillageRecord village, String action, String detail) {
        long now = System.currentTimeMillis();
        recentHarm.put(harmKey(player.getUniqueId(), village.id()), now);
        String cooldownKey = harmKey(player.getUniqueId(), village.id()) + ":" + action;
        long latest = negativeCooldowns.getOrDefault(cooldownKey, 0L);
        if (now - latest >= plugin.settings().alignment().negativeCooldownMillis()) {
            alignmentBridge.record(player, action, village, detail, true);
            negativeCooldowns.put(cooldownKey, now);
        }
    }

    private boolean recentHarm(Player player, VillageRecord village, long nowMillis) {
        Long timestamp = recentHarm.get(harmKey(player.getUniqueId(), village.id()));
        return timestamp != null && nowMillis - timestamp <= plugin.settings().alignment().recentHarmWindowMillis();
    }

    private String harmKey(UUID playerId, String villageId) {
        return playerId + ":" + villageId;
    }

    /**
     * Action and detail are cut to 64 and 1000 characters, and a null becomes an empty string.
     */
    private void audit(String villageId, Player actor, String action, String detail) {
        data.audits().add(new VillageAuditRecord(
            UUID.randomUUID(),
            villageId,
            actor == null ? null : actor.getUniqueId(),
            actor == null ? "system" : actor.getName(),
            trim(action, 64),
            trim(detail, 1_000),
            System.currentTimeMillis()
        ));
        // Keep only the most recent audit entries.
        while (data.audits().size() > 10_000) {
            data.audits().removeFirst();
        }
    }

    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Inclusive block bounds, used to size splits and merges and to test whether two villages'
     * remembered blocks touch.
     */
    private record VillageBounds(
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {

        private VillageBounds include(BlockPos position) {
            return new VillageBounds(
                    Math.min(minX, position.x()),
                    Math.min(minY, position.y()),
                    Math.min(minZ, position.z()),
                    Math.max(maxX, position.x()),
                    Math.max(maxY, position.y()),
                    Math.max(maxZ, position.z()));
        }

        /**
         * Overlap test with the gap applied on all three axes, so boxes can touch within the gap.
         */
        private boolean touches(VillageBounds other, int gap) {
            return minX <= other.maxX + gap
                    && maxX + gap >= other.minX
                    && minY <= other.maxY + gap
                    && maxY + gap >= other.minY
                    && minZ <= other.maxZ + gap
                    && maxZ + gap >= other.minZ;
        }

        /**
         * Farthest corner distance from the center, rounded up. Example: corners 3 and 4 blocks
         * away on each axis give sqrt(25) = 5.
         */
        private int horizontalRadiusFrom(int centerX, int centerZ) {
            int maxDistanceSquared = 0;
            for (int x : List.of(minX, maxX)) {
                for (int z : List.of(minZ, maxZ)) {
                    int dx = x - centerX;
                    int dz = z - centerZ;
                    maxDistanceSquared = Math.max(maxDistanceSquared, dx * dx + dz * dz);
                }
            }
            return (int) Math.ceil(Math.sqrt(maxDistanceSquared));
        }

        /**
         * The larger of the distances from the center to the bottom and to the top.
         */
        private int verticalRadiusFrom(int centerY) {
            return Math.max(Math.abs(minY - centerY), Math.abs(maxY - centerY));
        }
    }

    /**
     * Keeps coordinate sums rather than a mean, so each add is constant time and the mean is sum
     * divided by villagers.
     */
    private static final class ClusterAccumulator {
        private final String worldName;
        private double x;
        private double y;
        private double z;
        private int villagers;
        private final List<UUID> villagerIds = new ArrayList<>();
        private final Map<String, Integer> originVillageCounts = new LinkedHashMap<>();

        private ClusterAccumulator(String worldName, Location initialLocation, UUID villagerId,
                Optional<String> originVillageId) {
            this.worldName = worldName;
            this.x = initialLocation.getX();
            this.y = initialLocation.getY();
            this.z = initialLocation.getZ();
            this.villagers = 1;
            this.villagerIds.add(villagerId);
            originVillageId.ifPresent(origin -> originVillageCounts.merge(origin, 1, Integer::sum));
        }

        private String worldName() {
            return worldName;
        }

        /**
         * Measures from the current mean and rounds each axis before squaring.
         */
        private long distanceSquared(Location location) {
            long dx = Math.round(location.getX() - x / villagers);
            long dy = Math.round(location.getY() - y / villagers);
            long dz = Math.round(location.getZ() - z / villagers);
            return dx * dx + dy * dy + dz * dz;
        }

        private void add(Location location, UUID villagerId, Optional<String> originVillageId, int villagerCount) {
            x += location.getX();
            y += location.getY();
            z += location.getZ();
            villagers += villagerCount;
            villagerIds.add(villagerId);
            originVillageId.ifPresent(origin -> originVillageCounts.merge(origin, villagerCount, Integer::sum));
        }

        /**
         * The center is the rounded mean of all added anchor averages, and the lists are copied so
         * the Cluster cannot change afterwards.
         */
        private Cluster cluster() {
            return new Cluster(
                worldName,
                (int) Math.round(x / villagers),
                (int) Math.round(y / villagers),
                (int) Math.round(z / villagers),
                villagers,
                List.copyOf(villagerIds),
                Map.copyOf(originVillageCounts)
            );
        }
    }
}
