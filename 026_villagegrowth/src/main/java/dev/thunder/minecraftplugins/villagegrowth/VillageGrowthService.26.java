package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageGrowthService implements VillageGrowthApi {
    /**
     * Record equality makes each villager and target pair its own cooldown key.
     */
    private record HandoffKey(UUID villagerId, BlockPos target) {}

    private record VillageWorkerCensus(
            String villageId,
            long createdMillis,
            int population,
            int babies,
            int adults,
            Map<UUID, Villager> villagers,
            List<Villager> growthCandidates,
            Set<UUID> homeReserved,
            Map<String, Integer> workerExclusions) {}

    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private final NamespacedKey workerVillageKey;
    private final NamespacedKey workerProjectKey;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();
    private final VillagerFocusLocks workerFocusLocks = new VillagerFocusLocks();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<BlockPos, Integer> targetRetryCounts = new HashMap<>();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, VillageWorkerCensus> censusCache = new HashMap<>();
    private final Map<String, Long> rejectedBuildSites = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> projectWorkerRosters = new HashMap<>();
    private boolean dirty;

    private void initializeStockpile(String villageId) {
        Map<String, Integer> stockpile = data.stockpile(villageId);
        // The stockpile is seeded only once, while it is empty and the mode is PARTIAL. After that
        // it is never reseeded, even if it is emptied later.
        if (!stockpile.isEmpty() || settings.resources().mode() != ResourceMode.PARTIAL) {
            return;
        }
        stockpile.putAll(settings.resources().initialStock());
        // Marks the data as changed so the seeded stock gets saved.
        dirty = true;
    }

    private Material dominantMaterial(VillageRecord village, String group, Material fallback) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (RememberedBlock block : villageMemory.rememberedBlocks(village.id()).values()) {
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            if (groupResolver.group(material).equals(group) && material.isBlock() && material.isSolid()) {
                counts.merge(material, 1, Integer::sum);
            }
        }
        // Unknown keys become AIR, which is never solid, so they are never counted. On a tie,
        // maxBy keeps the earlier entry, and the LinkedHashMap keeps first-seen order, so the
        // material met first wins. If nothing is counted, the fallback is returned.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(fallback);
    }

    /**
     * The first matching rule wins, so the order of rules decides the result. Non-air blocks below
     * the base always get 4. Stairs at the base get 5, not 10. Crops get 55 even at relativeY 0.
     * The solid rule returns 20 only for relativeY 1 to 3, because lower levels were already
     * handled.
     */
    private int placementPriority(Material material, int relativeY) {
        if (relativeY < 0 && material != Material.AIR) {
            return 4;
        }
        if (material.name().endsWith("_STAIRS") && relativeY == 0) {
            return 5;
        }
        if (material == Material.DIRT_PATH || material == Material.GRAVEL) {
            return 12;
        }
        if (material == Material.AIR && relativeY >= 1 && relativeY <= 2) {
            return 15;
        }
        if (material == Material.WATER) {
            return 25;
        }
        if (material == Material.FARMLAND) {
            return 26;
        }
        if (cropMaterial(material)) {
            return 55;
        }
        if (relativeY == 0) {
            return 10;
        }
        if (material.name().endsWith("_DOOR")) {
            return 30;
        }
        if (material == Material.GLASS_PANE) {
            return 35;
        }
        if (material.isSolid() && relativeY <= 3) {
            return 20;
        }
        if (material.name().endsWith("_BED") || ProfessionJobSiteCatalog.jobSiteMaterials().contains(material)) {
            return 50;
        }
        if (material.isSolid()) {
            return 60;
        }
        return material == Material.AIR ? 80 : 70;
    }

    /**
     * Holds for UNLOADED and BLOCKED as well as NEEDS_WORK, so a step that cannot be seen or
     * placed still counts as unfinished.
     */
    private boolean needsPlacement(BuildStep step) {
        return placementState(step) != PlacementState.MATCHING;
    }

    /**
     * Only NEEDS_WORK is placeable. Unloaded or blocked steps are never attempted.
     */
    private boolean canPlaceStep(BuildStep step) {
        return placementState(step) == PlacementState.NEEDS_WORK;
    }

    /**
     * The order of checks matters. A block that already matches wins first, then a conflicting
     * remembered block forces BLOCKED, and only after that is replaceability tested. UNLOADED is
     * its own state, so callers can tell "cannot see" apart from "cannot place".
     */
    private PlacementState placementState(BuildStep step) {
        World world = Bukkit.getWorld(step.position().worldName());
        // Block coordinates shift right by 4 to get chunk coordinates, which floors negative
        // values: x = -1 gives chunk -1, and x = 31 gives chunk 1. The check only asks whether the
        // chunk is loaded, so it never forces a chunk to load.
        if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
            return PlacementState.UNLOADED;
        }
        Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
        Material target = MaterialKeys.material(step.materialKey()).orElse(Material.AIR);
        // When a block matches, all blocker, cooldown and retry state for that position is
        // cleared. Window and neighbour connections are reconciled only for blocks this plugin
        // placed.
        if (stepMatchesCurrentBlock(step, block, target)) {
            if (data.placedBlocks().containsKey(step.position())) {
                reconcileWindowConnectionsAndNeighbors(block);
            }
            clearTargetBlocker(step.position());
            return PlacementState.MATCHING;
        }
        if (GrowthPlacementRules.rememberedTargetBlocksPlacement(
                pluginOwnedBuildObstruction(step.position(), block),
                rememberedTargetConflicts(step, target))) {
            return PlacementState.BLOCKED;
        }
        if (canReplaceForBuild(step, block, target)) {
            clearTargetBlocker(step.position());
            return PlacementState.NEEDS_WORK;
        }
        return PlacementState.BLOCKED;
    }

    /**
     * The loose fallback applies only when the step's data has no state properties, the target is
     * not air, and the step's data names the block's own material. An air target must match its
     * data exactly.
     */
    private boolean stepMatchesCurrentBlock(BuildStep step, Block block, Material target) {
        if (RememberedBlockDataMatcher.matches(step.blockData(), block.getBlockData().getAsString())) {
            return true;
        }
        return target != Material.AIR
                && block.getType() == target
                && !step.blockData().contains("[")
                && MaterialKeys.material(step.blockData()).filter(block.getType()::equals).isPresent();
    }

    /**
     * Without a step, the safe-obstruction and structural-variant allowances are always false.
     */
    private boolean canReplaceForBuild(Block block, Material target) {
        return canReplaceForBuild(null, block, target);
    }

    private boolean canReplaceForBuild(BuildStep step, Block block, Material target) {
        // getState is only read when container protection is on, because of short-circuit
        // evaluation.
        boolean nonEmptyContainer = settings.safety().protectNonEmptyContainers()
                && block.getState() instanceof Container container
                && !container.getInventory().isEmpty();
        return GrowthPlacementRules.canReplaceForBuild(
                block.getType(), target,
                settings.safety().protectedMaterials().contains(block.getType()),
                nonEmptyContainer,
                settings.safety().replaceableMaterials().contains(block.getType()),
                target == Material.DIRT_PATH && pathReplaceable(block.getType())
                        || (target == Material.FARMLAND || target == Material.WATER) && tillable(block.getType()),
                step != null && safeBuildObstruction(step.position(), block),
                step != null && structuralVariantReplacement(step, block, target),
                cropMaterial(target));
    }

    private boolean structuralVariantReplacement(BuildStep step, Block block, Material target) {
        return GrowthPlacementRules.structuralVariantReplacement(block.getType(), target, groupResolver.group(block.getType()),
                step.materialGroup(), block.getBlockData().getAsString(), step.blockData());
    }

    /**
     * Air never counts as an obstruction.
     */
    private boolean safeBuildObstruction(BlockPos position, Block block) {
        Material material = block.getType();
        if (airMaterial(material)) return false;
        return pluginOwnedBuildObstruction(position, block)
                || naturalTopsoilOrPathBuildObstruction(material)
                || GrowthPlacementRules.softNaturalBuildObstruction(material);
    }

    /**
     * A temporary support counts as plugin-owned when its material alone matches. A placed block
     * must match both its material and its stored block data, so a placed block whose state has
     * changed since then no longer counts.
     */
    private boolean pluginOwnedBuildObstruction(BlockPos position, Block block) {
        TemporaryGrowthSupport support = data.temporarySupports().get(position);
        if (support != null && MaterialKeys.material(support.materialKey()).filter(block.getType()::equals).isPresent()) {
            return true;
        }
        GrowthPlacedBlock placedBlock = data.placedBlocks().get(position);
        return placedBlock != null
                && MaterialKeys.material(placedBlock.materialKey()).filter(block.getType()::equals).isPresent()
                && RememberedBlockDataMatcher.matches(placedBlock.placedBlockData(), block.getBlockData().getAsString());
    }

    private boolean naturalTopsoilOrPathBuildObstruction(Material material) {
        return pathReplaceable(material) || material == Material.DIRT_PATH || material == Material.FARMLAND;
    }

    /**
     * A conflicting remembered block in any village blocks the step, not only one in the step's
     * own village.
     */
    private boolean rememberedTargetConflicts(BuildStep step, Material target) {
        for (VillageRecord village : villageMemory.villages()) {
            RememberedBlock remembered = villageMemory.rememberedBlocks(village.id()).get(step.position());
            if (remembered != null && GrowthPlacementRules.rememberedTargetConflicts(
                    remembered.materialKey(), remembered.blockData(), target, step.blockData(),
                    rememberedStructuralVariantReplacement(step, remembered, target))) {
                return true;
            }
        }
        return false;
    }

    private boolean rememberedStructuralVariantReplacement(BuildStep step, RememberedBlock remembered, Material target) {
        Material rememberedMaterial = MaterialKeys.material(remembered.materialKey()).orElse(Material.AIR);
        return GrowthPlacementRules.structuralVariantReplacement(rememberedMaterial, target, groupResolver.group(rememberedMaterial),
                step.materialGroup(), remembered.blockData(), step.blockData());
    }

    private boolean cropMaterial(Material material) {
        return material == Material.WHEAT || material == Material.CARROTS
                || material == Material.POTATOES || material == Material.BEETROOTS;
    }

    private boolean warehouseContainerMaterial(Material material) {
        return WarehouseStructureRules.warehouseContainerMaterial(material);
    }

    private boolean tillable(Material material) {
        return material == Material.GRASS_BLOCK || material == Material.DIRT
                || material == Material.COARSE_DIRT || material == Material.ROOTED_DIRT;
    }

    private boolean pathReplaceable(Material material) {
        return material == Material.GRASS_BLOCK || material == Material.DIRT
                || material == Material.COARSE_DIRT || material == Material.PODZOL
                || material == Material.MYCELIUM || material == Material.ROOTED_DIRT;
    }

    /**
     * Returns true only when this block and every block below it, down to maxSupportDepth, are
     * non-solid. With maxSupportDepth 3, the checks cover y-1, y-2 and y-3. With 0 or less, only
     * the block itself and the one below are checked.
     */
    private boolean unsupportedPathGap(Block block, int maxSupportDepth) {
        if (block.getType().isSolid() || block.getRelative(BlockFace.DOWN).getType().isSolid()) {
            return false;
        }
        for (int depth = 1; depth <= maxSupportDepth; depth++) {
            if (block.getRelative(BlockFace.DOWN, depth).getType().isSolid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only active projects count toward the targets. The set removes positions shared by more than
     * one step.
     */
    private Set<BlockPos> projectTargets() {
        return data.projects().values().stream()
                .filter(project -> activeProjectStatus(project.status()))
                .flatMap(project -> project.steps().stream().map(BuildStep::position))
                .collect(Collectors.toSet());
    }

    private boolean rememberedAtAnyVillage(BlockPos position) {
        for (VillageRecord village : villageMemory.villages()) {
            if (villageMemory.rememberedBlocks(village.id()).containsKey(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A scout stays valid only while its project is SCOUTING and it targets the project anchor. A
     * builder needs a buildable status and a step at its target that still needs placement, which
     * includes unloaded and blocked steps.
     */
    private boolean assignmentValid(WorkerAssignment assignment) {
        BuildProject project = data.projects().get(assignment.projectId());
        if (project == null || !activeProjectStatus(project.status())) {
            return false;
        }
        if (assignment.role() == WorkerRole.SCOUT) {
            return project.status() == ProjectStatus.SCOUTING
                    && assignment.target().equals(projectAnchor(project));
        }
        if (!buildableProjectStatus(project.status())) {
            return false;
        }
        return project.steps().stream().anyMatch(step -> step.position().equals(assignment.target()) && needsPlacement(step));
    }

    private int clearInvalidVillageWorkers(String villageId) {
        long now = System.currentTimeMillis();
        // The ids are collected into a list before any removal, because removeWorker changes the
        // workers map that is being streamed. A worker is dropped when its entity cannot be found,
        // when its assignment is no longer valid, or when it has stalled past the no-placement
        // timeout.
        List<UUID> invalid = workers.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .filter(entry -> Bukkit.getEntity(entry.getKey()) == null
                        || !assignmentValid(entry.getValue())
                        || workerPastProgressWatchdog(entry.getKey(), entry.getValue(), now))
                .map(Map.Entry::getKey)
                .toList();
        invalid.forEach(this::removeWorker);
        return invalid.size();
    }

    /**
     * Scouts never time out. Before the first progress watch exists, the assignment time, clamped
     * to at least 0, is used as the last progress time.
     */
    private boolean workerPastProgressWatchdog(UUID villagerId, WorkerAssignment assignment, long nowMillis) {
        if (assignment.role() == WorkerRole.SCOUT) {
            return false;
        }
        BuildProject project = data.projects().get(assignment.projectId());
        if (project == null || !buildableProjectStatus(project.status())) {
            return false;
        }
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        long lastProgress = watch == null ? Math.max(0L, assignment.assignedMillis()) : watch.lastProgressMillis();
        return WorkerHandoffRules.noPlacementProgress(nowMillis, lastProgress, settings.building().workers().noPlacementTimeoutMillis());
    }

    private void clearVillageWorkers(String villageId) {
        workers.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(villageId))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeWorker);
    }

    /**
     * All per-worker state is dropped here, including its entries in every roster. The pathfinding
     * and lock tags are reset only on a loaded, living villager, but the focus lock is always
     * released.
     */
    private void removeWorker(UUID villagerId) {
        workers.remove(villagerId);
        workerProgressWatches.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        villagerWorksites.remove(villagerId);
        projectWorkerRosters.values().forEach(roster -> roster.remove(villagerId));
        Entity entity = Bukkit.getEntity(villagerId);
        if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            clearProjectWorkerLock(villager);
        }
        workerFocusLocks.release(villagerId);
    }

    private int activeWorkerCount(String villageId) {
        return (int) workers.values().stream().filter(assignment -> assignment.villageId().equals(villageId)).count();
    }

    private int activeWorkerCount(String villageId, WorkerRole role) {
        return (int) workers.values().stream()
                .filter(assignment -> assignment.villageId().equals(villageId))
                .filter(assignment -> assignment.role() == role)
                .count();
    }

    private int scoutingProjectCount(String villageId) {
        return (int) projects(villageId).stream().filter(project -> project.status() == ProjectStatus.SCOUTING).count();
    }

    private int rejectedSiteCount(String villageId) {
        // Rejected site keys start with the village id followed by "|".
        String prefix = villageId + "|";
        return (int) rejectedBuildSites.keySet().stream().filter(key -> key.startsWith(prefix)).count();
    }

    /**
     * Returns -1 when no census is cached. The clamp keeps the age at 0 or more if the clock steps
     * backwards.
     */
    private long cachedCensusAgeMillis(String villageId) {
        VillageWorkerCensus census = censusCache.get(villageId);
        return census == null ? -1L : Math.max(0L, System.currentTimeMillis() - census.createdMillis());
    }

    private int dangerPausedTargetCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        // Expired cooldowns stay in the map, so only active entries are counted.
        return (int) targetDangerCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    private int routeBlockedTargetCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        return (int) targetRouteBlockedCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    private int workerHandoffCooldownCount(VillageRecord village) {
        long now = System.currentTimeMillis();
        return (int) workerHandoffCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey().target()))
                .count();
    }

    private boolean routeBlockedTarget(BlockPos position, long now) {
        return WorkerSafetyRules.cooldownActive(now, targetRouteBlockedCooldowns.get(position));
    }

    private boolean targetRouteBlocked(BlockPos position, long now) {
        return routeBlockedTarget(position, now);
    }

    private boolean workerHandoffBlocked(UUID villagerId, BlockPos target, long now) {
        return WorkerSafetyRules.cooldownActive(now, workerHandoffCooldowns.get(new HandoffKey(villagerId, target)));
    }

    private int handoffCount(BlockPos target) {
        WorkerBlockerStatus status = targetBlockerStatuses.get(target);
        return status == null ? 0 : status.handoffs();
    }

    /**
     * Removes every per-target record, including handoff cooldowns for any villager aimed at this
     * target, so a fresh attempt starts with no penalties.
     */
    private void clearTargetBlocker(BlockPos target) {
        targetDangerCooldowns.remove(target);
        targetRouteBlockedCooldowns.remove(target);
        targetBlockerStatuses.remove(target);
        clearTargetRetry(target);
        workerHandoffCooldowns.keySet().removeIf(key -> key.target().equals(target));
    }

    /**
     * Only villagers loaded inside the scanned parts are touched, and the scan radius is never
     * smaller than the home leash radius. Villagers are merged by UUID, so overlapping parts count
     * each one once. This clears tags and roster entries but leaves the workers map alone.
     */
    private int clearLoadedProjectWorkerLocks(VillageRecord village, boolean hard) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return 0;
        long now = System.currentTimeMillis();
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        for (VillagePart part : workerScanParts(village, focusedProject(projects(village.id()).stream().toList()).orElse(null))) {
            // The +0.5 offsets centre the scan on the middle of the block.
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanVillagers(world, center,
                    Math.max(part.radius(), settings.building().workers().homeLeashRadiusBlocks()),
                    part.verticalRadius(), now)
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        int cleared = 0;
        for (Villager villager : scannedById.values()) {
            String lockedVillage = villager.getPersistentDataContainer().get(workerVillageKey, PersistentDataType.STRING);
            if (!village.id().equals(lockedVillage)) continue;
            String lockedProject = villager.getPersistentDataContainer().get(workerProjectKey, PersistentDataType.STRING);
            WorkerAssignment assignment = workers.get(villager.getUniqueId());
            boolean validOwner = lockedProject != null
                    && assignment != null
                    && assignment.projectId().equals(lockedProject)
                    && assignmentValid(assignment);
            // A soft clear keeps a lock only when the villager's tagged project matches a current
            // assignment that is still valid. A hard clear drops every lock tagged for this
            // village.
            if (!hard && validOwner) continue;
            clearProjectWorkerLock(villager);
            workerFocusLocks.release(villager);
            projectWorkerRosters.values().forEach(roster -> roster.remove(villager.getUniqueId()));
            cleared++;
        }
        return cleared;
    }

    /**
     * A soft clear removes only expired cooldowns, while a hard clear removes all of them. Worker
     * cooldowns are cleared only for villagers found in the scan. If the world is missing, only
     * the target cooldowns are cleared.
     */
    private int clearGrowthDangerCooldowns(VillageRecord village, boolean hard) {
        long now = System.currentTimeMillis();
        List<BlockPos> targets = targetDangerCooldowns.entrySet().stream()
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> hard || !WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        targets.forEach(targetDangerCooldowns::remove);
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return targets.size();
        Set<UUID> loadedVillagers = new HashSet<>();
        for (VillagePart part : workerScanParts(village, null)) {
            Location center = new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5);
            scanVillagers(world, center,
                    Math.max(part.radius(), settings.building().workers().homeLeashRadiusBlocks()),
                    part.verticalRadius(), now)
                    .forEach(villager -> loadedVillagers.add(villager.getUniqueId()));
        }
        List<UUID> workersToClear = workerDangerCooldowns.entrySet().stream()
                .filter(entry -> loadedVillagers.contains(entry.getKey()))
                .filter(entry -> hard || !WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        workersToClear.forEach(workerDangerCooldowns::remove);
        return targets.size() + workersToClear.size();
    }

    /**
     * Unlike the danger clear, this removes every route cooldown in the village, whether it has
     * expired or not.
     */
    private int clearGrowthRouteCooldowns(VillageRecord village) {
        List<BlockPos> positions = targetRouteBlockedCooldowns.keySet().stream()
                .filter(position -> villageMemory.containsVillagePosition(village.id(), position))
                .toList();
        positions.forEach(targetRouteBlockedCooldowns::remove);
        return positions.size();
    }

    private int clearGrowthHandoffCooldowns(VillageRecord village) {
        List<HandoffKey> keys = workerHandoffCooldowns.keySet().stream()
                .filter(key -> villageMemory.containsVillagePosition(village.id(), key.target()))
                .toList();
        keys.forEach(workerHandoffCooldowns::remove);
        return keys.size();
    }

    private int clearGrowthBlockers(VillageRecord village, boolean hard) {
        long now = System.currentTimeMillis();
        // A soft clear keeps only HOSTILE_DANGER blockers that are still active. Every other
        // blocker for the village is removed.
        List<BlockPos> positions = targetBlockerStatuses.entrySet().stream()
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> hard || !entry.getValue().active(now)
                        || entry.getValue().reason() != WorkerBlockerReason.HOSTILE_DANGER)
                .map(Map.Entry::getKey)
                .toList();
        positions.forEach(targetBlockerStatuses::remove);
        return positions.size();
    }

    /**
     * A soft clear does nothing here. Each removed map entry is counted separately, so one target
     * can add 2 to the result.
     */
    private int clearGrowthTargetRetries(VillageRecord village, boolean hard) {
        if (!hard) return 0;
        Set<BlockPos> targets = projects(village.id()).stream()
                .filter(project -> activeProjectStatus(project.status()))
                .flatMap(project -> project.steps().stream())
                .map(BuildStep::position)
                .collect(Collectors.toSet());
        int cleared = 0;
        for (BlockPos target : targets) {
            if (targetRetryCounts.remove(target) != null) {
                cleared++;
            }
            if (targetRetrySkipUntil.remove(target) != null) {
                cleared++;
            }
        }
        return cleared;
    }
}
