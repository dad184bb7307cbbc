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
import org.bukkit.Location;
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
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private MaterialGroupResolver groupResolver;
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, HostileEvidence> targetDangerEvidence = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    private boolean dirty;

    /**
     * Record equality lets a villager and target pair serve directly as a map key.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {}

    private boolean blockDamaged(RememberedBlock rememberedBlock) {
        World world = Bukkit.getWorld(rememberedBlock.position().worldName());
        // An unloaded chunk counts as undamaged, so checking does not load chunks. x >> 4 is the
        // chunk coordinate and rounds toward negative: x = 37 gives 2, x = -1 gives -1.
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
        // Adding 0.5 on each axis gives the block's centre rather than its lower corner.
        return new Location(world, position.x() + 0.5D, position.y() + 0.5D, position.z() + 0.5D);
    }
    // ## Block repair and growth blocking rules

    private List<RememberedBlock> damagedRememberedBlocks(Collection<RememberedBlock> rememberedBlocks) {
        // Temporary NPC blocks and blocks that are not repair targets are filtered out before
        // damage is checked.
        return RepairPlanner.damagedBlocks(rememberedBlocks.stream()
                .filter(this::repairTargetRememberedBlock)
                .filter(block -> !npcTemporaryBlock(block.position()))
                .toList(), position -> {
                    World world = Bukkit.getWorld(position.worldName());
                    // A missing world or unloaded chunk supplies an empty string instead of
                    // reading the block, so no chunk is loaded here.
                    if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                        return "";
                    }
                    return world.getBlockAt(position.x(), position.y(), position.z()).getBlockData().getAsString();
                });
    }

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
     * Route-blocked targets and low-value terrain never block growth. Any other damage to a block
     * that is not a path always blocks growth. Damaged paths block growth only when the setting is
     * on and the path is not in its blocked-repair cooldown.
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
     * Returns true only when a block was actually written. A protected material, a non-empty
     * container (when protected), data that already matches, or a path that cannot get support all
     * leave the world unchanged.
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
        // Path support is placed before the target block, so the path is written onto a solid
        // base.
        if (pathRepairTarget(rememberedBlock) && !preparePathRepairSupport(rememberedBlock, block)) {
            return false;
        }
        Material previousMaterial = block.getType();
        try {
            BlockData blockData = Bukkit.createBlockData(RememberedBlockDataMatcher.normalizedForStorage(rememberedBlock.blockData()));
            restoreBlockData(block, blockData);
            playRepairFeedback(world, block, previousMaterial, blockData.getMaterial());
            // A successful repair drops all danger, route, handoff and blocker state for this
            // target, so workers may pick it up again at once.
            clearTargetBlocker(rememberedBlock.position());
            return true;
        } catch (IllegalArgumentException exception) {
            // Stored block data that Bukkit cannot parse is logged and skipped rather than
            // stopping the repair pass.
            plugin.getLogger().log(Level.WARNING, "Invalid remembered block data for " + rememberedBlock.position() + ".", exception);
            return false;
        }
    }

    private boolean preparePathRepairSupport(RememberedBlock rememberedBlock, Block targetBlock) {
        if (safeExistingPathBase(targetBlock)) {
            blockedPathRepairTargets.remove(rememberedBlock.position());
            return true;
        }
        // Integer.MIN_VALUE means no solid block lies within maxDepth below the target. With a
        // maxDepth of zero or less the loop never runs, so the target is always blocked.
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
            // Each support is remembered, so later repairs restore it. canPlacePathSupport refuses
            // remembered positions, so a later column never overwrites this one.
            rememberPathSupport(rememberedBlock.villageId(), support, supportMaterial);
        }
        blockedPathRepairTargets.remove(rememberedBlock.position());
        return true;
    }

    private boolean safeExistingPathBase(Block targetBlock) {
        // A solid target, or a solid block directly under it, means the path needs no support
        // column.
        return targetBlock.getType().isSolid() || targetBlock.getRelative(BlockFace.DOWN).getType().isSolid();
    }

    private int nearestSolidBelow(Block targetBlock, int maxDepth) {
        for (int depth = 1; depth <= maxDepth; depth++) {
            Block below = targetBlock.getRelative(BlockFace.DOWN, depth);
            if (below.getType().isSolid()) {
                return below.getY();
            }
        }
        return Integer.MIN_VALUE;
    }

    private boolean canPlacePathSupport(Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        return rememberedAt(position).isEmpty()
                && !plugin.settings().repair().protectedMaterials().contains(block.getType())
                && (!plugin.settings().repair().protectNonEmptyContainers()
                || !(block.getState() instanceof Container container)
                || container.getInventory().isEmpty())
                && (block.getType().isAir() || temporarySupportReplaceable(block.getType()));
    }

    private Material safePathSupportMaterial() {
        Material configured = plugin.settings().repair().paths().supportMaterial();
        // The configured support falls back to dirt when it would fall, is not a solid block, is
        // scaffolding, or is a protected material.
        if (!configured.isBlock()
                || !configured.isSolid()
                || configured.hasGravity()
                || configured == Material.SCAFFOLDING
                || plugin.settings().repair().protectedMaterials().contains(configured)) {
            return Material.DIRT;
        }
        return configured;
    }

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

    private void markBlockedPathRepairTarget(BlockPos position) {
        // Stores the time at which the cooldown expires, not the time the target was blocked.
        blockedPathRepairTargets.put(position, System.currentTimeMillis()
                + plugin.settings().repair().paths().blockedTargetCooldownMillis());
    }

    private void playRepairFeedback(World world, Block block, Material previousMaterial, Material targetMaterial) {
        // Restoring to air plays a break sound only if something solid was removed, and never
        // shows particles.
        if (airMaterial(targetMaterial)) {
            if (!airMaterial(previousMaterial) && plugin.settings().repair().sounds()) {
                world.playSound(block.getLocation(), Sound.BLOCK_GRASS_BREAK, 0.35F, 1.4F);
            }
            return;
        }
        if (plugin.settings().repair().particles()) {
            // The offset centres the particles over the block and slightly above its middle.
            world.spawnParticle(Particle.HAPPY_VILLAGER, block.getLocation().add(0.5D, 0.7D, 0.5D), 3);
        }
        if (plugin.settings().repair().sounds()) {
            world.playSound(block.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.6F, 1.2F);
        }
    }

    private static boolean airMaterial(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    private void restoreBlockData(Block block, BlockData rememberedBlockData) {
        boolean replacingFluid = block.getType() == Material.WATER
                || block.getType() == Material.LAVA
                || block.getType() == Material.BUBBLE_COLUMN;
        boolean targetFluid = rememberedBlockData.getMaterial() == Material.WATER
                || rememberedBlockData.getMaterial() == Material.LAVA;
        // An existing water, lava or bubble column is cleared to air before a non-fluid block is
        // written. A fluid target replaces the fluid in one step.
        if (replacingFluid && !targetFluid) {
            block.setType(Material.AIR, true);
        }
        block.setBlockData(rememberedBlockData, true);
        refreshNeighborPhysics(block);
    }

    /**
     * Re-setting each adjacent water or lava block with physics on makes it update against the
     * block that just changed. Other neighbours are left alone.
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
        if (!plugin.settings().snapshot().stableLearnEnabled() || data.stableLearnCandidates().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<BlockPos> remove = new ArrayList<>();
        for (StableLearnCandidate candidate : data.stableLearnCandidates().values()) {
            // Candidates in managed worlds are dropped. Candidates whose world is not loaded are
            // kept for a later pass.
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
            // A block is learned only once it has matched its recorded data for stableLearnMillis
            // since it was first seen. Any change before then drops the candidate.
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
            // Removal happens after the loop so the candidate map is not changed while it is being
            // iterated.
            remove.forEach(data.stableLearnCandidates()::remove);
            dirty = true;
        }
    }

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
        // put replaces any earlier candidate at this position, so placing again restarts the
        // stability timer.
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

    private boolean consumeResource(String villageId, String group) {
        // Infinite mode always succeeds and never touches the stockpile. Otherwise one unit is
        // taken, and a count of zero or less fails without change.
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
        // Negative amounts are clamped to zero, and the group name is normalized before merging.
        stockpile.merge(VillageMemorySettings.normalizeGroup(group), Math.max(0, amount), Integer::sum);
    }

    private void initializeStockpile(String villageId) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        // Initial stock is seeded only in PARTIAL mode and only into an empty stockpile, so
        // existing counts are never overwritten.
        if (!stockpile.isEmpty() || plugin.settings().resources().mode() != ResourceMode.PARTIAL) {
            return;
        }
        stockpile.putAll(plugin.settings().resources().initialStock());
    }

    private Map<String, Integer> damagedCountsByGroup(VillageRecord village) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (RememberedBlock block : damagedRememberedBlocks(
                data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values())) {
            counts.merge(block.materialGroup(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Managed worlds and temporary NPC blocks never report a remembered block. Otherwise the first
     * village map holding the position wins.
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

    private Optional<VillageRecord> villageContaining(BlockPos position) {
        return data.villages().values().stream()
                .filter(village -> containsVillagePosition(village.id(), position))
                .findFirst();
    }

    private boolean eligibleSnapshotBlock(Material material) {
        return SnapshotBlockClassifier.isEligible(material, plugin.settings().snapshot(), groupResolver);
    }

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
        // With terrain filtering on, logs within two blocks of leaves are treated as trees and
        // never snapshotted.
        if (plugin.settings().snapshot().terrainFiltering() && SnapshotBlockClassifier.isTreeLikeLog(type) && nearLeaves(block)) {
            return Optional.empty();
        }
        boolean farmWater = isFarmWaterSource(block);
        // Water is kept only as a farm source. Water and lava are kept only as source blocks,
        // never as flowing fluid.
        if (type == Material.WATER && !farmWater) {
            return Optional.empty();
        }
        if ((type == Material.WATER || type == Material.LAVA) && !isSourceFluid(block)) {
            return Optional.empty();
        }
        RememberedBlock rememberedBlock = rememberedBlock(village.id(), block, nowMillis);
        // Support terrain ranks 10 below a normal structure block of the same type.
        int priority = SnapshotBlockClassifier.priority(type, rememberedBlock.materialGroup(), farmWater)
                + (supportBlock ? -10 : 0);
        // Distance from the village centre is kept squared, for ordering only.
        long distanceSquared = rememberedBlock.position().distanceSquared(
                village.centerX(),
                village.centerY(),
                village.centerZ()
        );
        return Optional.of(new SnapshotCandidate(rememberedBlock, priority, distanceSquared));
    }

    /**
     * Terrain counts as support only if one of the nine blocks directly above it, in a 3x3 area,
     * is a structure block that is not a tree log.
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
     * Scans the 5x5x5 cube around the block, itself included, which is 125 lookups per call.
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
     * A water source counts as farm water when farmland lies within 4 blocks on the same layer, a
     * 9x9 area.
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
        // Level 0 marks a source block. Flowing water and lava have higher levels.
        return block.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0;
    }

    /**
     * Support terrain is always restorable. It is treated as a repair target only when
     * includeSupportTerrainTargets is on.
     */
    private boolean restorableRememberedBlock(RememberedBlock rememberedBlock) {
        return materialFromKey(rememberedBlock.materialKey())
                .map(material -> eligibleSnapshotBlock(material) || eligibleSupportSnapshotBlock(material))
                .orElse(false);
    }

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

    private void clearTargetBlocker(BlockPos target) {
        targetDangerCooldowns.remove(target);
        targetDangerEvidence.remove(target);
        targetRouteBlockedCooldowns.remove(target);
        targetBlockerStatuses.remove(target);
        // Handoff cooldowns are keyed by villager and target, so every key for this target is
        // scanned and removed.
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
     * Loads the chunk if needed but never generates a new one. A chunk that was never generated
     * reports as unavailable.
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
        // The differences are widened to long so large coordinates cannot overflow when squared.
        // For example, 50000 squared is 2500000000, which is beyond the int range.
        long dx = (long) first.x() - second.x();
        long dy = (long) first.y() - second.y();
        long dz = (long) first.z() - second.z();
        return dx * dx + dy * dy + dz * dz <= distanceSquared;
    }

}
