package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.worksite.SiteActionBounds;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;

public final class VillageMemoryService implements VillageMemoryApi {

    private final VillageMemoryPlugin plugin;

    private VillageMemoryData data = new VillageMemoryData();

    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();

    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();

    private final Map<BlockPos, HostileEvidence> targetDangerEvidence = new HashMap<>();

    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();

    private final Map<String, Integer> scaffoldRouteFailures = new HashMap<>();

    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();

    private record HostileEvidence(
            UUID entityId,
            String entityType,
            BlockPos entityPosition,
            BlockPos scanPosition,
            double distanceSquared,
            boolean lineOfSight,
            String source,
            long observedMillis) {}

    private boolean survivalBlocked(Villager villager, BlockPos target, boolean stopPathfinding) {
        if (!plugin.settings().repair().workers().survivalFirst()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // An unsafe spot is first handled by teleporting the worker; danger is only marked if no
        // safe spot was found.
        if (unsafeEntityLocation(villager.getLocation()) && !rescueUnsafeWorker(villager)) {
            markDanger(villager, target, now);
            if (stopPathfinding) villager.getPathfinder().stopPathfinding();
            return true;
        }
        if (workerDangerCooldownActive(villager.getUniqueId(), target, now)
                || targetDangerCooldownActive(target, now)) {
            if (stopPathfinding) villager.getPathfinder().stopPathfinding();
            return true;
        }
        Location targetLocation = blockCenter(target);
        Optional<HostileEvidence> workerHostile = hostileEvidenceNear(
                villager.getLocation(),
                plugin.settings().repair().workers().hostileDetectionRadiusBlocks(),
                "worker");
        Optional<HostileEvidence> targetHostile = targetLocation == null
                ? Optional.empty()
                : hostileEvidenceNear(
                        targetLocation,
                        plugin.settings().repair().workers().targetHostileRadiusBlocks(),
                        "target");
        if (workerHostile.isEmpty() && targetHostile.isEmpty()) {
            return false;
        }
        // Evidence near the worker is preferred over evidence near the target when both exist.
        markDanger(villager, target, now, workerHostile.or(() -> targetHostile));
        if (stopPathfinding) villager.getPathfinder().stopPathfinding();
        return true;
    }

    private WorkerBlockerReason workLocationBlocker(Villager villager, BlockPos target, Location workLocation) {
        if (!plugin.settings().repair().workers().survivalFirst()) {
            if (unsafeWorkLocation(workLocation)) {
                villager.getPathfinder().stopPathfinding();
                villager.setJumping(false);
                return WorkerBlockerReason.UNSAFE_WORK_LOCATION;
            }
            return null;
        }
        Optional<HostileEvidence> hostile = hostileEvidenceNear(
                workLocation,
                plugin.settings().repair().workers().targetHostileRadiusBlocks(),
                "work-target");
        // With survival-first on, hostiles are checked before footing, so a hostile always reports
        // HOSTILE_DANGER even if the spot is also unsafe.
        if (hostile.isPresent()) {
            markDanger(villager, target, System.currentTimeMillis(), hostile);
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

    private double movementSpeed(ScaffoldRoutePhase phase) {
        // The climb speed is used only while climbing the column; every other phase uses the
        // worksite speed.
        return phase == ScaffoldRoutePhase.CLIMB_COLUMN
                ? plugin.settings().repair().workers().scaffoldClimbSpeed()
                : plugin.settings().repair().workers().worksiteSpeed();
    }

    private long repairPathRefreshMillis() {
        // Ticks are converted at 50 ms each with a floor of one second: 40 ticks gives 2000 ms, 10
        // ticks gives 500 ms and is raised to 1000 ms.
        return Math.max(1000L, plugin.settings().repair().intervalTicks() * 50L);
    }

    private void markDanger(Villager villager, BlockPos target, long now) {
        markDanger(villager, target, now, Optional.empty());
    }

    private void markDanger(Villager villager, BlockPos target, long now, Optional<HostileEvidence> evidence) {
        long until = now + plugin.settings().repair().workers().dangerCooldownMillis();
        workerDangerCooldowns.put(villager.getUniqueId(), until);
        targetDangerCooldowns.put(target, until);
        // Evidence is only overwritten when present, so a call without evidence keeps what was
        // recorded earlier. The worker and the target get the same expiry.
        evidence.ifPresent(value -> targetDangerEvidence.put(target, value));
        targetBlockerStatuses.put(target, new WorkerBlockerStatus(
                WorkerBlockerReason.HOSTILE_DANGER,
                until,
                villager.getUniqueId(),
                handoffCount(target)));
    }

    private boolean hostileNearby(Location location, int radius) {
        return hostileEvidenceNear(location, radius, "scan").isPresent();
    }

    private Optional<HostileEvidence> hostileEvidenceNear(Location location, int radius, String source) {
        World world = location.getWorld();
        if (world == null || radius <= 0) return Optional.empty();
        HostileEvidence best = null;
        // The search area is a box reaching radius blocks each way, not a sphere. The closest
        // hostile by squared distance wins. A radius of 0 or less turns the scan off.
        for (Entity entity : world.getNearbyEntities(location, radius, radius, radius)) {
            if (!configuredHostile(entity)) continue;
            HostileEvidence evidence = hostileEvidence(location, entity, source);
            if (best == null || evidence.distanceSquared() < best.distanceSquared()) best = evidence;
        }
        return Optional.ofNullable(best);
    }

    private HostileEvidence hostileEvidence(Location source, Entity hostile, String reason) {
        Location hostileLocation = hostile.getLocation();
        return new HostileEvidence(
                hostile.getUniqueId(),
                hostile.getType().name(),
                BlockPos.fromLocation(hostileLocation),
                BlockPos.fromLocation(source),
                source.distanceSquared(hostileLocation),
                hasHostileLineOfSight(source, hostile),
                reason,
                System.currentTimeMillis());
    }

    private boolean hasHostileLineOfSight(Location source, Entity hostile) {
        if (source.getWorld() == null || !source.getWorld().equals(hostile.getWorld())) return false;
        // The ray starts one block above the source and aims at the hostile's mid-height, at least
        // 0.5 up. Fluids are ignored and passable blocks do not block it.
        Location start = source.clone().add(0, 1, 0);
        Location end = hostile.getLocation().clone().add(0, Math.max(0.5, hostile.getHeight() * 0.5), 0);
        Vector direction = end.toVector().subtract(start.toVector());
        double distance = direction.length();
        // Near-zero distance counts as visible and avoids normalizing a zero-length vector.
        if (distance <= 0.01) return true;
        return source.getWorld().rayTraceBlocks(
                start,
                direction.normalize(),
                distance,
                FluidCollisionMode.NEVER,
                true) == null;
    }

    private boolean workerDangerCooldownActive(UUID villagerId, BlockPos target, long now) {
        if (!WorkerSafetyRules.cooldownActive(now, workerDangerCooldowns.get(villagerId))) return false;
        // The worker's cooldown only holds while hostile evidence recorded for this target still
        // checks out; otherwise it is cleared early.
        if (dangerEvidenceStillValid(target)) return true;
        workerDangerCooldowns.remove(villagerId);
        return false;
    }

    private boolean targetDangerCooldownActive(BlockPos target, long now) {
        boolean cooldownActive = WorkerSafetyRules.cooldownActive(now, targetDangerCooldowns.get(target));
        boolean evidenceValid = dangerEvidenceStillValid(target);
        if (VillageMemoryRecoveryRules.hostilePauseActive(cooldownActive, evidenceValid)) {
            return true;
        }
        // Cooldown already expired: only the stale evidence is dropped.
        if (!cooldownActive) {
            targetDangerEvidence.remove(target);
            return false;
        }
        // Cooldown still running but no pause is needed: clear it early. Only a HOSTILE_DANGER
        // status is removed, so other blocker reasons for the target survive.
        targetDangerCooldowns.remove(target);
        targetDangerEvidence.remove(target);
        WorkerBlockerStatus status = targetBlockerStatuses.get(target);
        if (status != null && status.reason() == WorkerBlockerReason.HOSTILE_DANGER) {
            targetBlockerStatuses.remove(target);
        }
        return false;
    }

    private boolean dangerEvidenceStillValid(BlockPos target) {
        HostileEvidence evidence = targetDangerEvidence.get(target);
        if (evidence == null) return false;
        Entity entity = Bukkit.getEntity(evidence.entityId());
        if (entity == null || !configuredHostile(entity)) return false;
        Location scanLocation = blockCenter(evidence.scanPosition());
        // Evidence only counts while the same entity is still hostile, in the same world, and
        // inside the radius of the scan that recorded it, measured from that scan's block.
        if (scanLocation == null || !scanLocation.getWorld().equals(entity.getWorld())) return false;
        // The radius depends on which scan originally recorded the hostile.
        int radius = switch (evidence.source()) {
            case "worker" -> plugin.settings().repair().workers().hostileDetectionRadiusBlocks();
            case "target", "work-target" -> plugin.settings().repair().workers().targetHostileRadiusBlocks();
            // Sources not named above, such as "scan", are checked against the larger of the two
            // radii.
            default -> Math.max(
                    plugin.settings().repair().workers().hostileDetectionRadiusBlocks(),
                    plugin.settings().repair().workers().targetHostileRadiusBlocks());
        };
        return radius > 0 && scanLocation.distanceSquared(entity.getLocation()) <= (double) radius * radius;
    }

    private boolean configuredHostile(Entity entity) {
        if (!entity.isValid() || entity.isDead()) return false;
        // Endermen are handled first so the Enemy check below never applies to them: they count
        // only while targeting something or when listed explicitly.
        if (entity instanceof Enderman enderman) {
            return enderman.getTarget() != null
                    || plugin.settings().repair().workers().extraHostileEntityTypes().contains(entity.getType());
        }
        return entity instanceof Enemy
                || entity instanceof Raider
                || plugin.settings().repair().workers().extraHostileEntityTypes().contains(entity.getType());
    }

    private boolean recordScaffoldRouteFailure(String villageId, BlockPos target, Location workLocation, int failures) {
        Block block = workLocation.getBlock();
        if (!isOwnedSupport(block)) return false;
        String key = scaffoldFailureKey(
                villageId,
                target,
                block.getWorld().getName(),
                block.getX(),
                block.getZ());
        // The caller passes a running failure count, not an increment, so merging with max keeps
        // the highest count reported for this column instead of adding the counts up.
        int totalFailures = scaffoldRouteFailures.merge(key, failures, Math::max);
        if (!WorkerSafetyRules.rejectColumn(
                totalFailures,
                plugin.settings().repair().scaffolding().maxRouteFailuresBeforeColumnReject())) {
            return false;
        }
        // A rejected column stays rejected for the danger cooldown or 60 seconds, whichever is
        // longer.
        rejectedScaffoldColumns.put(key,
                System.currentTimeMillis() + Math.max(60_000L, plugin.settings().repair().workers().dangerCooldownMillis()));
        scaffoldRouteFailures.remove(key);
        // The failure key is per target, but removal clears every temporary support of the village
        // at this x/z, whichever target it was built for.
        removeScaffoldColumn(villageId, block.getWorld().getName(), block.getX(), block.getZ());
        return true;
    }

    private boolean scaffoldColumnRejected(String villageId, BlockPos target, String worldName, int x, int z) {
        return WorkerSafetyRules.cooldownActive(
                System.currentTimeMillis(),
                rejectedScaffoldColumns.get(scaffoldFailureKey(villageId, target, worldName, x, z)));
    }

    private String scaffoldFailureKey(String villageId, BlockPos target, String worldName, int x, int z) {
        // Example key: "v1|world:10:64:-5|world:12:-3". The column's y is left out so the whole
        // column is matched, and the target is included so a rejection only applies to routes for
        // that target.
        return villageId + "|" + target.worldName() + ":" + target.x() + ":" + target.y() + ":" + target.z()
                + "|" + worldName + ":" + x + ":" + z;
    }

    private void removeScaffoldColumn(String villageId, String worldName, int x, int z) {
        // Positions are collected into a list first so the supports map is not changed while the
        // stream is reading it.
        List<BlockPos> remove = data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(villageId))
                .filter(support -> support.position().worldName().equals(worldName))
                .filter(support -> support.position().x() == x && support.position().z() == z)
                .map(TemporarySupport::position)
                .toList();
        remove.forEach(this::removeTemporarySupport);
    }

    private WorkTarget workTarget(VillageRecord village, RememberedBlock rememberedBlock, Villager villager) {
        ScaffoldRoutePlanner.Bounds actionBounds = repairActionBounds(village, rememberedBlock.position());
        Location siteApproach = siteApproachLocation(
                actionBounds,
                villager,
                plugin.settings().repair().workers().siteActionBufferBlocks());
        // Order matters. A safe spot inside the site's action bounds comes first, then a scaffold
        // route, then any standable neighbour, then the block centre itself. Null means the worker
        // is already in range on safe footing, or nothing was found.
        if (siteApproach != null) {
            return new WorkTarget(siteApproach, ScaffoldRoutePhase.WORK);
        }
        if (plugin.settings().repair().scaffolding().enabled()
                && needsScaffoldRoute(rememberedBlock.position(), villager)) {
            Location scaffold = ensureTemporaryScaffold(village, rememberedBlock.position());
            if (scaffold != null) return scaffoldWorkTarget(scaffold, rememberedBlock.position(), villager);
        }
        Location standable = nearbyStandableLocation(rememberedBlock.position());
        if (standable != null) return new WorkTarget(standable, ScaffoldRoutePhase.WORK);
        return new WorkTarget(blockCenter(rememberedBlock.position()), ScaffoldRoutePhase.WORK);
    }

    private boolean repairWorkerInSiteActionRange(
            VillageRecord village,
            RememberedBlock rememberedBlock,
            Villager villager) {
        return workerSafeForSiteAction(villager)
                && SiteActionBounds.containsHorizontal(
                repairActionBounds(village, rememberedBlock.position()),
                villager.getLocation(),
                plugin.settings().repair().workers().siteActionBufferBlocks());
    }

    private boolean workerSafeForSiteAction(Villager villager) {
        return villager.isValid()
                && !villager.isDead()
                && !villager.isSleeping()
                && villager.getLocation().getWorld() != null
                && !unsafeEntityLocation(villager.getLocation());
    }

    private ScaffoldRoutePlanner.Bounds repairActionBounds(VillageRecord village, BlockPos target) {
        return repairScaffoldBounds(village, target);
    }

    private Location siteApproachLocation(
            ScaffoldRoutePlanner.Bounds bounds,
            Villager villager,
            int bufferBlocks) {
        Location current = villager.getLocation();
        if (SiteActionBounds.containsHorizontal(bounds, current, bufferBlocks) && !unsafeEntityLocation(current)) {
            return null;
        }
        World world = Bukkit.getWorld(bounds.worldName());
        if (world == null) return null;
        SiteActionBounds.HorizontalPoint point = SiteActionBounds.nearestHorizontalPoint(
                bounds,
                current.getBlockX(),
                current.getBlockZ(),
                bufferBlocks);
        // The worker's own height is used only when the worker is in the site's world; otherwise
        // the search starts at the bounds' lowest y.
        int centerY = current.getWorld() != null && current.getWorld().equals(world)
                ? current.getBlockY()
                : bounds.minY();
        return nearestSafeSiteLocation(
                world,
                bounds,
                point.x(),
                centerY,
                point.z(),
                bufferBlocks,
                8);
    }

    private Location nearestSafeSiteLocation(
            World world,
            ScaffoldRoutePlanner.Bounds bounds,
            int centerX,
            int centerY,
            int centerZ,
            int bufferBlocks,
            int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        // Scans 4 blocks down to 3 up over a (2r+1)² square: r = 8 gives 17 × 17 × 8 = 2312
        // blocks. Distance is measured from the given centre, and on ties the first spot found is
        // kept.
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!SiteActionBounds.containsHorizontal(
                            bounds,
                            world.getName(),
                            x,
                            z,
                            bufferBlocks)
                            || !world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) continue;
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private WorkTarget scaffoldWorkTarget(Location scaffoldTop, BlockPos target, Villager villager) {
        World world = scaffoldTop.getWorld();
        if (world == null) return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
        int scaffoldX = scaffoldTop.getBlockX();
        int scaffoldZ = scaffoldTop.getBlockZ();
        int baseY = scaffoldBaseY(world, scaffoldX, scaffoldTop.getBlockY(), scaffoldZ);
        // Lifted 0.1 so the target sits just above the base block's surface.
        Location base = new Location(world, scaffoldX + 0.5, baseY + 0.1D, scaffoldZ + 0.5);
        boolean insideColumn = villager.getLocation().getBlockX() == scaffoldX
                && villager.getLocation().getBlockZ() == scaffoldZ;
        // Phases run in order: reach the column base, climb while more than half a block below the
        // top, then step onto the roof if the entry is within reach of the top, else work from the
        // top.
        if (!insideColumn || villager.getLocation().getY() < baseY - 0.25D) {
            return new WorkTarget(base, ScaffoldRoutePhase.APPROACH_BASE);
        }
        if (villager.getLocation().getY() + 0.5D < scaffoldTop.getY()) {
            return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.CLIMB_COLUMN);
        }
        Location roofEntry = nearbyStandableLocation(target);
        if (roofEntry != null && scaffoldTop.distanceSquared(roofEntry)
                <= plugin.settings().repair().workers().reachDistanceSquared()) {
            return new WorkTarget(roofEntry, ScaffoldRoutePhase.ENTER_ROOF);
        }
        return new WorkTarget(scaffoldTop, ScaffoldRoutePhase.WORK);
    }

    // Walks down the scaffold column to its lowest scaffold block.
    private int scaffoldBaseY(World world, int x, int topY, int z) {
        Material scaffold = plugin.settings().repair().scaffolding().material();
        int y = topY;
        while (y > world.getMinHeight() && world.getBlockAt(x, y - 1, z).getType() == scaffold) {
            y--;
        }
        return y;
    }

    private Location nearbyStandableLocation(BlockPos target) {
        World world = Bukkit.getWorld(target.worldName());
        if (world == null) return null;
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        // Returns the first match, not the nearest: lower levels are tried first, and the four
        // straight neighbours before the diagonals. The target's own column is never tried.
        for (int dy = -2; dy <= 1; dy++) {
            for (int[] offset : offsets) {
                Block foot = world.getBlockAt(target.x() + offset[0], target.y() + dy, target.z() + offset[1]);
                if (safeStandable(foot)) return foot.getLocation().add(0.5, 0, 0.5);
            }
        }
        return null;
    }

    private boolean standable(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        return foot.isPassable()
                && head.isPassable()
                && (below.getType().isSolid()
                || below.getType() == plugin.settings().repair().scaffolding().material());
    }

    private boolean safeStandable(Block foot) {
        return standable(foot)
                && (!plugin.settings().repair().workers().avoidWaterRoutes() || !unsafeWaterStand(foot))
                && !unsafeDropNearby(foot);
    }

    private boolean unsafeWaterStand(Block foot) {
        Block head = foot.getRelative(BlockFace.UP);
        Block below = foot.getRelative(BlockFace.DOWN);
        if (unsafeWaterBlock(foot) || unsafeWaterBlock(head) || unsafeWaterBlock(below)) return true;
        // Water next to the feet or next to the block below also makes a stand unsafe.
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(foot.getRelative(face)) || unsafeWaterBlock(below.getRelative(face))) return true;
        }
        return false;
    }

    private boolean unsafeWorkLocation(Location location) {
        World world = location.getWorld();
        // A location without a world is always treated as unsafe.
        if (world == null) return true;
        return !safeStandable(world.getBlockAt(location));
    }

    private boolean unsafeEntityLocation(Location location) {
        World world = location.getWorld();
        if (world == null) return true;
        return !safeStandable(world.getBlockAt(location));
    }

    private boolean rescueUnsafeWorker(Villager villager) {
        Location location = villager.getLocation();
        World world = location.getWorld();
        if (world == null) return false;
        // Searches 16 blocks each way: 33 × 33 × 8 = 8712 blocks, loaded chunks only.
        Location safe = nearestSafeLocation(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), 16);
        if (safe == null) return false;
        // Stop the current path before teleporting so the worker does not walk back, and reset
        // fall distance so the move cannot cause fall damage.
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0);
        return true;
    }

    private boolean rescueUnsafeWorker(Villager villager, VillageRecord village) {
        if (rescueUnsafeWorker(villager)) return true;
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) return false;
        // Fallback around the village centre, at most 24 blocks out. A negative village radius
        // finds nothing, and 0 checks only the centre column.
        Location safe = nearestSafeLocation(
                world,
                village.centerX(),
                village.centerY(),
                village.centerZ(),
                Math.min(24, village.radius()));
        if (safe == null) return false;
        villager.getPathfinder().stopPathfinding();
        villager.teleport(safe);
        villager.setFallDistance(0);
        return true;
    }

    private Location nearestSafeLocation(World world, int centerX, int centerY, int centerZ, int radius) {
        Location best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dy = -4; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = centerX + dx;
                    int y = centerY + dy;
                    int z = centerZ + dz;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    Block foot = world.getBlockAt(x, y, z);
                    if (!safeStandable(foot)) continue;
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (distance < bestDistance) {
                        best = foot.getLocation().add(0.5, 0, 0.5);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private boolean unsafeScaffoldBase(Block ground) {
        if (unsafeWaterBlock(ground) || unsafeWaterBlock(ground.getRelative(BlockFace.UP))) return true;
        // Water beside the base or beside the block above it also rejects the base.
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (unsafeWaterBlock(ground.getRelative(face))
                    || unsafeWaterBlock(ground.getRelative(face).getRelative(BlockFace.UP))) return true;
        }
        return false;
    }

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {}

}
