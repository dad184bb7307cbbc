package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {
    private static final long GROWTH_BLOCKING_DAMAGE_SUMMARY_CACHE_MILLIS = 5_000;

    /**
     * The limit is part of the key, so each requested size is cached separately. Limits are
     * clamped to 64 first, so one village has at most 64 entries.
     */
    private record GrowthBlockingDamageSummaryKey(String villageId, int limit) {
    }

    private record GrowthBlockingDamageSummaryCache(Map<String, Integer> summary, long createdMillis) {
    }
    private final VillageMemoryPlugin plugin;
    private VillageMemoryStorage storage;
    private VillageMemoryData data = new VillageMemoryData();
    private final StormQuestsBridge stormQuestsBridge;
    private final NamespacedKey originVillageKey;
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final Map<String, Integer> repairCursors = new HashMap<>();
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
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
    private final Map<GrowthBlockingDamageSummaryKey, GrowthBlockingDamageSummaryCache> growthBlockingDamageSummaryCache =
            new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    private boolean dirty;

    /**
     * Counters filled during one coverage scan. recoveredBlocks stays 0 unless the scan runs with
     * recover set.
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

    private boolean partHasSkippedChunks(VillagePart part, Set<ChunkKey> skippedChunks) {
        if (skippedChunks.isEmpty()) {
            return false;
        }
        // The arithmetic shift floors toward negative infinity, so negative coordinates map to the
        // right chunk. For example, x = -1 gives chunk -1, while -1 / 16 would give 0. With
        // centerX 100 and radius 20, chunks 5 through 7 are checked.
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
     * A failed job keeps its scan counts, and its remaining fields are filled with "-", 0 and
     * false. Both maps are written so the formatted text matches the recorded status.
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
        // Ids are normalized before lookup. An unknown id changes nothing and returns false.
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

    @Override
    public boolean forget(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (!removeVillageData(normalized)) {
            return false;
        }
        audit(normalized, null, "forget", "Forgot village.");
        // The topology revision is bumped only when a village was actually removed.
        data.bumpTopologyRevision(System.currentTimeMillis());
        dirty = true;
        return true;
    }

    private int pruneManagedWorldVillages(String reason) {
        // Ids are collected into a list first because removeVillageData removes from
        // data.villages(), the map this stream reads.
        List<String> remove = data.villages().values().stream()
                .filter(this::managedWorld)
                .map(VillageRecord::id)
                .toList();
        if (remove.isEmpty()) {
            return 0;
        }
        remove.forEach(this::removeVillageData);
        data.bumpTopologyRevision(System.currentTimeMillis());
        // Every ticket held by the manager is released, not just those for the removed villages.
        chunkTicketManager.releaseAll();
        dirty = true;
        plugin.getLogger().info("VillageMemory removed " + remove.size() + " managed-world village record(s) during " + reason + ".");
        return remove.size();
    }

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
        data.audits().removeIf(record -> villageId.equals(record.villageId()));
        // Positions are gathered into a list before removeTemporarySupport runs, so the stream
        // over temporarySupports has finished first. Supports in a managed world are removed too,
        // even when they belong to another village.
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

    private void clearVillageRuntimeState(String villageId) {
        // The matching keys are collected into a list before removal, because removing from the
        // HashMap while its entry stream is still running would throw
        // ConcurrentModificationException.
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
        // Keys start with "villageId|". The separator keeps village "a" from also clearing keys of
        // village "ab".
        scaffoldRouteFailures.keySet().removeIf(key -> key.startsWith(villageId + "|"));
        rejectedScaffoldColumns.keySet().removeIf(key -> key.startsWith(villageId + "|"));
        // These maps are keyed by position only and carry no village id, so they are pruned by
        // managed world, not by this village.
        targetDangerCooldowns.keySet().removeIf(this::managedWorld);
        targetDangerEvidence.keySet().removeIf(this::managedWorld);
        targetRouteBlockedCooldowns.keySet().removeIf(this::managedWorld);
        targetBlockerStatuses.keySet().removeIf(this::managedWorld);
        blockedPathRepairTargets.keySet().removeIf(this::managedWorld);
        workerHandoffCooldowns.keySet().removeIf(key -> managedWorld(key.target()));
    }

    /**
     * Only villagers in loaded worlds' entity lists are visited, so villagers that are not loaded
     * keep their origin tag. The stored origin goes through safeId so it is compared in the same
     * normalized form as villageId.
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

    @Override
    public int damagedBlockCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        // Villages in a managed world always report zero.
        if (village == null || managedWorld(village)) return 0;
        return damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()).size();
    }

    @Override
    public Map<String, Integer> damageSummary(String villageId, int limit) {
        // A zero or negative limit yields an empty map without scanning.
        if (limit <= 0) return Map.of();
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return Map.of();
        Map<String, Integer> counts = new HashMap<>();
        for (RememberedBlock block : damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())) {
            counts.merge(block.materialKey(), 1, Integer::sum);
        }
        Map<String, Integer> summary = new LinkedHashMap<>();
        // Entries are ordered by count, highest first, and ties go by material key, so equal
        // counts come out in a fixed order. With stone=3, oak=3 and dirt=1 at limit 2, the result
        // is oak=3 then stone=3.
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

    @Override
    public Map<String, Integer> growthBlockingDamageSummary(String villageId, int limit) {
        if (limit <= 0) return Map.of();
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) return Map.of();
        // This caps both the result size and the number of cache keys per village.
        int safeLimit = Math.min(64, limit);
        long now = System.currentTimeMillis();
        GrowthBlockingDamageSummaryKey key = new GrowthBlockingDamageSummaryKey(normalized, safeLimit);
        GrowthBlockingDamageSummaryCache cached = growthBlockingDamageSummaryCache.get(key);
        // The age check is inclusive. A summary up to 5000 ms old is reused, so it can lag behind
        // block changes by that long unless the cache is cleared.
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

    @Override
    public int blockedPathTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) return 0;
        long now = System.currentTimeMillis();
        // Only targets whose cooldown is still active count. The long stream count is narrowed to
        // int.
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
     * Returns a sentinel string when the village is unknown, in a managed world, has no repair
     * target, or has no loaded world. Otherwise it returns eligible and excluded counts.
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
        // Part scans can overlap. Keying by UUID with putIfAbsent counts each villager once and
        // keeps first-seen order.
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : repairWorkerScanParts(village, anchor)) {
            // The +0.5 places the scan center in the middle of the block rather than on its
            // corner.
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanRepairWorkers(world, center, part.radius(), part.verticalRadius())
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        Map<String, Integer> excluded = new LinkedHashMap<>();
        int eligible = 0;
        for (Villager villager : scannedById.values()) {
            Optional<String> reason = repairWorkerExclusionReason(village.id(), villager);
            if (reason.isPresent()) {
                // This cannot throw, because isPresent was checked just above.
                excluded.merge(reason.orElseThrow(), 1, Integer::sum);
            } else {
                eligible++;
            }
        }
        return "eligible=" + eligible
                + (excluded.isEmpty() ? "" : " excluded=" + formatCountMap(excluded));
    }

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

    public Optional<RecoveryResult> recoverVillage(String villageId, boolean hard) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) {
            return Optional.empty();
        }
        // This count is taken before clearVillageRepairJobs runs, so the result reports the jobs
        // that existed when recovery started.
        int clearedJobs = hard ? activeWorkerCount(village.id()) : 0;
        if (hard) {
            clearVillageRepairJobs(village.id());
        }
        int clearedLocks = clearLoadedRepairWorkerLocks(village, hard);
        int clearedDanger = clearRepairDangerState(village, hard);
        int clearedRoutes = clearRepairRouteCooldowns(village);
        int clearedHandoffs = clearRepairHandoffCooldowns(village);
        int clearedBlockers = clearRepairBlockers(village, hard);
        // Recovery restarts both the progress and auto-recovery clocks at now.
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

    public Optional<CoverageReport> coverageReport(String villageId, Location center, int radius) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        // The center must lie in the village's own world. Otherwise the result is empty.
        if (village == null || center.getWorld() == null || !village.worldName().equals(center.getWorld().getName())) {
            return Optional.empty();
        }
        return Optional.of(coverageReport(village, center, clampedCoverageRadius(radius)));
    }

    public Optional<CoverageRecoveryResult> recoverCoverage(String villageId, Location center, int radius) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || center.getWorld() == null || !village.worldName().equals(center.getWorld().getName())) {
            return Optional.empty();
        }
        int safeRadius = clampedCoverageRadius(radius);
        // This scan writes recovered blocks. The audit entry, cache clear and dirty flag happen
        // only when at least one block was recovered.
        CoverageScan scan = scanCoverage(village, center, safeRadius, true);
        if (scan.recoveredBlocks > 0) {
            audit(village.id(), null, "coverage_recover", "Recovered " + scan.recoveredBlocks + " trusted baseline block(s) within " + safeRadius + " block(s).");
            // The whole summary cache is cleared, not only this village's entries.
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

    private CoverageScan scanCoverage(VillageRecord village, Location center, int radius, boolean recover) {
        World world = center.getWorld();
        if (world == null) {
            return new CoverageScan();
        }
        CoverageScan scan = new CoverageScan();
        BlockPos origin = BlockPos.fromLocation(center);
        int radiusSquared = radius * radius;
        // The vertical reach is half the horizontal radius but never under 4. Radius 10 gives 5,
        // and radius 6 gives 4.
        int verticalRadius = Math.max(4, radius / 2);
        // Only a recovering scan creates the village's remembered map. A read-only scan gets an
        // immutable empty map and leaves data untouched.
        Map<BlockPos, RememberedBlock> remembered = recover
                ? data.rememberedBlocks().computeIfAbsent(village.id(), ignored -> new LinkedHashMap<>())
                : data.rememberedBlocks().getOrDefault(village.id(), Map.of());
        long now = System.currentTimeMillis();
        for (int x = origin.x() - radius; x <= origin.x() + radius; x++) {
            for (int z = origin.z() - radius; z <= origin.z() + radius; z++) {
                int dx = x - origin.x();
                int dz = z - origin.z();
                // This keeps a disc, not a square. With radius 3, column (3, 1) has 9 + 1 = 10 > 9
                // and is skipped.
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                // Y is clamped to the world's build range. getMaxHeight is exclusive, hence the
                // -1.
                int minY = Math.max(world.getMinHeight(), origin.y() - verticalRadius);
                int maxY = Math.min(world.getMaxHeight() - 1, origin.y() + verticalRadius);
                for (int y = minY; y <= maxY; y++) {
                    scanCoverageBlock(village, world.getBlockAt(x, y, z), remembered, now, recover, scan);
                }
            }
        }
        return scan;
    }

}
