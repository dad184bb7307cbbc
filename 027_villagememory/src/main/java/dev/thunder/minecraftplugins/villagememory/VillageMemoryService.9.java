package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private final NamespacedKey repairWorkerVillageKey;
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker repairMovementProgress = new VillagerMovementProgressTracker();
    /**
     * Per-village start offset passed to RepairPlanner.rotate when choosing which damaged blocks
     * come first.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();
    /**
     * Removal time of each temporary support, written whenever one is removed.
     */
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    /**
     * Insertion order matters: pruning keeps only the first villager in each roster.
     */
    private final Map<String, LinkedHashSet<UUID>> repairWorkerRosters = new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    private long expiredSupportCleanupCount;
    private boolean dirty;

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

    /**
     * Fluids, underwater plants and bubble columns all count as water, as does any waterlogged
     * block.
     */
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
     * Standing in or on scaffolding is never an unsafe drop. Otherwise the drop is unsafe if any
     * horizontal neighbor with two passable blocks of headroom has no support within the safe drop
     * distance.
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
            // The configured drop distance is raised to at least 1 so the scan always checks the
            // block directly below.
            if (!supportedWithinDrop(adjacent, Math.max(1, plugin.settings().repair().workers().maxSafeDropBlocks()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks 1 to maxDrop blocks below; a maxDrop under 1 always returns false.
     */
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
     * Returns a standing point on a new scaffold column, or null when the village's support cap is
     * reached, the world is not loaded, or no column fits. The cap is checked once, before any
     * column is chosen, not once per block.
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
            // MIN_VALUE means nothing solid was found within maxHeight below the target height.
            if (groundY == Integer.MIN_VALUE) {
                continue;
            }
            if (plugin.settings().repair().workers().avoidWaterRoutes()
                    && unsafeScaffoldBase(world.getBlockAt(x, groundY, z))) {
                continue;
            }
            // For example, ground at 60, a target at 70 and a maxHeight of 6 give topY = min(70,
            // 66) = 66. That places six blocks, at y 61 to 66.
            int topY = Math.min(target.y(), groundY + plugin.settings().repair().scaffolding().maxHeight());
            // Every block in the column is checked before any is placed, so a rejected column
            // leaves no partial tower.
            boolean blocked = false;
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
            // Adding 0.5 to x and z centers the point on the column.
            return new Location(world, x + 0.5, topY + 0.1, z + 0.5);
        }
        return null;
    }

    /**
     * Builds the bounding box of restorable remembered blocks in the target's world within 12
     * blocks horizontally and 16 vertically. With none, the box shrinks to the target block
     * itself.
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
     * Scans downward from one below targetY to max(world minimum, targetY - maxHeight). For
     * example, targetY 70 with maxHeight 6 checks y 69 down to 64. Returns Integer.MIN_VALUE when
     * no solid block is found.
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
     * A position already holding a temporary support counts as placeable, so columns may reuse
     * existing supports. Remembered village blocks are never overwritten.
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
     * Does nothing for a position that already has a support. The material key is recorded so
     * removal clears the block only if it still holds that material.
     */
    private void placeTemporarySupport(String villageId, org.bukkit.block.Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (data.temporarySupports().containsKey(position)) {
            return;
        }
        // Passing false skips physics updates when the block is set.
        block.setType(plugin.settings().repair().scaffolding().material(), false);
        data.temporarySupports().put(position, new TemporarySupport(
                villageId,
                position,
                plugin.settings().repair().scaffolding().material().key().asMinimalString(),
                System.currentTimeMillis()));
        dirty = true;
    }

    /**
     * Resetting fall distance while the villager is in or on scaffolding keeps a climb down from
     * counting toward fall damage.
     */
    private void clearFallDistanceOnSupport(Villager villager) {
        org.bukkit.block.Block block = villager.getLocation().getBlock();
        Material scaffold = plugin.settings().repair().scaffolding().material();
        if (block.getType() == scaffold || block.getRelative(BlockFace.DOWN).getType() == scaffold) {
            villager.setFallDistance(0.0F);
        }
    }

    /**
     * Positions are collected before any removal because removeTemporarySupport removes entries
     * from the map the stream reads.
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
     * Removes this village's supports that are more than 8 blocks (squared distance 64) from every
     * damaged block and every active job target. With nothing relevant, all of the village's
     * supports go.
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
     * The record is dropped even when the world or chunk is unavailable; in that case the block
     * stays in the world. If the stored key resolves to no material, the block is cleared whatever
     * it holds.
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
     * Computes the chunks every unpaused village outside a managed world needs loaded, then hands
     * the full set to the ticket manager. Turning chunk loading off releases every ticket at once.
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
            if (hasRepairWorker) {
                int nearbyLimit = plugin.settings().repair().chunkLoading().maxNearbyTargetTicketChunks();
                int nearbyTargets = 0;
                // With workers present, up to nearbyLimit damaged targets in cursor-rotated order
                // are ticketed. Without workers, only the first rotated target is.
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
            // The anchor falls back from the first job target, to the first rotated damaged block,
            // to the first active blocker. With none of these, the village center is used.
            if (anchor == null) {
                anchor = targetBlockerStatuses.entrySet().stream()
                        .filter(statusEntry -> statusEntry.getValue().active(now))
                        .filter(statusEntry -> containsVillagePosition(village.id(), statusEntry.getKey()))
                        .map(java.util.Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);
            }
            // Anchor chunks are added only when something else already needs a chunk, so a village
            // with no work, blockers, cooldowns or supports takes no tickets.
            if (!chunks.isEmpty()) {
                addVillageAnchorChunks(village, chunks, anchor);
            }
            // chunkKey maps a null position, such as a job with no last known position, to null.
            // Nulls are dropped only after the anchor step, so they never reach the ticket
            // manager.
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
     * Adds a (2r+1) by (2r+1) square of chunks, 9 chunks for radius 1. It is centered on the
     * village part nearest the anchor, or on the village center if there is no anchor or no part.
     */
    private void addVillageAnchorChunks(VillageRecord village, Set<ChunkKey> chunks, BlockPos anchor) {
        int radius = plugin.settings().repair().chunkLoading().villageAnchorRadiusChunks();
        VillagePart part = anchor == null ? null : nearestPart(village.id(), anchor).orElse(null);
        int centerX = part == null ? village.centerX() : part.centerX();
        int centerZ = part == null ? village.centerZ() : part.centerZ();
        // Shifting by 4 converts a block coordinate to a chunk coordinate and floors negatives, so
        // -1 gives chunk -1.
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
                    // Long arithmetic keeps squared distances from overflowing int.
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

    /**
     * Keys are snapshotted with toList() because removeRepairJob removes entries from repairJobs.
     */
    private void clearVillageRepairJobs(String villageId) {
        repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeRepairJob);
        releaseRepairRoster(villageId);
    }

    /**
     * Keeps the maxWorkers earliest-assigned jobs, breaking ties by UUID, and removes the rest. A
     * negative limit removes every job for the village.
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
     * Always drops progress, roster membership and the focus lock, even for an unloaded villager.
     * The persistent lock is cleared only when a job actually existed.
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
     * A villager tagged for another village is refused. Otherwise it is eligible if already on the
     * roster or if the roster has room. This call creates an empty roster as a side effect.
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
     * The roster is in memory, while the persistent data tag stays with the entity when it is
     * unloaded and loaded again.
     */
    private void lockRepairWorker(String villageId, Villager villager) {
        repairWorkerRosters.computeIfAbsent(villageId, ignored -> new LinkedHashSet<>()).add(villager.getUniqueId());
        villager.getPersistentDataContainer().set(repairWorkerVillageKey, PersistentDataType.STRING, villageId);
    }

    /**
     * The roster is detached from the map before the loop. Otherwise removeRepairJob's sweep over
     * every roster would remove entries from the set being iterated and throw
     * ConcurrentModificationException.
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
        // Iterates a copy of the keys because releaseRepairRoster removes entries from
        // repairWorkerRosters.
        for (String villageId : new ArrayList<>(repairWorkerRosters.keySet())) {
            if (!data.villages().containsKey(villageId)) {
                releaseRepairRoster(villageId);
                continue;
            }
            LinkedHashSet<UUID> roster = repairWorkerRosters.get(villageId);
            if (roster == null) {
                continue;
            }
            // An unloaded villager counts as gone too, because Bukkit.getEntity gives null for it.
            roster.removeIf(villagerId -> {
                Entity entity = Bukkit.getEntity(villagerId);
                return !(entity instanceof Villager villager) || !villager.isValid() || villager.isDead();
            });
            // Only the first villager in insertion order stays in the roster; every later one is
            // released. toList() snapshots the rest first because releaseRepairWorker removes them
            // from this same set.
            roster.stream()
                    .skip(1L)
                    .toList()
                    .forEach(villagerId -> releaseRepairWorker(villageId, villagerId));
        }
    }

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
            // Only a lock naming this village is cleared.
            if (villageId.equals(lockedVillage)) {
                clearRepairWorkerLock(villager, villageId);
            }
        }
    }

    /**
     * A tag is kept only if its village still exists and the villager holds a live job for that
     * village. Otherwise roster entries, the job and the tag are all dropped.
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
     * A tag naming a different village is left untouched.
     */
    private void clearRepairWorkerLock(Villager villager, String villageId) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage == null || lockedVillage.equals(villageId)) {
            villager.getPersistentDataContainer().remove(repairWorkerVillageKey);
        }
    }

}
