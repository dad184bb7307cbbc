package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.NamespacedKey;

public final class VillageMemoryService implements VillageMemoryApi {
    private static final String ACTION_REPAIR = "VILLAGE_REPAIR";
    private static final String ACTION_SUPPLY = "VILLAGE_SUPPLY";
    private static final String ACTION_DAMAGE = "VILLAGE_DAMAGE";
    private static final String ACTION_THEFT = "VILLAGE_THEFT";
    private static final int CONNECTED_FOOTPRINT_GAP_BLOCKS = 1;
    private static final int MERGED_RADIUS_PADDING_BLOCKS = 8;
    private static final int MAX_REPAIR_WORKER_SCAN_PARTS = 8;
    private static final long QUICK_RESCAN_DELAY_TICKS = 20L;
    private static final long QUICK_RESCAN_COOLDOWN_MILLIS = 5_000L;
    private static final long GROWTH_BLOCKING_DAMAGE_SUMMARY_CACHE_MILLIS = 5_000L;

    private final VillageMemoryPlugin plugin;
    private VillageMemoryStorage storage;
    private VillageMemoryData data = new VillageMemoryData();
    private MaterialGroupResolver groupResolver;
    private final AlignmentBridge alignmentBridge;
    private final StormQuestsBridge stormQuestsBridge;

    private final NamespacedKey repairTradeKey;
    private final NamespacedKey repairVillageKey;
    private final NamespacedKey repairGroupKey;
    private final NamespacedKey repairAmountKey;
    private final NamespacedKey repairWorkerVillageKey;
    private final NamespacedKey originVillageKey;
    private final Map<String, Long> recentHarm = new HashMap<>();
    private final Map<String, Long> negativeCooldowns = new HashMap<>();
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker repairMovementProgress = new VillagerMovementProgressTracker();
    private final Map<String, Integer> repairCursors = new HashMap<>();
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, HostileEvidence> targetDangerEvidence = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> repairWorkerRosters = new HashMap<>();
    private final Map<String, Long> repairProgressMillis = new HashMap<>();
    private final Map<String, Long> repairStallWarnings = new HashMap<>();
    private final Map<String, Long> repairAutoRecoveryMillis = new HashMap<>();
    private final Map<GrowthBlockingDamageSummaryKey, GrowthBlockingDamageSummaryCache> growthBlockingDamageSummaryCache = new HashMap<>();
    private final dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager chunkTicketManager;
    private long nextQuickRescanMillis;
    private boolean quickRescanScheduled;
    private long expiredSupportCleanupCount;
    private boolean dirty;
    private Set<String> managedWorldNames = ManagedWorldRegistry.fallbackWorldNames();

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
     * each village.
     */
    private record GrowthBlockingDamageSummaryKey(String villageId, int limit) {
    }

    private record GrowthBlockingDamageSummaryCache(Map<String, Integer> summary, long createdMillis) {
    }

