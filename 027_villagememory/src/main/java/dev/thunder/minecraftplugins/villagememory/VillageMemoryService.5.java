package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private final NamespacedKey repairWorkerVillageKey;
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, HostileEvidence> targetDangerEvidence = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> repairWorkerRosters = new HashMap<>();
    private final Map<String, Long> repairProgressMillis = new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    private long expiredSupportCleanupCount;
    private boolean dirty;

    /**
     * One job per worker, since repairJobs is keyed by villager UUID.
     */
    private record RepairJob(
            String villageId,
            BlockPos target,
            BlockPos lastKnownPosition,
            long assignedMillis,
            long lastPathAttemptMillis,
            int pathFailures,
            ScaffoldRoutePhase routePhase) {}

    /**
     * Handoff cooldowns apply per villager and target pair, so the same villager can still take
     * other targets.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {}

    /**
     * A recorded hostile sighting behind a danger blocker. The distance is kept squared.
     */
    private record HostileEvidence(
            UUID entityId,
            String entityType,
            BlockPos entityPosition,
            BlockPos scanPosition,
            double distanceSquared,
            boolean lineOfSight,
            String source,
            long observedMillis) {}

    private void scanCoverageBlock(
            VillageRecord village,
            Block block,
            Map<BlockPos, RememberedBlock> remembered,
            long now,
            boolean recover,
            CoverageScan scan) {
        BlockPos position = BlockPos.fromBlock(block);
        RememberedBlock existing = remembered.get(position);
        // A restorable remembered block ends the scan for this position. Damage is counted only
        // for these blocks, and the later categories are never checked for them.
        if (existing != null && restorableRememberedBlock(existing)) {
            scan.rememberedBlocks++;
            if (blockDamaged(existing)) {
                scan.damagedRememberedBlocks++;
            }
            return;
        }
        StableLearnCandidate stable = data.stableLearnCandidates().get(position);
        // A stable candidate counts only if it belongs to this village and the block still matches
        // the recorded block data.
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
                // Removing the candidate once it is remembered means a later scan finds it in
                // remembered and counts it there, not again as a candidate.
                data.stableLearnCandidates().remove(position);
                scan.recoveredBlocks++;
            }
            return;
        }
        Optional<SnapshotCandidate> candidate = snapshotCandidate(village, block, now);
        if (candidate.isPresent()) {
            scan.eligibleUnrememberedBlocks++;
            // A snapshot candidate counts as eligible on its own. It is stored only when it is
            // also trusted and recover is set.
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
        // Air is considered only after every other category has missed. It counts as a likely gap
        // when at least 2 of its 26 neighbours are restorable remembered blocks.
        if (block.getType().isAir()
                && adjacentRememberedStructureCount(village.id(), position) >= 2) {
            scan.likelyAirGaps++;
        }
    }

    private int adjacentRememberedStructureCount(String villageId, BlockPos position) {
        int count = 0;
        Map<BlockPos, RememberedBlock> remembered =
                data.rememberedBlocks().getOrDefault(villageId, Map.of());
        // Visits the 3×3×3 cube around the position minus its centre, which is 26 neighbours, all
        // in the same world.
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
        // Keeps the radius in 2..32. For example, 50 becomes 32 and 0 or a negative value becomes
        // 2.
        return Math.max(2, Math.min(32, radius));
    }

    /**
     * Running totals for one coverage pass. A position adds to at most one of the remembered,
     * stable-candidate, eligible or air-gap counts, and recoveredBlocks grows only while
     * recovering.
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

    private String formatWorkerBlocker(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        String material = rememberedAt(position)
                .map(RememberedBlock::materialKey)
                .orElse("unknown");
        // Rounds the remaining time up to whole seconds. For example, 1 ms left shows as 1s and
        // 1001 ms shows as 2s. Once the cooldown has passed, the clamp shows 0s: 2000 ms overdue
        // gives (-2000 + 999) / 1000 = -1, which becomes 0.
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
        // The first 8 characters of the UUID text, which is its first hyphen-separated group.
        return value.substring(0, Math.min(8, value.length()));
    }

    /**
     * The checks run in this order and the first match is the reported reason. For example, an
     * unloaded child reports "unloaded", not "child".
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
        // When there is no roster, no cap applies. A villager already on the roster passes even
        // when the roster is full, so the cap only refuses new members.
        if (roster != null
                && !roster.contains(villager.getUniqueId())
                && roster.size() >= plugin.settings().repair().workers().maxActiveWorkersPerVillage()) {
            return Optional.of("worker-cap");
        }
        return Optional.empty();
    }

    /**
     * Highest count first, with ties ordered by key. For example, {b=2, a=2, c=5} gives "c=5, a=2,
     * b=2", and an empty map gives "-".
     */
    private String formatCountMap(Map<String, Integer> counts) {
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("-");
    }

    /**
     * Evidence is shown only for hostile-danger blockers. Any other reason adds nothing.
     */
    private String hostileEvidenceSuffix(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        if (status.reason() != WorkerBlockerReason.HOSTILE_DANGER) {
            return "";
        }
        HostileEvidence evidence = targetDangerEvidence.get(position);
        return evidence == null ? " evidence=-" : " evidence=" + formatHostileEvidence(evidence, nowMillis);
    }

    private String formatHostileEvidence(HostileEvidence evidence, long nowMillis) {
        // Whole seconds rounded down. An observation stamped later than nowMillis shows as 0s.
        long ageSeconds = Math.max(0L, (nowMillis - evidence.observedMillis()) / 1000L);
        // evidence stores the squared distance. For example, 30.25 becomes sqrt 5.5, which rounds
        // to 6.
        int distance = (int) Math.round(Math.sqrt(evidence.distanceSquared()));
        // Locale.ROOT keeps the lowercase form independent of the server's default locale, so a
        // letter such as 'I' does not become a dotless i.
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
     * The same villager can sit inside overlapping parts. putIfAbsent keyed by UUID makes each one
     * processed once, and the LinkedHashMap keeps the first-scanned order.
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
            // Without hard, a villager that still holds a job for this village keeps its lock. A
            // job for another village does not protect it.
            if (!hard && job != null && job.villageId().equals(village.id())) {
                continue;
            }
            clearRepairWorkerLock(villager, village.id());
            // The villager is dropped from every roster, not only this village's, so no roster
            // keeps a stale member.
            repairWorkerRosters.values().forEach(roster -> roster.remove(villager.getUniqueId()));
            repairFocusLocks.release(villager);
            cleared++;
        }
        return cleared;
    }

    /**
     * Soft mode clears a village target only when its cooldown has expired or its evidence no
     * longer holds; hard clears every target in the village. The keys are collected into a list
     * first, because removing from the map during the stream would throw
     * ConcurrentModificationException.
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
        // Target entries are already cleared at this point. They stay cleared even when the world
        // is missing and this call returns 0.
        int workerCooldowns = clearRepairWorkerDangerCooldowns(village, hard);
        return targets.size() + workerCooldowns;
    }

    /**
     * Only cooldowns of villagers found in a loaded part scan are touched. Cooldowns of villagers
     * that are unloaded or outside every part are kept, even when hard is set.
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

    private int clearRepairRouteCooldowns(VillageRecord village) {
        // Route and handoff cooldowns in the village are always cleared entirely, with no soft
        // mode.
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
     * In soft mode a blocker survives only if it is still active, is HOSTILE_DANGER, and its
     * danger evidence is still valid. Active blockers with any other reason are removed even
     * without hard.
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
            // Blocks are filtered against the normalized id. A block whose own villageId is not
            // already in normalized form is skipped, not rewritten.
            if (!normalizedVillageId.equals(block.villageId())
                    || !village.worldName().equals(block.position().worldName())
                    || managedWorld(block.position())
                    || npcTemporaryBlock(block.position())
                    || !restorableRememberedBlock(block)) {
                continue;
            }
            // put replaces any entry already at this position. A replacement still counts toward
            // added, and its timestamp becomes now.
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
        // The audit entry and the dirty flag are set only when at least one block was stored.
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

    public boolean snapshotCapped(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (village(normalized).isEmpty()) {
            return false;
        }
        // Capped means the village has reached or exceeded the limit, so a count equal to the
        // maximum already counts as capped.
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
     * Picks the earliest-assigned job, with ties broken by UUID order, so repeated calls name the
     * same worker.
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
        return repairJobs.values().stream()
                .filter(job -> job.villageId().equals(normalized))
                .min(java.util.Comparator.comparingLong(RepairJob::assignedMillis))
                .map(job -> job.routePhase().name())
                .orElse("-");
    }

    @Override
    public String activeRepairStatus(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        // Uses the same earliest-assigned, then UUID, ordering as activeWorkerId, so both describe
        // the same job.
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
     * The left operand reads the clock before getOrDefault reads it again for the default, so with
     * no recorded progress the difference can be a millisecond or two negative. The clamp turns
     * that into 0, so an untracked village reports an age of 0 rather than a negative age.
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
     * Reasons are checked in priority order. For example, a paused village with no damage reports
     * "village-paused".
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
        // The worker-candidate check comes before the route, danger and handoff checks. Those
        // cooldown reasons are reported only when a worker could otherwise be found.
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
        // An unknown village reports 0 without asking the ticket manager.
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

    public int dangerPausedTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null || managedWorld(village)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // Only active cooldowns whose evidence still holds and that lie in this village count as
        // paused targets.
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

    public boolean isOwnedSupport(Block block) {
        return data.temporarySupports().containsKey(BlockPos.fromBlock(block));
    }

    public boolean removeOwnedSupport(Block block) {
        // Returns false, changing nothing, when the block is not an owned support.
        BlockPos position = BlockPos.fromBlock(block);
        if (!data.temporarySupports().containsKey(position)) {
            return false;
        }
        removeTemporarySupport(position);
        return true;
    }

    /**
     * Pruning comes first so that removals past their retention no longer protect nearby items.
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
        // 12 blocks, passed squared (144) so the comparison avoids a square root.
        double radiusSquared = 12.0 * 12.0;
        return data.temporarySupports().keySet().stream()
                .anyMatch(position -> nearbySameWorld(position, itemPosition, radiusSquared))
                || recentSupportRemovals.keySet().stream()
                .anyMatch(position -> nearbySameWorld(position, itemPosition, radiusSquared));
    }

    public String snapshotStatus(String villageId) {
        // An unknown village reports "none" even if a status string is still stored under its id.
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
        // Without a job record, the idle status carries the plain text status.
        return snapshotJobStatuses.getOrDefault(
                normalized,
                VillageSnapshotStatus.idle(normalized, snapshotStatus(normalized)));
    }

    @Override
    public long topologyRevision() {
        return data.topologyRevision();
    }

    private String formatSnapshotStatus(VillageSnapshotStatus status) {
        // Locale.ROOT keeps the state name's lowercase form the same on every server locale.
        return status.state().name().toLowerCase(Locale.ROOT)
                + " part=" + status.activePartId()
                + " scanned=" + status.scannedBlocks()
                + " candidates=" + status.candidateBlocks()
                + " selected=" + status.selectedBlocks()
                + " capped=" + status.capped()
                + " skipped-unloaded-chunks=" + status.skippedUnloadedChunks()
                + " " + status.message();
    }

}
