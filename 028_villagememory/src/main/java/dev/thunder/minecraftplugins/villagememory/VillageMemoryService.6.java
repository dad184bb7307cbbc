/*
 * Decides where a villager repair worker should walk and whether it may act on a remembered block.
 * It also keeps in-memory danger, blocked-route and scaffold-failure cooldowns keyed by worker id,
 * target block or scaffold column. workTarget chooses one of three destinations: a safe spot
 * beside the repair bounds, a temporary scaffold column staged through scaffoldWorkTarget, or a
 * standable neighbour of the block. survivalBlocked and workLocationBlocker gate movement and
 * record danger through markDanger. Every standing-spot choice goes through safeStandable, which
 * combines floor, water and drop checks. Repeated scaffold route failures reject a column for a
 * while and remove its temporary supports.
 */
package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.worksite.SiteActionBounds;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    /**
     * Worker UUID to the epoch millis when its danger cooldown ends; written by markDanger and
     * read by survivalBlocked.
     */
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    /**
     * Target block to the danger cooldown expiry; markDanger gives it the same expiry as the
     * worker that saw the danger.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();

    /**
     * Target block to the expiry of its blocked-route cooldown, written by markTargetRouteBlocked.
     */
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    /**
     * Latest blocker status per target; markDanger and markTargetRouteBlocked overwrite each
     * other's entry for the same block.
     */
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    /**
     * Failure count per scaffoldFailureKey, holding the largest count reported so far; cleared
     * once the column is rejected.
     */
    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();
    /**
     * scaffoldFailureKey to the epoch millis until which that column stays rejected for that
     * target.
     */
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();

    /**
     * Pairs the destination with its route phase; the phase picks the walking speed in
     * movementSpeed.
     */
    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }

    /**
     * The expiry comes from the worker handoff cooldown, not the danger cooldown; a negative
     * handoff count is stored as 0.
     */
    private void markTargetRouteBlocked(BlockPos target, UUID lastWorkerId, long now, int handoffs) {
        long until = WorkerHandoffRules.cooldownUntil(now, plugin.settings().repair().workers().workerHandoffCooldownMillis());
        targetRouteBlockedCooldowns.put(target, until);
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(WorkerBlockerReason.TARGET_BLOCKED, until, lastWorkerId, Math.max(0, handoffs)));
    }

    /**
     * Distances are compared squared, so a villager 3 blocks away gives 9 against the configured
     * squared reach. A null location, a villager in another world, or a villager standing on
     * unsafe ground all give false.
     */
    private boolean fallbackInWorkRange(Villager villager, Location workLocation) {
        return workLocation != null && villager.getLocation().getWorld() != null && villager.getLocation().getWorld().equals(workLocation.getWorld())
                && villager.getLocation().distanceSquared(workLocation) <= plugin.settings().repair().workers().reachDistanceSquared()
                && !unsafeEntityLocation(villager.getLocation());
    }

    /**
     * Returns true when the worker must not proceed. Checks run in order: unsafe footing that the
     * teleport rescue cannot fix, then active cooldowns, then hostiles. A successful rescue falls
     * through to the later checks. The cooldown branch does not extend the expiry. stopPathfinding
     * lets a caller keep the current path while only asking.
     */
    private boolean survivalBlocked(Villager villager, BlockPos target, boolean stopPathfinding) {
        if (!plugin.settings().repair().workers().survivalFirst()) return false;
        long now = System.currentTimeMillis();
        if (unsafeEntityLocation(villager.getLocation()) && !rescueUnsafeWorker(villager)) {
            markDanger(villager, target, now);
            if (stopPathfinding) villager.getPathfinder().stopPathfinding();
            return true;
        }
        if (WorkerSafetyRules.cooldownActive(now, workerDangerCooldowns.get(villager.getUniqueId()))
                || WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(target))) {
            if (stopPathfinding) villager.getPathfinder().stopPathfinding();
            return true;
        }
        Location targetLocation = blockCenter(target);
        // Passes only when no hostile is near the villager and none is near the target centre; a
        // null centre leaves only the villager-side check.
        if (!hostileNearby(villager.getLocation(), plugin.settings().repair().workers().hostileDetectionRadiusBlocks())
                && (targetLocation == null || !hostileNearby(targetLocation, plugin.settings().repair().workers().targetHostileRadiusBlocks()))) return false;
        markDanger(villager, target, now);
        if (stopPathfinding) villager.getPathfinder().stopPathfinding();
        return true;
    }

    /**
     * Returns null when the spot is usable. With survivalFirst off only footing is checked. With
     * it on, hostiles are tested first, so a dangerous spot is reported as HOSTILE_DANGER and sets
     * cooldowns even if its footing is also bad.
     */
    private WorkerBlockerReason workLocationBlocker(Villager villager, BlockPos target, Location workLocation) {
        if (!plugin.settings().repair().workers().survivalFirst()) {
            if (unsafeWorkLocation(workLocation)) {
                villager.getPathfinder().stopPathfinding();
                villager.setJumping(false);
                return WorkerBlockerReason.UNSAFE_WORK_LOCATION;
            }
            return null;
        }
        if (hostileNearby(workLocation, plugin.settings().repair().workers().targetHostileRadiusBlocks())) {
            markDanger(villager, target, System.currentTimeMillis());
            villager.getPathfinder().stopPathfinding();
            return WorkerBlockerReason.HOSTILE_DANGER;
        }
        if (unsafeWorkLocation(workLocation)) {
            villager.getPathfinder().stopPathfinding();
            villager.setJumping(false);
            return WorkerBlockerReason.UNSAFE_WORK_LOCATION;
        }
        return null;
    }

    /**
     * Only the CLIMB_COLUMN phase uses the climb speed; every other phase uses the worksite speed.
     */
    private double movementSpeed(ScaffoldRoutePhase phase) {
        return phase == ScaffoldRoutePhase.CLIMB_COLUMN
                ? plugin.settings().repair().workers().scaffoldClimbSpeed()
                : plugin.settings().repair().workers().worksiteSpeed();
    }

    /**
     * The worker and the target share one expiry, so either key alone keeps survivalBlocked
     * returning true until it passes.
     */
    private void markDanger(Villager villager, BlockPos target, long now) {
        long until = now + plugin.settings().repair().workers().dangerCooldownMillis();
        workerDangerCooldowns.put(villager.getUniqueId(), until);
        targetDangerCooldowns.put(target, until);
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(WorkerBlockerReason.HOSTILE_DANGER, until, villager.getUniqueId(), handoffCount(target)));
    }

    /**
     * The query box spans radius blocks on each axis, a cube rather than a sphere. A radius of 0
     * or less disables the check.
     */
    private boolean hostileNearby(Location location, int radius) {
        World world = location.getWorld();
        if (world == null || radius <= 0) return false;
        for (Entity entity : world.getNearbyEntities(location, radius, radius, radius)) {
            if (configuredHostile(entity)) return true;
        }
        return false;
    }

    private boolean configuredHostile(Entity entity) {
        if (!entity.isValid() || entity.isDead()) return false;
        // Enderman is handled before the Enemy test, so an enderman counts only when it has a
        // target or its type is listed in the extra hostile types.
        if (entity instanceof Enderman enderman) {
            return enderman.getTarget() != null
                    || plugin.settings().repair().workers().extraHostileEntityTypes().contains(entity.getType());
        }
        return entity instanceof Enemy
                || entity instanceof Raider
                || plugin.settings().repair().workers().extraHostileEntityTypes().contains(entity.getType());
    }

    /**
     * Only fires when isOwnedSupport accepts the block at the work location. merge with Math::max
     * keeps the highest count: stored 2 plus a report of 1 stays 2, while a report of 3 becomes 3.
     * On rejection the column is blocked for at least 60 000 ms, or longer if the danger cooldown
     * is longer. The count is then dropped and the column's supports are removed. Returns true
     * only when the column was rejected.
     */
    private boolean recordScaffoldRouteFailure(String villageId, BlockPos target, Location workLocation, int failures) {
        Block block = workLocation.getBlock();
        if (!isOwnedSupport(block)) return false;
        String key = scaffoldFailureKey(villageId, target, block.getWorld().getName(), block.getX(), block.getZ());
        int totalFailures = scaffoldRouteFailures.merge(key, failures, Math::max);
        if (!WorkerSafetyRules.rejectColumn(totalFailures, plugin.settings().repair().scaffolding().maxRouteFailuresBeforeColumnReject())) return false;
        rejectedScaffoldColumns.put(key, System.currentTimeMillis() + Math.max(60_000L, plugin.settings().repair().workers().dangerCooldownMillis()));
        scaffoldRouteFailures.remove(key);
        removeScaffoldColumn(villageId, block.getWorld().getName(), block.getX(), block.getZ());
        return true;
    }

    /**
     * The key includes the target, so a column rejected for one target can still be used for
     * another.
     */
    private boolean scaffoldColumnRejected(String villageId, BlockPos target, String worldName, int x, int z) {
        return WorkerSafetyRules.cooldownActive(System.currentTimeMillis(), rejectedScaffoldColumns.get(scaffoldFailureKey(villageId, target, worldName, x, z)));
    }

    /**
     * Example: village v1, target in world w at 10,64,-3, column x 11, z -3 gives
     * "v1|w:10:64:-3|w:11:-3".
     */
    private String scaffoldFailureKey(String villageId, BlockPos target, String worldName, int x, int z) {
        return villageId + "|" + target.worldName() + ":" + target.x() + ":" + target.y() + ":" + target.z()
                + "|" + worldName + ":" + x + ":" + z;
    }

    /**
     * Matches every support of this village at the column's x and z, whatever its y. Positions are
     * collected into a list before removal so the support map is not changed while its values are
     * streamed.
     */
    private void removeScaffoldColumn(String villageId, String worldName, int x, int z) {
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(villageId))
                .filter(support -> support.position().worldName().equals(worldName))
                .filter(support -> support.position().x() == x && support.position().z() == z)
                .map(TemporarySupport::position).toList();
        remove.forEach(this::removeTemporarySupport);
    }

    /**
     * Priority: a safe approach spot beside the action bounds, then a scaffold route if enabled
     * and needed, then a standable neighbour, and last the block centre itself, which may not be
     * standable.
     */
    private WorkTarget workTarget(VillageRecord village, RememberedBlock rememberedBlock, Villager villager) {
        ScaffoldRoutePlanner.Bounds actionBounds = repairActionBounds(village, rememberedBlock.position());
        Location siteApproach = siteApproachLocation(actionBounds, villager, plugin.settings().repair().workers().siteActionBufferBlocks());
        // A null approach can mean the worker is already safely in range, or that no safe spot was
        // found; either way the scaffold and neighbour options are tried next.
        if (siteApproach != null) return new WorkTarget(siteApproach, ScaffoldRoutePhase.WORK);
        if (plugin.settings().repair().scaffolding().enabled() && needsScaffoldRoute(rememberedBlock.position(), villager)) {
            Location scaffold = ensureTemporaryScaffold(village, rememberedBlock.position());
            // If ensureTemporaryScaffold returns null, selection falls through to the neighbour
            // search.
            if (scaffold != null) return scaffoldWorkTarget(scaffold, rememberedBlock.position(), villager);
        }
        Location standable = nearbyStandableLocation(rememberedBlock.position());
        if (standable != null) return new WorkTarget(standable, ScaffoldRoutePhase.WORK);
        return new WorkTarget(blockCenter(rememberedBlock.position()), ScaffoldRoutePhase.WORK);
    }

    /**
     * Only horizontal containment in the bounds plus buffer is tested; the worker's height is not
     * checked here.
     */
    private boolean repairWorkerInSiteActionRange(VillageRecord village, RememberedBlock rememberedBlock, Villager villager) {
        return workerSafeForSiteAction(villager)
                && SiteActionBounds.containsHorizontal(repairActionBounds(village, rememberedBlock.position()), villager.getLocation(), plugin.settings().repair().workers().siteActionBufferBlocks());
    }

    private boolean workerSafeForSiteAction(Villager villager) {
        return villager.isValid() && !villager.isDead() && !villager.isSleeping()
                && villager.getLocation().getWorld() != null
                && !unsafeEntityLocation(villager.getLocation());
    }

    private ScaffoldRoutePlanner.Bounds repairActionBounds(VillageRecord village, BlockPos target) {
        return repairScaffoldBounds(village, target);
    }

    /**
     * Returns null when the villager already stands safely inside the bounds plus buffer, when the
     * bounds' world is not loaded, or when the search finds nothing. Searches within 8 blocks of
     * the bounds point nearest the villager.
     */
    private Location siteApproachLocation(ScaffoldRoutePlanner.Bounds bounds, Villager villager, int bufferBlocks) {
        Location current = villager.getLocation();
        if (SiteActionBounds.containsHorizontal(bounds, current, bufferBlocks) && !unsafeEntityLocation(current)) return null;
        World world = Bukkit.getWorld(bounds.worldName());
        if (world == null) return null;
        SiteActionBounds.HorizontalPoint point = SiteActionBounds.nearestHorizontalPoint(bounds, current.getBlockX(), current.getBlockZ(), bufferBlocks);
        // Search height follows the villager when it is in the bounds' world; otherwise it starts
        // from the bounds' minimum y.
        int centerY = current.getWorld() != null && current.getWorld().equals(world) ? current.getBlockY() : bounds.minY();
        return nearestSafeSiteLocation(world, bounds, point.x(), centerY, point.z(), bufferBlocks, 8);
    }

    /**
     * Scans y offsets -4 to +3 and a square of side 2*radius+1, which is 8*17*17 = 2312 blocks for
     * radius 8. Candidates outside the bounds plus buffer, in unloaded chunks, or not safely
     * standable are skipped. The nearest by squared offset wins, and strict less-than keeps the
     * first hit on ties.
     */
    private Location nearestSafeSiteLocation(World world, ScaffoldRoutePlanner.Bounds bounds, int centerX, int centerY, int centerZ, int bufferBlocks, int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!SiteActionBounds.containsHorizontal(bounds, world.getName(), x, z, bufferBlocks)) continue;
                    // Shifting by 4 gives the chunk coordinate, also for negatives: x -1 gives
                    // chunk -1. Skipping unloaded chunks keeps getBlockAt from being asked for
                    // blocks there.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) continue;
                    long distance = ((long) dx * dx) + ((long) dy * dy) + ((long) dz * dz);
                    if (distance < bestDistance) {
                        // Adding 0.5 on x and z centres the villager on the block.
                        best = foot.getLocation().add(0.5, 0.0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Stages the climb: reach the column base, climb it, step onto a nearby roof spot if one is
     * within reach of the top, and otherwise work from the top.
     */
    private WorkTarget scaffoldWorkTarget(Location scaffoldTop, BlockPos target, Villager villager) {
        World world = scaffoldTop.getWorld();
        if (world == null) return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
        int scaffoldX = scaffoldTop.getBlockX();
        int scaffoldZ = scaffoldTop.getBlockZ();
        // The base is where the scaffold column starts, found by walking down through scaffold
        // blocks below the top.
        int baseY = scaffoldBaseY(world, scaffoldX, scaffoldTop.getBlockY(), scaffoldZ);
        Location base = new Location(world, scaffoldX + 0.5, baseY + 0.1, scaffoldZ + 0.5);
        boolean insideColumn = villager.getLocation().getBlockX() == scaffoldX && villager.getLocation().getBlockZ() == scaffoldZ;
        // A villager outside the column, or more than 0.25 below the base, is first sent to the
        // base.
        if (!insideColumn || villager.getLocation().getY() < baseY - 0.25) {
            return new WorkTarget(base, ScaffoldRoutePhase.APPROACH_BASE);
        }
        // Climbing continues until the villager is within 0.5 of the top: with the top at 70.0, a
        // villager at 69.6 gives 70.1, which ends the climb.
        if (villager.getLocation().getY() + 0.5 < scaffoldTop.getY()) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.CLIMB_COLUMN);
        }
        Location roofEntry = nearbyStandableLocation(target);
        if (roofEntry != null && scaffoldTop.distanceSquared(roofEntry) <= plugin.settings().repair().workers().reachDistanceSquared()) {
            return new WorkTarget(roofEntry, ScaffoldRoutePhase.ENTER_ROOF);
        }
        return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
    }

    /**
     * Returns the lowest y in an unbroken run of scaffold below topY, stopping at the world's
     * minimum height. With topY 70, scaffold at 69 and 68 and dirt at 67, it returns 68.
     */
    private int scaffoldBaseY(World world, int x, int topY, int z) {
        Material scaffold = plugin.settings().repair().scaffolding().material();
        int y = topY;
        while (y > world.getMinHeight() && world.getBlockAt(x, y - 1, z).getType() == scaffold) y--;
        return y;
    }

    /**
     * Tries the eight neighbours, sides before diagonals, for dy from -2 to 1, lowest layer first.
     * It returns the first safe spot rather than the nearest, and never the target's own column.
     */
    private Location nearbyStandableLocation(BlockPos target) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return null;
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int dy = -2; dy <= 1; dy++)
            for (int[] offset : offsets) {
                Block foot = world.getBlockAt(target.x() + offset[0], target.y() + dy, target.z() + offset[1]);
                if (safeStandable(foot)) return foot.getLocation().add(0.5, 0.0, 0.5);
            }
        return null;
    }

    /**
     * Foot and head must be passable. The floor must be solid or the scaffold material, so
     * scaffold counts as floor even if it is not solid.
     */
    private boolean standable(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        return foot.isPassable() && head.isPassable() && (below.getType().isSolid() || below.getType() == plugin.settings().repair().scaffolding().material());
    }

    /**
     * The water check applies only when avoidWaterRoutes is on; the drop check always applies.
     */
    private boolean safeStandable(Block foot) {
        return standable(foot)
                && (!plugin.settings().repair().workers().avoidWaterRoutes() || !unsafeWaterStand(foot))
                && !unsafeDropNearby(foot);
    }

    /**
     * Checks foot, head and floor, plus the four side neighbours of the foot and the floor;
     * diagonals are not checked.
     */
    private boolean unsafeWaterStand(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        if (unsafeWaterBlock(foot) || unsafeWaterBlock(head) || unsafeWaterBlock(below)) return true;
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST))
            if (unsafeWaterBlock(foot.getRelative(face)) || unsafeWaterBlock(below.getRelative(face))) return true;
        return false;
    }

    /**
     * A null world counts as unsafe; the block is the one containing the location.
     */
    private boolean unsafeWorkLocation(Location location) {
        World world = location.getWorld();
        return world == null || !safeStandable(world.getBlockAt(location));
    }

    private boolean unsafeEntityLocation(Location location) {
        World world = location.getWorld();
        return world == null || !safeStandable(world.getBlockAt(location));
    }

    /**
     * Searches a radius of 16 around the villager, 8*33*33 = 8712 blocks. Fall distance is reset
     * after the teleport so the built-up fall distance does not carry over.
     */
    private boolean rescueUnsafeWorker(Villager villager) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) return false;
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), 16);
        if (safe == null) return false;
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0.0F);
        return true;
    }

    /**
     * Falls back to searching around the village centre with a radius capped at 24; a village
     * radius of 0 or less makes the loops empty and gives false.
     */
    private boolean rescueUnsafeWorker(Villager villager, VillageRecord village) {
        if (rescueUnsafeWorker(villager)) return true;
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return false;
        Location safe = nearestSafeLocation(world, village.centerX(), village.centerY(), village.centerZ(), Math.min(24, village.radius()));
        if (safe == null) return false;
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0.0F);
        return true;
    }

    /**
     * Same scan and tie rule as nearestSafeSiteLocation, with no bounds filter.
     */
    private Location nearestSafeLocation(World world, int centerX, int centerY, int centerZ, int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) continue;
                    long distance = ((long) dx * dx) + ((long) dy * dy) + ((long) dz * dz);
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0.0, 0.5);
                        bestDistance = distance;
                    }
                }
        return best;
    }

    /**
     * Checks the ground block and the block above it, and the same two heights on each of the four
     * sides.
     */
    private boolean unsafeScaffoldBase(Block ground) {
        if (unsafeWaterBlock(ground) || unsafeWaterBlock(ground.getRelative(BlockFace.UP))) return true;
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST))
            if (unsafeWaterBlock(ground.getRelative(face)) || unsafeWaterBlock(ground.getRelative(face).getRelative(BlockFace.UP))) return true;
        return false;
    }

    /**
     * Lava is also reported, as are waterlogged blocks through their block data.
     */
    private boolean unsafeWaterBlock(Block block) {
        Material material = block.getType();
        if (material == Material.WATER || material == Material.LAVA
                || material == Material.KELP || material == Material.KELP_PLANT
                || material == Material.SEAGRASS || material == Material.TALL_SEAGRASS
                || material == Material.BUBBLE_COLUMN) return true;
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    /**
     * A spot on or over scaffold material is exempt. Otherwise each open side, where both the
     * adjacent block and the one above it are passable, must have floor within the safe drop. For
     * example, with a max drop of 3 and air at 1, 2 and 3 below, the spot is unsafe. The max drop
     * is at least 1, so the block directly below is always checked.
     */
    private boolean unsafeDropNearby(Block foot) {
        Material scaffoldMaterial = plugin.settings().repair().scaffolding().material();
        if (foot.getType() == scaffoldMaterial || foot.getRelative(BlockFace.DOWN).getType() == scaffoldMaterial) return false;
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            Block adjacent = foot.getRelative(face);
            if (!adjacent.isPassable() || !adjacent.getRelative(BlockFace.UP).isPassable()) continue;
            if (!supportedWithinDrop(adjacent, Math.max(1, plugin.settings().repair().workers().maxSafeDropBlocks()))) return true;
        }
        return false;
    }

    /**
     * Counts from the block directly under the given block; solid blocks and scaffold material
     * both count as support.
     */
    private boolean supportedWithinDrop(Block foot, int maxDrop) {
        for (int distance = 1; distance <= maxDrop; distance++) {
            Block below = foot.getRelative(BlockFace.DOWN, distance);
            if (below.getType().isSolid() || below.getType() == plugin.settings().repair().scaffolding().material()) return true;
        }
        return false;
    }

    /**
     * An unloaded target world means no scaffold. The ground search is bounded by the scaffold max
     * height, and the decision itself is left to WorkerSafetyRules.
     */
    private boolean needsScaffoldRoute(BlockPos target, Villager villager) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return false;
        int groundY = nearestGroundY(world, target.x(), target.y(), target.z(), plugin.settings().repair().scaffolding().maxHeight());
        return WorkerSafetyRules.targetNeedsScaffold(target.y(), villager.getLocation().getBlockY(), groundY, plugin.settings().repair().scaffolding().minHeightRequiringScaffold());
    }
}
