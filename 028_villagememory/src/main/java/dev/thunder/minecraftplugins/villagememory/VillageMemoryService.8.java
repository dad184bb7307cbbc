/*
 * Restores a village's remembered blocks to their recorded block data and learns new remembered
 * blocks from blocks that stay unchanged long enough. Damage is found by comparing each restorable
 * remembered block with the live world. Worker and growth filters narrow that list, and
 * applyRememberedBlock performs one restore after protection, container, match and path-support
 * checks. Position-keyed maps hold cooldown values for danger, blocked routes, worker handoffs and
 * blocked path repairs, and a successful restore clears a target's blocker entries. Methods that
 * write remembered blocks or stable-learn candidates set the dirty flag.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;

public final class VillageMemoryService implements VillageMemoryApi {
    /**
     * Pairs a villager with a target position so handoff cooldowns are tracked per villager per
     * target. Record equality lets it serve as a map key, and clearTargetBlocker drops every key
     * for one target.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {
    }

    private final VillageMemoryPlugin plugin;
    /**
     * Holds villages, remembered blocks keyed by village id and then position, stockpiles,
     * stable-learn candidates and temporary supports; every lookup in this class reads through it.
     */
    private VillageMemoryData data = new VillageMemoryData();
    private MaterialGroupResolver groupResolver;
    /**
     * Values are timestamps in milliseconds; pruneRecentSupportRemovals drops entries older than
     * ten seconds.
     */
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    /**
     * Values are passed to WorkerSafetyRules.cooldownActive together with the current time; an
     * absent key is passed as null.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    /**
     * Per-target blocker state; handoffCount reads its handoff total and treats a missing entry as
     * zero.
     */
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    /**
     * Values are expiry times, set by markBlockedPathRepairTarget to now plus the configured
     * blocked-target cooldown.
     */
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    private boolean dirty;

    /**
     * Only restorable remembered blocks are compared. The lookup reports the live block-data
     * string, but gives an empty string for a missing world or an unloaded chunk so the check
     * never loads chunks.
     */
    private List<RememberedBlock> damagedRememberedBlocks(Collection<RememberedBlock> rememberedBlocks) {
        return RepairPlanner.damagedBlocks(
                rememberedBlocks.stream().filter(this::restorableRememberedBlock).toList(),
                position -> {
                    World world = Bukkit.getWorld(position.worldName());
                    // Shifting right by 4 turns a block coordinate into a chunk coordinate and
                    // floors negatives, e.g. x = 17 gives chunk 1 and x = -1 gives chunk -1.
                    if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                        return "";
                    }
                    return world.getBlockAt(position.x(), position.y(), position.z()).getBlockData().getAsString();
                }
        );
    }

    /**
     * The setting is read once, and each damaged block is kept only when RepairTargetRules allows
     * workers to repair its material under that setting.
     */
    private List<RememberedBlock> workerRepairCandidates(List<RememberedBlock> damaged) {
        boolean includeSupportTerrainTargets = plugin.settings().repair().workers().includeSupportTerrainTargets();
        return damaged.stream()
                .filter(block -> RepairTargetRules.workerRepairAllowed(block.materialKey(), includeSupportTerrainTargets))
                .toList();
    }

    /**
     * Starts from all damaged blocks of the village; the current time is read separately for each
     * block as it is tested.
     */
    private List<RememberedBlock> growthBlockingDamagedBlocks(VillageRecord village) {
        return damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values()).stream()
                .filter(block -> growthBlockingDamage(block, System.currentTimeMillis()))
                .toList();
    }

    /**
     * Checks run in order: a target with an active route-blocked cooldown never blocks growth, nor
     * does low-value terrain. Any non-path block always does. A dirt path blocks growth only when
     * unsafe-path blocking is enabled and its blocked-path cooldown has run out.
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
     * Returns true only when the world block was actually changed. Each guard returns false and
     * leaves the world untouched: not restorable, world missing or chunk unloaded, protected
     * current material, non-empty container when protected, or data already matching.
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
        // An already matching block counts as not repaired, so it plays no feedback and leaves its
        // blocker state in place.
        if (RememberedBlockDataMatcher.matches(rememberedBlock.blockData(), block.getBlockData().getAsString())) {
            return false;
        }
        // Dirt paths get their support column built before the path itself is placed; if the
        // column cannot be built, the target is marked blocked and nothing is restored.
        if (pathRepairTarget(rememberedBlock) && !preparePathRepairSupport(rememberedBlock, block)) {
            return false;
        }
        // Captured before the change, because playRepairFeedback chooses its sound from the
        // material that was replaced.
        Material previousMaterial = block.getType();
        try {
            // The stored string is normalized before parsing. An unparsable string throws
            // IllegalArgumentException, which is logged here as a warning and reported as no
            // repair.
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
     * No support is needed when the target cell or the block under it is solid. Otherwise the gap
     * down to the nearest solid block within the configured depth is filled. Example: target y =
     * 70 with solid ground at y = 67 places supports at 68 and 69. Each placed support is
     * remembered for the village.
     */
    private boolean preparePathRepairSupport(RememberedBlock rememberedBlock, Block targetBlock) {
        if (safeExistingPathBase(targetBlock)) {
            blockedPathRepairTargets.remove(rememberedBlock.position());
            return true;
        }
        // Integer.MIN_VALUE is the not-found result, meaning no solid block within range.
        int supportY = nearestSolidBelow(targetBlock, plugin.settings().repair().paths().maxSupportDepth());
        if (supportY == Integer.MIN_VALUE) {
            markBlockedPathRepairTarget(rememberedBlock.position());
            return false;
        }
        // Every gap cell is validated before any is placed, so a column that fails part-way leaves
        // no supports behind.
        for (int y = supportY + 1; y < targetBlock.getY(); y++) {
            Block support = targetBlock.getWorld().getBlockAt(targetBlock.getX(), y, targetBlock.getZ());
            if (!canPlacePathSupport(support)) {
                markBlockedPathRepairTarget(rememberedBlock.position());
                return false;
            }
        }
        Material supportMaterial = safePathSupportMaterial();
        // Second pass over the same cells, run only after all of them passed validation.
        for (int y = supportY + 1; y < targetBlock.getY(); y++) {
            Block support = targetBlock.getWorld().getBlockAt(targetBlock.getX(), y, targetBlock.getZ());
            support.setType(supportMaterial, true);
            rememberPathSupport(rememberedBlock.villageId(), support, supportMaterial);
        }
        // A successful build lifts any earlier blocked-path cooldown for this target.
        blockedPathRepairTargets.remove(rememberedBlock.position());
        return true;
    }

    private boolean safeExistingPathBase(Block targetBlock) {
        return targetBlock.getType().isSolid() || targetBlock.getRelative(BlockFace.DOWN).getType().isSolid();
    }

    /**
     * Checks depths 1 to maxDepth below the target and returns the y of the first solid block
     * found. A maxDepth of zero or less checks nothing and returns Integer.MIN_VALUE.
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
     * A support cell must not be remembered by any village and must not hold a protected material.
     * When container protection is on, it must not be a non-empty container. It must be air or a
     * temporarily replaceable material.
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
     * Uses the configured material only if it is a solid placeable block without gravity, is not
     * scaffolding and is not protected; otherwise it falls back to dirt.
     */
    private Material safePathSupportMaterial() {
        Material configured = plugin.settings().repair().paths().supportMaterial();
        if (configured.isBlock() && configured.isSolid() && !configured.hasGravity()
                && configured != Material.SCAFFOLDING
                && !plugin.settings().repair().protectedMaterials().contains(configured)) {
            return configured;
        }
        return Material.DIRT;
    }

    /**
     * Records the placed support as a remembered block of the village, replacing any entry at that
     * position. The block data is read after placement, so the placed state is what gets stored.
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
     * Stores an expiry time, e.g. now 1 000 000 with a 30 000 ms cooldown stores 1 030 000.
     */
    private void markBlockedPathRepairTarget(BlockPos position) {
        blockedPathRepairTargets.put(position, System.currentTimeMillis()
                + plugin.settings().repair().paths().blockedTargetCooldownMillis());
    }

    /**
     * When the target is air, the only feedback is a break sound, played when a non-air block was
     * removed and sounds are enabled. Other targets get particles and a place sound, each behind
     * its own setting.
     */
    private void playRepairFeedback(World world, Block block, Material previousMaterial, Material targetMaterial) {
        if (airMaterial(targetMaterial)) {
            if (!airMaterial(previousMaterial) && plugin.settings().repair().sounds()) {
                world.playSound(block.getLocation(), Sound.BLOCK_GRASS_BREAK, 0.35f, 1.4f);
            }
            return;
        }
        if (plugin.settings().repair().particles()) {
            // The offset puts the particles near the horizontal centre of the block and above its
            // middle.
            world.spawnParticle(Particle.HAPPY_VILLAGER, block.getLocation().add(0.5, 0.7, 0.5), 3);
        }
        if (plugin.settings().repair().sounds()) {
            world.playSound(block.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.6f, 1.2f);
        }
    }

    /**
     * Treats the three air materials alike, so replacing one air with another plays no sound.
     */
    private static boolean airMaterial(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    /**
     * A water, lava or bubble-column cell that is being replaced by a non-fluid is first set to
     * air. The remembered data is then applied with physics, and neighbouring fluids are
     * refreshed.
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
     * Re-applies each adjacent water or lava block's own data with physics on, so those fluids get
     * an update after the change. Non-fluid neighbours are skipped.
     */
    private void refreshNeighborPhysics(Block block) {
        for (BlockFace face : List.of(BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            Block neighbor = block.getRelative(face);
            if (neighbor.getType() != Material.WATER && neighbor.getType() != Material.LAVA) {
                continue;
            }
            neighbor.setBlockData(neighbor.getBlockData(), true);
        }
    }

    /**
     * Does nothing when stable learning is off or there are no candidates. Positions to drop are
     * gathered in a list and removed after the loop, so the map is not changed while it is being
     * iterated.
     */
    private void promoteStableLearnCandidates() {
        if (!plugin.settings().snapshot().stableLearnEnabled() || data.stableLearnCandidates().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<BlockPos> remove = new ArrayList<>();
        for (StableLearnCandidate candidate : data.stableLearnCandidates().values()) {
            World world = Bukkit.getWorld(candidate.position().worldName());
            // A candidate in a world that is not loaded is kept for a later pass.
            if (world == null) {
                continue;
            }
            Block block = world.getBlockAt(candidate.position().x(), candidate.position().y(), candidate.position().z());
            // Candidates whose block is no longer eligible, or whose data has changed since
            // queuing, are dropped rather than learned.
            if (!eligibleSnapshotBlock(block.getType())) {
                remove.add(candidate.position());
                continue;
            }
            if (!RememberedBlockDataMatcher.matches(candidate.blockData(), block.getBlockData().getAsString())) {
                remove.add(candidate.position());
                continue;
            }
            // Candidates are kept until they reach the configured age, e.g. first seen at 1 000
            // with 60 000 ms required waits until now reaches 61 000.
            if (now - candidate.firstSeenMillis() < plugin.settings().snapshot().stableLearnMillis()) {
                continue;
            }
            data.rememberedBlocks()
                    .computeIfAbsent(candidate.villageId(), ignored -> new LinkedHashMap<>())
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
        // The dirty flag is set only when at least one candidate was learned or dropped.
        if (!remove.isEmpty()) {
            remove.forEach(data.stableLearnCandidates()::remove);
            dirty = true;
        }
    }

    /**
     * Queues an eligible block only if a village contains it. put replaces any earlier candidate
     * at that position, which restarts its first-seen time.
     */
    private void maybeQueueStableLearn(Player player, Block block) {
        if (!plugin.settings().snapshot().stableLearnEnabled() || !eligibleSnapshotBlock(block.getType())) {
            return;
        }
        Optional<VillageRecord> village = villageContaining(BlockPos.fromBlock(block));
        if (village.isEmpty()) {
            return;
        }
        RememberedBlock remembered = rememberedBlock(village.get().id(), block, System.currentTimeMillis());
        data.stableLearnCandidates().put(remembered.position(), new StableLearnCandidate(
                remembered.villageId(),
                remembered.position(),
                remembered.materialKey(),
                remembered.blockData(),
                remembered.materialGroup(),
                System.currentTimeMillis()
        ));
        audit(village.get().id(), player, "stable_candidate", remembered.materialKey());
        dirty = true;
    }

    /**
     * Infinite mode always succeeds without touching the stockpile. Otherwise one unit is taken
     * only when the group holds at least one, so a missing group counts as zero and fails.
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

    /**
     * The group name is normalized and negative amounts are clamped to zero, so this never lowers
     * stock.
     */
    private void addStock(String villageId, String group, int amount) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        stockpile.merge(VillageMemorySettings.normalizeGroup(group), Math.max(0, amount), Integer::sum);
    }

    /**
     * Seeds the configured initial stock only in partial mode and only into an empty stockpile, so
     * existing stock is never overwritten.
     */
    private void initializeStockpile(String villageId) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        if (!stockpile.isEmpty() || plugin.settings().resources().mode() != ResourceMode.PARTIAL) {
            return;
        }
        stockpile.putAll(plugin.settings().resources().initialStock());
    }

    /**
     * Counts damaged blocks per material group; LinkedHashMap keeps groups in the order they first
     * appear in the damaged list.
     */
    private Map<String, Integer> damagedCountsByGroup(VillageRecord village) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (RememberedBlock block : damagedRememberedBlocks(data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())) {
            counts.merge(block.materialGroup(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Scans every village's map and returns the first village entry, in map iteration order, that
     * holds the position.
     */
    private Optional<RememberedBlock> rememberedAt(BlockPos position) {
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
     * Returns the first village in iteration order whose area contains the position.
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
     * Temporary supports are never snapshotted. A block qualifies as normal structure, or as a
     * support terrain block with an eligible structure block above. Tree logs near leaves are
     * skipped under terrain filtering, and water only counts as farm water. Fluids must be
     * sources. Support blocks get 10 subtracted from their priority, and distance is squared from
     * the village centre.
     */
    private Optional<SnapshotCandidate> snapshotCandidate(VillageRecord village, Block block, long nowMillis) {
        if (data.temporarySupports().containsKey(BlockPos.fromBlock(block))) {
            return Optional.empty();
        }
        boolean normalStructure = eligibleSnapshotBlock(block.getType());
        boolean supportBlock = !normalStructure
                && eligibleSupportSnapshotBlock(block.getType())
                && supportsRememberedStructure(block);
        if (!normalStructure && !supportBlock) {
            return Optional.empty();
        }
        if (plugin.settings().snapshot().terrainFiltering()
                && SnapshotBlockClassifier.isTreeLikeLog(block.getType())
                && nearLeaves(block)) {
            return Optional.empty();
        }
        boolean farmWater = isFarmWaterSource(block);
        if (block.getType() == Material.WATER && !farmWater) {
            return Optional.empty();
        }
        if (block.getType() == Material.WATER || block.getType() == Material.LAVA) {
            if (!isSourceFluid(block)) {
                return Optional.empty();
            }
        }
        RememberedBlock rememberedBlock = rememberedBlock(village.id(), block, nowMillis);
        int priority = SnapshotBlockClassifier.priority(block.getType(), rememberedBlock.materialGroup(), farmWater)
                + (supportBlock ? -10 : 0);
        long distanceSquared = rememberedBlock.position().distanceSquared(village.centerX(), village.centerY(), village.centerZ());
        return Optional.of(new SnapshotCandidate(rememberedBlock, priority, distanceSquared));
    }

    /**
     * Looks only at the 3x3 layer directly above the block and accepts any eligible block there
     * that is not a tree-like log near leaves.
     */
    private boolean supportsRememberedStructure(Block block) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block above = block.getRelative(dx, 1, dz);
                if (eligibleSnapshotBlock(above.getType())
                        && (!SnapshotBlockClassifier.isTreeLikeLog(above.getType())
                        || !nearLeaves(above))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans the 5x5x5 cube around the block, 125 cells including itself, for any material whose
     * name ends with _LEAVES.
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
     * Requires the setting to be on and a water source block, with farmland in the same layer
     * within a 9x9 square centred on it.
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

    /**
     * Only Levelled block data at level 0 counts as a source; any other block data returns false.
     */
    private boolean isSourceFluid(Block block) {
        return block.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0;
    }

    /**
     * An unknown material key resolves to empty and makes the block non-restorable.
     */
    private boolean restorableRememberedBlock(RememberedBlock rememberedBlock) {
        return materialFromKey(rememberedBlock.materialKey())
                .map(material -> eligibleSnapshotBlock(material) || eligibleSupportSnapshotBlock(material))
                .orElse(false);
    }

    private boolean eligibleSupportSnapshotBlock(Material material) {
        return safeSupportSnapshotMaterial(material);
    }

    /**
     * Only DIRT_PATH counts as a path target, so only those get support columns and path-specific
     * growth rules.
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
     * Clears danger, route-blocked and blocker-status entries for the target and every worker
     * handoff cooldown aimed at it.
     */
    private void clearTargetBlocker(BlockPos target) {
        targetDangerCooldowns.remove(target);
        targetRouteBlockedCooldowns.remove(target);
        targetBlockerStatuses.remove(target);
        workerHandoffCooldowns.keySet().removeIf(key -> key.target().equals(target));
    }

    /**
     * Fixed set of natural dirt, stone and deepslate materials that may be snapshotted as supports
     * under remembered structures.
     */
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
     * Returns true if the chunk is loaded, or if it loads without generating new terrain.
     */
    private boolean supportChunkAvailable(World world, BlockPos position) {
        int chunkX = position.x() >> 4;
        int chunkZ = position.z() >> 4;
        return world.isChunkLoaded(chunkX, chunkZ) || world.loadChunk(chunkX, chunkZ, false);
    }

    /**
     * Differences are computed in long so that coordinates far apart cannot overflow int. Example:
     * an offset of (3, 4, 0) gives 25, which passes a limit of 25.
     */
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
     * Entries whose timestamp is more than 10 000 ms before now are removed; newer ones are kept.
     */
    private void pruneRecentSupportRemovals() {
        long cutoff = System.currentTimeMillis() - 10_000L;
        recentSupportRemovals.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

}
