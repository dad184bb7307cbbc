package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Tracks villages, their parts, remembered blocks and stockpiles, and runs snapshots either
 * immediately or as queued incremental jobs. Any change to persisted data sets dirty.
 */
public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private final StormQuestsBridge stormQuestsBridge;
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    /**
     * Incremental jobs run one at a time in FIFO order. activeSnapshotJob holds the job being
     * scanned, and queued jobs wait here until it finishes or fails.
     */
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
    private boolean dirty;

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
        // The part must be in the same world as its village. Villages in managed worlds never take
        // external parts.
        if (village == null || managedWorld(village) || managedWorld(center) || !village.worldName().equals(center.worldName())) {
            return false;
        }
        String partId = externalPartId(normalized, externalId, source);
        Map<String, VillagePart> parts = data.parts(normalized);
        VillagePart current = parts.get(partId);
        long now = System.currentTimeMillis();
        // Clamped to the range 1..configured max. With a max of 48, a radius of 100 becomes 48,
        // and 0 or a negative radius becomes 1. The vertical radius follows the same rule.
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
        // Discovery and snapshot times are carried over from the existing part. An identical
        // re-send is therefore a no-op and does not bump the topology revision or mark data dirty.
        if (updated.equals(current)) {
            return false;
        }
        parts.put(partId, updated);
        data.villages().put(normalized, villageFromParts(village, parts.values()));
        // The village bounds are rebuilt from all remaining parts before the revision bump, so
        // readers of the new revision see updated bounds.
        data.bumpTopologyRevision(now);
        audit(normalized, null, "external_part", "Updated village part " + partId + " from " + updated.source() + ".");
        dirty = true;
        return true;
    }

    @Override
    public boolean removeExternalVillagePart(String villageId, String externalId, String source) {
        // Unlike upsert, removal still works while part detection is disabled.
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

    @Override
    public Map<BlockPos, RememberedBlock> rememberedBlocks(String villageId) {
        if (village(villageId).isEmpty()) {
            return Map.of();
        }
        Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks().get(VillageMemorySettings.safeId(villageId, ""));
        // Returns a read-only view of the live map, not a copy, so later snapshots show through
        // it.
        return remembered == null || remembered.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(remembered);
    }

    @Override
    public Map<String, Integer> resources(String villageId) {
        if (village(villageId).isEmpty()) {
            return Map.of();
        }
        // Unlike rememberedBlocks, this is an immutable copy taken now.
        return Map.copyOf(data.stockpile(VillageMemorySettings.safeId(villageId, "")));
    }

    @Override
    public Map<String, Integer> shortages(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village) || plugin.settings().resources().mode() == ResourceMode.INFINITE) {
            return Map.of();
        }
        Map<String, Integer> needed = damagedCountsByGroup(village);
        Map<String, Integer> stock = data.stockpile(village.id());
        Map<String, Integer> shortages = new LinkedHashMap<>();
        // Only groups whose damaged count exceeds stock are listed, in the order
        // damagedCountsByGroup yields them.
        needed.forEach((group, amount) -> {
            int missing = amount - stock.getOrDefault(group, 0);
            if (missing > 0) {
                shortages.put(group, missing);
            }
        });
        return shortages;
    }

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
        // Groups are filtered against configured groups, representatives and any group already
        // present in some stockpile.
        Map<String, Integer> acceptedGroups = ResourceGrantRules.acceptedGroups(groups, knownResourceGroups());
        int accepted = 0;
        for (Map.Entry<String, Integer> entry : acceptedGroups.entrySet()) {
            data.stockpile(village.id()).merge(entry.getKey(), entry.getValue(), Integer::sum);
            accepted += entry.getValue();
        }
        if (accepted <= 0) {
            return false;
        }
        // A contribution is recorded only when a player is given. Grants without one still fill
        // the stockpile.
        if (playerId != null) {
            long now = System.currentTimeMillis();
            String day = LocalDate.now(ZoneOffset.UTC).toString();
            String action = "resource-" + safeSource;
            // The key includes source and UTC day, so repeated grants from one player and source
            // on the same day add up in a single record.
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
     * LinkedHashSet removes duplicates across the three sources and keeps configured groups first.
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

    public boolean snapshot(
            String villageId,
            boolean replaceExisting,
            Location priorityLocation) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) {
            return false;
        }
        // With a priority location, nearby parts are scanned and committed first in incremental
        // mode.
        List<VillagePart> parts = prioritizedSnapshotParts(village, priorityLocation);
        if (plugin.settings().snapshot().incremental().enabled()) {
            return queueSnapshotParts(village.id(), parts, replaceExisting);
        }
        return snapshotImmediate(village, parts, replaceExisting);
    }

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
        // Parts are ordered nearest first by squared distance. Outside the priority location's
        // world, the stored order is kept.
        parts.sort(Comparator.comparingLong(part -> position.distanceSquared(
                part.centerX(),
                part.centerY(),
                part.centerZ())));
        return parts;
    }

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
            // getMaxHeight is exclusive, hence the -1. Both bounds are clamped to the world's
            // build range.
            int minY = Math.max(world.getMinHeight(), part.centerY() - part.verticalRadius());
            int maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + part.verticalRadius());
            for (int x = part.centerX() - part.radius(); x <= part.centerX() + part.radius(); x++) {
                for (int z = part.centerZ() - part.radius(); z <= part.centerZ() + part.radius(); z++) {
                    long dx = (long) x - part.centerX();
                    long dz = (long) z - part.centerZ();
                    // Keeps columns inside the part's circle. Long math stops the squares from
                    // overflowing. For radius 3, (2,2) gives 8 <= 9 and is kept, while (3,1) gives
                    // 10 and is skipped.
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
        List<SnapshotCandidate> selected = SnapshotSelection.select(candidates, plugin.settings().snapshot().maxBlocksPerVillage());
        Set<ChunkKey> scannedChunks = new HashSet<>();
        for (VillagePart part : parts) {
            // Arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and
            // block -17 to chunk -2. The scanned set is the chunk bounding square of the circle.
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
        data.rememberedBlocks().put(village.id(), new LinkedHashMap<>(merge.rememberedBlocks()));
        data.villages().put(village.id(), village.withSnapshotMillis(now));
        // Every part gets the same timestamp as the village, so none stays pending for bootstrap.
        data.parts(village.id()).replaceAll((partId, existingPart) -> existingPart.withSnapshotMillis(now));
        initializeStockpile(village.id());
        String detail = (replaceExisting ? "Replaced" : "Merged") + " snapshot remembered "
                + merge.rememberedBlocks().size() + " block(s) from " + candidates.size()
                + " candidate(s), preserved " + merge.preservedExistingBlocks()
                + " existing baseline block(s).";
        snapshotStatus.put(village.id(), detail);
        audit(village.id(), null, replaceExisting ? "snapshot_replace" : "snapshot", detail);
        // When the cap applies, the capped message replaces the merge detail in snapshotStatus.
        // Both are still audited.
        if (selected.size() < candidates.size() && plugin.settings().snapshot().warnCappedSnapshots()) {
            String capped = "Snapshot capped at " + selected.size() + " of " + candidates.size() + " candidate block(s).";
            snapshotStatus.put(village.id(), capped);
            audit(village.id(), null, "snapshot_capped", capped);
        }
        stormQuestsBridge.upsertVillageQuest(village);
        dirty = true;
        return true;
    }

    private boolean queueSnapshotParts(
            String villageId,
            List<VillagePart> parts,
            boolean replaceExisting) {
        VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return false;
        }
        // A repeat request for a village that is already queued or running reports success but
        // queues nothing. Its replaceExisting flag is not applied.
        if ((activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId))
                || snapshotQueue.stream().anyMatch(job -> job.villageId.equals(villageId))) {
            VillageSnapshotStatus status = new VillageSnapshotStatus(
                    villageId,
                    activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId)
                            ? SnapshotJobState.RUNNING
                            : SnapshotJobState.QUEUED,
                    activeSnapshotJob != null && activeSnapshotJob.activePart() != null
                            ? activeSnapshotJob.activePart().id()
                            : "-",
                    activeSnapshotJob == null ? 0 : activeSnapshotJob.scannedBlocks,
                    activeSnapshotJob == null ? 0 : activeSnapshotJob.candidates.size(),
                    activeSnapshotJob == null ? 0 : activeSnapshotJob.selectedBlocks,
                    false,
                    activeSnapshotJob == null ? 0 : activeSnapshotJob.skippedChunks.size(),
                    "Snapshot already queued or running.");
            snapshotJobStatuses.put(villageId, status);
            snapshotStatus.put(villageId, status.message());
            return true;
        }
        // Checked after the duplicate test, so a duplicate with no parts still reports true.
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
     * A part is pending when it has never been snapshotted, which includes parts reset to 0
     * because chunks were skipped. It is also pending when the whole village has no snapshot and
     * no remembered blocks. It must also touch at least one loaded chunk.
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
     * Tests the chunk bounding square, so a loaded corner chunk outside the circle still counts.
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
     * Runs at most one job per call. A job whose village or world has gone is failed and dropped,
     * and the next job starts on the following call.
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
        // The millisecond budget is converted to nanoseconds, e.g. 2.5 ms gives 2_500_000.
        long maxNanos = Math.round(plugin.settings().snapshot().incremental().maxMillisPerTick() * 1_000_000.0);
        int scannedThisTick = 0;
        // The loop stops at whichever budget runs out first: block count or elapsed time.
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
        // A fresh part has placeholder cursor values until this sets x, z and the Y range from the
        // world.
        if (!job.initializedPart) {
            initializeSnapshotPart(world, job, part);
        }
        while (true) {
            // Past the last column the part is committed. This step returns 0, so committing does
            // not use up the block budget.
            if (job.x > part.centerX() + part.radius()) {
                commitSnapshotPart(village, job, part);
                job.partIndex++;
                // These are placeholders; initializeSnapshotPart overwrites them on the next call.
                job.x = 0;
                job.y = 0;
                job.z = 0;
                job.partCandidates.clear();
                job.partScannedChunks.clear();
                job.partSkippedChunks.clear();
                job.initializedPart = false;
                return 0;
            }
            // Column done along Z: move to the next X and restart Z and Y.
            if (job.z > part.centerZ() + part.radius()) {
                job.x++;
                job.z = part.centerZ() - part.radius();
                job.y = job.minY;
                continue;
            }
            long dx = (long) job.x - part.centerX();
            long dz = (long) job.z - part.centerZ();
            // A column outside the circle is skipped whole but still costs one unit of budget.
            if (dx * dx + dz * dz > (long) part.radius() * part.radius()) {
                job.z++;
                job.y = job.minY;
                return 1;
            }
            ChunkKey chunk = ChunkKey.fromBlock(part.worldName(), job.x, job.z);
            // An unloaded column is skipped without loading its chunk. The part then counts as
            // having skipped chunks.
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
            // Y runs innermost. After maxY the cursor moves to the next Z column.
            if (job.y >= job.maxY) {
                job.z++;
                job.y = job.minY;
            } else {
                job.y++;
            }
            return 1;
        }
    }

    private void initializeSnapshotPart(World world, IncrementalSnapshotJob job, VillagePart part) {
        job.x = part.centerX() - part.radius();
        job.z = part.centerZ() - part.radius();
        // Same clamping as snapshotImmediate: maxY is inclusive, so getMaxHeight minus 1.
        job.minY = Math.max(world.getMinHeight(), part.centerY() - part.verticalRadius());
        job.maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + part.verticalRadius());
        job.y = job.minY;
        job.initializedPart = true;
    }

    private void commitSnapshotPart(VillageRecord village, IncrementalSnapshotJob job, VillagePart part) {
        long now = System.currentTimeMillis();
        // The block cap is applied to this part's candidates alone. The merge only sees chunks
        // scanned within this part.
        List<SnapshotCandidate> selected = SnapshotSelection.select(job.partCandidates, plugin.settings().snapshot().maxBlocksPerVillage());
        SnapshotMergeResult merge = SnapshotMergeRules.merge(
                data.rememberedBlocks().getOrDefault(village.id(), Map.of()),
                selected,
                job.partScannedChunks,
                job.replaceExisting);
        data.rememberedBlocks().put(village.id(), new LinkedHashMap<>(merge.rememberedBlocks()));
        // A part with skipped chunks gets lastSnapshotMillis 0, so bootstrap picks it up again
        // later.
        data.parts(village.id()).computeIfPresent(part.id(), (id, current) -> current.withSnapshotMillis(
                partHasSkippedChunks(current, job.partSkippedChunks) ? 0L : now));
        job.selectedBlocks += selected.size();
        job.committedParts++;
        initializeStockpile(village.id());
        dirty = true;
    }

    private void completeSnapshotJob(VillageRecord village, IncrementalSnapshotJob job) {
        long now = System.currentTimeMillis();
        data.villages().put(village.id(), village.withSnapshotMillis(now));
        // Compares summed per-part selections with all candidates across the job.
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
}
