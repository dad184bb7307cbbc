/*
 * Keeps the per-village repair machinery for villagers. It builds temporary scaffold columns so a
 * worker can reach a damaged remembered block, then expires and clears those supports. It picks
 * the chunks that should hold plugin chunk tickets, and tracks which villagers are locked as
 * repair workers for which village. State is shared across three places: the persisted data
 * (villages, remembered blocks, temporary supports), the runtime maps (repairJobs,
 * repairWorkerRosters), and a village-id tag written into each worker's persistent data container.
 * removeRepairJob, releaseRepairWorker and releaseRepairRoster keep those three in step, and every
 * change to persisted supports sets dirty.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;

    /**
     * Persisted model; temporarySupports is keyed by block position, so at most one support record
     * exists per block.
     */
    private VillageMemoryData data = new VillageMemoryData();

    /**
     * Key of the string tag in a villager's persistent data container naming the village that
     * villager is locked to as a repair worker.
     */
    private final NamespacedKey repairWorkerVillageKey;

    /**
     * Active repair job per villager UUID; because the UUID is the key, a villager holds at most
     * one job at a time.
     */
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();

    private final VillagerFocusLocks repairFocusLocks = new VillagerFocusLocks();

    /**
     * Per-village rotation offset handed to RepairPlanner.rotate; a village with no entry uses 0.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();

    /**
     * Wall-clock millis at which each support position was last removed, written by
     * removeTemporarySupport.
     */
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();

    /**
     * Handoff cooldown timestamp per villager and target; an entry counts while
     * WorkerSafetyRules.cooldownActive(now, value) holds.
     */
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();

    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();

    /**
     * Worker roster per village; insertion order matters because pruneRepairWorkerRosters keeps
     * the earliest members.
     */
    private final Map<String, LinkedHashSet<UUID>> repairWorkerRosters = new HashMap<>();

    private final PluginChunkTicketManager chunkTicketManager;

    /**
     * Counts supports removed by time expiry only, not by cleanup or orphan removal.
     */
    private long expiredSupportCleanupCount;

    /**
     * Set whenever temporary support records are added or removed.
     */
    private boolean dirty;

    private record RepairJob(String villageId, BlockPos target, BlockPos lastKnownPosition,
            long assignedMillis, long lastPathAttemptMillis,
            int pathFailures, ScaffoldRoutePhase routePhase) {
    }

    /**
     * Map key compared by villager and target together, so one villager can have separate
     * cooldowns for different targets.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    /**
     * Returns a standing spot on top of a new or reused support column next to the target, or null
     * when the village's support cap is reached, the world is missing, or no candidate column
     * works. Candidates come from ScaffoldRoutePlanner.exteriorColumns around the bounds of the
     * nearby remembered blocks. The first column that passes every check is built and returned.
     */
    private Location ensureTemporaryScaffold(VillageRecord village, BlockPos target) {
        if (temporarySupportCount(village.id()) >= plugin.settings().repair().scaffolding()
                .maxTemporaryBlocksPerVillage()) {
            return null;
        }
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(target.worldName());
        if (world == null) {
            return null;
        }
        ScaffoldRoutePlanner.Bounds bounds = repairScaffoldBounds(village, target);
        for (ScaffoldRoutePlanner.ColumnCandidate candidate : ScaffoldRoutePlanner
                .exteriorColumns(bounds, target.x(), target.z())) {
            int x = candidate.x();
            int z = candidate.z();
            if (scaffoldColumnRejected(village.id(), target, world.getName(), x, z)) {
                continue;
            }
            // nearestGroundY only searches down to maxHeight below the target, so a found groundY
            // is at least target.y - maxHeight. That makes topY equal target.y. Example: target y
            // 70, ground 64 gives supports at 65 through 70 and a returned y of 70.1.
            int groundY = nearestGroundY(world, x, target.y(),
                    z, plugin.settings().repair().scaffolding().maxHeight());
            if (groundY == Integer.MIN_VALUE
                    || (plugin.settings().repair().workers().avoidWaterRoutes()
                            && unsafeScaffoldBase(world.getBlockAt(x, groundY, z)))) {
                continue;
            }
            int topY = Math.min(target.y(), groundY + plugin.settings().repair().scaffolding()
                    .maxHeight());
            // Every position in the column is checked before anything is placed, so a column is
            // either built fully or not at all.
            boolean blocked = false;
            for (int y = groundY + 1; y <= topY; y++) {
                BlockPos supportPosition = new BlockPos(world.getName(), x, y, z);
                if (!canPlaceTemporarySupport(world.getBlockAt(x, y, z), supportPosition)) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                // placeTemporarySupport skips positions already recorded as supports, so reused
                // blocks from an earlier column are not overwritten or re-timed.
                for (int y = groundY + 1; y <= topY; y++) {
                    placeTemporarySupport(village.id(), world.getBlockAt(x, y, z));
                }
                return new Location(world, x + 0.5D, topY + 0.1D, z + 0.5D);
            }
        }
        return null;
    }

    /**
     * Bounds of the restorable remembered blocks near the target, or the target alone when none are near.
     */
    private ScaffoldRoutePlanner.Bounds repairScaffoldBounds(VillageRecord village, BlockPos target) {
        // Only restorable remembered blocks in the same world within 12 blocks horizontally on
        // each axis and 16 vertically count toward the bounds.
        List<RememberedBlock> nearby = data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()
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
        // The min and max values are seeded from the first element, so the loop only widens the
        // box from a real point.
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
     * Scans straight down from one block below targetY and returns the first solid block's y, or
     * Integer.MIN_VALUE when none is found. Example: targetY 70 and maxHeight 6 check y 69 down to
     * 64, clamped at the world's minimum height.
     */
    private int nearestGroundY(org.bukkit.World world, int x, int targetY, int z, int maxHeight) {
        int minY = Math.max(world.getMinHeight(), targetY - maxHeight);
        for (int y = targetY - 1; y >= minY; y--) {
            if (world.getBlockAt(x, y, z).getType().isSolid()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * An existing support is accepted first so columns can share it; any remembered block position
     * is refused before the material checks. The water test applies only when avoidWaterRoutes is
     * on.
     */
    private boolean canPlaceTemporarySupport(Block block, BlockPos position) {
        if (data.temporarySupports().containsKey(position)) {
            return true;
        }
        if (rememberedAt(position).isPresent()) {
            return false;
        }
        return (!plugin.settings().repair().workers().avoidWaterRoutes() || !unsafeWaterBlock(block))
                && (block.getType().isAir() || temporarySupportReplaceable(block.getType()));
    }

    /**
     * Besides air, only these seven plant and snow materials may be overwritten by a support.
     */
    private boolean temporarySupportReplaceable(Material material) {
        return material == Material.SHORT_GRASS || material == Material.TALL_GRASS
                || material == Material.FERN || material == Material.LARGE_FERN
                || material == Material.DEAD_BUSH || material == Material.SNOW
                || material == Material.VINE;
    }

    /**
     * A position already holding a support record is left alone, which keeps its original village
     * and timestamp.
     */
    private void placeTemporarySupport(String villageId, Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (data.temporarySupports().containsKey(position)) {
            return;
        }
        // The false argument skips physics updates when the block is set.
        block.setType(plugin.settings().repair().scaffolding().material(), false);
        // The material key is stored so removal can tell whether the block still holds the
        // support. The timestamp drives time-based expiry.
        data.temporarySupports().put(position,
                new TemporarySupport(villageId, position, plugin.settings().repair().scaffolding()
                        .material().key().asMinimalString(), System.currentTimeMillis()));
        dirty = true;
    }

    /**
     * Resets fall distance when the villager is inside or directly above a block of the scaffold
     * material, so a drop onto a support column does not build up fall damage.
     */
    private void clearFallDistanceOnSupport(Villager villager) {
        Block block = villager.getLocation().getBlock();
        Material scaffold = plugin.settings().repair().scaffolding().material();
        if (block.getType() == scaffold || block.getRelative(org.bukkit.block.BlockFace.DOWN)
                .getType() == scaffold) {
            villager.setFallDistance(0F);
        }
    }

    private void expireTemporarySupports() {
        long now = System.currentTimeMillis();
        // Expired positions are gathered into a list first because removeTemporarySupport removes
        // entries from the map being streamed.
        List<BlockPos> expired = data.temporarySupports().values().stream()
                .filter(support -> WorkerSafetyRules.supportExpired(now, support.placedMillis(),
                        plugin.settings().repair().scaffolding().expireAfterMillis()))
                .map(TemporarySupport::position).toList();
        expired.forEach(position -> {
            removeTemporarySupport(position);
            expiredSupportCleanupCount++;
        });
    }

    /**
     * Removes this village's supports that lie more than 8 blocks (squared distance over 64) from
     * every damaged position and every job target of the village. When there is nothing relevant,
     * all of the village's supports go. Example: a support 9 blocks from the only damaged block
     * has squared distance 81 and is removed. The whole step is skipped when scaffolding cleanup
     * is off.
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
                .filter(support -> relevant.isEmpty() || relevant.stream()
                        .noneMatch(position -> position.distanceSquared(support.position().x(),
                                support.position().y(), support.position().z()) <= 64))
                .map(TemporarySupport::position).toList();
        remove.forEach(this::removeTemporarySupport);
    }

    /**
     * Supports whose village id is no longer among the known villages are removed.
     */
    private void cleanupOrphanedTemporarySupports() {
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> !data.villages().containsKey(support.villageId()))
                .map(TemporarySupport::position).toList();
        remove.forEach(this::removeTemporarySupport);
    }

    private void removeTemporarySupport(BlockPos position) {
        // The record is removed first, so a repeat call for the same position returns early. The
        // record is dropped even when the world or chunk is unavailable and the block cannot be
        // touched.
        TemporarySupport support = data.temporarySupports().remove(position);
        if (support == null) {
            return;
        }
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(position.worldName());
        if (world != null && supportChunkAvailable(world, position)) {
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            // If the stored key no longer resolves to a material, expected is null and the block
            // is cleared whatever it holds.
            Material expected = materialFromKey(support.materialKey()).orElse(null);
            // Only clear the block while it still holds the support material.
            if (expected == null || block.getType() == expected) {
                block.setType(Material.AIR, false);
            }
        }
        recentSupportRemovals.put(position, System.currentTimeMillis());
        dirty = true;
    }

    /**
     * Builds, for every unpaused village, the set of chunks that should hold tickets, then hands
     * all sets to the ticket manager. When chunk loading is disabled, every ticket is released
     * instead.
     */
    private void reconcileChunkTickets() {
        if (!plugin.settings().repair().chunkLoading().enabled()) {
            chunkTicketManager.releaseAll();
            return;
        }
        Map<String, LinkedHashSet<ChunkKey>> desired = new LinkedHashMap<>();
        for (VillageRecord village : data.villages().values()) {
            if (village.paused()) {
                continue;
            }
            LinkedHashSet<ChunkKey> chunks = new LinkedHashSet<>();
            BlockPos anchor = null;
            boolean hasRepairWorker = false;
            // Each job of this village adds its target chunk, its last known position chunk and,
            // for a live villager, its current chunk. The first job target becomes the anchor.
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
                Entity entity = org.bukkit.Bukkit.getEntity(entry.getKey());
                if (entity instanceof org.bukkit.entity.Villager villager
                        && villager.isValid() && !villager.isDead()) {
                    chunks.add(chunkKey(BlockPos.fromLocation(villager.getLocation())));
                }
            }
            List<RememberedBlock> damaged = damagedRememberedBlocks(
                    data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values());
            if (hasRepairWorker) {
                int nearbyLimit = plugin.settings().repair().chunkLoading()
                        .maxNearbyTargetTicketChunks();
                int nearbyTargets = 0;
                // With workers present, up to maxNearbyTargetTicketChunks damaged blocks are
                // added, taken in the rotated order from the village's cursor. The limit is tested
                // before adding, so a limit of 0 adds none.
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
                // With no worker, only the first damaged block in rotated order is loaded, so a
                // worker can be found for it.
                RememberedBlock target = RepairPlanner.rotate(damaged,
                        repairCursors.getOrDefault(village.id(), 0)).get(0);
                anchor = target.position();
                chunks.add(chunkKey(target.position()));
            }
            long now = System.currentTimeMillis();
            // Active blocker targets, active handoff cooldown targets and every temporary support
            // of the village also keep their chunks.
            targetBlockerStatuses.entrySet().stream()
                    .filter(blockerEntry -> blockerEntry.getValue().active(now))
                    .filter(blockerEntry -> containsVillagePosition(village.id(), blockerEntry.getKey()))
                    .map(Map.Entry::getKey)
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
            // If neither a job nor a damaged block gave an anchor, the first active blocker
            // position in the village is used.
            if (anchor == null) {
                anchor = targetBlockerStatuses.entrySet().stream()
                        .filter(blockerEntry -> blockerEntry.getValue().active(now))
                        .filter(blockerEntry -> containsVillagePosition(village.id(), blockerEntry.getKey()))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);
            }
            // Anchor chunks are added only when the village already needs some chunk, so a village
            // with nothing pending gets no tickets at all.
            if (!chunks.isEmpty()) {
                addVillageAnchorChunks(village, chunks, anchor);
            }
            // chunkKey returns null for a null position, such as a job with no last known
            // position, so null is stripped before the set is stored.
            chunks.remove(null);
            if (!chunks.isEmpty()) {
                desired.put(village.id(), chunks);
            }
        }
        VillageMemorySettings.ChunkLoading chunkLoading = plugin.settings().repair().chunkLoading();
        chunkTicketManager.reconcile(desired, new PluginChunkTicketManager.Settings(
                true,
                chunkLoading.maxLoadedChunksPerVillage(),
                chunkLoading.maxLoadedChunksTotal(),
                chunkLoading.releaseDelayMillis()));
    }

    /**
     * Adds a square of (2 × radius + 1)² chunks around the village part nearest the anchor, or
     * around the village center when there is no anchor or no part. The right shift by 4 turns
     * block coordinates into chunk coordinates, rounding down for negatives. Example: centerX -1
     * gives chunk -1, and radius 1 gives nine chunks.
     */
    private void addVillageAnchorChunks(VillageRecord village,
            Set<ChunkKey> chunks, BlockPos anchor) {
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
        // Squared distance is computed in long so coordinate differences cannot overflow int. An
        // empty part list yields an empty Optional.
        return partsFor(villageId).stream().min(Comparator.comparingLong(part -> {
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
        // Keys are collected into a list before removal because removeRepairJob changes
        // repairJobs. Releasing the roster afterwards also clears tags of roster members that had
        // no job.
        repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeRepairJob);
        releaseRepairRoster(villageId);
    }

    /**
     * Keeps the maxWorkers oldest jobs of the village by assignment time, with ties broken by
     * UUID, and removes the rest. A negative limit acts as 0. Example: limit 2 with jobs assigned
     * at 100, 200 and 300 removes the one at 300.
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

    private void removeRepairJob(UUID villagerId) {
        RepairJob removed = repairJobs.remove(villagerId);
        // The villager is removed from every roster, not only the job's village.
        repairWorkerRosters.values().forEach(roster -> roster.remove(villagerId));
        Entity entity = org.bukkit.Bukkit.getEntity(villagerId);
        // Pathfinding, jumping and the tag are touched only for a live villager. The tag is
        // cleared only when a job existed, and only if the tag names that job's village. The focus
        // lock is released in every case.
        if (entity instanceof org.bukkit.entity.Villager villager
                && villager.isValid() && !villager.isDead()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            if (removed != null) {
                clearRepairWorkerLock(villager, removed.villageId());
            }
        }
        repairFocusLocks.release(villagerId);
    }

    /**
     * A villager tagged for another village is refused. Otherwise it is eligible if it is already
     * on the roster or the roster is below maxActiveWorkersPerVillage. Example: cap 3 with three
     * other members returns false. An empty roster is created as a side effect.
     */
    private boolean repairWorkerEligible(String villageId, Villager villager) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage != null && !lockedVillage.equals(villageId)) {
            return false;
        }
        LinkedHashSet<UUID> roster = repairWorkerRosters.computeIfAbsent(villageId,
                ignored -> new LinkedHashSet<>());
        return roster.contains(villager.getUniqueId())
                || roster.size() < plugin.settings().repair().workers().maxActiveWorkersPerVillage();
    }

    /**
     * Adds to the roster and writes the tag with no cap check; repairWorkerEligible is where the
     * cap is tested.
     */
    private void lockRepairWorker(String villageId, Villager villager) {
        repairWorkerRosters.computeIfAbsent(villageId, ignored -> new LinkedHashSet<>())
                .add(villager.getUniqueId());
        villager.getPersistentDataContainer().set(repairWorkerVillageKey,
                PersistentDataType.STRING, villageId);
    }

    private void releaseRepairRoster(String villageId) {
        // The roster is detached from the map before the loop, so removeRepairJob's roster cleanup
        // never modifies the set being iterated.
        LinkedHashSet<UUID> roster = repairWorkerRosters.remove(villageId);
        if (roster == null) {
            return;
        }
        for (UUID villagerId : roster) {
            removeRepairJob(villagerId);
            Entity entity = org.bukkit.Bukkit.getEntity(villagerId);
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                clearRepairWorkerLock(villager, villageId);
            }
        }
    }

    private void pruneRepairWorkerRosters() {
        // Keys are copied because releaseRepairRoster removes entries from repairWorkerRosters
        // during the loop.
        for (String villageId : new ArrayList<>(repairWorkerRosters.keySet())) {
            if (!data.villages().containsKey(villageId)) {
                releaseRepairRoster(villageId);
                continue;
            }
            LinkedHashSet<UUID> roster = repairWorkerRosters.get(villageId);
            if (roster == null) {
                continue;
            }
            // Members that cannot be found, are not villagers, are invalid or are dead are dropped
            // without touching jobs or tags.
            roster.removeIf(villagerId ->
                    !(org.bukkit.Bukkit.getEntity(villagerId) instanceof Villager villager)
                    || !villager.isValid() || villager.isDead());
            // Only the first maxActiveWorkersPerVillage members of the roster, in insertion order,
            // are kept; every later member is released. The list copy is needed because
            // releaseRepairWorker removes from this roster.
            roster.stream().skip(Math.max(0,
                    plugin.settings().repair().workers().maxActiveWorkersPerVillage())).toList()
                    .forEach(villagerId -> releaseRepairWorker(villageId, villagerId));
        }
    }

    /**
     * The tag is cleared only when it names this village, so a villager already tagged for another
     * village keeps that tag.
     */
    private void releaseRepairWorker(String villageId, UUID villagerId) {
        LinkedHashSet<UUID> roster = repairWorkerRosters.get(villageId);
        if (roster != null) {
            roster.remove(villagerId);
        }
        removeRepairJob(villagerId);
        Entity entity = org.bukkit.Bukkit.getEntity(villagerId);
        if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
            String lockedVillage = villager.getPersistentDataContainer()
                    .get(repairWorkerVillageKey, PersistentDataType.STRING);
            if (villageId.equals(lockedVillage)) {
                clearRepairWorkerLock(villager, villageId);
            }
        }
    }

    /**
     * Runs for a loaded villager. Its tag survives only if the tagged village still exists and the
     * villager has a runtime job for that same village. Otherwise it is taken off every roster,
     * its job is dropped and its tag is cleared, including any tag naming the village it is in
     * now.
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
     * Removes the tag when it is absent or names villageId; a tag for another village is left in
     * place.
     */
    private void clearRepairWorkerLock(Villager villager, String villageId) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(repairWorkerVillageKey, PersistentDataType.STRING);
        if (lockedVillage == null || lockedVillage.equals(villageId)) {
            villager.getPersistentDataContainer().remove(repairWorkerVillageKey);
        }
    }

    /**
     * A missing world or unloaded chunk counts as not damaged, so unloaded blocks are never
     * reported and getBlockAt never loads a chunk here. Otherwise the stored block data string is
     * compared with the live one through RememberedBlockDataMatcher.
     */
    private boolean blockDamaged(RememberedBlock rememberedBlock) {
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(rememberedBlock.position().worldName());
        if (world == null || !world.isChunkLoaded(rememberedBlock.position().x() >> 4,
                rememberedBlock.position().z() >> 4)) {
            return false;
        }
        Block block = world.getBlockAt(rememberedBlock.position().x(), rememberedBlock.position().y(),
                rememberedBlock.position().z());
        return !RememberedBlockDataMatcher.matches(rememberedBlock.blockData(),
                block.getBlockData().getAsString());
    }

    /**
     * Returns null when the world is not loaded; otherwise the center of the block, offset by 0.5
     * on each axis.
     */
    private Location blockCenter(BlockPos position) {
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(position.worldName());
        if (world == null) {
            return null;
        }
        return new Location(world, position.x() + 0.5D, position.y() + 0.5D, position.z() + 0.5D);
    }
}
