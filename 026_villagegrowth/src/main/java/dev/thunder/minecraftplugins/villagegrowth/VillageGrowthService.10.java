package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;

public final class VillageGrowthService implements VillageGrowthApi {
    private static final List<BlockFace> HORIZONTAL_FACES = List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST);
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;

    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private long lastActiveProjectNormalizeMillis;
    private boolean dirty;

    private record RoadNode(int x, int y, int z) {
    }

    /**
     * Queue order is estimated total cost (cost so far plus heuristic), lowest first. On a tie,
     * the entry with the lower cost so far wins.
     */
    private record RoadSearchNode(RoadNode node, long cost, long estimate, RoadNode previous) implements Comparable<RoadSearchNode> {
        @Override
        public int compareTo(RoadSearchNode other) {
            int estimateCompare = Long.compare(this.estimate, other.estimate);
            if (estimateCompare != 0) return estimateCompare;
            return Long.compare(this.cost, other.cost);
        }
    }

    private record BuildSite(int originX, int originY, int originZ, Rotation rotation) {
    }

    private int[] entrancePathTarget(GrowthTemplate template, BuildSite site) {
        Optional<TemplateBlock> lowerDoor = template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .findFirst();
        // A template without a lower door half falls back to the site origin.
        if (lowerDoor.isEmpty()) return new int[]{site.originX(), site.originZ()};

        TemplateBlock door = lowerDoor.orElseThrow();
        int approachX = 0;
        int approachZ = 0;
        // Edges are checked z first and then x, so a corner door gets a z approach. A door off
        // every edge gets no offset and targets its own cell. For example, a door at z=0 targets
        // relative z=-2 before rotation.
        if (door.z() == 0) {
            approachZ = -2;
        } else if (door.z() == template.sizeZ() - 1) {
            approachZ = 2;
        } else if (door.x() == 0) {
            approachX = -2;
        } else if (door.x() == template.sizeX() - 1) {
            approachX = 2;
        }
        int relativeX = door.x() + approachX;
        int relativeZ = door.z() + approachZ;
        return new int[]{
                site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ())
        };
    }

    private int[] entranceRoadTarget(GrowthTemplate template, BuildSite site) {
        Optional<TemplateBlock> lowerDoor = template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .findFirst();
        if (lowerDoor.isEmpty()) return new int[]{site.originX(), site.originZ()};

        TemplateBlock door = lowerDoor.orElseThrow();
        // Steps three blocks out along the door's facing. If the facing can't be read from the
        // block data, it assumes SOUTH. The offset is applied in template space and rotated
        // afterwards.
        BlockFace outside = outsideDoorFace(door.blockData()).orElse(BlockFace.SOUTH);
        int relativeX = door.x() + outside.getModX() * 3;
        int relativeZ = door.z() + outside.getModZ() * 3;
        return new int[]{
                site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ())
        };
    }

    private Optional<RoadNode> roadNodeAt(World world, int x, int z) {
        // Chunk coordinates use an arithmetic shift, so -1 >> 4 is -1. An unloaded chunk yields
        // empty instead of forcing a chunk load.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty();
        int y = world.getHighestBlockYAt(x, z);
        return Optional.of(new RoadNode(x, y, z));
    }

    /**
     * Prefers the nearest village-owned path block that is still present within the search square
     * around the target. Otherwise it falls back to the village centre column, which is empty if
     * that chunk is unloaded.
     */
    private Optional<RoadNode> nearestRoadAnchor(VillageRecord village, World world, RoadNode target) {
        int radius = settings.building().paths().routeSearchRadiusBlocks();
        Optional<RoadNode> ownedPath = data.placedBlocks().values().stream()
                .filter(block -> block.villageId().equals(village.id()))
                .filter(block -> MaterialKeys.material(block.materialKey()).filter(Material.DIRT_PATH::equals).isPresent())
                .filter(block -> block.position().worldName().equals(world.getName()))
                .filter(this::placedBlockStillPresent)
                .filter(block -> Math.abs(block.position().x() - target.x()) <= radius)
                .filter(block -> Math.abs(block.position().z() - target.z()) <= radius)
                .min(Comparator.comparingLong(block -> block.position().distanceSquared(target.x(), target.y(), target.z())))
                .map(block -> new RoadNode(block.position().x(), block.position().y(), block.position().z()));
        if (ownedPath.isPresent()) return ownedPath;
        return roadNodeAt(world, village.centerX(), village.centerZ());
    }

    private List<RoadNode> findRoadRoute(World world, RoadNode start, RoadNode target, Set<String> reservedEntranceColumns) {
        int radius = settings.building().paths().routeSearchRadiusBlocks();
        int budget = settings.building().paths().routeNodeBudgetPerCycle();
        PriorityQueue<RoadSearchNode> open = new PriorityQueue<>();
        Map<String, Long> bestCosts = new HashMap<>();
        Map<String, RoadNode> previous = new HashMap<>();
        open.add(new RoadSearchNode(start, 0L, roadHeuristic(start, target), null));
        bestCosts.put(roadNodeKey(start), 0L);
        int visited = 0;
        // The budget counts every poll, including stale entries skipped below, so a crowded queue
        // can run out before reaching the target. A budget of zero or less never polls, and the
        // method returns an empty list.
        while (!open.isEmpty() && visited++ < budget) {
            RoadSearchNode current = open.poll();
            String currentKey = roadNodeKey(current.node());
            // Lazy deletion: a node can sit in the queue several times, and only the entry whose
            // cost still matches the best known cost is expanded.
            if (current.cost() != bestCosts.getOrDefault(currentKey, Long.MAX_VALUE)) continue;
            if (current.node().x() == target.x() && current.node().z() == target.z()) {
                return rebuildRoadRoute(current.node(), previous);
            }
            for (BlockFace face : HORIZONTAL_FACES) {
                int x = current.node().x() + face.getModX();
                int z = current.node().z() + face.getModZ();
                if (Math.abs(x - target.x()) > radius || Math.abs(z - target.z()) > radius) continue;
                Optional<RoadNode> nextNode = roadNodeAt(world, x, z);
                if (nextNode.isEmpty()) continue;
                if (!roadRouteCandidate(world, current.node(), nextNode.orElseThrow(), target, reservedEntranceColumns)) continue;
                long nextCost = current.cost() + roadStepCost(world, nextNode.orElseThrow());
                String nextKey = roadNodeKey(nextNode.orElseThrow());
                if (nextCost >= bestCosts.getOrDefault(nextKey, Long.MAX_VALUE)) continue;
                bestCosts.put(nextKey, nextCost);
                previous.put(nextKey, current.node());
                open.add(new RoadSearchNode(nextNode.orElseThrow(), nextCost, nextCost + roadHeuristic(nextNode.orElseThrow(), target), current.node()));
            }
        }
        return List.of();
    }

    private boolean roadRouteCandidate(World world, RoadNode previous, RoadNode candidate, RoadNode target, Set<String> reservedEntranceColumns) {
        // Reserved entrance columns are off limits except when the column is the target itself, so
        // a route can finish at a door approach but never cross another one.
        if (reservedEntranceColumns.contains(entranceAccessColumn(world.getName(), candidate.x(), candidate.z()))
                && (candidate.x() != target.x() || candidate.z() != target.z())) {
            return false;
        }
        // Heights come from the highest block in each column. A jump larger than max(1,
        // maxSupportDepth) between neighbours is refused, so a depth of 0 still allows one-block
        // steps.
        if (settings.building().paths().skipUnsafeGaps()
                && Math.abs(candidate.y() - previous.y()) > Math.max(1, settings.building().paths().maxSupportDepth())) {
            return false;
        }
        Block block = world.getBlockAt(candidate.x(), candidate.y(), candidate.z());
        if (block.isLiquid() || block.getType() == Material.LAVA || block.getType() == Material.WATER) return false;
        if (settings.safety().protectedMaterials().contains(block.getType())) return false;
        if (settings.safety().protectNonEmptyContainers() && block.getState() instanceof Container container && !container.getInventory().isEmpty()) {
            return false;
        }
        if (rememberedRoadBlocked(new BlockPos(world.getName(), candidate.x(), candidate.y(), candidate.z()))) return false;
        return block.getType() == Material.DIRT_PATH || pathReplaceable(block.getType());
    }

    private boolean rememberedRoadBlocked(BlockPos position) {
        for (VillageRecord village : villageMemory.villages()) {
            RememberedBlock remembered = villageMemory.rememberedBlocks(village.id()).get(position);
            if (remembered == null) continue;
            Material material = MaterialKeys.material(remembered.materialKey()).orElse(Material.AIR);
            // Any village that remembers a solid, non-replaceable block here blocks the route. An
            // unreadable material key is read as AIR.
            if (material != Material.DIRT_PATH && !pathReplaceable(material)) return true;
        }
        return false;
    }

    private long roadStepCost(World world, RoadNode node) {
        Block block = world.getBlockAt(node.x(), node.y(), node.z());
        // Existing path is cheapest, so routes prefer to reuse it. With costs 1 and 4, three steps
        // over existing path (3) beat one step through replaceable ground (4).
        if (block.getType() == Material.DIRT_PATH) return 1L;
        if (pathReplaceable(block.getType())) return 4L;
        return 16L;
    }

    /**
     * Manhattan distance on x and z only. Every step costs at least 1, so this never overestimates
     * the remaining cost.
     */
    private long roadHeuristic(RoadNode node, RoadNode target) {
        return Math.abs(node.x() - target.x()) + Math.abs(node.z() - target.z());
    }

    /**
     * Keys ignore y, so the search treats each x/z column as a single node at its surface height.
     */
    private String roadNodeKey(RoadNode node) {
        return node.x() + ":" + node.z();
    }

    private List<RoadNode> rebuildRoadRoute(RoadNode target, Map<String, RoadNode> previous) {
        ArrayDeque<RoadNode> route = new ArrayDeque<>();
        RoadNode current = target;
        // The start never gets a previous entry, because a step into it would cost at least 1
        // against its best cost of 0. The walk therefore ends at the start, and the route includes
        // both ends.
        while (current != null) {
            route.addFirst(current);
            current = previous.get(roadNodeKey(current));
        }
        return List.copyOf(route);
    }

    private Optional<BuildStep> addPathStep(String projectId, World world, int x, int z, int index, int expectedY, Set<String> reservedEntranceColumns) {
        // Yields no step for reserved entrance columns, unloaded chunks, surface jumps beyond the
        // allowed depth, or surface blocks that paths can't replace.
        if (reservedEntranceColumns.contains(entranceAccessColumn(world.getName(), x, z))) return Optional.empty();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty();
        int y = world.getHighestBlockYAt(x, z);
        if (settings.building().paths().skipUnsafeGaps() && Math.abs(y - expectedY) > Math.max(1, settings.building().paths().maxSupportDepth())) {
            return Optional.empty();
        }
        Block block = world.getBlockAt(x, y, z);
        if (!pathReplaceable(block.getType())) return Optional.empty();
        return Optional.of(new BuildStep(
                index,
                new BlockPos(world.getName(), x, y, z),
                MaterialKeys.key(Material.DIRT_PATH),
                MaterialKeys.simpleBlockData(Material.DIRT_PATH),
                "path",
                12
        ));
    }

    private List<BuildStep> withPathLightSteps(World world, List<BuildStep> pathSteps, int startIndex) {
        VillageGrowthSettings.PathLights lights = settings.building().paths().lights();
        if (!lights.enabled() || lights.maxPerProject() <= 0 || pathSteps.isEmpty()) return pathSteps;
        Set<String> pathColumns = pathSteps.stream()
                .map(step -> entranceAccessColumn(step.position().worldName(), step.position().x(), step.position().z()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<BuildStep> lightSteps = new ArrayList<>();
        int lamps = 0;
        int nextIndex = startIndex;
        for (int i = 0; i < pathSteps.size() && lamps < lights.maxPerProject(); i++) {
            // Lamps go on path steps 0, spacing, 2×spacing and so on, up to maxPerProject.
            // spacingBlocks must be positive, because i % 0 throws.
            if (i % lights.spacingBlocks() != 0) continue;
            BuildStep pathStep = pathSteps.get(i);
            Optional<List<BuildStep>> lamp = pathLightSteps(world, pathStep, nextIndex, pathColumns);
            if (lamp.isEmpty()) continue;
            lightSteps.addAll(lamp.orElseThrow());
            nextIndex += lamp.orElseThrow().size();
            lamps++;
        }
        if (lightSteps.isEmpty()) return pathSteps;
        List<BuildStep> combined = new ArrayList<>(pathSteps);
        // Lamp steps are appended after every path step, with indices continuing from startIndex.
        // When no lamp fits, the original list is returned unchanged.
        combined.addAll(lightSteps);
        return List.copyOf(combined);
    }

    private Optional<List<BuildStep>> pathLightSteps(World world, BuildStep pathStep, int startIndex, Set<String> pathColumns) {
        for (BlockFace face : HORIZONTAL_FACES) {
            int x = pathStep.position().x() + face.getModX();
            int z = pathStep.position().z() + face.getModZ();
            // Skips neighbours that are themselves path columns, so lamps stand beside the path
            // and never on it.
            if (pathColumns.contains(entranceAccessColumn(world.getName(), x, z))) continue;
            Optional<Integer> baseY = pathLightBaseY(world, x, z, pathStep.position().y());
            if (baseY.isEmpty()) continue;
            List<BuildStep> steps = PathLightRules.lampPostSteps(world.getName(), x, baseY.orElseThrow(), z, startIndex);
            // Faces are tried in NORTH, SOUTH, EAST, WEST order. A full lamp post is used only if
            // every one of its positions is allowed; otherwise a single ground torch is tried
            // before moving to the next face.
            if (steps.stream().allMatch(step -> pathLightTargetAllowed(world, step.position()))) {
                return Optional.of(steps);
            }
            BuildStep torch = PathLightRules.groundTorchStep(world.getName(), x, baseY.orElseThrow(), z, startIndex);
            if (pathLightTargetAllowed(world, torch.position())) return Optional.of(List.of(torch));
        }
        return Optional.empty();
    }

    private Optional<Integer> pathLightBaseY(World world, int x, int z, int expectedPathY) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty();
        int surfaceY = world.getHighestBlockYAt(x, z);
        Block surface = world.getBlockAt(x, surfaceY, z);
        // A non-solid top block, such as a plant, is looked through once to the block below. The
        // result is the y just above a solid, non-liquid surface.
        if (!surface.getType().isSolid() && surfaceY > world.getMinHeight()) {
            surfaceY--;
            surface = world.getBlockAt(x, surfaceY, z);
        }
        if (Math.abs(surfaceY - expectedPathY) > Math.max(1, settings.building().paths().maxSupportDepth())) {
            return Optional.empty();
        }
        if (!surface.getType().isSolid() || surface.isLiquid()) return Optional.empty();
        return Optional.of(surfaceY + 1);
    }

    private boolean pathLightTargetAllowed(World world, BlockPos position) {
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return false;
        // Never lights a position that any village remembers or that some project already targets.
        if (rememberedAtAnyVillage(position)) return false;
        if (projectTargets().contains(position)) return false;
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (settings.safety().protectedMaterials().contains(block.getType())) return false;
        if (settings.safety().protectNonEmptyContainers() && block.getState() instanceof Container container && !container.getInventory().isEmpty()) {
            return false;
        }
        if (block.isLiquid()) return false;
        return block.isPassable()
                || airMaterial(block.getType())
                || settings.safety().replaceableMaterials().contains(block.getType())
                || GrowthPlacementRules.softNaturalBuildObstruction(block.getType());
    }

    private void repairActiveProjectAccessSteps() {
        // Iterates over a copy, because the loop body writes back into data.projects().
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) continue;
            repairProjectAccessSteps(project);
        }
    }

    private void repairProjectAccessSteps(BuildProject project) {
        BuildProject repaired = projectWithEntranceAccess(project, System.currentTimeMillis());
        if (repaired.equals(project)) return;
        data.projects().put(repaired.id(), repaired);
        reconcileProjectPlacedBlocks(repaired);
        invalidateProjectRuntime(repaired.id());
        dirty = true;
    }

    private void normalizeActiveProjectCursors() {
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            normalizeActiveProjectCursor(project);
        }
    }

    private void reconcileActiveProjectPlacedBlocks() {
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (!activeProjectStatus(project.status())) continue;
            reconcileProjectPlacedBlocks(project);
        }
    }

    private void reconcileProjectPlacedBlocks(BuildProject project) {
        Set<BlockPos> currentPhysicalTargets = ProjectProgressRules.physicalStepPositions(project);
        // Collects the stale positions first and removes them afterwards, so the map is not
        // changed while the stream reads it. A stale position is a placed-block record of this
        // project that no longer matches any physical step.
        List<BlockPos> stalePositions = data.placedBlocks().entrySet().stream()
                .filter(entry -> entry.getValue().projectId().equals(project.id()))
                .filter(entry -> !currentPhysicalTargets.contains(entry.getKey()))
                .map(Map.Entry::getKey)
                .toList();
        if (stalePositions.isEmpty()) return;
        stalePositions.forEach(position -> {
            data.placedBlocks().remove(position);
            clearTargetBlocker(position);
        });
        invalidateProjectRuntime(project.id());
        dirty = true;
    }

    private void normalizeActiveProjectCursor(BuildProject project) {
        if (!activeProjectStatus(project.status()) || project.steps().isEmpty()) return;
        // Reconciles first, so the cursor is derived only from blocks that still belong to current
        // steps.
        reconcileProjectPlacedBlocks(project);
        int normalized = normalizedCursor(project);
        if (normalized == project.cursor()) return;
        data.projects().put(project.id(), project.withCursor(normalized, System.currentTimeMillis()));
        invalidateProjectRuntime(project.id());
        dirty = true;
    }

    private boolean shouldNormalizeActiveProjects() {
        long now = System.currentTimeMillis();
        // Runs at most once every 30 seconds. The timestamp only moves when this returns true, and
        // the first call always returns true because the timestamp starts at 0.
        if (now - lastActiveProjectNormalizeMillis < 30_000L) return false;
        lastActiveProjectNormalizeMillis = now;
        return true;
    }

    private void normalizeActiveProjectTerrainSupportSteps() {
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            normalizeActiveProjectTerrainSupportSteps(project);
        }
    }

    private void normalizeActiveProjectTerrainSupportSteps(BuildProject project) {
        if (!activeProjectStatus(project.status()) || project.steps().isEmpty()) return;
        BuildProject normalized = normalizeTerrainSupportSteps(project, System.currentTimeMillis());
        if (normalized.equals(project)) return;
        data.projects().put(normalized.id(), normalized);
        reconcileProjectPlacedBlocks(normalized);
        invalidateProjectRuntime(normalized.id());
        dirty = true;
    }

    private BuildProject normalizeTerrainSupportSteps(BuildProject project, long nowMillis) {
        World world = Bukkit.getWorld(project.worldName());
        Material fallbackSupport = GrowthStepRules.structureSupportMaterial(projectSupportMaterial(project));
        List<BuildStep> normalized = new ArrayList<>(project.steps().size());
        boolean changed = false;
        for (BuildStep step : project.steps()) {
            if (!terrainSupportStep(project, step)) {
                normalized.add(step);
                continue;
            }
            // Steps in unloaded chunks or missing worlds are kept as they are and checked again on
            // a later pass.
            if (world == null || !world.isChunkLoaded(step.position().x() >> 4, step.position().z() >> 4)) {
                normalized.add(step);
                continue;
            }
            Block block = world.getBlockAt(step.position().x(), step.position().y(), step.position().z());
            // The ground already bears the structure, so the support step is dropped.
            if (safeExistingSupport(block.getType()) || (block.getType().isSolid() && !block.getType().hasGravity())) {
                changed = true;
                continue;
            }
            if (!supportFillReplaceable(block.getType())) {
                normalized.add(step);
                continue;
            }
            // Soft or gravity-affected ground is replaced by the project's structure support
            // material. The step keeps its original index.
            changed = true;
            Material support = GrowthStepRules.structureSupportMaterial(fallbackSupport);
            normalized.add(new BuildStep(
                    step.index(),
                    step.position(),
                    MaterialKeys.key(support),
                    MaterialKeys.simpleBlockData(support),
                    groupResolver.group(support),
                    placementPriority(support, -1)
            ));
        }
        if (!changed) return project;
        // Dropped steps shrink the list, so the cursor is wrapped into the new size. For example,
        // cursor 7 over 5 remaining steps becomes 2. An empty list resets the cursor to 0.
        if (normalized.isEmpty()) return project.withSteps(List.of(), 0, nowMillis);
        return project.withSteps(normalized, Math.floorMod(project.cursor(), normalized.size()), nowMillis);
    }

    private boolean terrainSupportStep(BuildProject project, BuildStep step) {
        // Only natural-terrain steps in the row directly beneath the origin count as support. Path
        // and clear steps are excluded even if they sit there.
        return step.position().y() == project.originY() - 1
                && !"path".equals(step.materialGroup())
                && !"clear".equals(step.materialGroup())
                && MaterialKeys.material(step.materialKey())
                .filter(GrowthStepRules::naturalTerrainSupportMaterial)
                .isPresent();
    }

    /**
     * The cursor resumes after the most recently placed block of this project. If no block is
     * placed, or the newest one matches no step, the current cursor is wrapped into range instead.
     * Requires non-empty steps, because floorMod by 0 throws.
     */
    private int normalizedCursor(BuildProject project) {
        ProjectRuntimeIndex index = runtimeIndex(project);
        return data.placedBlocks().values().stream()
                .filter(block -> block.projectId().equals(project.id()))
                .max(Comparator.comparingLong(GrowthPlacedBlock::placedMillis))
                .map(block -> index.stepAt(block.position())
                        .map(step -> GrowthStepRules.nextCursorAfterStep(
                                project.steps(),
                                project.cursor(),
                                step
                        ))
                        .orElse(Math.floorMod(project.cursor(), project.steps().size())))
                .orElse(Math.floorMod(project.cursor(), project.steps().size()));
    }
}
