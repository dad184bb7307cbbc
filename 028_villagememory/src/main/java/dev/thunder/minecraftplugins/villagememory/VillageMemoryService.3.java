/*
 * Records which blocks make up each village and reports on their state. A snapshot scans every
 * block inside each village part's circular footprint and keeps a capped selection as remembered
 * blocks. It runs either at once (snapshotImmediate) or as a queued job that tickSnapshots
 * advances a slice at a time through scanSnapshotBlock until completeSnapshotJob commits it.
 * Shared state is the data model, two per-village status maps, the FIFO queue with at most one
 * active job, several position-keyed cooldown maps, and a dirty flag that each successful mutation
 * here sets. The read methods normalise the village id, look it up, and count or summarise
 * remembered blocks or active cooldowns that fall inside that village.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryStorage storage;
    private VillageMemoryData data = new VillageMemoryData();
    private final StormQuestsBridge stormQuestsBridge;
    /**
     * Per normalised village id, the latest human-readable status text; snapshotJobStatuses below
     * holds the structured form of the same outcome.
     */
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    /**
     * Jobs wait here in FIFO order; tickSnapshots moves the head into activeSnapshotJob only when
     * no job is active, so one job scans at a time.
     */
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
    /**
     * The values in these three maps are millisecond timestamps or status records checked against
     * the current time by WorkerSafetyRules.cooldownActive or WorkerBlockerStatus.active; the
     * counting methods below only filter them and never remove entries.
     */
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    private boolean dirty;

    /**
     * Cursor for one queued snapshot: partIndex picks the part, and x (outer), z (middle) and y
     * (inner) walk that part's bounding square column by column between minY and maxY.
     * initializedPart is cleared whenever the job moves to the next part, so the cursor is rebuilt
     * for it.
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
            this.villageId = villageId;
            this.parts = parts;
        }

        /**
         * A job whose parts list is empty counts as completed at once; queueSnapshot refuses to
         * create such a job.
         */
        private boolean completed() {
            return partIndex >= parts.size();
        }

        private VillagePart activePart() {
            return completed() ? null : parts.get(partIndex);
        }
    }

    @Override
    public int rememberedBlockCount(String villageId) {
        // The id is normalised with an empty fallback; an unknown village finds no map and reports
        // 0.
        return data.rememberedBlocks().getOrDefault(VillageMemorySettings.safeId(villageId, ""), Map.of()).size();
    }

    @Override
    public boolean snapshot(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return false;
        // With incremental snapshots enabled, the call only queues a job and returns true before
        // any block is scanned.
        if (plugin.settings().snapshot().incremental().enabled()) return queueSnapshot(village.id());
        return snapshotImmediate(village);
    }

    private boolean snapshotImmediate(VillageRecord village) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return false;
        List<SnapshotCandidate> candidates = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (VillagePart part : partsFor(village.id())) {
            // The vertical range is clamped to the world; getMaxHeight is exclusive, hence the -1.
            // With centerY 70 and verticalRadius 10 it scans y 60 to 80.
            int minY = Math.max(world.getMinHeight(), part.centerY() - part.verticalRadius());
            int maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + part.verticalRadius());
            for (int x = part.centerX() - part.radius(); x <= part.centerX() + part.radius(); x++) {
                for (int z = part.centerZ() - part.radius(); z <= part.centerZ() + part.radius(); z++) {
                    long dx = (long) x - part.centerX();
                    long dz = (long) z - part.centerZ();
                    // Columns outside the circle are skipped, computed in long so squaring cannot
                    // overflow int. With radius 3, offset (3,0) gives 9 <= 9 and is kept, while
                    // (3,1) gives 10 > 9 and is skipped.
                    if (dx * dx + dz * dz > (long) part.radius() * part.radius()) continue;
                    for (int y = minY; y <= maxY; y++) {
                        Block block = world.getBlockAt(x, y, z);
                        snapshotCandidate(village, block, now).ifPresent(candidates::add);
                    }
                }
            }
        }
        // SnapshotSelection.select reduces the candidates to at most the configured per-village
        // maximum.
        List<SnapshotCandidate> selected = SnapshotSelection.select(candidates, plugin.settings().snapshot().maxBlocksPerVillage());
        Map<BlockPos, RememberedBlock> remembered = new LinkedHashMap<>();
        // A LinkedHashMap keeps the selection order, and a second candidate at the same position
        // replaces the first.
        for (SnapshotCandidate candidate : selected) remembered.put(candidate.rememberedBlock().position(), candidate.rememberedBlock());
        // The immediate path replaces the village's whole remembered map, whereas the incremental
        // path keeps earlier entries in chunks it did not scan.
        data.rememberedBlocks().put(village.id(), remembered);
        data.villages().put(village.id(), village.withSnapshotMillis(now));
        data.parts(village.id()).replaceAll((partId, part) -> part.withSnapshotMillis(now));
        initializeStockpile(village.id());
        String detail = "Remembered " + remembered.size() + " block(s) from " + candidates.size() + " candidate(s).";
        snapshotStatus.put(village.id(), detail);
        audit(village.id(), null, "snapshot", detail);
        // When capped, the capped message overwrites the detail in snapshotStatus, and both
        // messages are audited.
        if (selected.size() < candidates.size() && plugin.settings().snapshot().warnCappedSnapshots()) {
            String capped = "Snapshot capped at " + selected.size() + " of " + candidates.size() + " candidate block(s).";
            snapshotStatus.put(village.id(), capped);
            audit(village.id(), null, "snapshot_capped", capped);
        }
        stormQuestsBridge.upsertVillageQuest(village);
        dirty = true;
        return true;
    }

    private boolean queueSnapshot(String villageId) {
        VillageRecord village = data.villages().get(villageId);
        if (village == null) return false;
        // A village already running or waiting is not queued twice; the call still returns true
        // and only refreshes the status with the running job's progress, or zeros if it is just
        // queued.
        if ((activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId))
                || snapshotQueue.stream().anyMatch(job -> job.villageId.equals(villageId))) {
            IncrementalSnapshotJob running = activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId) ? activeSnapshotJob : null;
            VillageSnapshotStatus status = new VillageSnapshotStatus(
                    villageId,
                    running != null ? SnapshotJobState.RUNNING : SnapshotJobState.QUEUED,
                    running != null && running.activePart() != null ? running.activePart().id() : "-",
                    running == null ? 0 : running.scannedBlocks,
                    running == null ? 0 : running.candidates.size(),
                    0,
                    false,
                    running == null ? 0 : running.skippedChunks.size(),
                    "Snapshot already queued or running."
            );
            snapshotJobStatuses.put(villageId, status);
            snapshotStatus.put(villageId, status.message());
            return true;
        }
        // The job keeps the part list as it stands now, so parts added later are neither scanned
        // nor stamped by this job.
        List<VillagePart> parts = partsFor(villageId).stream().toList();
        // A village with no parts gets no job and returns false.
        if (parts.isEmpty()) return false;
        snapshotQueue.addLast(new IncrementalSnapshotJob(villageId, parts));
        VillageSnapshotStatus status = new VillageSnapshotStatus(
                villageId,
                SnapshotJobState.QUEUED,
                "-",
                0,
                0,
                0,
                false,
                0,
                "Snapshot queued across " + parts.size() + " village part(s)."
        );
        snapshotJobStatuses.put(villageId, status);
        snapshotStatus.put(villageId, status.message());
        return true;
    }

    public void tickSnapshots() {
        // While either switch is off, queued and active jobs stay untouched until it is turned
        // back on.
        if (!plugin.settings().enabled() || !plugin.settings().snapshot().incremental().enabled()) return;
        if (activeSnapshotJob == null) {
            activeSnapshotJob = snapshotQueue.pollFirst();
            if (activeSnapshotJob == null) return;
        }
        VillageRecord village = data.villages().get(activeSnapshotJob.villageId);
        World world = village == null ? null : Bukkit.getWorld(village.worldName());
        // A vanished village or unloaded world fails only the active job; the next call takes the
        // next queued job.
        if (village == null || world == null) {
            failSnapshotJob(activeSnapshotJob, "Village or world is no longer available.");
            activeSnapshotJob = null;
            return;
        }
        long startNanos = System.nanoTime();
        // The per-tick time budget is configured in milliseconds and may be fractional: 2.5 ms
        // becomes 2,500,000 ns.
        long maxNanos = Math.round(plugin.settings().snapshot().incremental().maxMillisPerTick() * 1_000_000D);
        int scannedThisTick = 0;
        // The loop stops on completion, on the block budget or on the time budget. Moving between
        // columns or parts returns 0, so it costs no budget, while skipped columns cost 1.
        while (!activeSnapshotJob.completed()
                && scannedThisTick < plugin.settings().snapshot().incremental().maxBlocksPerTick()
                && System.nanoTime() - startNanos < maxNanos) {
            scannedThisTick += scanSnapshotBlock(village, world, activeSnapshotJob);
        }
        if (activeSnapshotJob.completed()) {
            completeSnapshotJob(village, activeSnapshotJob);
            activeSnapshotJob = null;
        } else {
            VillagePart part = activeSnapshotJob.activePart();
            VillageSnapshotStatus status = new VillageSnapshotStatus(
                    activeSnapshotJob.villageId,
                    SnapshotJobState.RUNNING,
                    part == null ? "-" : part.id(),
                    activeSnapshotJob.scannedBlocks,
                    activeSnapshotJob.candidates.size(),
                    0,
                    false,
                    activeSnapshotJob.skippedChunks.size(),
                    "Snapshot running."
            );
            snapshotJobStatuses.put(activeSnapshotJob.villageId, status);
            // Unlike queueSnapshot, running and final states store the formatted status text
            // rather than the bare message.
            snapshotStatus.put(activeSnapshotJob.villageId, formatSnapshotStatus(status));
        }
    }

    // Advances the job by one step; the return value counts against the per-tick block budget.
    private int scanSnapshotBlock(VillageRecord village, World world, IncrementalSnapshotJob job) {
        VillagePart part = job.activePart();
        if (part == null) return 0;
        if (!job.initializedPart) initializeSnapshotPart(world, job, part);
        // Once z passes the far edge, the cursor moves to the next x column and resets z and y.
        // For example, with centerZ 0 and radius 2, z = 3 moves to x+1 with z back at -2.
        while (job.x <= part.centerX() + part.radius() && job.z > part.centerZ() + part.radius()) {
            job.x++;
            job.z = part.centerZ() - part.radius();
            job.y = job.minY;
        }
        // Past the last x column the part is finished. Clearing initializedPart makes the next
        // call initialise the next part; this step returns 0 and scans no block.
        if (job.x > part.centerX() + part.radius()) {
            job.partIndex++;
            job.x = 0;
            job.y = 0;
            job.z = 0;
            job.initializedPart = false;
            return 0;
        }
        long dx = (long) job.x - part.centerX();
        long dz = (long) job.z - part.centerZ();
        // A column outside the circle is skipped whole by advancing z; it still costs one unit of
        // budget.
        if (dx * dx + dz * dz > (long) part.radius() * part.radius()) {
            job.z++;
            job.y = job.minY;
            return 1;
        }
        ChunkKey chunk = ChunkKey.fromBlock(part.worldName(), job.x, job.z);
        // With loadedChunksOnly, a whole column in an unloaded chunk is skipped. x >> 4 is the
        // chunk coordinate (x = -1 gives chunk -1, x = 17 gives 1). A chunk that loads partway
        // through the scan can end up in both the skipped and the scanned sets.
        if (plugin.settings().snapshot().incremental().loadedChunksOnly() && !world.isChunkLoaded(job.x >> 4, job.z >> 4)) {
            job.skippedChunks.add(chunk);
            job.z++;
            job.y = job.minY;
            return 1;
        }
        // Marking the chunk as scanned makes completeSnapshotJob drop older remembered blocks in
        // that chunk in favour of this scan's result.
        job.scannedChunks.add(chunk);
        Block block = world.getBlockAt(job.x, job.y, job.z);
        // Each block gets its own timestamp here, whereas snapshotImmediate uses one time for the
        // whole scan.
        snapshotCandidate(village, block, System.currentTimeMillis()).ifPresent(job.candidates::add);
        job.scannedBlocks++;
        // y is the innermost axis; after maxY the cursor moves to the next z in the same column.
        if (job.y >= job.maxY) {
            job.z++;
            job.y = job.minY;
        } else {
            job.y++;
        }
        return 1;
    }

    /**
     * The cursor starts at the low corner of the part's bounding square, and y is clamped to the
     * world the same way as in snapshotImmediate.
     */
    private void initializeSnapshotPart(World world, IncrementalSnapshotJob job, VillagePart part) {
        job.x = part.centerX() - part.radius();
        job.z = part.centerZ() - part.radius();
        job.minY = Math.max(world.getMinHeight(), part.centerY() - part.verticalRadius());
        job.maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + part.verticalRadius());
        job.y = job.minY;
        job.initializedPart = true;
    }

    private void completeSnapshotJob(VillageRecord village, IncrementalSnapshotJob job) {
        long now = System.currentTimeMillis();
        List<SnapshotCandidate> selected = SnapshotSelection.select(job.candidates, plugin.settings().snapshot().maxBlocksPerVillage());
        Map<BlockPos, RememberedBlock> remembered = new LinkedHashMap<>();
        // Earlier remembered blocks survive only if their chunk was not scanned this time (for
        // example unloaded chunks or areas outside the scanned parts); entries whose chunk key
        // resolves to null are dropped.
        for (Map.Entry<BlockPos, RememberedBlock> entry : data.rememberedBlocks().getOrDefault(village.id(), Map.of()).entrySet()) {
            ChunkKey chunk = chunkKey(entry.getKey());
            if (chunk != null && !job.scannedChunks.contains(chunk)) remembered.put(entry.getKey(), entry.getValue());
        }
        // New selections are written after the kept entries, so at a shared position the fresh
        // block wins.
        for (SnapshotCandidate candidate : selected) remembered.put(candidate.rememberedBlock().position(), candidate.rememberedBlock());
        data.rememberedBlocks().put(village.id(), remembered);
        data.villages().put(village.id(), village.withSnapshotMillis(now));
        Map<String, VillagePart> parts = data.parts(village.id());
        // Only parts the job actually scanned get the new snapshot time; other parts keep theirs.
        parts.replaceAll((partId, part) -> job.parts.stream().anyMatch(scanned -> scanned.id().equals(partId)) ? part.withSnapshotMillis(now) : part);
        initializeStockpile(village.id());
        // Capped means select returned fewer blocks than were found. The uncapped message counts
        // kept and new remembered blocks together.
        boolean capped = selected.size() < job.candidates.size();
        String detail = capped
                ? "Snapshot capped at " + selected.size() + " of " + job.candidates.size() + " candidate block(s)."
                : "Remembered " + remembered.size() + " block(s) from " + job.candidates.size() + " candidate(s).";
        VillageSnapshotStatus status = new VillageSnapshotStatus(
                village.id(),
                SnapshotJobState.COMPLETED,
                "-",
                job.scannedBlocks,
                job.candidates.size(),
                selected.size(),
                capped,
                job.skippedChunks.size(),
                detail
        );
        snapshotJobStatuses.put(village.id(), status);
        snapshotStatus.put(village.id(), formatSnapshotStatus(status));
        audit(village.id(), null, capped ? "snapshot_capped" : "snapshot", detail);
        // The quest bridge receives the village record read when the tick started, not the copy
        // stored above with the new snapshot time.
        stormQuestsBridge.upsertVillageQuest(village);
        dirty = true;
    }

    /**
     * A failure only records status: remembered data, the audit log and the dirty flag are left as
     * they were.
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

    @Override
    public boolean pause(String villageId, boolean paused) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null) return false;
        // The record is replaced with a copy carrying the new paused flag; the same call both
        // pauses and resumes.
        data.villages().put(normalized, village.withPaused(paused));
        audit(normalized, null, paused ? "pause" : "resume", "Set paused=" + paused + ".");
        dirty = true;
        return true;
    }

    @Override
    public boolean forget(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        // An unknown id returns false and removes nothing. Otherwise the parts, remembered blocks,
        // stockpile, learn candidates and contributions tied to the village are removed as well.
        if (data.villages().remove(normalized) == null) return false;
        data.villageParts().remove(normalized);
        data.rememberedBlocks().remove(normalized);
        data.stockpiles().remove(normalized);
        data.stableLearnCandidates().entrySet().removeIf(entry -> entry.getValue().villageId().equals(normalized));
        data.contributions().entrySet().removeIf(entry -> entry.getKey().villageId().equals(normalized));
        stormQuestsBridge.removeVillageQuest(normalized);
        audit(normalized, null, "forget", "Forgot village.");
        // Removing a village changes the topology, so its revision is bumped with the current
        // time.
        data.bumpTopologyRevision(System.currentTimeMillis());
        dirty = true;
        return true;
    }

    @Override
    public String storageDescription() {
        // These storage accessors delegate directly to the storage backend.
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

    @Override
    public int damagedBlockCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return 0;
        // Only remembered blocks that damagedRememberedBlocks reports count; an unknown village
        // gives 0.
        return damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()).size();
    }

    @Override
    public Map<String, Integer> damageSummary(String villageId, int limit) {
        // A non-positive limit returns an empty map before any lookup.
        if (limit <= 0) return Map.of();
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return Map.of();
        Map<String, Integer> counts = new HashMap<>();
        for (RememberedBlock block : damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())) {
            // Damaged blocks are counted per material key.
            counts.merge(block.materialKey(), 1, Integer::sum);
        }
        Map<String, Integer> summary = new LinkedHashMap<>();
        // Most frequent materials come first, ties are ordered by key, and only limit entries are
        // kept in a LinkedHashMap, which preserves that order. For example, {stone=3, oak=3,
        // glass=1} with limit 2 gives oak=3, stone=3.
        counts.entrySet().stream()
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(java.util.Map.Entry.comparingByKey()))
                .limit(limit)
                .forEach(entry -> summary.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(summary);
    }

    @Override
    public int growthBlockingDamagedBlockCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return 0;
        return growthBlockingDamagedBlocks(village).size();
    }

    @Override
    public Map<String, Integer> growthBlockingDamageSummary(String villageId, int limit) {
        // This mirrors damageSummary, but counts only the blocks from growthBlockingDamagedBlocks.
        if (limit <= 0) return Map.of();
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return Map.of();
        Map<String, Integer> counts = new HashMap<>();
        for (RememberedBlock block : growthBlockingDamagedBlocks(village)) {
            counts.merge(block.materialKey(), 1, Integer::sum);
        }
        Map<String, Integer> summary = new LinkedHashMap<>();
        counts.entrySet().stream()
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(java.util.Map.Entry.comparingByKey()))
                .limit(limit)
                .forEach(entry -> summary.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(summary);
    }

    @Override
    public int blockedPathTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return 0;
        long now = System.currentTimeMillis();
        // Only cooldowns still active at this moment and at a position inside the village are
        // counted; expired entries stay in the map.
        return (int) blockedPathRepairTargets.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    public int routeBlockedTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return 0;
        long now = System.currentTimeMillis();
        return (int) targetRouteBlockedCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    public int workerHandoffCooldownCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return 0;
        long now = System.currentTimeMillis();
        // Handoff cooldowns are keyed per handoff, so the village test uses the key's target
        // position.
        return (int) workerHandoffCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey().target()))
                .count();
    }

    public String workerBlockerStatus(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) return "-";
        long now = System.currentTimeMillis();
        // Of the active blockers inside the village, one is reported: the lowest reason ordinal,
        // then the lowest x, y and z. With none active the result is "-".
        return targetBlockerStatuses.entrySet().stream()
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> entry.getValue().active(now))
                .min(Comparator.comparing((java.util.Map.Entry<BlockPos, WorkerBlockerStatus> entry) -> entry.getValue().reason().ordinal())
                        .thenComparing(entry -> entry.getKey().x())
                        .thenComparing(entry -> entry.getKey().y())
                        .thenComparing(entry -> entry.getKey().z()))
                .map(entry -> formatWorkerBlocker(entry.getKey(), entry.getValue(), now))
                .orElse("-");
    }

    private String formatWorkerBlocker(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        // The material comes from the remembered block at that position, or "unknown" if nothing
        // is remembered there.
        String material = rememberedAt(position).map(RememberedBlock::materialKey).orElse("unknown");
        // Remaining time is rounded up to whole seconds and floored at 0. 1500 ms gives (1500 +
        // 999) / 1000 = 2, and -2000 ms gives -1, raised to 0.
        long remainingSeconds = Math.max(0L, (status.cooldownUntilMillis() - nowMillis + 999L) / 1000L);
        return status.reason().label()
                + " " + material + "@" + position.x() + "," + position.y() + "," + position.z()
                + " cooldown=" + remainingSeconds + "s"
                + " last-worker=" + shortUuid(status.lastWorkerId())
                + " handoffs=" + status.handoffs();
    }

    private String shortUuid(UUID uuid) {
        // A missing worker id prints as "-".
        if (uuid == null) return "-";
        String value = uuid.toString();
        // The first 8 characters of a canonical UUID string are its first hex group; Math.min only
        // matters if the string were shorter.
        return value.substring(0, Math.min(8, value.length()));
    }

}
