package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.worksite.SiteActionBounds;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class VillageGrowthService implements VillageGrowthApi {
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final NamespacedKey warehouseVillageKey;
    private final NamespacedKey warehouseTemplateKey;
    /**
     * Applies the barrel/chest conversion settings, tags the container with this warehouse's
     * village and template, then re-checks the tag. Returns false for non-container blocks or when
     * the tag is not accepted.
     */
    private boolean ensureWarehouseContainerRegistered(VillageWarehouse warehouse, Block block) {
        if (!warehouseContainerMaterial(block.getType()) || !(block.getState() instanceof Container container)) return false;
        boolean convertedBarrel = false;
        if (WarehouseContainerRules.shouldConvertOwnedBarrelToChest(
                settings.building().warehouse().convertOwnedBarrelsToChests(), true, block.getType())) {
            convertOwnedBarrelToChest(block, container);
            convertedBarrel = true;
        }
        // Skipped when this call just made a chest, so a converted barrel is never turned straight
        // back into a barrel. Emptiness is read from the pre-conversion snapshot.
        if (!convertedBarrel && WarehouseContainerRules.shouldConvertEmptyOwnedChestToBarrel(
                settings.building().warehouse().convertEmptyOwnedChestsToBarrels(),
                true, container.getInventory().isEmpty(), block.getType())) {
            block.setType(Material.BARREL, false);
        }
        // Re-read the state after a possible conversion; the earlier Container snapshot still
        // describes the old block type.
        if (!(block.getState() instanceof TileState tileState) || !(tileState instanceof Container)) {
            return false;
        }
        String taggedVillage = tileState.getPersistentDataContainer()
                .get(warehouseVillageKey, PersistentDataType.STRING);
        // The tags are written only when the village tag differs, so a block already tagged for
        // this village is not updated again. The template id is always written together with the
        // village id.
        if (!warehouse.villageId().equals(taggedVillage)) {
            tileState.getPersistentDataContainer().set(
                    warehouseVillageKey, PersistentDataType.STRING, warehouse.villageId());
            tileState.getPersistentDataContainer().set(
                    warehouseTemplateKey, PersistentDataType.STRING, warehouse.templateId());
            tileState.update(false, false);
        }
        return warehouseContainerTagged(block, warehouse.villageId());
    }

    private void convertOwnedBarrelToChest(Block block, Container barrel) {
        // Copy the stacks before the type change, because the barrel's block entity and inventory
        // are replaced once the block becomes a chest. Each stack is cloned so the new chest holds
        // its own items rather than the old snapshot's; empty slots stay null.
        ItemStack[] contents = barrel.getInventory().getContents();
        ItemStack[] copied =
                new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            copied[index] = contents[index] == null ? null : contents[index].clone();
        }
        // Physics is off so neighbours do not react to the swap. Barrel and single chest both have
        // 27 slots, so the copied array fits setContents.
        block.setType(Material.CHEST, false);
        if (block.getState() instanceof Container chest) {
            chest.getInventory().setContents(copied);
            chest.update(false, false);
        }
    }

    private boolean warehouseContainerTagged(Block block, String villageId) {
        if (!(block.getState() instanceof TileState tileState) || !(tileState instanceof Container)) {
            return false;
        }
        String taggedVillage = tileState.getPersistentDataContainer().get(warehouseVillageKey, PersistentDataType.STRING);
        return WarehouseContainerRules.acceptsContainer(settings.building().warehouse().storageEnabled(),
                warehouseContainerMaterial(block.getType()),
                taggedVillage != null,
                taggedVillage,
                villageId);
    }

    /**
     * Supports still serving a step of an active project in this village are kept; the rest may be
     * removed.
     */
    private void cleanupCompletedProjects(String villageId) {
        Set<BlockPos> activeTargets = data.projects().values().stream().filter(project -> project.villageId().equals(villageId)).filter(project -> activeProjectStatus(project.status())).flatMap(project -> project.steps().stream().map(BuildStep::position)).collect(Collectors.toSet());
        cleanupTemporarySupports(villageId, activeTargets);
    }

    /**
     * Priority: scaffold route, then an approach point on the site, then a standable neighbour,
     * then the block centre as a last resort. All results except scaffold routes use the WORK
     * phase.
     */
    private WorkTarget workTarget(VillageRecord village, BuildProject project, BuildStep step, Villager villager) {
        ScaffoldRoutePlanner.Bounds actionBounds = projectActionBounds(project, step.position());
        if (settings.building().scaffolding().enabled() && needsScaffoldRoute(step.position(), villager)) {
            Location scaffold = ensureTemporaryScaffold(village, project, step.position());
            if (scaffold != null) {
                return scaffoldWorkTarget(scaffold, step.position(), villager);
            }
        }
        Location siteApproach = siteApproachLocation(actionBounds, villager,
                settings.building().workers().siteActionBufferBlocks());
        if (siteApproach != null) {
            return new WorkTarget(siteApproach, ScaffoldRoutePhase.WORK);
        }
        Location standable = nearbyStandableLocation(step.position());
        if (standable != null) {
            return new WorkTarget(standable, ScaffoldRoutePhase.WORK);
        }
        return new WorkTarget(blockCenter(step.position()), ScaffoldRoutePhase.WORK);
    }

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {}

    /**
     * Counts as on scaffold if the foot block or the block under it is scaffold material. With Y
     * 70 and reach 4, targets up to Y 74 qualify.
     */
    private boolean workerOnScaffoldNearTarget(Villager villager, BlockPos target) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null || !world.getName().equals(target.worldName())) {
            return false;
        }
        Block foot = world.getBlockAt(location);
        Material scaffold = settings.building().scaffolding().material();
        if (foot.getType() != scaffold && foot.getRelative(BlockFace.DOWN).getType() != scaffold) {
            return false;
        }
        return location.getY() + settings.building().workers().reachDistanceBlocks() >= target.y();
    }

    private boolean buildWorkerInSiteActionRange(BuildProject project, BuildStep step, Villager villager) {
        return workerSafeForSiteAction(villager)
                && SiteActionBounds.containsHorizontal(
                projectActionBounds(project, step.position()), villager.getLocation(),
                settings.building().workers().siteActionBufferBlocks());
    }

    private boolean workerSafeForSiteAction(Villager villager) {
        return villager.isValid() && !villager.isDead() && !villager.isSleeping()
                && villager.getLocation().getWorld() != null
                && !unsafeEntityLocation(villager.getLocation());
    }

    /**
     * Without project bounds, the action area is the single target block.
     */
    private ScaffoldRoutePlanner.Bounds projectActionBounds(BuildProject project, BlockPos target) {
        return projectScaffoldBounds(project).orElseGet(() -> ScaffoldRoutePlanner.bounds(
                target.worldName(), target.x(), target.y(), target.z(),
                target.x(), target.y(), target.z()));
    }

    /**
     * Returns null when the villager is already inside the buffered bounds on safe ground, so the
     * caller falls through to its next option. The search is centred on the villager's Y when it
     * is in the same world, otherwise on the bounds' minimum Y.
     */
    private Location siteApproachLocation(ScaffoldRoutePlanner.Bounds bounds, Villager villager,
                                          int bufferBlocks) {
        Location current = villager.getLocation();
        if (SiteActionBounds.containsHorizontal(bounds, current, bufferBlocks)
                && !unsafeEntityLocation(current)) {
            return null;
        }
        World world = Bukkit.getWorld(bounds.worldName());
        if (world == null) {
            return null;
        }
        SiteActionBounds.HorizontalPoint point = SiteActionBounds.nearestHorizontalPoint(
                bounds, current.getBlockX(), current.getBlockZ(), bufferBlocks);
        int centerY = current.getWorld() != null && current.getWorld().equals(world)
                ? current.getBlockY() : bounds.minY();
        return nearestSafeSiteLocation(world, bounds, point.x(), centerY, point.z(),
                bufferBlocks, 8);
    }

    /**
     * Searches dy -4..3 over a square of the given radius around the centre. Columns outside the
     * buffered site or in unloaded chunks are skipped, so the scan never loads chunks. The closest
     * spot by squared distance wins, and the first found wins a tie. Radius 8 checks 17 × 17 × 8 =
     * 2312 blocks.
     */
    private Location nearestSafeSiteLocation(World world, ScaffoldRoutePlanner.Bounds bounds,
                                             int centerX, int centerY, int centerZ,
                                             int bufferBlocks, int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!SiteActionBounds.containsHorizontal(
                            bounds, world.getName(), x, z, bufferBlocks)
                            || !world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) {
                        continue;
                    }
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0.0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Phases in order: reach the column base, climb to the top, step onto a standable spot within
     * reach of the top, otherwise work from the top. 0.25 and 0.5 are tolerances on the villager's
     * Y.
     */
    private WorkTarget scaffoldWorkTarget(Location scaffoldTop, BlockPos target, Villager villager) {
        World world = scaffoldTop.getWorld();
        if (world == null) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
        }
        int scaffoldX = scaffoldTop.getBlockX();
        int scaffoldZ = scaffoldTop.getBlockZ();
        int baseY = scaffoldBaseY(world, scaffoldX, scaffoldTop.getBlockY(), scaffoldZ);
        Location base = new Location(world, scaffoldX + 0.5, baseY + 0.1, scaffoldZ + 0.5);
        boolean insideColumn = villager.getLocation().getBlockX() == scaffoldX
                && villager.getLocation().getBlockZ() == scaffoldZ;
        if (!insideColumn || villager.getLocation().getY() < baseY - 0.25) {
            return new WorkTarget(base, ScaffoldRoutePhase.APPROACH_BASE);
        }
        if (villager.getLocation().getY() + 0.5 < scaffoldTop.getY()) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.CLIMB_COLUMN);
        }
        Location roofEntry = nearbyStandableLocation(target);
        if (roofEntry != null && scaffoldTop.distanceSquared(roofEntry)
                <= settings.building().workers().reachDistanceSquared()) {
            return new WorkTarget(roofEntry, ScaffoldRoutePhase.ENTER_ROOF);
        }
        return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
    }

    /**
     * Walks down while the block below is scaffold material, stopping at the world minimum height.
     * Returns the lowest scaffold Y, or topY when nothing is below.
     */
    private int scaffoldBaseY(World world, int x, int topY, int z) {
        Material scaffold = settings.building().scaffolding().material();
        int y = topY;
        while (y > world.getMinHeight() && world.getBlockAt(x, y - 1, z).getType() == scaffold) {
            y--;
        }
        return y;
    }

    /**
     * Lower levels are tried first, then orthogonal before diagonal neighbours; the first match is
     * returned, not the nearest.
     */
    private Location nearbyStandableLocation(BlockPos target) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) {
            return null;
        }
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int dy = -2; dy <= 1; dy++) {
            for (int[] offset : offsets) {
                Block foot = world.getBlockAt(target.x() + offset[0], target.y() + dy, target.z() + offset[1]);
                if (safeStandable(foot)) {
                    return foot.getLocation().add(0.5, 0.0, 0.5);
                }
            }
        }
        return null;
    }

    /**
     * Scaffold material counts as support even where it is not solid.
     */
    private boolean standable(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        return foot.isPassable()
                && head.isPassable()
                && (below.getType().isSolid() || below.getType() == settings.building().scaffolding().material());
    }

    /**
     * The water check applies only when avoidWaterRoutes is set; the drop check always applies.
     */
    private boolean safeStandable(Block foot) {
        return standable(foot)
                && (!settings.building().workers().avoidWaterRoutes()
                || !unsafeWaterStand(foot))
                && !unsafeDropNearby(foot);
    }

    private boolean unsafeWaterStand(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        if (unsafeWaterBlock(foot) || unsafeWaterBlock(head) || unsafeWaterBlock(below)) {
            return true;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(foot.getRelative(face)) || unsafeWaterBlock(below.getRelative(face))) {
                return true;
            }
        }
        return false;
    }

    private boolean unsafeWorkLocation(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return true;
        }
        Block foot = world.getBlockAt(location);
        return !safeStandable(foot);
    }

    /**
     * Unlike safeStandable, this has no drop check, so a worker standing near an edge is not
     * counted as unsafe. A location without a world is always unsafe.
     */
    private boolean unsafeEntityLocation(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return true;
        }
        Block foot = world.getBlockAt(location);
        return !standable(foot)
                || (settings.building().workers().avoidWaterRoutes() && unsafeWaterStand(foot));
    }

    private boolean rescueUnsafeWorker(Villager villager) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(),
                location.getBlockZ(), 16);
        if (safe == null) {
            return false;
        }
        // Pathfinding is stopped so the old path does not pull the villager back. Fall distance is
        // reset so the teleport does not carry pending fall damage.
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0.0F);
        return true;
    }

    /**
     * Falls back to a search around the village centre, with the radius capped at 24.
     */
    private boolean rescueUnsafeWorker(Villager villager, VillageRecord village) {
        if (rescueUnsafeWorker(villager)) {
            return true;
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return false;
        }
        Location safe = nearestSafeLocation(world, village.centerX(), village.centerY(),
                village.centerZ(), Math.min(24, village.radius()));
        if (safe == null) {
            return false;
        }
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0.0F);
        return true;
    }

    /**
     * Same scan as nearestSafeSiteLocation but without the site bounds filter. Radius 16 checks 33
     * × 33 × 8 = 8712 blocks.
     */
    private Location nearestSafeLocation(World world, int centerX, int centerY, int centerZ,
                                         int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) {
                        continue;
                    }
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0.0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private boolean unsafeScaffoldBase(Block ground) {
        if (unsafeWaterBlock(ground) || unsafeWaterBlock(ground.getRelative(BlockFace.UP))) {
            return true;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(ground.getRelative(face))
                    || unsafeWaterBlock(ground.getRelative(face).getRelative(BlockFace.UP))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lava, underwater plants, bubble columns and waterlogged blocks all count as unsafe water.
     */
    private boolean unsafeWaterBlock(Block block) {
        Material material = block.getType();
        if (material == Material.WATER || material == Material.LAVA || material == Material.KELP
                || material == Material.KELP_PLANT || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS || material == Material.BUBBLE_COLUMN) {
            return true;
        }
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    private boolean unsafeDropNearby(Block foot) {
        // Standing in or on scaffold skips the drop check, since a tower column has open sides by
        // nature.
        if (foot.getType() == settings.building().scaffolding().material()
                || foot.getRelative(BlockFace.DOWN).getType() == settings.building().scaffolding().material()) {
            return false;
        }
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            Block adjacent = foot.getRelative(face);
            // Only neighbours a villager could walk into (feet and head passable) count as
            // possible drops.
            if (!adjacent.isPassable() || !adjacent.getRelative(BlockFace.UP).isPassable()) {
                continue;
            }
            if (!supportedWithinDrop(adjacent,
                    Math.max(1, settings.building().workers().maxSafeDropBlocks()))) {
                return true;
            }
        }
        return false;
    }

    private boolean supportedWithinDrop(Block foot, int maxDrop) {
        // Distance 1 is the block directly under the given foot block.
        for (int distance = 1; distance <= maxDrop; distance++) {
            Block below = foot.getRelative(BlockFace.DOWN, distance);
            if (below.getType().isSolid()
                    || below.getType() == settings.building().scaffolding().material()) {
                return true;
            }
        }
        return false;
    }

    private boolean needsScaffoldRoute(BlockPos target, Villager villager) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return false;
        int groundY = nearestGroundY(world, target.x(), target.y(), target.z(),
                settings.building().scaffolding().maxHeight());
        return WorkerSafetyRules.targetNeedsScaffold(target.y(), villager.getLocation().getBlockY(), groundY, settings.building().scaffolding().minHeightRequiringScaffold());
    }

    private Location ensureTemporaryScaffold(VillageRecord village, BuildProject project, BlockPos target) {
        // Both per-village limits are checked before any world lookup or candidate search; when
        // either is reached, no scaffold is offered.
        if (temporarySupportCount(village.id()) >= settings.building().scaffolding().maxTemporaryBlocksPerVillage()) return null;
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return null;
        if (temporarySupportColumnCount(village.id()) >= settings.building().scaffolding()
                .maxActiveTowersPerVillage()) {
            return null;
        }
        Optional<ScaffoldRoutePlanner.Bounds> bounds = projectScaffoldBounds(project);
        // A reusable tower is preferred over building a new one.
        if (settings.building().scaffolding().reuseTowers()) {
            Location reusable = reusableScaffold(village.id(), target, bounds);
            if (reusable != null) return reusable;
        }
        List<ScaffoldRoutePlanner.ColumnCandidate> candidates = bounds.map(value -> ScaffoldRoutePlanner.exteriorColumns(value, target.x(), target.z())).orElseGet(() -> this.fallbackScaffoldColumns(target));
        for (ScaffoldRoutePlanner.ColumnCandidate candidate : candidates) {
            int x = candidate.x();
            int z = candidate.z();
            // && binds tighter than ||, so a column is skipped when it lies inside the footprint
            // or when it was rejected for this project.
            if (bounds.isPresent() && ScaffoldRoutePlanner.insideHorizontal(bounds.orElseThrow(), x, z)
                    || scaffoldColumnRejected(village.id(), project.id(), target, world.getName(), x, z)) continue;
            int groundY = nearestGroundY(world, x, target.y(), z, settings.building().scaffolding().maxHeight());
            if (groundY == Integer.MIN_VALUE) continue;
            if (settings.building().workers().avoidWaterRoutes()
                    && unsafeScaffoldBase(world.getBlockAt(x, groundY, z))) continue;
            // The tower stops at the target height or maxHeight above ground, whichever is lower.
            // With target y 80, ground 64 and maxHeight 10, topY is 74 and blocks go at 65..74.
            int topY = Math.min(target.y(), groundY + settings.building().scaffolding().maxHeight());
            // The whole column is checked before any block is placed, so a blocked column never
            // leaves a partial tower.
            boolean blocked = false;
            for (int y = groundY + 1; y <= topY; y++) {
                BlockPos supportPosition = new BlockPos(world.getName(), x, y, z);
                if (!canPlaceTemporarySupport(world.getBlockAt(x, y, z), supportPosition)) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) continue;
            for (int y = groundY + 1; y <= topY; y++) {
                placeTemporarySupport(village.id(), project.id(), world.getBlockAt(x, y, z));
            }
            // Standing point sits 0.1 above the top support's block coordinate, centred in the
            // column.
            return new Location(world, x + 0.5, topY + 0.1, z + 0.5);
        }
        return null;
    }

    /**
     * Uses the template footprint with rotated X/Z sizes when the template is known. Otherwise it
     * takes the bounding box of the steps; empty when no step qualifies.
     */
    private Optional<ScaffoldRoutePlanner.Bounds> projectScaffoldBounds(BuildProject project) {
        GrowthTemplate template = data.templates().get(project.templateId());
        if (template != null) {
            return Optional.of(ScaffoldRoutePlanner.footprint(project.worldName(), project.originX(), project.originY(), project.originZ(), project.rotation().rotatedSizeX(template.sizeX(), template.sizeZ()), template.sizeY(), project.rotation().rotatedSizeZ(template.sizeX(), template.sizeZ())));
        }
        // Path steps and steps below the origin are left out so paths and foundations do not widen
        // the box.
        List<BuildStep> structure = project.steps().stream().filter(step -> !"path".equals(step.materialGroup())).filter(step -> step.position().y() >= project.originY()).toList();
        if (structure.isEmpty()) return Optional.empty();
        int minX = structure.get(0).position().x();
        int maxX = minX;
        int minY = structure.get(0).position().y();
        int maxY = minY;
        int minZ = structure.get(0).position().z();
        int maxZ = minZ;
        for (BuildStep step : structure) {
            minX = Math.min(minX, step.position().x());
            maxX = Math.max(maxX, step.position().x());
            minY = Math.min(minY, step.position().y());
            maxY = Math.max(maxY, step.position().y());
            minZ = Math.min(minZ, step.position().z());
            maxZ = Math.max(maxZ, step.position().z());
        }
        return Optional.of(ScaffoldRoutePlanner.bounds(project.worldName(), minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Four orthogonal neighbours of the target, all with equal weight.
     */
    private List<ScaffoldRoutePlanner.ColumnCandidate> fallbackScaffoldColumns(BlockPos target) {
        return List.of(new ScaffoldRoutePlanner.ColumnCandidate(target.x() + 1, target.z(), 1L), new ScaffoldRoutePlanner.ColumnCandidate(target.x() - 1, target.z(), 1L), new ScaffoldRoutePlanner.ColumnCandidate(target.x(), target.z() + 1, 1L), new ScaffoldRoutePlanner.ColumnCandidate(target.x(), target.z() - 1, 1L));
    }

}
