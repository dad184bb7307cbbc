package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;

/**
 * Plans village growth projects: picks a build site, then turns a template into ordered build
 * steps made of template blocks, foundation supports and paths.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    /**
     * Keyed by project id; only projects that start on a remote site get an entry.
     */
    private final Map<String, BlockPos> worksiteAnchors = new HashMap<>();

    private record RoadNode(int x, int y, int z) {
    }

    private record BuildSite(int originX, int originY, int originZ, Rotation rotation) {
    }

    /**
     * Site search falls back in a fixed order: the configured local/remote search, then one remote
     * retry if the planning rules allow it, then compact farms for farmer demand. Every failure
     * records a planning blocker and returns empty; success clears the blocker.
     */
    private Optional<BuildProject> createProject(VillageRecord village, GrowthTemplate template, GrowthDemand demand,
            VillageMetrics metrics) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            setPlanningBlocker(village.id(), "world-missing");
            return Optional.empty();
        }
        // Remote sites are allowed up front only when no profession is missing and the population
        // has reached the configured minimum.
        boolean configuredAllowRemote = metrics.missingProfessions().isEmpty()
                && metrics.population() >= settings.building().population().minimumPopulationForRemoteGrowth();
        boolean allowRemote = configuredAllowRemote;
        GrowthTemplate selectedTemplate = template;
        boolean freshStarter = freshStarterVillage(village, demand, metrics);
        Optional<BuildSite> site = findBuildSite(village, selectedTemplate, world, allowRemote, freshStarter);
        // The retry uses the four-argument findBuildSite overload, which takes no fresh-starter
        // flag. The local blocker is set before retrying; a later success clears it, and a later
        // failure replaces it with the remote blocker.
        if (site.isEmpty()
                && !allowRemote
                && GrowthPlanningRules.shouldRetryRemoteSite(demand.reason(), demand.profession().isPresent(), metrics.population(),
                settings.building().population().minimumPopulationForRemoteGrowth())) {
            setPlanningBlocker(village.id(), "no-safe-local-site");
            allowRemote = true;
            site = findBuildSite(village, selectedTemplate, world, true);
        }
        // Only for farmer demand. Generated farms are tried at size 7 and then 5, and the first
        // one that fits wins. These searches always pass false for fresh starter.
        if (site.isEmpty() && "farmer".equals(demand.profession().orElse(""))) {
            for (int size : List.of(7, 5)) {
                GrowthTemplate compactFarm = TemplateFactory.generatedFarm(village.id(), size,
                        dominantMaterial(village, "wood", Material.OAK_LOG),
                        dominantMaterial(village, "stone", Material.COBBLESTONE),
                        groupResolver, System.currentTimeMillis());
                // The stored id is the village id, a dash, then the generated id, e.g. "v1-" +
                // farm id. The template is saved only when a site was found, and putIfAbsent keeps
                // any template already stored under that id.
                GrowthTemplate storedFarm = new GrowthTemplate(village.id() + "-" + compactFarm.id(), compactFarm.villageId(),
                        compactFarm.type(), compactFarm.professionKey(), compactFarm.sizeX(), compactFarm.sizeY(),
                        compactFarm.sizeZ(), compactFarm.blocks(), compactFarm.learnedMillis());
                Optional<BuildSite> compactSite = findBuildSite(village, storedFarm, world, allowRemote, false);
                if (compactSite.isPresent()) {
                    data.templates().putIfAbsent(storedFarm.id(), storedFarm);
                    selectedTemplate = storedFarm;
                    site = compactSite;
                    break;
                }
            }
        }
        if (site.isEmpty()) {
            setPlanningBlocker(village.id(), allowRemote ? "no-safe-remote-site" : "no-safe-local-site");
            return Optional.empty();
        }
        // Remote projects start in SCOUTING and get a worksite anchor; local ones start QUEUED.
        boolean remote = remoteSite(village, site.orElseThrow());
        long now = System.currentTimeMillis();
        String projectId = uniqueProjectId(village.id(), demand.reason(), now);
        List<BuildStep> steps = buildSteps(projectId, village, selectedTemplate, site.orElseThrow(), world);
        if (steps.isEmpty()) {
            setPlanningBlocker(village.id(), "no-build-steps");
            return Optional.empty();
        }
        BuildProject project = new BuildProject(
                projectId,
                village.id(),
                selectedTemplate.id(),
                demand.reason(),
                demand.profession().orElse(""),
                world.getName(),
                site.orElseThrow().originX(),
                site.orElseThrow().originY(),
                site.orElseThrow().originZ(),
                site.orElseThrow().rotation(),
                steps,
                remote ? ProjectStatus.SCOUTING : ProjectStatus.QUEUED,
                0,
                now,
                now);
        if (remote) {
            worksiteAnchors.put(project.id(), projectAnchor(project));
        }
        clearPlanningBlocker(village.id());
        return Optional.of(project);
    }

    /**
     * Indices follow creation order (template blocks, then supports, then paths), not execution
     * order, because the final list is re-sorted by priority, then y, x and z. Rotation moves only
     * x and z; y is the template height added to the origin.
     */
    private List<BuildStep> buildSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world) {
        List<BuildStep> steps = new ArrayList<>();
        int index = 0;
        for (TemplateBlock block : template.blocks()) {
            int x = site.originX() + site.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = site.originY() + block.y();
            int z = site.originZ() + site.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            Material material = block.material();
            steps.add(new BuildStep(
                    index++,
                    new BlockPos(world.getName(), x, y, z),
                    block.materialKey(),
                    RotatedBlockData.rotate(block.blockData(), site.rotation()),
                    block.materialGroup(),
                    placementPriority(material, y - site.originY())));
        }
        // Collected before supports are planned so that door supports never target a cell the
        // template already fills.
        Set<BlockPos> plannedTemplatePositions = steps.stream()
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // These cells stay free of support blocks, and paths treat their columns as reserved.
        Set<BlockPos> entranceWalkingPositions = entranceWalkingPositions(template, site, world);
        List<BuildStep> supportSteps = foundationSupportSteps(projectId, village, template, site, world, index, plannedTemplatePositions);
        steps.addAll(supportSteps);
        index += supportSteps.size();
        steps.addAll(pathSteps(projectId, village, template, site, world, index, entranceWalkingPositions));
        // Conflicting supports are removed first, then any support on an entrance walking cell,
        // and only then is the list sorted.
        return GrowthStepRules.withoutEntranceWalkingSupportBlocks(
                        GrowthStepRules.withoutConflictingSupportSteps(steps), entranceWalkingPositions).stream()
                .sorted(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingInt(step -> step.position().y())
                        .thenComparingInt(step -> step.position().x())
                        .thenComparingInt(step -> step.position().z()))
                .toList();
    }

    /**
     * For each lower door half, returns the cells one and two blocks outside the door at the
     * door's y minus one. A door whose outside face cannot be read is treated as facing south.
     * Example: a door at relative (3,1,0) facing north gives relative cells (3,0,-1) and (3,0,-2),
     * before rotation.
     */
    private Set<BlockPos> entranceWalkingPositions(GrowthTemplate template, BuildSite site, World world) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (TemplateBlock door : template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(BlockFace.SOUTH);
            for (int distance = 1; distance <= 2; distance++) {
                int relativeX = door.x() + outside.getModX() * distance;
                int relativeZ = door.z() + outside.getModZ() * distance;
                positions.add(new BlockPos(
                        world.getName(),
                        site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                        site.originY() + door.y() - 1,
                        site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ())));
            }
        }
        return positions;
    }

    /**
     * Fills one support column under the lowest foundation-bearing block of each x/z column, then
     * one block under each entrance walking cell. The shared position set stops two supports from
     * landing on the same cell.
     */
    private List<BuildStep> foundationSupportSteps(String projectId, VillageRecord village, GrowthTemplate template,
            BuildSite site, World world, int startIndex, Set<BlockPos> plannedTemplatePositions) {
        List<BuildStep> steps = new ArrayList<>();
        Set<BlockPos> positions = new LinkedHashSet<>();
        Material fallbackSupport = templateSupportMaterial(template, village);
        int index = startIndex;
        Map<String, BlockPos> lowestFoundationBlocks = new LinkedHashMap<>();
        for (TemplateBlock block : template.blocks()) {
            if (!foundationBearingMaterial(block.material())) {
                continue;
            }
            int x = site.originX() + site.rotation().rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = site.originY() + block.y();
            int z = site.originZ() + site.rotation().rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            // One entry per x/z column; only the lowest bearing block is kept, because anything
            // above it rests on it.
            String key = x + "," + z;
            BlockPos existing = lowestFoundationBlocks.get(key);
            if (existing == null || y < existing.y()) {
                lowestFoundationBlocks.put(key, new BlockPos(world.getName(), x, y, z));
            }
        }
        for (BlockPos base : lowestFoundationBlocks.values()) {
            List<BuildStep> support = supportColumnFillSteps(world,
                    new BlockPos(world.getName(), base.x(), base.y() - 1, base.z()), fallbackSupport, index, positions);
            steps.addAll(support);
            index += support.size();
        }
        for (TemplateBlock door : template.blocks().stream()
                .filter(block -> block.material().name().endsWith("_DOOR"))
                .filter(block -> block.blockData().contains("half=lower"))
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(BlockFace.SOUTH);
            for (int distance = 1; distance <= 2; distance++) {
                int relativeX = door.x() + outside.getModX() * distance;
                int relativeZ = door.z() + outside.getModZ() * distance;
                BlockPos walkingPosition = new BlockPos(
                        world.getName(),
                        site.originX() + site.rotation().rotatedX(relativeX, relativeZ, template.sizeX(), template.sizeZ()),
                        site.originY() + door.y() - 1,
                        site.originZ() + site.rotation().rotatedZ(relativeX, relativeZ, template.sizeX(), template.sizeZ()));
                BlockPos supportPosition = new BlockPos(
                        walkingPosition.worldName(), walkingPosition.x(), walkingPosition.y() - 1, walkingPosition.z());
                // Skipped when the template places a block there or another support already
                // claimed the cell.
                if (!plannedTemplatePositions.contains(supportPosition) && positions.add(supportPosition)) {
                    Optional<BuildStep> support = supportFillStep(world, supportPosition, fallbackSupport, index);
                    if (support.isPresent()) {
                        steps.add(support.orElseThrow());
                        index++;
                    }
                }
            }
        }
        return steps;
    }

    private boolean foundationBearingMaterial(Material material) {
        return material != Material.AIR && material.isBlock() && material.isSolid()
                && material != Material.SCAFFOLDING;
    }

    /**
     * Scans down from the top position. Any blocker (unloaded chunk, remembered block, another
     * project's target, protected block, non-empty container, non-replaceable block) drops the
     * whole column. A column that reaches no solid base within the depth limit is also dropped, so
     * no support is left hanging.
     */
    private List<BuildStep> supportColumnFillSteps(World world, BlockPos topSupportPosition, Material fallbackSupport,
            int startIndex, Set<BlockPos> plannedSupportPositions) {
        // Shifting by 4 gives the chunk coordinate, flooring negatives: x=35 is chunk 2, x=-1 is
        // chunk -1.
        if (!world.isChunkLoaded(topSupportPosition.x() >> 4, topSupportPosition.z() >> 4)) {
            return List.of();
        }
        List<BlockPos> fillPositions = new ArrayList<>();
        int maxDepth = Math.max(1, settings.building().paths().maxSupportDepth());
        boolean foundBase = false;
        // The depth range is inclusive, so a maxDepth of 4 checks 5 blocks.
        for (int depth = 0; depth <= maxDepth; depth++) {
            BlockPos position = new BlockPos(topSupportPosition.worldName(), topSupportPosition.x(),
                    topSupportPosition.y() - depth, topSupportPosition.z());
            // && binds tighter than ||: a remembered block always stops the column, but a project
            // target stops it only when this plan has not already claimed it.
            if (rememberedAtAnyVillage(position)
                    || projectTargets().contains(position) && !plannedSupportPositions.contains(position)) {
                return List.of();
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (settings.safety().protectedMaterials().contains(block.getType())
                    || settings.safety().protectNonEmptyContainers()
                    && block.getState() instanceof Container container
                    && !container.getInventory().isEmpty()) {
                return List.of();
            }
            if (safeExistingSupport(block.getType()) || stableStructureSupport(block.getType())) {
                foundBase = true;
                break;
            }
            if (!supportFillReplaceable(block.getType())) {
                return List.of();
            }
            if (plannedSupportPositions.add(position)) {
                fillPositions.add(position);
            }
        }
        if (!foundBase || fillPositions.isEmpty()) {
            return List.of();
        }
        Material target = safeSupportMaterial(fallbackSupport);
        List<BuildStep> steps = new ArrayList<>(fillPositions.size());
        int index = startIndex;
        // Steps are emitted deepest first. The relative height passed for priority is position.y
        // minus top.y minus 1, e.g. -1 at the top cell and -3 two blocks lower.
        for (int i = fillPositions.size() - 1; i >= 0; i--) {
            BlockPos position = fillPositions.get(i);
            steps.add(new BuildStep(index++, position, MaterialKeys.key(target),
                    MaterialKeys.simpleBlockData(target), groupResolver.group(target),
                    placementPriority(target, position.y() - topSupportPosition.y() - 1)));
        }
        return steps;
    }

    /**
     * Accepts built solid blocks as a base. Natural terrain is left out here because
     * safeExistingSupport covers it.
     */
    private boolean stableStructureSupport(Material material) {
        return material.isBlock()
                && material.isSolid()
                && !material.hasGravity()
                && !settings.safety().protectedMaterials().contains(material)
                && material != Material.SCAFFOLDING
                && !GrowthStepRules.naturalTerrainSupportMaterial(material);
    }

    /**
     * Picks the most common solid, non-door, non-air material in the template's bottom layer. On a
     * tie the first one counted wins. With no such block it uses the village's dominant stone,
     * else cobblestone.
     */
    private Material templateSupportMaterial(GrowthTemplate template, VillageRecord village) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (TemplateBlock block : template.blocks()) {
            if (block.y() == 0 && block.material() != Material.AIR && !block.material().name().endsWith("_DOOR")
                    && block.material().isSolid()) {
                counts.merge(block.material(), 1, Integer::sum);
            }
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElseGet(() -> dominantMaterial(village, "stone", Material.COBBLESTONE));
    }

    /**
     * A single support block with a fixed relative height of -1. Unlike the column fill, any
     * existing project target at the position blocks it, and ground that already holds needs no
     * step.
     */
    private Optional<BuildStep> supportFillStep(World world, BlockPos position, Material fallbackSupport, int index) {
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)
                || rememberedAtAnyVillage(position)
                || projectTargets().contains(position)) {
            return Optional.empty();
        }
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (settings.safety().protectedMaterials().contains(block.getType())
                || settings.safety().protectNonEmptyContainers()
                && block.getState() instanceof Container container
                && !container.getInventory().isEmpty()) {
            return Optional.empty();
        }
        if (safeExistingSupport(block.getType())) {
            return Optional.empty();
        }
        if (!supportFillReplaceable(block.getType())) {
            return Optional.empty();
        }
        Material target = safeSupportMaterial(fallbackSupport);
        return Optional.of(new BuildStep(
                index,
                position,
                MaterialKeys.key(target),
                MaterialKeys.simpleBlockData(target),
                groupResolver.group(target),
                placementPriority(target, -1)));
    }

    /**
     * Natural ground, plus anything a path may replace, counts as firm enough to stand on.
     */
    private boolean safeExistingSupport(Material material) {
        return material == Material.GRASS_BLOCK
                || pathReplaceable(material)
                || material == Material.MOSS_BLOCK
                || material == Material.MUD
                || material == Material.CLAY
                || material == Material.GRAVEL
                || material == Material.SAND
                || material == Material.RED_SAND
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

    private boolean supportFillReplaceable(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR
                || settings.safety().replaceableMaterials().contains(material);
    }

    /**
     * Same test as stableStructureSupport. A material that fails it, such as one with gravity, is
     * replaced with cobblestone.
     */
    private Material safeSupportMaterial(Material material) {
        if (material.isBlock()
                && material.isSolid()
                && !material.hasGravity()
                && !settings.safety().protectedMaterials().contains(material)
                && material != Material.SCAFFOLDING
                && !GrowthStepRules.naturalTerrainSupportMaterial(material)) {
            return material;
        }
        return Material.COBBLESTONE;
    }

    /**
     * Light steps are appended after the base path steps and continue their index range.
     */
    private List<BuildStep> pathSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world, int startIndex, Set<BlockPos> entranceWalkingPositions) {
        if (!settings.templates().includePaths()) {
            return List.of();
        }
        List<BuildStep> baseSteps;
        if (settings.building().paths().networkEnabled()) {
            baseSteps = networkPathSteps(projectId, village, template, site, world, startIndex, entranceWalkingPositions);
        } else {
            baseSteps = legacyPathSteps(projectId, village, template, site, world, startIndex, entranceWalkingPositions);
        }
        return withPathLightSteps(world, baseSteps, startIndex + baseSteps.size());
    }

    /**
     * Lays an L-shaped path from the village centre, first along x and then along z. A remote site
     * gets only one step, at the entrance target and at origin height. The index advances even for
     * skipped cells, so indices can have gaps.
     */
    private List<BuildStep> legacyPathSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world, int startIndex, Set<BlockPos> entranceWalkingPositions) {
        List<BuildStep> steps = new ArrayList<>();
        Set<String> reservedEntranceColumns = entranceAccessColumns(entranceWalkingPositions);
        int index = startIndex;
        int[] target = entrancePathTarget(template, site);
        int targetX = target[0];
        int targetZ = target[1];
        // Path height starts at the surface of the village centre and then follows the y of the
        // last placed step.
        int lastY = world.getHighestBlockYAt(village.centerX(), village.centerZ());
        if (remoteSite(village, site)) {
            addPathStep(projectId, world, targetX, targetZ, index, site.originY(), reservedEntranceColumns)
                    .ifPresent(steps::add);
            return steps;
        }
        int x = village.centerX();
        int z = village.centerZ();
        while (x != targetX) {
            x += Integer.compare(targetX, x);
            Optional<BuildStep> path = addPathStep(projectId, world, x, z, index++, lastY, reservedEntranceColumns);
            if (path.isPresent()) {
                steps.add(path.orElseThrow());
                lastY = path.orElseThrow().position().y();
            }
        }
        while (z != targetZ) {
            z += Integer.compare(targetZ, z);
            Optional<BuildStep> path = addPathStep(projectId, world, x, z, index++, lastY, reservedEntranceColumns);
            if (path.isPresent()) {
                steps.add(path.orElseThrow());
                lastY = path.orElseThrow().position().y();
            }
        }
        return steps;
    }

    /**
     * Returns no steps when there is no road node at the target, the target column is reserved,
     * the start equals the target, or no route exists. The start is the nearest road anchor, else
     * the node at the village centre, else the target itself.
     */
    private List<BuildStep> networkPathSteps(String projectId, VillageRecord village, GrowthTemplate template, BuildSite site,
            World world, int startIndex, Set<BlockPos> entranceWalkingPositions) {
        int[] target = entranceRoadTarget(template, site);
        RoadNode targetNode = roadNodeAt(world, target[0], target[1]).orElse(null);
        if (targetNode == null) {
            return List.of();
        }
        Set<String> reservedEntranceColumns = entranceAccessColumns(entranceWalkingPositions);
        if (reservedEntranceColumns.contains(entranceAccessColumn(world.getName(), targetNode.x(), targetNode.z()))) {
            return List.of();
        }
        RoadNode start = nearestRoadAnchor(village, world, targetNode)
                .orElseGet(() -> roadNodeAt(world, village.centerX(), village.centerZ()).orElse(targetNode));
        if (start.equals(targetNode)) {
            return List.of();
        }
        List<RoadNode> route = findRoadRoute(world, start, targetNode, reservedEntranceColumns);
        if (route.isEmpty()) {
            return List.of();
        }
        int width = roadWidth(template, route);
        Set<String> addedColumns = new LinkedHashSet<>();
        List<BuildStep> steps = new ArrayList<>();
        int index = startIndex;
        for (int i = 0; i < route.size(); i++) {
            RoadNode current = route.get(i);
            // At either end the node stands in for its missing neighbour, so the direction comes
            // from the one real neighbour.
            RoadNode previous = i == 0 ? current : route.get(i - 1);
            RoadNode next = i + 1 >= route.size() ? current : route.get(i + 1);
            int dx = Integer.compare(next.x() - previous.x(), 0);
            int dz = Integer.compare(next.z() - previous.z(), 0);
            // Ends and corners are widened to the main width.
            int nodeWidth = junctionNode(route, i)
                    ? settings.building().paths().mainWidthBlocks()
                    : width;
            for (RoadNetworkRules.GridOffset offset : RoadNetworkRules.corridorOffsets(dx, dz, nodeWidth)) {
                addNetworkPathStep(projectId, world, current.x() + offset.dx(), current.z() + offset.dz(),
                        index, current.y(), reservedEntranceColumns, addedColumns)
                        .ifPresent(step -> {
                            steps.add(step);
                            addedColumns.add(entranceAccessColumn(world.getName(), step.position().x(), step.position().z()));
                        });
                // Indices stay contiguous here because they are derived from the count of added
                // steps.
                index = startIndex + steps.size();
                // The per-cycle cap applies only once the project already owns a placed dirt path,
                // so the first batch plans the whole route.
                if (steps.size() >= settings.building().paths().pathBlocksPerCycle()
                        && projectAlreadyHasOwnedPath(projectId)) {
                    return steps;
                }
            }
        }
        return steps;
    }

    /**
     * Main width is used for the warehouse template or for routes longer than 32 nodes.
     */
    private int roadWidth(GrowthTemplate template, List<RoadNode> route) {
        return settings.building().warehouse().templateId().equals(template.id()) || route.size() > 32
                ? RoadNetworkRules.roadWidth(settings.building().paths().mainWidthBlocks())
                : RoadNetworkRules.roadWidth(settings.building().paths().branchWidthBlocks());
    }

    /**
     * True at both ends and at corners. Example: (0,0) to (1,0) to (1,1) is a corner, because x
     * and z both differ between the neighbours and each neighbour lines up with the middle node on
     * one axis.
     */
    private boolean junctionNode(List<RoadNode> route, int index) {
        if (index <= 0 || index + 1 >= route.size()) {
            return true;
        }
        RoadNode previous = route.get(index - 1);
        RoadNode current = route.get(index);
        RoadNode next = route.get(index + 1);
        return previous.x() != next.x()
                && previous.z() != next.z()
                && (previous.x() == current.x() || previous.z() == current.z())
                && (next.x() == current.x() || next.z() == current.z());
    }

    /**
     * Scans every placed block on each call.
     */
    private boolean projectAlreadyHasOwnedPath(String projectId) {
        return data.placedBlocks().values().stream()
                .filter(block -> block.projectId().equals(projectId))
                .map(GrowthPlacedBlock::materialKey)
                .map(MaterialKeys::material)
                .flatMap(Optional::stream)
                .anyMatch(Material.DIRT_PATH::equals);
    }

    /**
     * A column that is reserved or already added is skipped, so overlapping corridor offsets never
     * add the same column twice.
     */
    private Optional<BuildStep> addNetworkPathStep(String projectId, World world, int x, int z, int index,
            int expectedY, Set<String> reservedEntranceColumns, Set<String> addedColumns) {
        String column = entranceAccessColumn(world.getName(), x, z);
        if (reservedEntranceColumns.contains(column) || addedColumns.contains(column)) {
            return Optional.empty();
        }
        return addPathStep(projectId, world, x, z, index, expectedY, reservedEntranceColumns);
    }

    private Set<String> entranceAccessColumns(Set<BlockPos> positions) {
        return positions.stream()
                .map(position -> entranceAccessColumn(position.worldName(), position.x(), position.z()))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * The key ignores y, so reserving a column covers every height in it.
     */
    private String entranceAccessColumn(String worldName, int x, int z) {
        return worldName + ":" + x + ":" + z;
    }

}
