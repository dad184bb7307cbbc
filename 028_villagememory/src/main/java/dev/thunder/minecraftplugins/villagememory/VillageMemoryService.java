/*
 * Keeps the in-memory village memory model (villages, their parts, remembered blocks and temporary
 * supports) together with transient repair, snapshot and cooldown state that is never read back
 * from storage. load() replaces the model from storage, wipes every transient map and then repairs
 * part records and prunes terrain targets. runStartupMaintenance() is meant to run after that: it
 * reshapes oversized villages into tile-sized parts, splitting far-apart groups into new villages,
 * merges overlaps, optionally resnapshots, and ends with saveIfDirty(). The dirty flag is shared
 * by all these steps, so any step that changes the model sets it and one save covers the whole
 * pass.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;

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

    private final VillageMemoryPlugin plugin;
    private VillageMemoryStorage storage;
    /**
     * Starts as an empty model so the service can be queried before load(); load() replaces this
     * instance as a whole rather than merging into it.
     */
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
    private final Map<String, Integer> repairCursors = new HashMap<>();
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    /**
     * Snapshot jobs wait in FIFO order here; activeSnapshotJob holds the one in progress, and
     * load() clears both so no job refers to villages from the previous data.
     */
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> repairWorkerRosters = new HashMap<>();
    private final Map<String, Long> repairProgressMillis = new HashMap<>();
    private final Map<String, Long> repairStallWarnings = new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    /**
     * Reset to zero on every load(), so it counts only cleanups since the last load.
     */
    private long expiredSupportCleanupCount;
    /**
     * Set by any step that changes the persisted model; load() resets it to false before its own
     * repair steps so their changes are still recorded.
     */
    private boolean dirty;

    /**
     * Immutable state of one villager's repair assignment, keyed by villager UUID in repairJobs; a
     * change means putting a new record in its place.
     */
    private record RepairJob(String villageId, BlockPos target, BlockPos lastKnownPosition, long assignedMillis,
                             long lastPathAttemptMillis, int pathFailures, ScaffoldRoutePhase routePhase) {}
    private record HandoffKey(UUID villagerId, BlockPos target) {}

    /**
     * Resumable scan state for one village snapshot, walking its parts in list order; partIndex,
     * the x/y/z cursor and the Y range carry the position between runs, and the chunk sets and
     * candidate list collect results across them.
     */
    private static final class IncrementalSnapshotJob {
        private final String villageId;
        private final List<VillagePart> parts;
        private final List<SnapshotCandidate> candidates = new ArrayList<>();
        private final Set<ChunkKey> scannedChunks = new HashSet<>();
        private final Set<ChunkKey> skippedChunks = new HashSet<>();
        private int partIndex;
        private int x;
        private int y;
        private int z;
        private int minY;
        private int maxY;
        private int scannedBlocks;
        private boolean initializedPart;

        private IncrementalSnapshotJob(String villageId, List<VillagePart> parts) {
            this.villageId = villageId; this.parts = parts;
        }
        /**
         * A job over an empty part list counts as completed at once, and activePart() then returns
         * null, so callers must check for null before using the part.
         */
        private boolean completed() { return partIndex >= parts.size(); }
        private VillagePart activePart() { return completed() ? null : parts.get(partIndex); }
    }

    /**
     * The NamespacedKeys are built once from the plugin and fixed names, so tags written under
     * them keep matching for the life of the plugin.
     */
    public VillageMemoryService(VillageMemoryPlugin plugin, VillageMemoryStorage storage) {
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
        this.chunkTicketManager = new PluginChunkTicketManager(plugin);
    }

    /**
     * Swaps the storage backend and rebuilds the group resolver from the current resource
     * settings, but keeps the loaded data; call load() to read from the new storage.
     */
    public void updateStorage(VillageMemoryStorage newStorage) {
        this.storage = newStorage;
        this.groupResolver = new MaterialGroupResolver(plugin.settings().resources());
    }

    /**
     * Any state keyed by village id, block position or villager must be dropped once the model is
     * replaced, otherwise stale jobs, cooldowns or chunk tickets would point at villages that may
     * no longer exist.
     */
    public void load() {
        this.data = storage.load();
        repairFocusLocks.clear();
        repairJobs.clear();
        repairCursors.clear();
        snapshotStatus.clear();
        snapshotJobStatuses.clear();
        snapshotQueue.clear();
        activeSnapshotJob = null;
        recentSupportRemovals.clear();
        workerDangerCooldowns.clear();
        targetDangerCooldowns.clear();
        targetRouteBlockedCooldowns.clear();
        workerHandoffCooldowns.clear();
        targetBlockerStatuses.clear();
        blockedPathRepairTargets.clear();
        scaffoldRouteFailures.clear();
        rejectedScaffoldColumns.clear();
        repairWorkerRosters.clear();
        repairProgressMillis.clear();
        repairStallWarnings.clear();
        // Chunk tickets are released here as well, because the repair jobs that held them were
        // just cleared.
        chunkTicketManager.releaseAll();
        expiredSupportCleanupCount = 0L;
        dirty = false;
        // Parts are ensured before pruning, and both run after dirty is reset, so any fix they
        // make is saved by the next saveIfDirty().
        ensureVillageParts();
        pruneLowValueRememberedTerrain();
    }

    /**
     * Migration runs before merging so overlap checks see the reshaped villages, and a single
     * saveIfDirty() at the end persists whatever any step changed.
     */
    public void runStartupMaintenance() {
        cleanupOrphanedTemporarySupports();
        migrateOversizedVillageParts();
        mergeOverlappingVillages();
        if (plugin.settings().snapshot().autoResnapshotCappedVillages()) autoResnapshotCappedVillages();
        saveIfDirty();
    }

    /**
     * Only villages with a non-empty remembered map are pruned; each one that loses targets gets a
     * status line and an audit entry, while the log line and the dirty flag depend on the total
     * being above zero.
     */
    private void pruneLowValueRememberedTerrain() {
        int totalRemoved = 0;
        for (VillageRecord village : data.villages().values()) {
            Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().get(village.id());
            if (remembered == null || remembered.isEmpty()) continue;
            int removed = RememberedBlockPruner.pruneLowValueTerrain(remembered);
            if (removed <= 0) continue;
            totalRemoved += removed;
            String detail = "Pruned " + removed + " low-value terrain repair target(s) from remembered village data.";
            snapshotStatus.put(village.id(), detail);
            audit(village.id(), null, "snapshot_prune", detail);
        }
        if (totalRemoved > 0) {
            dirty = true;
            plugin.getLogger().info("Pruned " + totalRemoved + " low-value terrain repair target(s) from VillageMemory data.");
        }
    }

    private void ensureVillageParts() {
        // With parts disabled every stored part is cleared and the method returns without bumping
        // the topology revision or marking the data dirty.
        if (!plugin.settings().detection().parts().enabled()) { data.villageParts().clear(); return; }
        boolean changed = false;
        for (VillageRecord village : data.villages().values()) {
            Map<String, VillagePart> parts = data.parts(village.id());
            if (parts.isEmpty()) {
                // A village with no parts gets one core part copied from its own record, tagged
                // "legacy-village" when it has been snapshotted before (lastSnapshotMillis above
                // zero) and "detected" otherwise.
                parts.put(village.id() + "-core", VillagePart.fromVillage(village, village.lastSnapshotMillis() > 0L ? "legacy-village" : "detected"));
                changed = true;
            }
        }
        // Drop part entries whose village no longer exists.
        changed |= data.villageParts().keySet().removeIf(villageId -> !data.villages().containsKey(villageId));
        // The topology revision and the dirty flag are touched only when a part was added or an
        // orphaned entry removed.
        if (changed) { data.bumpTopologyRevision(System.currentTimeMillis()); dirty = true; }
    }

    private void migrateOversizedVillageParts() {
        if (!plugin.settings().detection().parts().enabled()) return;
        // A village qualifies when its radius is larger than the configured part radius or when
        // its snapshot was capped.
        List<String> oversized = data.villages().values().stream()
                .filter(village -> village.radius() > plugin.settings().detection().parts().maxPartRadiusBlocks()
                        || snapshotCapped(village.id()))
                .map(VillageRecord::id).toList();
        if (oversized.isEmpty()) return;
        // Migration rewrites village records, so it never starts unless a backup file was created
        // first; a null result aborts the whole pass.
        File backupFile = backup();
        if (backupFile == null) {
            plugin.getLogger().severe("Skipped VillageMemory part migration because backup creation failed.");
            return;
        }
        int migrated = 0;
        // The count is the number of parts created, not the number of villages, and any village
        // that still exists adds at least one.
        for (String villageId : oversized) migrated += splitVillageIntoParts(villageId);
        if (migrated > 0) {
            data.bumpTopologyRevision(System.currentTimeMillis());
            plugin.getLogger().info("Migrated " + migrated + " VillageMemory part(s) after backup " + backupFile.getName() + ".");
            dirty = true;
        }
    }

    private int splitVillageIntoParts(String villageId) {
        VillageRecord village = data.villages().get(villageId);
        if (village == null) return 0;
        Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().getOrDefault(villageId, Map.of());
        // With nothing remembered there is nothing to tile, so the village keeps its record and
        // gets a single core part tagged "migration-empty".
        if (remembered.isEmpty()) {
            data.parts(villageId).put(villageId + "-core", VillagePart.fromVillage(village, "migration-empty"));
            return 1;
        }
        // Group remembered blocks into square tiles and derive one part per tile.
        int tileSize = Math.max(8, plugin.settings().detection().parts().maxPartRadiusBlocks());
        Map<String, VillageBounds> tiles = new LinkedHashMap<>();
        for (BlockPos position : remembered.keySet()) {
            int tileX = Math.floorDiv(position.x(), tileSize);
            int tileZ = Math.floorDiv(position.z(), tileSize);
            String key = tileX + ":" + tileZ;
            VillageBounds bounds = tiles.get(key);
            // Each tile's bounds start as the single block first seen in it and grow to cover
            // every later block in that tile.
            tiles.put(key, bounds == null
                    ? new VillageBounds(position.x(), position.y(), position.z(), position.x(), position.y(), position.z())
                    : bounds.include(position));
        }
        Map<String, VillagePart> parts = new LinkedHashMap<>();
        int index = 1;
        for (VillageBounds bounds : tiles.values()) {
            int centerX = Math.round((bounds.minX() + bounds.maxX()) / 2.0F);
            int centerY = Math.round((bounds.minY() + bounds.maxY()) / 2.0F);
            int centerZ = Math.round((bounds.minZ() + bounds.maxZ()) / 2.0F);
            // The part radius is the tile's horizontal spread plus 4, raised to at least the
            // village radius and capped at the part radius; e.g. spread 20, village radius 32,
            // part cap 48 gives min(48, max(32, 24)) = 32.
            int radius = Math.min(plugin.settings().detection().parts().maxPartRadiusBlocks(),
                    Math.max(plugin.settings().detection().villageRadiusBlocks(), bounds.horizontalRadiusFrom(centerX, centerZ) + 4));
            // Vertical radius is the tile's vertical spread plus 4, at least 4 and at most the
            // configured vertical radius.
            int verticalRadius = Math.min(plugin.settings().detection().verticalRadiusBlocks(), Math.max(4, bounds.verticalRadiusFrom(centerY) + 4));
            VillagePart part = new VillagePart(villageId + "-part-" + index++, villageId, village.worldName(),
                    centerX, centerY, centerZ, radius, verticalRadius, village.discoveredMillis(), village.lastSnapshotMillis(), "migration");
            parts.put(part.id(), part);
        }
        applyMigratedPartComponents(village, parts, remembered);
        return parts.size();
    }

    private void applyMigratedPartComponents(VillageRecord village, Map<String, VillagePart> parts,
                                             Map<BlockPos, RememberedBlock> remembered) {
        // Parts whose centers chain together within the link distance form one component; each
        // component beyond the first becomes its own village.
        List<List<VillagePart>> components = linkedPartComponents(parts.values());
        if (components.isEmpty()) {
            data.villageParts().put(village.id(), parts);
            data.villages().put(village.id(), villageFromParts(village, parts.values()));
            audit(village.id(), null, "part_migration", "Created " + parts.size() + " precise village part(s).");
            return;
        }
        // The component closest to the original center stays with the original village; the rest become new villages.
        components.sort(Comparator.comparingLong(component -> componentDistanceSquared(component, village.centerX(), village.centerZ())));
        Map<BlockPos, RememberedBlock> originalBlocks = new LinkedHashMap<>();
        Map<String, Map<BlockPos, RememberedBlock>> splitBlocks = new LinkedHashMap<>();
        List<VillageRecord> splitVillages = new ArrayList<>();
        // splitComponents keeps the sorted order, so component k (k ≥ 1) maps to
        // splitVillages.get(k - 1); the later lookups for blocks and supports depend on this
        // offset.
        List<List<VillagePart>> splitComponents = components.subList(1, components.size());
        for (int index = 0; index < splitComponents.size(); index++) {
            List<VillagePart> component = splitComponents.get(index);
            int[] center = componentCenter(component);
            String newVillageId = uniqueVillageId(village.worldName(), center[0], center[2]);
            Map<String, VillagePart> movedParts = new LinkedHashMap<>();
            int partIndex = 1;
            for (VillagePart part : component) {
                VillagePart moved = new VillagePart(newVillageId + "-part-" + partIndex++, newVillageId, part.worldName(),
                        part.centerX(), part.centerY(), part.centerZ(), part.radius(), part.verticalRadius(),
                        part.discoveredMillis(), part.lastSnapshotMillis(), "migration-split");
                movedParts.put(moved.id(), moved);
            }
            // The new name counts existing villages plus splits made so far, so two splits in one
            // pass get different numbers even though data.villages() has not grown yet.
            VillageRecord split = new VillageRecord(newVillageId, "Village " + (data.villages().size() + splitVillages.size() + 1),
                    village.worldName(), center[0], center[1], center[2],
                    plugin.settings().detection().parts().maxPartRadiusBlocks(), village.verticalRadius(), village.paused(),
                    village.discoveredMillis(), village.lastSnapshotMillis());
            splitVillages.add(villageFromParts(split, movedParts.values()));
            data.villageParts().put(newVillageId, movedParts);
            splitBlocks.put(newVillageId, new LinkedHashMap<>());
        }
        for (RememberedBlock block : remembered.values()) {
            // Each block goes to the component holding the nearest part center; index 0, including
            // ties, leaves it with the original village, and others are rebuilt under the split
            // village's id.
            int componentIndex = nearestComponentIndex(components, block.position());
            if (componentIndex <= 0) {
                originalBlocks.put(block.position(), block);
                continue;
            }
            String splitVillageId = splitVillages.get(componentIndex - 1).id();
            splitBlocks.get(splitVillageId).put(block.position(), new RememberedBlock(splitVillageId, block.position(),
                    block.materialKey(), block.blockData(), block.materialGroup(), block.learnedMillis()));
        }
        Map<String, VillagePart> originalParts = new LinkedHashMap<>();
        components.getFirst().forEach(part -> originalParts.put(part.id(), part));
        data.villageParts().put(village.id(), originalParts);
        data.villages().put(village.id(), villageFromParts(village, originalParts.values()));
        data.rememberedBlocks().put(village.id(), originalBlocks);
        for (VillageRecord split : splitVillages) {
            data.villages().put(split.id(), split);
            data.rememberedBlocks().put(split.id(), new LinkedHashMap<>(splitBlocks.getOrDefault(split.id(), Map.of())));
            initializeStockpile(split.id());
            stormQuestsBridge.upsertVillageQuest(split);
            audit(split.id(), null, "part_split", "Split from oversized village " + village.id() + ".");
        }
        // Temporary supports owned by the original village are re-tagged with the same
        // nearest-component rule, so each support stays with the village that now holds its area.
        data.temporarySupports().replaceAll((position, support) -> {
            if (!support.villageId().equals(village.id())) return support;
            int componentIndex = nearestComponentIndex(components, position);
            if (componentIndex <= 0) return support;
            return new TemporarySupport(splitVillages.get(componentIndex - 1).id(), position,
                    support.materialKey(), support.placedMillis());
        });
        audit(village.id(), null, "part_migration", "Created " + originalParts.size()
                + " precise village part(s) and split " + splitVillages.size() + " distant section(s).");
    }

    /**
     * Grows each component breadth-first: any remaining part within the link distance of a part
     * already in it joins, so A and C share a component when both link to B even if A and C are
     * farther apart.
     */
    private List<List<VillagePart>> linkedPartComponents(Collection<VillagePart> parts) {
        List<VillagePart> remaining = new ArrayList<>(parts);
        List<List<VillagePart>> components = new ArrayList<>();
        // The limit is squared to compare with squared distances without a square root; the long
        // cast keeps the product from overflowing int.
        long threshold = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                * plugin.settings().detection().parts().maxLinkDistanceBlocks();
        while (!remaining.isEmpty()) {
            List<VillagePart> component = new ArrayList<>();
            Deque<VillagePart> queue = new ArrayDeque<>();
            queue.add(remaining.removeFirst());
            while (!queue.isEmpty()) {
                VillagePart current = queue.removeFirst();
                component.add(current);
                List<VillagePart> linked = remaining.stream()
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
     * Uses the closest part center rather than the average; an empty component yields
     * Long.MAX_VALUE so it never wins a nearest-component comparison.
     */
    private long componentDistanceSquared(List<VillagePart> component, int x, int z) {
        return component.stream().mapToLong(part -> part.horizontalDistanceSquared(x, z)).min().orElse(Long.MAX_VALUE);
    }

    /**
     * Averages part centers on each axis with float rounding, e.g. x centers 10 and 21 give 31 / 2
     * = 15.5, rounded to 16; the size floor of 1 avoids dividing by zero for an empty list.
     */
    private int[] componentCenter(List<VillagePart> component) {
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (VillagePart part : component) { x += part.centerX(); y += part.centerY(); z += part.centerZ(); }
        int size = Math.max(1, component.size());
        return new int[] { Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size) };
    }

    /**
     * Only a strictly smaller distance replaces the best, so ties keep the earlier index and
     * favour component 0, the original village.
     */
    private int nearestComponentIndex(List<List<VillagePart>> components, BlockPos position) {
        long bestDistance = Long.MAX_VALUE;
        int bestIndex = 0;
        for (int index = 0; index < components.size(); index++) {
            long distance = componentDistanceSquared(components.get(index), position.x(), position.z());
            if (distance < bestDistance) { bestDistance = distance; bestIndex = index; }
        }
        return bestIndex;
    }

    /**
     * Returns the record unchanged when there are no parts; otherwise the center becomes the
     * middle of the box covering every part's horizontal and vertical reach, discovery takes the
     * earliest time and the snapshot time the latest.
     */
    private VillageRecord villageFromParts(VillageRecord current, Collection<VillagePart> parts) {
        if (parts.isEmpty()) return current;
        int minX = Integer.MAX_VALUE; int minY = Integer.MAX_VALUE; int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE; int maxY = Integer.MIN_VALUE; int maxZ = Integer.MIN_VALUE;
        long discovered = current.discoveredMillis(); long snapshot = current.lastSnapshotMillis();
        for (VillagePart part : parts) {
            minX = Math.min(minX, part.centerX() - part.radius()); minY = Math.min(minY, part.centerY() - part.verticalRadius()); minZ = Math.min(minZ, part.centerZ() - part.radius());
            maxX = Math.max(maxX, part.centerX() + part.radius()); maxY = Math.max(maxY, part.centerY() + part.verticalRadius()); maxZ = Math.max(maxZ, part.centerZ() + part.radius());
            discovered = Math.min(discovered, part.discoveredMillis()); snapshot = Math.max(snapshot, part.lastSnapshotMillis());
        }
        // Math.round rounds halves up, so minX -40 and maxX 23 give -8.5, which becomes -8, not
        // -9.
        int centerX = Math.round((minX + maxX) / 2.0F);
        int centerY = Math.round((minY + maxY) / 2.0F);
        int centerZ = Math.round((minZ + maxZ) / 2.0F);
        // The radii come from the current record clamped into range, not from the parts' box; e.g.
        // radius 100 with a part cap of 48 becomes 48, and radius 3 becomes 8.
        return new VillageRecord(current.id(), current.name(), current.worldName(), centerX, centerY, centerZ,
                Math.min(plugin.settings().detection().parts().maxPartRadiusBlocks(), Math.max(8, current.radius())),
                Math.min(plugin.settings().detection().verticalRadiusBlocks(), Math.max(4, current.verticalRadius())),
                current.paused(), discovered, snapshot);
    }

    /**
     * Selects villages whose snapshot was capped or whose remembered data holds any block that is
     * no longer restorable, and resnapshots them only after a backup exists.
     */
    private void autoResnapshotCappedVillages() {
        List<VillageRecord> capped = data.villages().values().stream()
                .filter(village -> snapshotCapped(village.id()) || hasStaleRememberedBlocks(village))
                .toList();
        if (capped.isEmpty()) return;
        File backupFile = backup();
        if (backupFile == null) {
            plugin.getLogger().severe("Skipped VillageMemory auto-resnapshot because backup creation failed.");
            return;
        }
        for (VillageRecord village : capped) {
            // Status and audit entries are written only when snapshot() reports success, so a
            // failed resnapshot leaves the earlier status text in place.
            if (snapshot(village.id())) {
                String detail = "Auto-resnapshotted capped or stale village after backup " + backupFile.getName() + ".";
                snapshotStatus.put(village.id(), detail);
                audit(village.id(), null, "auto_resnapshot", detail);
            }
        }
    }

    /**
     * A single non-restorable block is enough to mark the village stale; a village with nothing
     * remembered is never stale.
     */
    private boolean hasStaleRememberedBlocks(VillageRecord village) {
        return data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values().stream()
                .anyMatch(block -> !restorableRememberedBlock(block));
    }

}
