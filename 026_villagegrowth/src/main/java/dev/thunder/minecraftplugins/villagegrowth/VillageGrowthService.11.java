package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private boolean dirty;

    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    private record BuildSite(int originX, int originY, int originZ, Rotation rotation) {}

    private record OptionalIntY(boolean present, int value) {
        private static OptionalIntY of(int value) {
            return new OptionalIntY(true, value);
        }

        private static OptionalIntY empty() {
            return new OptionalIntY(false, 0);
        }
    }

    /**
     * Ensures every lower door half has a walkable stair outside it and two blocks of headroom.
     * Steps that block that route are dropped, and anything they already placed is rolled back.
     * Returns the same instance when nothing was removed or added.
     */
    private BuildProject projectWithEntranceAccess(BuildProject project, long nowMillis) {
        Set<BlockPos> entranceWalkingPositions = entranceAccessFootPositions(project);
        Set<BlockPos> entranceHeadroomPositions = entranceAccessHeadroomPositions(entranceWalkingPositions);
        List<BuildStep> retainedSteps = new ArrayList<>(project.steps().size());
        boolean changed = false;
        for (BuildStep step : project.steps()) {
            if (GrowthStepRules.entranceAccessConflict(step,
                    entranceWalkingPositions,
                    entranceHeadroomPositions)) {
                rollbackEntranceAccessObstruction(project, step);
                changed = true;
                continue;
            }
            retainedSteps.add(step);
        }
        // Removing steps shrinks the list, so the cursor is clamped to the last remaining step, or
        // 0 when none remain.
        BuildProject baseProject = changed
                ? project.withSteps(retainedSteps,
                        retainedSteps.isEmpty() ? 0 : Math.min(project.cursor(), retainedSteps.size() - 1),
                        nowMillis)
                : project;
        List<BuildStep> additions = new ArrayList<>();
        Set<BlockPos> plannedPositions = baseProject.steps().stream()
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<BlockPos> stairPositions = baseProject.steps().stream()
                .filter(candidate -> MaterialKeys.material(candidate.materialKey())
                        .map(material -> material.name().endsWith("_STAIRS"))
                        .orElse(false))
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Indices come from the unfiltered step list, so new steps never reuse the index of a
        // dropped step. For example, indices 0..9 give nextIndex 10.
        int nextIndex = project.steps().stream().mapToInt(BuildStep::index).max().orElse(-1) + 1;
        World world = Bukkit.getWorld(baseProject.worldName());
        Material fallbackSupport = runtimeIndex(project).supportMaterial();
        for (BuildStep door : baseProject.steps().stream()
                .filter(this::lowerDoorStep)
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(null);
            if (outside == null) {
                continue;
            }
            BlockPos doorPosition = door.position();
            // One block outward from the door and one block down. A door with facing=north opens
            // to the south (modZ +1), so a door at (10,64,5) gets a stair at (10,63,6).
            BlockPos stairPosition = new BlockPos(baseProject.worldName(),
                    doorPosition.x() + outside.getModX(),
                    doorPosition.y() - 1,
                    doorPosition.z() + outside.getModZ());
            // An existing stair here is kept as is; otherwise a stair is added that faces the same
            // way as the door.
            if (!stairPositions.contains(stairPosition)) {
                Material stairs = entranceStairMaterial(baseProject, door);
                additions.add(new BuildStep(nextIndex++,
                        stairPosition,
                        MaterialKeys.key(stairs),
                        stairData(stairs, blockDataProperty(door.blockData(), "facing").orElse("south")),
                        groupResolver.group(stairs),
                        placementPriority(stairs, stairPosition.y() - baseProject.originY())));
                plannedPositions.add(stairPosition);
                stairPositions.add(stairPosition);
            }
            for (int dy = 1; dy <= 2; dy++) {
                BlockPos clearPosition = new BlockPos(baseProject.worldName(),
                        stairPosition.x(),
                        stairPosition.y() + dy,
                        stairPosition.z());
                // add() is false for a position already planned, so each cell gets at most one
                // clear step.
                if (plannedPositions.add(clearPosition)) {
                    additions.add(new BuildStep(nextIndex++,
                            clearPosition,
                            MaterialKeys.key(Material.AIR),
                            MaterialKeys.simpleBlockData(Material.AIR),
                            "clear",
                            placementPriority(Material.AIR, clearPosition.y() - baseProject.originY())));
                }
            }
            // The approach cell is two blocks out, beside the stair. For the example door it is
            // (10,63,7), with air cleared at y 64 and 65.
            BlockPos approachPosition = new BlockPos(baseProject.worldName(),
                    doorPosition.x() + outside.getModX() * 2,
                    doorPosition.y() - 1,
                    doorPosition.z() + outside.getModZ() * 2);
            for (int dy = 1; dy <= 2; dy++) {
                BlockPos clearPosition = new BlockPos(baseProject.worldName(),
                        approachPosition.x(),
                        approachPosition.y() + dy,
                        approachPosition.z());
                if (plannedPositions.add(clearPosition)) {
                    additions.add(new BuildStep(nextIndex++,
                            clearPosition,
                            MaterialKeys.key(Material.AIR),
                            MaterialKeys.simpleBlockData(Material.AIR),
                            "clear",
                            placementPriority(Material.AIR, clearPosition.y() - baseProject.originY())));
                }
            }
        }
        // Support columns are only planned while the world is loaded, because filling them reads
        // blocks from it.
        if (world != null) {
            List<BuildStep> support = missingProjectFoundationSupportSteps(
                    baseProject, additions, world, fallbackSupport, nextIndex);
            additions.addAll(support);
        }
        if (!changed && additions.isEmpty()) {
            return project;
        }
        List<BuildStep> repairedSteps = new ArrayList<>(baseProject.steps());
        repairedSteps.addAll(additions);
        // The final order is by priority, then y from the bottom up, then x, then z. This way
        // additions run in the same order as the original steps.
        List<BuildStep> sorted = repairedSteps.stream()
                .sorted(Comparator.comparingInt(BuildStep::priority)
                        .thenComparingInt(candidate -> candidate.position().y())
                        .thenComparingInt(candidate -> candidate.position().x())
                        .thenComparingInt(candidate -> candidate.position().z()))
                .toList();
        // The cursor keeps its index in the re-sorted list. Math.max guards the empty list so the
        // clamp never goes below 0.
        return project.withSteps(sorted, Math.min(baseProject.cursor(), Math.max(0, sorted.size() - 1)), nowMillis);
    }

    /**
     * Foot cells are the two cells outward from each lower door, one below the door block. Doors
     * whose facing cannot be read are skipped.
     */
    private Set<BlockPos> entranceAccessFootPositions(BuildProject project) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (BuildStep door : project.steps().stream()
                .filter(this::lowerDoorStep)
                .toList()) {
            BlockFace outside = outsideDoorFace(door.blockData()).orElse(null);
            if (outside == null) {
                continue;
            }
            for (int distance = 1; distance <= 2; distance++) {
                positions.add(new BlockPos(project.worldName(),
                        door.position().x() + outside.getModX() * distance,
                        door.position().y() - 1,
                        door.position().z() + outside.getModZ() * distance));
            }
        }
        return positions;
    }

    /**
     * The two cells above each foot cell must stay free so a walker can pass.
     */
    private Set<BlockPos> entranceAccessHeadroomPositions(Set<BlockPos> footPositions) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (BlockPos foot : footPositions) {
            for (int dy = 1; dy <= 2; dy++) {
                positions.add(new BlockPos(foot.worldName(), foot.x(), foot.y() + dy, foot.z()));
            }
        }
        return positions;
    }

    /**
     * Only blocks owned by this project are rolled back. The record is removed only when the
     * rollback CLEANED the block; on NO_CHANGE or SKIPPED_UNLOADED it stays. A temporary support
     * at the position is removed only when no owned placed block is there.
     */
    private void rollbackEntranceAccessObstruction(BuildProject project, BuildStep step) {
        GrowthPlacedBlock placedBlock = data.placedBlocks().get(step.position());
        if (placedBlock != null && placedBlock.projectId().equals(project.id())) {
            if (rollbackPlacedBlock(placedBlock, false) == CleanupWorkResult.CLEANED) {
                data.placedBlocks().remove(step.position());
                invalidateProjectRuntime(project.id());
                dirty = true;
            }
            return;
        }
        if (data.temporarySupports().containsKey(step.position())) {
            removeTemporarySupport(step.position());
        }
    }

    /**
     * Finds the lowest foundation-bearing step in each x,z column, ignoring path and clear steps.
     * It then asks for a support fill starting one block below that step, unless that cell is
     * already planned.
     */
    private List<BuildStep> missingProjectFoundationSupportSteps(BuildProject project,
                                                                 List<BuildStep> additions,
                                                                 World world,
                                                                 Material fallbackSupport,
                                                                 int startIndex) {
        Map<String, BlockPos> lowestFoundationBlocks = new LinkedHashMap<>();
        for (BuildStep step : Stream.concat(project.steps().stream(), additions.stream()).toList()) {
            Material material = MaterialKeys.material(step.materialKey()).orElse(Material.AIR);
            if (!foundationBearingMaterial(material) || "path".equals(step.materialGroup()) || "clear".equals(step.materialGroup())) {
                continue;
            }
            // The column key is "x,z", so steps at (3,64,7) and (3,62,7) share the key "3,7" and
            // the lower one wins.
            String key = step.position().x() + "," + step.position().z();
            BlockPos existing = lowestFoundationBlocks.get(key);
            if (existing == null || step.position().y() < existing.y()) {
                lowestFoundationBlocks.put(key, step.position());
            }
        }
        Set<BlockPos> planned = Stream.concat(project.steps().stream(), additions.stream())
                .map(BuildStep::position)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<BuildStep> supportSteps = new ArrayList<>();
        int nextIndex = startIndex;
        for (BlockPos base : lowestFoundationBlocks.values()) {
            BlockPos supportPosition = new BlockPos(project.worldName(), base.x(), base.y() - 1, base.z());
            if (planned.contains(supportPosition)) {
                continue;
            }
            // The planned set is handed on, and indices advance by the number of steps returned,
            // so columns never share an index.
            List<BuildStep> support = supportColumnFillSteps(world, supportPosition, fallbackSupport, nextIndex, planned);
            supportSteps.addAll(support);
            nextIndex += support.size();
        }
        return supportSteps;
    }

    /**
     * The most common solid material on the origin layer. On a tie the one seen first in step
     * order wins. COBBLESTONE is used when that layer has no solid step.
     */
    private Material projectSupportMaterial(BuildProject project) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        for (BuildStep step : project.steps()) {
            if (step.position().y() != project.originY()) {
                continue;
            }
            MaterialKeys.material(step.materialKey())
                    .filter(Material::isSolid)
                    .ifPresent(material -> counts.merge(material, 1, Integer::sum));
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(Material.COBBLESTONE);
    }

    /**
     * Only the lower half is matched, so each two-block door is handled once.
     */
    private boolean lowerDoorStep(BuildStep step) {
        return MaterialKeys.material(step.materialKey())
                .filter(material -> material.name().endsWith("_DOOR"))
                .isPresent()
                && step.blockData().contains("half=lower");
    }

    /**
     * The door's facing value is turned to its opposite face, which is treated as the outside. An
     * unknown facing value gives empty and the door is skipped.
     */
    private Optional<BlockFace> outsideDoorFace(String blockData) {
        return blockDataProperty(blockData, "facing").flatMap(value -> {
            try {
                return Optional.of(BlockFace.valueOf(value.toUpperCase(Locale.ROOT)).getOppositeFace());
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }
        });
    }

    /**
     * Reads one property from block data text. "minecraft:oak_door[facing=north,half=lower]" gives
     * "north" for "facing". The value ends at the next comma or ']'. A missing property or an
     * empty value gives empty.
     */
    private Optional<String> blockDataProperty(String blockData, String property) {
        String marker = property + "=";
        int start = blockData.indexOf(marker);
        if (start < 0) {
            return Optional.empty();
        }
        int valueStart = start + marker.length();
        int valueEnd = blockData.indexOf(',', valueStart);
        if (valueEnd < 0) {
            valueEnd = blockData.indexOf(']', valueStart);
        }
        if (valueEnd < 0 || valueEnd <= valueStart) {
            return Optional.empty();
        }
        return Optional.of(blockData.substring(valueStart, valueEnd));
    }

    private boolean hasStairStepAt(BuildProject project, List<BuildStep> additions, BlockPos position) {
        return Stream.concat(project.steps().stream(), additions.stream())
                .filter(step -> step.position().equals(position))
                .map(BuildStep::materialKey)
                .map(MaterialKeys::material)
                .flatMap(Optional::stream)
                .anyMatch(material -> material.name().endsWith("_STAIRS"));
    }

    private boolean hasAnyStepAt(BuildProject project, List<BuildStep> additions, BlockPos position) {
        return Stream.concat(project.steps().stream(), additions.stream())
                .anyMatch(step -> step.position().equals(position));
    }

    /**
     * The stair copies the material planned directly under the door. It falls back to
     * COBBLESTONE_STAIRS when nothing is planned there.
     */
    private Material entranceStairMaterial(BuildProject project, BuildStep door) {
        BlockPos doorPosition = door.position();
        return project.steps().stream()
                .filter(step -> step.position().x() == doorPosition.x())
                .filter(step -> step.position().y() == doorPosition.y() - 1)
                .filter(step -> step.position().z() == doorPosition.z())
                .map(BuildStep::materialKey)
                .map(MaterialKeys::material)
                .flatMap(Optional::stream)
                .findFirst()
                .map(this::stairMaterial)
                .orElse(Material.COBBLESTONE_STAIRS);
    }

    /**
     * OAK_PLANKS gives OAK_STAIRS, and STONE_BRICKS gives STONE_BRICK_STAIRS. When no such
     * material exists, COBBLESTONE_STAIRS is used.
     */
    private Material stairMaterial(Material material) {
        if (material.name().endsWith("_STAIRS")) {
            return material;
        }
        String prefix = stairSlabPrefix(material);
        Material stairs = Material.matchMaterial(prefix + "_STAIRS");
        return stairs == null ? Material.COBBLESTONE_STAIRS : stairs;
    }

    private String stairSlabPrefix(Material material) {
        String name = material.name();
        if (name.endsWith("_PLANKS")) {
            return name.substring(0, name.length() - "_PLANKS".length());
        }
        if (name.endsWith("_LOG")) {
            return name.substring(0, name.length() - "_LOG".length());
        }
        if (name.endsWith("_WOOD")) {
            return name.substring(0, name.length() - "_WOOD".length());
        }
        if (name.endsWith("_STAIRS")) {
            return name.substring(0, name.length() - "_STAIRS".length());
        }
        if (name.endsWith("_SLAB")) {
            return name.substring(0, name.length() - "_SLAB".length());
        }
        // Only the trailing S is dropped, because brick stairs use the singular form.
        if (name.endsWith("_BRICKS")) {
            return name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * A straight, bottom-half, dry stair with the given facing.
     */
    private String stairData(Material material, String facing) {
        return MaterialKeys.key(material) + "[facing=" + facing + ",half=bottom,shape=straight,waterlogged=false]";
    }

    private Optional<BuildSite> findBuildSite(VillageRecord village,
                                              GrowthTemplate template,
                                              World world,
                                              boolean allowRemote) {
        return findBuildSite(village, template, world, allowRemote, false);
    }

    /**
     * Search order: a core site near the village center when preferred, then rings around remote
     * projects of this village, then around each village part, then around the center. The first
     * valid site wins.
     */
    private Optional<BuildSite> findBuildSite(VillageRecord village,
                                              GrowthTemplate template,
                                              World world,
                                              boolean allowRemote,
                                              boolean preferCoreStarterSite) {
        if (preferCoreStarterSite) {
            // At least 8, so the core search always samples the radius-8 ring.
            int maxCoreRadius = Math.max(8, Math.min(village.radius(), settings.planning().maxVillageRadiusBlocks()));
            Optional<BuildSite> coreSite = findBuildSiteAround(village, template, world,
                    village.centerX(), village.centerZ(), 8, maxCoreRadius, false, true);
            if (coreSite.isPresent()) {
                return coreSite;
            }
        }
        if (allowRemote) {
            for (BuildProject project : data.projects().values()) {
                if (!project.villageId().equals(village.id())
                        || project.status() == ProjectStatus.CANCELLED
                        || !remoteProject(village, project)) {
                    continue;
                }
                Optional<BuildSite> site = findBuildSiteAround(village, template, world, project.originX(), project.originZ(),
                        12, Math.min(48, settings.planning().maxVillageRadiusBlocks()), true, false);
                if (site.isPresent()) {
                    return site;
                }
            }
        }
        // When village radius + 8 exceeds the configured maximum, the ring starts at the maximum
        // and is searched once.
        int startRadius = Math.min(settings.planning().maxVillageRadiusBlocks(), village.radius() + 8);
        int maxRadius = settings.planning().maxVillageRadiusBlocks();
        for (VillagePart part : villageMemory.villageParts(village.id())) {
            Optional<BuildSite> site = findBuildSiteAround(village, template, world,
                    part.centerX(),
                    part.centerZ(),
                    Math.min(settings.planning().maxVillageRadiusBlocks(), part.radius() + 8),
                    maxRadius,
                    allowRemote,
                    preferCoreStarterSite);
            if (site.isPresent()) {
                return site;
            }
        }
        return findBuildSiteAround(village, template, world,
                village.centerX(), village.centerZ(), startRadius, maxRadius, allowRemote, preferCoreStarterSite);
    }

    /**
     * Samples points 8 blocks apart on square rings that grow by 8 and tries every rotation at
     * each point. With radius 16, dx and dz run over -16..16 in steps of 8, and 16 of the 25 grid
     * points lie on the ring.
     */
    private Optional<BuildSite> findBuildSiteAround(VillageRecord village,
                                                    GrowthTemplate template,
                                                    World world,
                                                    int centerX,
                                                    int centerZ,
                                                    int startRadius,
                                                    int maxRadius,
                                                    boolean allowRemote,
                                                    boolean preferCoreStarterSite) {
        for (int radius = startRadius; radius <= maxRadius; radius += 8) {
            for (int dx = -radius; dx <= radius; dx += 8) {
                for (int dz = -radius; dz <= radius; dz += 8) {
                    // Only sample the ring at the current radius.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (Rotation rotation : Rotation.values()) {
                        int sizeX = rotation.rotatedSizeX(template.sizeX(), template.sizeZ());
                        int sizeZ = rotation.rotatedSizeZ(template.sizeX(), template.sizeZ());
                        // The footprint is centered on the sample point, with odd sizes leaning
                        // toward negative x and z.
                        int originX = centerX + dx - sizeX / 2;
                        int originZ = centerZ + dz - sizeZ / 2;
                        OptionalIntY y = footprintY(world, originX, originZ, sizeX, sizeZ);
                        if (!y.present()) {
                            continue;
                        }
                        // Lowers the origin so the lowest foundation-bearing template block sits
                        // on the surface. A surface at 64 and a lowest block at template y 1 give
                        // originY 63.
                        int originY = y.value() - templateGroundOffset(template);
                        BuildSite site = new BuildSite(originX, originY, originZ, rotation);
                        if ((allowRemote || !remoteSite(village, site))
                                && !rejectedBuildSite(village.id(), world.getName(), site)
                                && validSite(village, template, rotation, world, originX, originY, originZ)
                                && (!preferCoreStarterSite || starterSiteSafe(village, template, site, world))) {
                            return Optional.of(site);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    private int templateGroundOffset(GrowthTemplate template) {
        return template.blocks().stream()
                .filter(block -> foundationBearingMaterial(block.material()))
                .mapToInt(TemplateBlock::y)
                .min()
                .orElse(0);
    }

    /**
     * Samples the four corners and the center. Chunks are never loaded here: any sample in an
     * unloaded chunk gives empty.
     */
    private OptionalIntY footprintY(World world, int originX, int originZ, int sizeX, int sizeZ) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int[][] samples = {
                {0, 0},
                {sizeX - 1, 0},
                {0, sizeZ - 1},
                {sizeX - 1, sizeZ - 1},
                {sizeX / 2, sizeZ / 2}
        };
        for (int[] sample : samples) {
            int x = originX + sample[0];
            int z = originZ + sample[1];
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return OptionalIntY.empty();
            }
            // The first cell above the highest block, so this is the y a block would be placed at.
            int y = world.getHighestBlockYAt(x, z) + 1;
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // More than 2 blocks of spread is rejected. Surfaces of 64, 65 and 66 pass and give 66.
        if (max - min > 2) {
            return OptionalIntY.empty();
        }
        return OptionalIntY.of(max);
    }

    /**
     * Each template block must avoid remembered village blocks and other project targets. It must
     * lie in a loaded chunk and be replaceable. Template blocks at y 0 also need a solid block
     * beneath.
     */
    private boolean validSite(VillageRecord village,
                              GrowthTemplate template,
                              Rotation rotation,
                              World world,
                              int originX,
                              int originY,
                              int originZ) {
        Set<BlockPos> remembered = villageMemory.rememberedBlocks(village.id()).keySet();
        for (TemplateBlock block : template.blocks()) {
            int x = originX + rotation.rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ());
            int y = originY + block.y();
            int z = originZ + rotation.rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ());
            BlockPos position = new BlockPos(world.getName(), x, y, z);
            if (remembered.contains(position) || projectTargets().contains(position)) {
                return false;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return false;
            }
            Block target = world.getBlockAt(x, y, z);
            if (!canReplaceForBuild(target, block.material())) {
                return false;
            }
            if (block.y() == 0 && !world.getBlockAt(x, y - 1, z).getType().isSolid()) {
                return false;
            }
        }
        return true;
    }

    private boolean starterSiteSafe(VillageRecord village,
                                    GrowthTemplate template,
                                    BuildSite site,
                                    World world) {
        int sizeX = site.rotation().rotatedSizeX(template.sizeX(), template.sizeZ());
        int sizeZ = site.rotation().rotatedSizeZ(template.sizeX(), template.sizeZ());
        // The center distance limit is the village radius, but never under 8.
        int maxDistance = Math.max(8, village.radius());
        int centerX = site.originX() + sizeX / 2;
        int centerZ = site.originZ() + sizeZ / 2;
        // Squares are taken in long so large coordinates cannot overflow. An offset of (6,8) gives
        // 100, which exceeds 64 for a limit of 8.
        long dx = (long) centerX - (long) village.centerX();
        long dz = (long) centerZ - (long) village.centerZ();
        if (dx * dx + dz * dz > (long) maxDistance * (long) maxDistance) {
            return false;
        }
        if (!settings.building().workers().avoidWaterRoutes()) {
            return true;
        }
        // Checks only the ring one block outside the footprint. It fails on an unloaded chunk,
        // unsafe water at, above or below the surface, or a surface more than 3 blocks from
        // originY.
        for (int x = site.originX() - 1; x <= site.originX() + sizeX; x++) {
            for (int z = site.originZ() - 1; z <= site.originZ() + sizeZ; z++) {
                boolean edge = x == site.originX() - 1
                        || x == site.originX() + sizeX
                        || z == site.originZ() - 1
                        || z == site.originZ() + sizeZ;
                if (!edge) {
                    continue;
                }
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    return false;
                }
                int y = world.getHighestBlockYAt(x, z);
                Block top = world.getBlockAt(x, y, z);
                Block above = top.getRelative(BlockFace.UP);
                if (unsafeWaterBlock(top) || unsafeWaterBlock(above) || unsafeWaterBlock(top.getRelative(BlockFace.DOWN))) {
                    return false;
                }
                if (Math.abs((y + 1) - site.originY()) > 3) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<VillageRecord> rotateVillages(List<VillageRecord> villages, int cursor) {
        if (villages.isEmpty()) {
            return List.of();
        }
        // floorMod keeps the start valid for any cursor. With 5 villages, cursor 7 starts at index
        // 2 and cursor -1 at index 4.
        int start = Math.floorMod(cursor, villages.size());
        List<VillageRecord> rotated = new ArrayList<>(villages.size());
        rotated.addAll(villages.subList(start, villages.size()));
        rotated.addAll(villages.subList(0, start));
        return rotated;
    }

    /**
     * A stable split: villages with projects come first, each group keeping its rotated order.
     */
    private List<VillageRecord> rotateActiveProjectVillagesFirst(List<VillageRecord> villages, int cursor) {
        List<VillageRecord> rotated = rotateVillages(villages, cursor);
        if (rotated.size() <= 1) {
            return rotated;
        }
        List<VillageRecord> ordered = new ArrayList<>(rotated.size());
        for (VillageRecord village : rotated) {
            if (!projects(village.id()).isEmpty()) {
                ordered.add(village);
            }
        }
        for (VillageRecord village : rotated) {
            if (projects(village.id()).isEmpty()) {
                ordered.add(village);
            }
        }
        return ordered;
    }

}