    /**
     * partIndex walks the parts list, and the job is complete once it passes the last part. The
     * part-prefixed collections hold progress for the current part, while the others accumulate
     * across the whole job.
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
        private final boolean replaceExisting;
        private int partIndex;
        private int x;
        private int y;
        private int z;
        private int minY;
        private int maxY;
        private int scannedBlocks;
        private int selectedBlocks;
        private int committedParts;
        private boolean initializedPart;

        private IncrementalSnapshotJob(String villageId, List<VillagePart> parts, boolean replaceExisting) {
            this.villageId = villageId;
            this.parts = parts;
            this.replaceExisting = replaceExisting;
        }

        private boolean completed() {
            return partIndex >= parts.size();
        }

        /**
         * Returns null once the job has completed.
         */
        private VillagePart activePart() {
            return completed() ? null : parts.get(partIndex);
        }
    }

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
     * The material resolver is rebuilt from the current resource settings together with the new
     * storage.
     */
    public void updateStorage(final VillageMemoryStorage newStorage) {
        this.storage = newStorage;
        this.groupResolver = new MaterialGroupResolver(plugin.settings().resources());
    }

    /**
     * Every transient map refers to the previously loaded data, so all of them are cleared after
     * the reload. dirty is reset before the pruning steps, so only changes made by those steps
     * mark the data for saving.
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
        // Chunk tickets held for the old state are released so none stay pinned after a reload.
        chunkTicketManager.releaseAll();
        expiredSupportCleanupCount = 0;
        dirty = false;
        pruneManagedWorldVillages("load");
        ensureVillageParts();
        pruneLowValueRememberedTerrain();
    }

    /**
     * The steps run in a fixed order, and saveIfDirty comes last so one save covers every change
     * made here.
     */
    public void runStartupMaintenance() {
        refreshManagedWorldRegistry();
        pruneManagedWorldVillages("startup");
        cleanupOrphanedTemporarySupports();
        migrateOversizedVillageParts();
        mergeOverlappingVillages();
        // Auto-resnapshot runs only when enabled in the snapshot settings.
        if (plugin.settings().snapshot().autoResnapshotCappedVillages()) {
            autoResnapshotCappedVillages();
        }
        saveIfDirty();
    }

    /**
     * Status and an audit entry are recorded per village. The total is logged and dirty is set
     * only when something was removed.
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
     * When parts are disabled, all part data is dropped and the method returns early.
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
                // A village without parts gets one core part covering the whole village. It is
                // tagged "legacy-village" if it was snapshotted before and "detected" otherwise.
                parts.put(village.id() + "-core", VillagePart.fromVillage(
                        village,
                        village.lastSnapshotMillis() > 0L ? "legacy-village" : "detected"));
                changed = true;
            }
        }
        // Part maps whose village no longer exists are removed. Any change bumps the topology
        // revision.
        changed |= data.villageParts().keySet().removeIf(villageId -> !data.villages().containsKey(villageId));
        if (changed) {
            data.bumpTopologyRevision(System.currentTimeMillis());
            dirty = true;
        }
    }

    private void migrateOversizedVillageParts() {
        if (!plugin.settings().detection().parts().enabled()) {
            return;
        }
        // A village is migrated when its radius exceeds the part limit or its snapshot hit a cap.
        final List<String> oversized = data.villages().values().stream()
                .filter(village -> village.radius() > plugin.settings().detection().parts().maxPartRadiusBlocks()
                        || snapshotCapped(village.id()))
                .map(VillageRecord::id)
                .toList();
        if (oversized.isEmpty()) {
            return;
        }
        // Migration rewrites village, block and support data. Without a backup it stops before
        // changing anything.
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
     * Returns the number of parts created, or 0 when the village no longer exists.
     */
    private int splitVillageIntoParts(final String villageId) {
        final VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return 0;
        }
        final Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().getOrDefault(villageId, Map.of());
        // A village with no remembered blocks still gets one core part and counts as one migrated
        // part.
        if (remembered.isEmpty()) {
            data.parts(villageId).put(villageId + "-core", VillagePart.fromVillage(village, "migration-empty"));
            return 1;
        }
        // Tiles are at least 8 blocks wide. floorDiv keeps negative coordinates in the right tile:
        // with tile size 32, x -1 lands in tile -1, not tile 0.
        final int tileSize = Math.max(8, plugin.settings().detection().parts().maxPartRadiusBlocks());
        final Map<String, VillageBounds> tiles = new LinkedHashMap<>();
        for (final BlockPos position : remembered.keySet()) {
            final int tileX = Math.floorDiv(position.x(), tileSize);
            final int tileZ = Math.floorDiv(position.z(), tileSize);
            final String key = tileX + ":" + tileZ;
            final VillageBounds bounds = tiles.get(key);
            // The first block of a tile starts a one-block box, and later blocks widen it.
            tiles.put(key, bounds == null
                    ? new VillageBounds(position.x(), position.y(), position.z(), position.x(), position.y(), position.z())
                    : bounds.include(position));
        }
        final Map<String, VillagePart> parts = new LinkedHashMap<>();
        int index = 1;
        for (final VillageBounds bounds : tiles.values()) {
            final int centerX = Math.round((bounds.minX() + bounds.maxX()) / 2.0F);
            final int centerY = Math.round((bounds.minY() + bounds.maxY()) / 2.0F);
            final int centerZ = Math.round((bounds.minZ() + bounds.maxZ()) / 2.0F);
            // A part radius is the tile's horizontal extent plus 4, raised to villageRadiusBlocks
            // and capped at maxPartRadiusBlocks. Example: extent 20 gives 24, raised to 32 by a
            // village radius of 32, then left at 32 under a cap of 48.
            final int radius = Math.min(
                    plugin.settings().detection().parts().maxPartRadiusBlocks(),
                    Math.max(plugin.settings().detection().villageRadiusBlocks(), bounds.horizontalRadiusFrom(centerX, centerZ) + 4));
            // The vertical radius is at least 4 and at most verticalRadiusBlocks.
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
        applyMigratedPartComponents(village, parts, remembered);
        return parts.size();
    }

    private void applyMigratedPartComponents(
            final VillageRecord village,
            final Map<String, VillagePart> parts,
            final Map<BlockPos, RememberedBlock> remembered
    ) {
        final List<List<VillagePart>> components = linkedPartComponents(parts.values());
        // No components means no split is possible, so all parts stay on the original village.
        if (components.isEmpty()) {
            data.villageParts().put(village.id(), parts);
            data.villages().put(village.id(), villageFromParts(village, parts.values()));
            audit(village.id(), null, "part_migration", "Created " + parts.size() + " precise village part(s).");
            return;
        }
        // The sort key is the smallest squared horizontal distance from any part centre in the
        // component to the old village centre.
        components.sort(java.util.Comparator.comparingLong(candidateComponent ->
                componentDistanceSquared(candidateComponent, village.centerX(), village.centerZ())));
        final Map<BlockPos, RememberedBlock> originalBlocks = new LinkedHashMap<>();
        final Map<String, Map<BlockPos, RememberedBlock>> splitBlocks = new LinkedHashMap<>();
        final List<VillageRecord> splitVillages = new ArrayList<>();
        // Component 0 keeps the original village id, because the sort above puts it nearest the
        // old centre. Every later component becomes its own village. splitVillages.get(i - 1)
        // therefore lines up with components.get(i).
        final List<List<VillagePart>> splitComponents = components.subList(1, components.size());
        for (int index = 0; index < splitComponents.size(); index++) {
            final List<VillagePart> component = splitComponents.get(index);
            final int[] center = componentCenter(component);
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
            // Split villages are numbered after all existing villages and earlier splits in this
            // pass. With 5 villages, the second split is named "Village 7". The radius given here
            // is only a starting value for villageFromParts, which recomputes the centre.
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
            // Each block goes to the component whose nearest part centre is closest. Ties and
            // index 0 keep the block in the original village.
            final int componentIndex = nearestComponentIndex(components, block.position());
            if (componentIndex <= 0) {
                originalBlocks.put(block.position(), block);
                continue;
            }
            final String splitVillageId = splitVillages.get(componentIndex - 1).id();
            // The block is rebuilt rather than moved, because RememberedBlock carries its own
            // village id. Copying it unchanged would leave the old id inside the split village's
            // map.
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
        // This replaces the original map, so the original village keeps only the blocks nearest
        // its own component.
        data.rememberedBlocks().put(village.id(), originalBlocks);
        for (final VillageRecord split : splitVillages) {
            data.villages().put(split.id(), split);
            data.rememberedBlocks().put(split.id(), new LinkedHashMap<>(splitBlocks.getOrDefault(split.id(), Map.of())));
            initializeStockpile(split.id());
            stormQuestsBridge.upsertVillageQuest(split);
            audit(split.id(), null, "part_split", "Split from oversized village " + village.id() + ".");
        }
        // Temporary supports use the same nearest-component rule as blocks, so a support stays
        // with the village that now owns the surrounding terrain.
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
     * Breadth-first grouping of parts whose centres lie within maxLinkDistanceBlocks horizontally.
     * Linking is transitive, so A and C share a component when both link to B, even if A and C are
     * far apart. An empty input gives an empty list.
     */
    private List<List<VillagePart>> linkedPartComponents(final Collection<VillagePart> parts) {
        final List<VillagePart> remaining = new ArrayList<>(parts);
        final List<List<VillagePart>> components = new ArrayList<>();
        // The cast happens before the multiply, so squaring a large setting cannot overflow int.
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
                remaining.removeAll(linked);
                queue.addAll(linked);
            }
            components.add(component);
        }
        return components;
    }

    /**
     * Returns Long.MAX_VALUE for an empty component, so an empty component is never picked as
     * nearest.
     */
    private long componentDistanceSquared(final List<VillagePart> component, final int x, final int z) {
        return component.stream()
                .mapToLong(part -> part.horizontalDistanceSquared(x, z))
                .min()
                .orElse(Long.MAX_VALUE);
    }

    /**
     * Averages the part centres. Dividing by at least 1 avoids division by zero on an empty
     * component. Example: centres at x 10 and 15 give 12.5, which rounds to 13.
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
     * Strict less-than keeps the earlier index on ties, and an empty list returns 0. Both cases
     * fall to the original village.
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
     * The new centre is the midpoint of the box covering every part's cylinder. The radius comes
     * from current, clamped to at most maxPartRadiusBlocks and at least 8, not from that box. The
     * vertical radius is clamped to at most verticalRadiusBlocks and at least 4. The result keeps
     * the earliest discovery time and the latest snapshot time. An empty part list returns current
     * unchanged.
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
        // Float midpoint with Math.round, which rounds halves upward. minX -10 and maxX 5 give
        // -2.5, which becomes -2.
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
     * Managed-world villages are skipped. Villages are picked when capped or holding stale
     * remembered blocks, and nothing runs without a backup.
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
            // Status and audit are recorded only when the snapshot call reports success.
            if (snapshot(village.id())) {
                final String detail = "Auto-resnapshotted capped or stale village after backup " + backupFile.getName() + ".";
                snapshotStatus.put(village.id(), detail);
                audit(village.id(), null, "auto_resnapshot", detail);
            }
        }
    }
}
